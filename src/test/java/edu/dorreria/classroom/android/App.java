package edu.dorreria.classroom.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does, against the classroom-service stand-in that Maven starts. */
final class App {
    private static int names;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(Intent intent) {
        serviceReady();
        freshFileProvider();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    static App launch() { return new App(null); }
    static App launch(Intent intent) { return new App(intent); }

    /** Drops androidx FileProvider's static root cache, which outlives a test's app dirs (a new process has none). */
    static void freshFileProvider() {
        try {
            java.lang.reflect.Field cache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** A fresh account name that the service has not seen in this run. */
    static String name(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36) + ++names;
    }

    /** Registers an account through the app's own client, as the registration page does. */
    static void register(String username, String password, String realName, String invitation) throws Exception {
        serviceReady();
        new ApiClient("https://classroom.example", username, password).register(realName, invitation);
    }

    /** A client of the app's own, logged in, for what another user or device does meanwhile. */
    static ApiClient signIn(String username, String password) throws Exception {
        ApiClient client = new ApiClient("https://classroom.example", username, password);
        client.login();
        return client;
    }

    private static void serviceReady() {
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("classroom.example", 443)) { return; }
            catch (java.io.IOException notYet) {
                if (tries > 300) throw new AssertionError("the classroom-service stand-in is not listening");
                sleep(100);
            }
        }
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, or fails after 20 seconds. */
    void waitFor(String what, BooleanSupplier condition) {
        for (int round = 0; round < 400; round++) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep(50);
        }
        throw new AssertionError("waited for " + what + "; the screen shows:\n" + screen());
    }

    /** The activity's window and every dialog still showing, newest last. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private static void collect(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), into);
        }
    }

    /** Visible views, those of the newest dialog first. */
    List<View> views() {
        List<View> views = new ArrayList<>(), windows = windows();
        for (int index = windows.size() - 1; index >= 0; index--) collect(windows.get(index), views);
        return views;
    }

    /** The view showing exactly this text, else the first one containing it. */
    TextView find(String text) {
        TextView containing = null;
        for (View view : views()) {
            if (!(view instanceof TextView label) || !label.getText().toString().contains(text)) continue;
            if (label.getText().toString().equals(text)) return label;
            if (containing == null) containing = label;
        }
        return containing;
    }

    boolean shows(String text) { return find(text) != null; }

    App see(String text) {
        waitFor("\"" + text + "\"", () -> shows(text));
        return this;
    }

    /** Taps the view showing this text once it is enabled, as a user waits out a running operation. */
    App tap(String text) {
        waitFor("\"" + text + "\" enabled", () -> shows(text) && find(text).isEnabled());
        find(text).performClick();
        idle();
        return this;
    }

    /** Picks the item showing this text in the newest visible list (a dialog's setItems choices). */
    App pick(String text) {
        see(text);
        for (View view : views()) {
            if (!(view instanceof android.widget.ListView list)) continue;
            for (int position = 0; position < list.getCount(); position++) {
                if (!text.equals(String.valueOf(list.getItemAtPosition(position)))) continue;
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                        position, list.getItemIdAtPosition(position));
                idle();
                return this;
            }
        }
        throw new AssertionError("no list item " + text + " on:\n" + screen());
    }

    EditText field(String tag) {
        for (View view : views()) if (tag.equals(view.getTag()) && view instanceof EditText input) return input;
        throw new AssertionError("no field " + tag + " on:\n" + screen());
    }

    App type(String tag, String value) {
        field(tag).setText(value);
        idle();
        return this;
    }

    App login(String username, String password) {
        return type("username", username).type("password", password).tap("登录");
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        for (View view : views()) {
            if (view instanceof TextView label && label.getText().length() > 0) text.append(label.getText()).append('\n');
        }
        return text.toString();
    }
}
