/*
 * Drives the teaching screen of an Android classroom-feedback client. It loads the user's groups,
 * the lessons of the selected group and a snapshot of the selected lesson through Host, keeps them
 * in fields, and renders one of several modes (classroom, interaction, history, feelings, report,
 * groups, members) into the LinearLayout passed to show. Every call to the service goes through
 * request, which drops responses from an earlier session generation. Snapshots are cached per
 * ViewKey (group, lesson, mode, page), so show can paint cached data at once and refresh it in the
 * background. Preview mode substitutes local sample data and blocks every write. The host calls
 * reset when the session changes and can pass error text to failed.
 */
package edu.dorreria.classroom.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeachingScreen {
    /**
     * Maps codes for feelings, requests, responses, check answers, event states and lesson states
     * to display text. label falls back to the raw code, so an unknown code shows as itself. In
     * most emoji entries a space separates the emoji from the words, and emojiButtons splits on
     * that first space.
     */
    private static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("ENGAGED", "🙂 投入"), Map.entry("CONFUSED", "🤔 困惑"),
            Map.entry("BORED", "😴 无聊"), Map.entry("REPEAT", "🙋 请再讲一遍"),
            Map.entry("SLOWER", "🐢 请慢一点"), Map.entry("EXAMPLE", "📝 举个例子"),
            Map.entry("QUESTION", "❓ 有个问题"), Map.entry("SEEN", "👀 已看到"),
            Map.entry("THANKS", "👍 感谢反馈"), Map.entry("EXPLAIN", "💡 现在补充讲解"),
            Map.entry("SLOWING", "🐢 我会放慢一点"), Map.entry("LATER", "⏳ 稍后集中说明"),
            Map.entry("AGAIN", "🧑‍🏫 现在再讲一遍"), Map.entry("EXAMPLE_NOW", "📝 现在举个例子"),
            Map.entry("ANSWER", "💬 补充说明"), Map.entry("UNDERSTANDING", "📊 随堂理解检查"),
            Map.entry("EXIT", "📝 课末回顾"), Map.entry("UNDERSTOOD", "💡 理解了"),
            Map.entry("PARTIAL", "🧩 部分理解"), Map.entry("UNCLEAR", "❓ 还没理解"),
            Map.entry("PENDING", "未回应"), Map.entry("RESPONDED", "已回应"),
            Map.entry("DEFERRED", "稍后处理"), Map.entry("RESOLVED", "✅ 已解决"),
            Map.entry("WITHDRAWN", "已撤回"), Map.entry("RECORDED", "已记录"),
            Map.entry("OPEN", "待回复"), Map.entry("CLOSED", "已关闭"),
            Map.entry("READY", "课堂尚未开始"), Map.entry("LIVE", "反馈收集中"),
            Map.entry("PAUSED", "反馈已暂停"), Map.entry("ENDED", "课堂已结束"),
            Map.entry("ARCHIVED", "课堂已归档"));

    private final Activity activity;
    private final UiKit ui;
    /**
     * The host supplies networking, navigation, redraws, toasts, file export and capture; this
     * class never touches the network directly.
     */
    private final Host host;

    private String username;
    private boolean teacher;
    private boolean preview;
    /**
     * True once groups, lessons and the current view have been read. beginRead clears it and
     * finishRead sets it.
     */
    private boolean loaded;
    private boolean loading;
    /**
     * True while show waits for the first fetch of a view key that is not cached yet; contentReady
     * reports false during that time.
     */
    private boolean awaitingView;
    private String loadError = "";
    /**
     * Counter of refreshes. Background refreshes and posted tasks capture its value and do nothing
     * if it has moved on, so incrementing it cancels them.
     */
    private long refreshRevision;
    /**
     * The mode the host last asked show to render. selectRoot clears it so that the next show for
     * that mode takes the navigation path again. failed uses a non-blank value to decide whether a
     * load error screen applies.
     */
    private String requestedMode = "";
    /**
     * The one check answer in flight. send refuses another answer while this is set, and the
     * success callback ignores a reply that is no longer the pending one.
     */
    private CheckReply pendingReply;
    /**
     * Incremented by reset. request compares it with the value captured at send time and drops
     * responses from before the reset.
     */
    private long sessionGeneration;
    /**
     * A message held back until the next finishRead, so a confirmation such as a created group
     * appears after the reloaded data instead of before it.
     */
    private String readConfirmation;

    private String mode = "classroom";
    private String groupId = "";
    private JSONArray groups = new JSONArray();
    /**
     * -1 means no lesson is selected; loadPreview uses -2 for the sample lesson.
     */
    private long lessonId = -1;
    private JSONArray lessons = new JSONArray();
    private JSONObject snapshot;
    private JSONObject report;
    private JSONArray members = new JSONArray();
    /**
     * Zero-based page index sent as the page query parameter.
     */
    private int eventPage;
    private String reportTab = "反馈概览";

    private AlertDialog editor;
    private EditText editorField;
    private BottomSheetDialog details;
    private TextView detailStatus;
    /**
     * Maps an event fingerprint to the UUID sent as requestKey. Resending identical content after
     * a failure reuses the key, and a successful send removes it.
     */
    private final Map<String, String> retryKeys = new HashMap<>();
    /**
     * Checks this user answered, keyed by user, lesson and check id. repliedTo reports them as
     * answered even before a snapshot lists them.
     */
    private final Set<CheckReply> acknowledgedReplies = new HashSet<>();
    /**
     * Insertion-ordered cache of fetched views. rememberView caps it at 12 entries by evicting the
     * oldest inserted key.
     */
    private final Map<ViewKey, ViewData> views = new LinkedHashMap<>();
    /**
     * Last page per mode, so selectRoot returns the user to the page they left in that mode.
     */
    private final Map<String, Integer> savedPages = new HashMap<>();

    TeachingScreen(Activity activity, UiKit ui, Host host) {
        this.activity = activity; this.ui = ui; this.host = host;
    }

    /**
     * Returns the display text for a code, or the code itself when LABELS has no entry.
     */
    static String label(String code) { return LABELS.getOrDefault(code, code); }

    /**
     * Callbacks this screen needs from its container. request delivers only successes here; errors
     * reach the screen as text through failed.
     */
    interface Host {
        void request(String path, JSONObject body, Consumer<String> onSuccess);
        /**
         * Receives the group and lesson to persist; the default does nothing.
         */
        default void selectionChanged(String groupId, long lessonId) {}
        /**
         * Used only for silent refreshes of cached views; failures come back as IOException so
         * HTTP status codes can be inspected.
         */
        void refreshInBackground(String path, Consumer<String> onSuccess, Consumer<IOException> onFailure);
        /**
         * Used for check results, whose failure is shown inside the open sheet instead of as a
         * screen error.
         */
        void optionalRequest(String path, Consumer<String> onSuccess, Consumer<String> onFailure);
        void redraw();
        void open(String mode);
        void message(String message);
        void export(String name, String content);
        void capture(long lessonId, String name);
    }

    /**
     * Builds a JSONObject from alternating keys and values, for example object("name", "A") gives
     * {"name":"A"}. An odd count of arguments throws ArrayIndexOutOfBoundsException. A Java null
     * value makes org.json remove the key rather than store null.
     */
    static JSONObject object(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                value.put(values[index].toString(), values[index + 1]);
            }
            return value;
        } catch (JSONException exception) {
            // Turns the checked JSONException that put can raise, for example for a non-finite
            // double, into an unchecked exception.
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Parses a response expected to be an array. A parse error becomes an IllegalArgumentException
     * whose message is user-readable text.
     */
    private JSONArray array(String body) {
        try { return new JSONArray(body); } catch (JSONException exception) { throw new IllegalArgumentException("班级数据格式不正确", exception); }
    }

    private JSONObject json(String body) {
        try { return new JSONObject(body); } catch (JSONException exception) { throw new IllegalArgumentException("课堂数据格式不正确", exception); }
    }

    /**
     * Single entry for service calls. A non-null body marks a write: it bumps refreshRevision so
     * that background refreshes started earlier discard their results, and it locks the open
     * details sheet. Reads (null body) leave both alone.
     */
    private void request(String path, JSONObject body, Consumer<String> success) {
        if (preview) { previewActionBlocked(); return; }
        if (body != null) { refreshRevision++; detailsBusy(true); }
        // Captured so that a response arriving after reset is ignored instead of writing into the
        // new session's fields.
        long generation = sessionGeneration;
        host.request("/teaching" + path, body, response -> {
            if (generation != sessionGeneration) return;
            detailsBusy(false);
            // A successful write closes the form dialog. The form kept it open with its controls
            // disabled, so the user can retry when failed re-enables them.
            if (body != null && editor != null) { editor.dismiss(); editor = null; editorField = null; }
            success.accept(response);
        });
    }

    /**
     * Returns every field to its initial state and dismisses open dialogs. The sessionGeneration
     * bump makes all in-flight request callbacks no-ops.
     */
    void reset() {
        sessionGeneration++; loaded = false; loading = false; loadError = ""; readConfirmation = null; groups = new JSONArray(); lessons = new JSONArray(); members = new JSONArray();
        snapshot = null; report = null; groupId = ""; lessonId = -1; eventPage = 0; views.clear(); savedPages.clear(); refreshRevision++; awaitingView = false; mode = "classroom"; requestedMode = ""; retryKeys.clear(); acknowledgedReplies.clear(); pendingReply = null; reportTab = "反馈概览";
        if (details != null) { details.dismiss(); details = null; }
        if (editor != null) { editor.dismiss(); editor = null; editorField = null; }
    }

    /**
     * Keeps the lesson only when a group is given, for example ("", 7) leaves lessonId at -1. The
     * lists are not read here; reload later checks that both ids still exist.
     */
    void restoreSelection(String preferredGroupId, long preferredLessonId) {
        groupId = preferredGroupId == null ? "" : preferredGroupId;
        lessonId = groupId.isBlank() ? -1 : preferredLessonId;
    }

    /**
     * Preview is always ready. Otherwise data must be loaded and no first fetch of the current
     * view may be pending.
     */
    boolean contentReady() {
        return preview || loaded && !awaitingView;
    }

    /**
     * Refreshes only data views already in the cache. The pre-incremented revision cancels any
     * older refresh still in flight.
     */
    void refreshAfterResume() {
        if (!contentReady() || preview || lessonId < 0 || !List.of("classroom", "interaction", "report").contains(mode)) return;
        ViewKey key = viewKey();
        if (views.containsKey(key)) refreshVisibleView(key, ++refreshRevision);
    }

    /**
     * Fetches the lesson first to learn its group, then switches both ids and navigates. A
     * negative id, meaning none, is ignored.
     */
    void openInteraction(long targetLessonId) {
        if (targetLessonId < 0) return;
        request("/lessons/" + targetLessonId, null, response -> {
            groupId = json(response).optJSONObject("lesson").optString("groupId");
            // Clearing the context empties the cache before the mode changes. loaded is set false
            // before host.open so the host's redraw shows the loading state. reload then refetches
            // groups and lessons for the new selection.
            lessonId = targetLessonId; eventPage = 0; clearContext(); selectRoot("interaction"); loaded = false; host.open("interaction"); reload();
        });
    }

    /**
     * Returns false when the target is already the current mode and show has already rendered it.
     * Otherwise it saves the page of the mode being left, restores the target's saved page (0 if
     * none) and closes any sheet.
     */
    boolean selectRoot(String targetMode) {
        if (mode.equals(targetMode) && requestedMode.equals(targetMode)) return false;
        if (!mode.isBlank()) savedPages.put(mode, eventPage);
        mode = targetMode; requestedMode = ""; eventPage = savedPages.getOrDefault(targetMode, 0); closeDetails();
        return true;
    }

    void show(LinearLayout root, String currentMode, boolean isTeacher, boolean isPreview, String currentUser) {
        // True when the host repeats the mode it last requested, that is a redraw rather than a
        // navigation. In that case a mode chosen inside this screen, such as feelings or members,
        // keeps precedence below.
        boolean rootMode = requestedMode.equals(currentMode);
        if (!rootMode) {
            mode = currentMode; requestedMode = currentMode; awaitingView = false;
        }
        // From here on, the screen's own mode decides what is drawn, not the argument.
        currentMode = mode;
        teacher = isTeacher; preview = isPreview; username = currentUser;
        // The report toolbar carries the CSV export. Modes other than classroom and interaction
        // get a title toolbar, and those two get none.
        if ("report".equals(currentMode)) {
            LinearLayout toolbar = ui.row(root);
            ui.text(toolbar, "报告", 20, UiKit.INK, true).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button export = ui.button(toolbar, "导出 CSV", false, this::exportReport);
            export.setTextSize(13);
            export.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!List.of("classroom", "interaction").contains(currentMode)) {
            LinearLayout toolbar = ui.row(root);
            ui.text(toolbar, switch (currentMode) {
                case "groups", "members" -> isTeacher
                    ? selectedGroup().optString("name", "班级管理")
                    : "我的班级";
                case "feelings" -> "感受记录";
                case "history" -> "记录";
                default -> "";
            }, 20, UiKit.INK, true).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Only a teacher with a selected group can switch or rename groups from the groups and
            // members toolbars.
            if (isTeacher && List.of("groups", "members").contains(currentMode) && !groupId.isBlank()) {
                ui.textAction(toolbar, "⌄", this::chooseGroup)
                        .setContentDescription("切换班级");
                ui.textAction(toolbar, "修改班级名称", this::renameGroup).setTextSize(12);
            }
            if ("feelings".equals(currentMode)) ui.textAction(toolbar, "返回课堂", () -> { mode = "classroom"; host.redraw(); });
            if (!isTeacher && "groups".equals(currentMode)) ui.textAction(toolbar, "返回我的", () -> host.open("profile"));
        }
        // Preview reloads its sample data on every draw, so nothing from a live session leaks into
        // it.
        if (preview) loadPreview();
        // Navigation path, only for data modes with a selected lesson. A cached view is painted
        // immediately and refreshed after layout. An uncached one shows a placeholder until
        // refresh completes.
        if (!rootMode && loaded && !preview && lessonId >= 0
                && List.of("classroom", "interaction", "report").contains(currentMode)) {
            ViewKey key = viewKey();
            ViewData cached = views.get(key);
            if (cached == null) {
                awaitingView = true;
                long revision = ++refreshRevision;
                // The posted refresh runs only if no newer refresh started and the user has not
                // moved to another view in the meantime.
                root.post(() -> { if (revision == refreshRevision && key.equals(viewKey())) refresh(); });
                ui.text(root, "正在读取课堂…", 15, UiKit.MUTED, false);
                return;
            }
            snapshot = cached.snapshot(); report = cached.report();
            long revision = ++refreshRevision;
            // Background refresh of the cached data, tagged with a fresh revision so an older one
            // for the same view is cancelled.
            root.post(() -> refreshVisibleView(key, revision));
        }
        if (awaitingView) { ui.text(root, "正在读取课堂…", 15, UiKit.MUTED, false); return; }
        // Not loaded: shows an indeterminate progress bar while reading, or the error from failed
        // with a retry button when loadError is set.
        if (!loaded) {
            if (loadError.isBlank()) {
                com.google.android.material.progressindicator.LinearProgressIndicator progress =
                        new com.google.android.material.progressindicator.LinearProgressIndicator(activity);
                progress.setIndeterminate(true);
                progress.setTrackThickness(ui.dp(3));
                progress.setTrackCornerRadius(ui.dp(2));
                root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(12)));
                ui.text(root, "正在读取班级与课堂，下拉可重试。", 15, UiKit.MUTED, false);
                return;
            }
            ui.insight(root, "读取失败", loadError, true);
            ui.button(root, "重试读取", false, this::reload);
            return;
        }
        // In groups mode a teacher sees the member management page and a student sees the list of
        // joined groups.
        if ("groups".equals(currentMode)) {
            if (isTeacher) members(root); else groupManagement(root);
            return;
        }
        if ("members".equals(currentMode)) { members(root); return; }
        if ("classroom".equals(currentMode)) context(root);
        // With no lesson snapshot, an empty state explains the next step. A teacher gets "create
        // group" when none is selected and "create lesson" otherwise.
        if (snapshot == null) {
            LinearLayout card = ui.section(root, "");
            boolean hasGroups = groups.length() > 0;
            ui.text(card, "interaction".equals(currentMode) ? "暂无课堂互动"
                    : hasGroups ? "班级还没有课堂" : "从一间课堂开始", 22, UiKit.INK, true);
            ui.text(card, "interaction".equals(currentMode)
                            ? (isTeacher ? "学生的教学请求会显示在这里。" : "向教师发送请求后，可在这里查看回应。")
                            : hasGroups
                                    ? (isTeacher ? "新建课堂后即可开始收集反馈。" : "教师创建课堂后，会显示在这里。")
                                    : (isTeacher ? "创建班级和课堂后即可开始收集课堂反馈。" : "在「我的 → 我的班级」输入教师提供的加入码。"),
                    15, UiKit.MUTED, false);
            if (isTeacher && !"interaction".equals(currentMode)) {
                ui.button(card, groupId.isBlank() ? "创建班级" : "新建课堂", true, groupId.isBlank() ? this::createGroup : this::createLesson);
            }
            return;
        }
        // Any remaining mode, including classroom, falls through to the classroom view.
        switch (currentMode) {
            case "history", "interaction" -> feed(root);
            case "feelings" -> feelingsHistory(root);
            case "report" -> report(root);
            default -> classroom(root);
        }
    }

    /**
     * Draws the group row, and the lesson row once any group exists. Choosing a group resets the
     * lesson to -1 and loads that group's lessons, which then picks the first lesson. Choosing a
     * lesson clears the cache and refreshes.
     */
    private void context(LinearLayout root) {
        LinearLayout card = ui.surface(root); contextRow(card, "班级", selectedGroup().optString("name", "尚未加入班级"), groups, groupId, value -> { groupId = value; lessonId = -1; eventPage = 0; clearContext(); loadLessons(); });
        // The current lesson is passed as a string because chooseContext compares it with each
        // item's id read through optString, for example 5 against "5".
        if (groups.length() > 0) contextRow(card, "课堂", selectedLesson().optString("name", lessonId == -1 ? "尚未创建课堂" : "正在读取课堂"), lessons, Long.toString(lessonId), value -> { lessonId = Long.parseLong(value); eventPage = 0; clearContext(); refresh(); });
        // Switches to members mode internally without navigating the host, so the next redraw
        // keeps members as the mode.
        if (teacher && !groupId.isBlank()) { ui.divider(card); ui.menuRow(card, "班级管理", "班级", () -> { mode = "members"; refresh(); }); }
    }

    /**
     * Draws a label and value row. It becomes clickable, with a ripple and a spoken description,
     * only when there are choices to pick from.
     */
    private void contextRow(LinearLayout root, String title, String value, JSONArray choices, String current, Consumer<String> select) {
        LinearLayout row = ui.row(root); row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(58))); row.setGravity(Gravity.CENTER_VERTICAL);
        ui.text(row, title, 13, UiKit.MUTED, false).setLayoutParams(new LinearLayout.LayoutParams(ui.dp(42), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView shown = ui.text(row, value, 15, UiKit.INK, true); shown.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); shown.setMaxLines(2); shown.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (choices.length() > 0) {
            TextView disclosure = ui.text(row, "⌄", 18, UiKit.BLUE, false); disclosure.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); disclosure.setPadding(ui.dp(8), ui.dp(6), 0, ui.dp(6));
            disclosure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.setContentDescription("选择" + title + "，当前" + value);
            row.setClickable(true); row.setFocusable(true);
            row.setBackground(new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x22385e48), ui.shape(UiKit.SOFT, 12), null));
            row.setOnClickListener(selected -> chooseContext(title, choices, current, select));
        }
    }

    /**
     * Lists choices by name. Picking the item that is already current does nothing, so no reload
     * is triggered.
     */
    private void chooseContext(String title, JSONArray choices, String current, Consumer<String> select) {
        String[] labels = new String[choices.length()];
        for (int index = 0; index < choices.length(); index++) labels[index] = choices.optJSONObject(index).optString("name");
        new MaterialAlertDialogBuilder(activity).setTitle("选择" + title).setItems(labels, (dialog, which) -> {
            String selected = choices.optJSONObject(which).optString("id");
            if (!selected.equals(current)) select.accept(selected);
        }).show();
    }

    /**
     * Returns an empty object when no group matches, so callers' optString defaults supply the
     * fallback text.
     */
    private JSONObject selectedGroup() {
        for (int index = 0; index < groups.length(); index++) if (groups.optJSONObject(index).optString("id").equals(groupId)) return groups.optJSONObject(index);
        return new JSONObject();
    }

    /**
     * Like selectedGroup, matching on the numeric id and skipping null entries.
     */
    private JSONObject selectedLesson() {
        for (int index = 0; index < lessons.length(); index++) { JSONObject value = lessons.optJSONObject(index); if (value != null && value.optLong("id") == lessonId) return value; }
        return new JSONObject();
    }

    private void groupManagement(LinearLayout root) {
        // Tapping a group selects it, resets lesson and page, returns to classroom and loads its
        // lessons.
        for (int index = 0; index < groups.length(); index++) { JSONObject value = groups.optJSONObject(index); ui.listButton(root, value.optString("name"), value.optString("id").equals(groupId) ? "当前班级" : "切换班级", "", () -> { groupId = value.optString("id"); lessonId = -1; eventPage = 0; clearContext(); host.open("classroom"); loadLessons(); }); }
        if (teacher && groups.length() > 0) ui.button(root, "班级成员与加入入口", false, () -> { mode = "members"; refresh(); });
        // A teacher creates a group (name up to 100 characters) and then reloads. A student joins
        // with a code limited to 12 characters.
        ui.button(root, teacher ? "创建班级" : "加入班级", true, () -> { form(teacher ? "创建班级" : "加入班级", "", teacher ? "班级名称" : "教师提供的12位加入码", teacher ? "创建" : "加入", teacher ? 100 : 12, value -> { if (teacher) request("/groups", object("name", value), response -> reload()); else joinGroup(value); }); });
    }

    /**
     * Records the ids of the current groups before joining, so the group that is new afterwards
     * can be selected.
     */
    private void joinGroup(String value) {
        Set<String> previous = new HashSet<>(); for (int index = 0; index < groups.length(); index++) previous.add(groups.optJSONObject(index).optString("id"));
        // After the join succeeds, the group list is re-read and the first id not seen before
        // becomes current. If there is none, for example when already a member, groupId stays as
        // it was. The confirmation is shown only once the lessons finish loading.
        request("/join", object("code", value), ignored -> request("/groups", null, body -> { groups = array(body); for (int index = 0; index < groups.length(); index++) { String id = groups.optJSONObject(index).optString("id"); if (!previous.contains(id)) { groupId = id; break; } } lessonId = -1; eventPage = 0; readConfirmation = "已加入班级"; beginRead(); host.open("classroom"); loadLessons(); }));
    }

    /**
     * Handles back from the members and feelings pages by returning to classroom; it returns false
     * so the host handles every other mode.
     */
    boolean back() { if (List.of("members", "feelings").contains(mode)) { host.open("classroom"); return true; } return false; }

    /**
     * Reads groups and keeps the selected group when it still exists. Otherwise it falls back to
     * the first group, or to blank when there are none, resetting lesson and cache. It then always
     * continues with loadLessons.
     */
    void reload() { beginRead(); request("/groups", null, response -> { groups = array(response); boolean available = false; for (int index = 0; index < groups.length(); index++) if (groups.optJSONObject(index).optString("id").equals(groupId)) available = true; if (!available) { groupId = groups.length() == 0 ? "" : groups.optJSONObject(0).optString("id"); lessonId = -1; eventPage = 0; clearContext(); } loadLessons(); }); }
    /**
     * Without a group it finishes immediately with no lessons. Otherwise it keeps the selected
     * lesson when still present, else takes the first lesson or -1, and continues with refresh,
     * which reads the snapshot.
     */
    private void loadLessons() { beginRead(); if (groupId.isEmpty()) { snapshot = null; lessons = new JSONArray(); rememberSelection(); finishRead(); return; } request("/groups/" + groupId + "/lessons", null, response -> { lessons = array(response); boolean available = false; for (int index = 0; index < lessons.length(); index++) if (lessons.optJSONObject(index).optLong("id") == lessonId) available = true; if (!available) { lessonId = lessons.length() == 0 ? -1 : lessons.optJSONObject(0).optLong("id"); eventPage = 0; clearContext(); } refresh(); }); }

    private void rememberSelection() {
        // Preview selections are never persisted.
        if (!preview) host.selectionChanged(groupId, lessonId);
    }

    /**
     * Drops all lesson-derived data and the whole view cache, cancels background refreshes through
     * the revision bump, closes any sheet and redraws.
     */
    private void clearContext() {
        snapshot = null; report = null; members = new JSONArray();
        views.clear(); savedPages.clear(); refreshRevision++; closeDetails(); host.redraw();
    }

    private ViewKey viewKey() {
        return new ViewKey(groupId, lessonId, mode, eventPage);
    }

    /**
     * Builds the snapshot path for a view. For example, a teacher on page 2 of interaction for
     * lesson 5 gets "/lessons/5?page=2&view=REQUESTS". Classroom and report use ALL.
     */
    private String lessonPath(ViewKey key) {
        String view = switch (key.view()) {
            case "feelings" -> "SELF_FEELINGS";
            case "history" -> "HISTORY";
            case "interaction" -> teacher ? "REQUESTS" : "SELF_REQUESTS";
            default -> "ALL";
        };
        return "/lessons/" + key.lesson() + "?page=" + key.page() + "&view=" + view;
    }

    /**
     * The report ignores page and view, so every report key for a lesson fetches the same
     * resource.
     */
    private static String reportPath(ViewKey key) {
        return "/lessons/" + key.lesson() + "/report";
    }

    private void rememberView(ViewKey key, ViewData data) {
        // With 12 entries, adding a thirteenth key removes the oldest inserted one. Replacing an
        // existing key neither evicts nor changes its position in the order.
        if (views.size() >= 12 && !views.containsKey(key)) {
            views.remove(views.keySet().iterator().next());
        }
        views.put(key, data);
    }

    /**
     * Key the host can use to keep scroll positions per view, for example group, lesson, mode and
     * page joined with colons, with the tab appended in report mode.
     */
    String scrollScope() {
        return groupId + ":" + lessonId + ":" + mode + ":" + eventPage
                + ("report".equals(mode) ? ":" + reportTab : "");
    }

    /**
     * A refresh may apply its result only if no newer refresh started, data is loaded, the user is
     * still on the same view key and preview is off.
     */
    private boolean activeRefresh(ViewKey key, long revision) {
        return revision == refreshRevision && loaded && key.equals(viewKey()) && !preview;
    }

    /**
     * Silent refresh of a visible view: no loading state and no redraw unless the data changed.
     * Every callback rechecks activeRefresh because the user may have navigated while the request
     * was in flight.
     */
    private void refreshVisibleView(ViewKey key, long revision) {
        if (!activeRefresh(key, revision)) return;
        Consumer<IOException> fail = exception -> {
            if (!activeRefresh(key, revision)) return;
            // A 403 or 404 means the lesson or group is no longer reachable, so the context is
            // cleared and groups are re-read to select something valid. Other failures only show a
            // message.
            if (exception instanceof ApiClient.HttpFailure failure
                    && (failure.status == 403 || failure.status == 404)) {
                clearContext();
                reload();
                return;
            }
            host.message("未能更新 · " + ClientFailure.message(exception));
        };
        host.refreshInBackground("/teaching" + lessonPath(key), body -> {
            if (!activeRefresh(key, revision)) return;
            try {
                JSONObject next = new JSONObject(body);
                // Students and non-report views need only the snapshot. A teacher's report needs a
                // second fetch, and both results are stored together under the same revision
                // check.
                if (!teacher || !"report".equals(key.view())) {
                    updateVisibleView(key, new ViewData(next, null));
                    return;
                }
                host.refreshInBackground("/teaching" + reportPath(key), reportBody -> {
                    if (!activeRefresh(key, revision)) return;
                    try {
                        updateVisibleView(key, new ViewData(next, new JSONObject(reportBody)));
                    } catch (JSONException exception) {
                        host.message("暂时无法读取报告");
                    }
                }, fail);
            } catch (JSONException exception) {
                host.message("暂时无法读取课堂");
            }
        }, fail);
    }

    /**
     * Caches the data, then compares it with what is shown by serialized JSON. It redraws only on
     * a change and only when no form or sheet is open, so a background update does not rebuild the
     * screen under the user. The fields are updated in every case.
     */
    private void updateVisibleView(ViewKey key, ViewData data) {
        rememberView(key, data);
        boolean changed = !data.snapshot().toString().equals(Objects.toString(snapshot))
                || !Objects.toString(data.report()).equals(Objects.toString(report));
        snapshot = data.snapshot();
        report = data.report();
        if (changed && (editor == null || !editor.isShowing()) && (details == null || !details.isShowing())) {
            host.redraw();
        }
    }

    private void refresh() { refresh(null); }
    /**
     * Full read of the current view with the loading state. The optional message is shown once the
     * read completes.
     */
    private void refresh(String message) {
        if (preview) { host.redraw(); return; }
        beginRead();
        // A teacher's groups and members modes load the member list instead of a lesson snapshot.
        if (("groups".equals(mode) || "members".equals(mode)) && teacher) {
            if (groupId.isBlank()) { members = new JSONArray(); finishRead(); return; }
            request("/groups/" + groupId + "/members", null, response -> { members = array(response); rememberSelection(); finishRead(); }); return;
        }
        // Student groups mode needs nothing beyond the group list already loaded.
        if ("groups".equals(mode)) { rememberSelection(); finishRead(); return; }
        if (lessonId < 0) { snapshot = null; rememberSelection(); finishRead(); return; }
        ViewKey key = viewKey();
        request(lessonPath(key), null, response -> {
            snapshot = json(response); report = null;
            JSONObject lesson = lesson();
            // The selection is persisted only when the snapshot's lesson matches the selected
            // lesson and group. A missing groupId in the snapshot defaults to the current group,
            // so that case counts as a match.
            if (lesson != null && lesson.optLong("id", -1) == lessonId
                    && groupId.equals(lesson.optString("groupId", groupId))) rememberSelection();
            // For a teacher's report, the report is fetched after the snapshot and both are cached
            // under the same key before the read finishes.
            if (teacher && "report".equals(mode)) request(reportPath(key), null,
                    reportResponse -> { report = json(reportResponse); rememberView(key, new ViewData(snapshot, report)); finishRead(); if (message != null) host.message(message); });
            else {
                rememberView(key, new ViewData(snapshot, null)); finishRead(); if (message != null) host.message(message);
            }
        });
    }

    private void beginRead() {
        // Bumping the revision cancels background refreshes, since a full read supersedes them.
        // The redraw shows the progress state.
        refreshRevision++; awaitingView = false; loaded = false; loading = true; loadError = ""; host.redraw();
    }

    /**
     * Shows readConfirmation at most once, clearing it before the message is displayed.
     */
    private void finishRead() { loaded = true; loading = false; loadError = ""; host.redraw(); if (readConfirmation != null) { String message = readConfirmation; readConfirmation = null; host.message(message); } }
    private JSONObject lesson() { return snapshot.optJSONObject("lesson"); }

    /**
     * The new group's id is selected before reload, and reload keeps it because the id is now in
     * the list.
     */
    private void createGroup() { form("创建新的班级", "班级名称", "请输入班级名称", "创建", 100, value -> request("/groups", object("name", value), response -> { groupId = json(response).optString("id"); lessonId = -1; readConfirmation = "班级已创建"; clearContext(); reload(); })); }
    /**
     * Setting lessonId to the new lesson makes loadLessons keep it instead of falling back to the
     * first lesson.
     */
    private void createLesson() { form("新建课堂", "课堂名称", "例如：第2节 · 面向接口编程", "创建", 100, value -> request("/groups/" + groupId + "/lessons", object("name", value), response -> { lessonId = json(response).optLong("id"); readConfirmation = "课堂已创建"; loadLessons(); })); }
    private void renameGroup() {
        form("修改班级名称", "班级名称", "请输入班级名称", "保存", 100, value ->
            request("/groups/" + groupId + "/name", object("name", value), response -> { readConfirmation = "班级名称已修改"; reload(); }));
        // form builds editorField synchronously, so the field can be prefilled after the call. The
        // raw name is preferred over the displayed name when present.
        if (!preview && editorField != null) {
            editorField.setText(selectedGroup().optString("rawName", selectedGroup().optString("name")));
            editorField.setSelection(editorField.length());
        }
    }

    private void state(String value) {
        // After any state change the lesson list and snapshot are re-read through loadLessons.
        Runnable action = () -> request("/lessons/" + lessonId + "/state", object("state", value), response -> loadLessons());
        // Ending and archiving ask for confirmation first; other transitions are sent at once.
        if (List.of("ENDED", "ARCHIVED").contains(value)) confirm("ENDED".equals(value) ? "结束本次课堂" : "归档本次课堂", "ENDED".equals(value) ? "结束后不再接收实时反馈。" : "确认归档本次课堂？", action); else action.run();
    }

    private void classroom(LinearLayout root) {
        String state = lesson().optString("state");
        if (teacher) {
            ui.hero(root, classroomState(state), classroomFocus());
            LinearLayout controls = ui.row(root);
            // Allowed transitions: READY to LIVE, LIVE to PAUSED or ENDED, PAUSED to LIVE or
            // ENDED, ENDED to ARCHIVED. ARCHIVED and unknown states show no controls.
            switch (state) {
                case "READY" -> ui.equal(ui.button(controls, "开始课堂", true, () -> state("LIVE")));
                case "LIVE" -> { ui.equal(ui.button(controls, "暂停收集", false, () -> state("PAUSED"))); ui.equal(ui.button(controls, "结束课堂", false, () -> state("ENDED"))); }
                case "PAUSED" -> { ui.equal(ui.button(controls, "恢复收集", false, () -> state("LIVE"))); ui.equal(ui.button(controls, "结束课堂", false, () -> state("ENDED"))); }
                case "ENDED" -> ui.equal(ui.button(controls, "归档课堂", false, () -> state("ARCHIVED")));
                default -> { }
            }
            ui.sectionHeader(root, "课堂工具", "", null);
            LinearLayout tools = ui.row(root);
            Button question = ui.actionTile(tools, "发起提问", "提问", this::questionMenu);
            // Checks can only be started while the lesson is LIVE. Disabled tiles are dimmed and
            // say why in their spoken description.
            question.setEnabled("LIVE".equals(state));
            question.setAlpha(question.isEnabled() ? 1f : 0.46f);
            question.setContentDescription(question.isEnabled()
                    ? "发起提问" : "发起提问，课堂进行中可用");
            ui.equal(question);
            Button topic = ui.actionTile(tools, "标记知识点", "标记", this::markTopic);
            // Topics can be marked in any state except ENDED and ARCHIVED.
            topic.setEnabled(!List.of("ENDED", "ARCHIVED").contains(state));
            topic.setAlpha(topic.isEnabled() ? 1f : 0.46f);
            topic.setContentDescription(topic.isEnabled()
                    ? "标记知识点" : "标记知识点，课堂已结束");
            ui.equal(topic);
            LinearLayout shortcuts = ui.row(root);
            ui.equal(ui.actionTile(shortcuts, "AI 观测", "AI", this::capture));
            openChecks(root);
            requestPreview(root);
            return;
        }
        // Students see open checks, feeling buttons and request buttons. emojiButtons disables
        // them unless the lesson is LIVE.
        ui.hero(root, classroomState(state), classroomFocus());
        openChecks(root);
        if (!"LIVE".equals(state)) ui.insight(root, "实时反馈暂未开放", "教师恢复课堂后可以回复检查或发送反馈。", true);
        // Opens the feelings history as an internal mode starting at the first page.
        ui.sectionHeader(root, "此刻的课堂感受", "查看感受记录", () -> { mode = "feelings"; eventPage = 0; refresh(); });
        emojiButtons(ui.surface(root), "FEELING", List.of("ENGAGED", "CONFUSED", "BORED"), null);
        ui.sectionHeader(root, "需要老师调整", "", null);
        emojiButtons(ui.surface(root), "REQUEST", List.of("REPEAT", "SLOWER", "EXAMPLE", "QUESTION"), null);
    }

    private String classroomFocus() {
        String topic = currentTopic();
        // Shows the marked topic when there is one, otherwise the lesson name.
        return topic.isBlank() ? lesson().optString("name") : topic;
    }

    private String currentTopic() {
        String topic = lesson().optString("topic");
        // Returns blank without a topic, so callers can test isBlank before drawing.
        return topic.isBlank() ? "" : "当前知识点 · " + topic;
    }

    private void markTopic() {
        form("当前知识点", "知识点", "请输入知识点", "保存", 100, value ->
                request("/lessons/" + lessonId + "/topic", object("name", value),
                        response -> refresh("已标记知识点")));
        // Prefills the current topic so editing starts from it.
        if (!preview && editorField != null) {
            editorField.setText(lesson().optString("topic"));
            editorField.setSelection(editorField.length());
        }
    }

    /**
     * Lesson states get fixed phrases; any other value goes through label.
     */
    private static String classroomState(String state) {
        return switch (state) {
            case "READY" -> "课堂尚未开始";
            case "LIVE" -> "反馈收集中";
            case "PAUSED" -> "反馈已暂停";
            case "ENDED" -> "课堂已结束";
            case "ARCHIVED" -> "课堂已归档";
            default -> label(state);
        };
    }

    /**
     * Teacher's list of pending requests from the snapshot. The header link jumps to the
     * interaction mode on page 0.
     */
    private void requestPreview(LinearLayout root) {
        JSONArray items = snapshot.optJSONArray("pendingRequests");
        ui.sectionHeader(root, "学生请求", "查看全部", () -> { eventPage = 0; host.open("interaction"); });
        LinearLayout card = ui.surface(root);
        if (items == null || items.length() == 0) { ui.text(card, "暂无待回应请求", 15, UiKit.MUTED, false); return; }
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); ui.listRow(card, eventTitle(item), authorName(item) + " · " + time(item.optString("createdAt")), "互动", () -> eventDetails(item)); if (index + 1 < items.length()) ui.divider(card); }
    }

    private void openChecks(LinearLayout root) {
        JSONArray items = snapshot.optJSONArray("openChecks");
        // Draws nothing when the snapshot has no open checks.
        if (items == null || items.length() <= 0) return;
        ui.sectionHeader(root, teacher ? "进行中的提问 · " + items.length() + " 项" : "老师正在提问", "", null);
        LinearLayout card = ui.surface(root);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Teachers see that the check went to the whole class; students see whether they have
            // answered it.
            String status = teacher ? "已发给全班" : repliedTo(item.optString("id")) ? "已回复" : "待回复";
            ui.listRow(card, label(item.optString("code")), status, "提问", () -> checkDetails(item));
            if (index + 1 < items.length()) ui.divider(card);
        }
    }

    /**
     * Checks the local set first, then the snapshot's repliedChecks. A hit in the snapshot is
     * added to the set so it stays answered even if a later snapshot omits it.
     */
    private boolean repliedTo(String id) {
        CheckReply key = new CheckReply(username, lessonId, id);
        if (acknowledgedReplies.contains(key)) return true;
        JSONArray replied = snapshot == null ? null : snapshot.optJSONArray("repliedChecks");
        for (int index = 0; replied != null && index < replied.length(); index++)
            if (id.equals(replied.optString(index))) { acknowledgedReplies.add(key); return true; }
        return false;
    }

    /**
     * Builds a new bottom sheet, stores it in details and returns the scrollable content column
     * for the caller to fill before showDetails. The status line stays hidden until detailsBusy or
     * failed uses it. Height is capped at 85% of the screen.
     */
    private LinearLayout detailPanel(String title) {
        LinearLayout panel = ui.column(); panel.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(24)); panel.setBackground(ui.shape(UiKit.WHITE, 24));
        LinearLayout header = ui.row(panel); ui.text(header, title, 20, UiKit.INK, true).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ui.textAction(header, "关闭", this::closeDetails);
        LinearLayout content = ui.column(); detailStatus = ui.text(content, "", 14, UiKit.BLUE, false); detailStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); detailStatus.setVisibility(View.GONE);
        ScrollView scroller = new ScrollView(activity); scroller.addView(content); panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        details = new BottomSheetDialog(activity);
        details.setContentView(panel);
        details.getBehavior().setMaxHeight((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85f));
        return content;
    }

    private void showDetails() {
        details.show();
        // Opens fully expanded so that long content is not shown half-collapsed.
        details.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * While a write is running, disables every button in the open sheet and blocks dismissal. It
     * does nothing when no sheet is showing.
     */
    private void detailsBusy(boolean busy) {
        if (details == null || !details.isShowing()) return;
        enableDetailControls(details.getWindow().getDecorView(), !busy);
        details.setCancelable(!busy);
        detailStatus.setText("正在提交，请稍候…");
        detailStatus.setTextColor(UiKit.BLUE);
        detailStatus.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Walks the view tree depth-first and toggles only Button instances.
     */
    private void enableDetailControls(View view, boolean enabled) {
        if (view instanceof Button) view.setEnabled(enabled);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) enableDetailControls(group.getChildAt(index), enabled);
        }
    }

    /**
     * For a teacher, results load right away and can be reloaded. The sheet and lesson are
     * captured so a late response is ignored if the user has opened another sheet or lesson.
     */
    private void checkDetails(JSONObject item) {
        LinearLayout panel = detailPanel(label(item.optString("code")));
        ui.text(panel, item.optString("note"), 18, UiKit.INK, false);
        if (teacher) {
            LinearLayout resultHost = ui.column();
            panel.addView(resultHost);
            BottomSheetDialog openDetails = details;
            long openLesson = lessonId;
            LinearLayout controls = ui.column();
            panel.addView(controls);
            Runnable loadResults = () -> checkResults(resultHost, item, openDetails, openLesson, controls);
            ui.button(controls, "刷新结果", false, loadResults);
            ui.button(controls, "结束本次提问", false, () -> eventState(item.optString("id"), "CLOSED"));
            showDetails(); loadResults.run();
            return;
        }
        // A student who already answered sees a marker instead of buttons. Otherwise the answer
        // buttons appear, disabled unless the lesson is LIVE.
        if (repliedTo(item.optString("id"))) ui.text(panel, "已回复", 14, UiKit.BLUE, true);
        else {
            if (!"LIVE".equals(lesson().optString("state"))) ui.text(panel, "课堂恢复后可以回复。", 14, UiKit.MUTED, false);
            emojiButtons(panel, "ANSWER", List.of("UNDERSTOOD", "PARTIAL", "UNCLEAR"), item.optString("id"));
        }
        showDetails();
    }

    private void checkResults(LinearLayout resultHost, JSONObject item, BottomSheetDialog openDetails, long openLesson,
            LinearLayout controls) {
        // Shows a reading hint and disables the sheet's buttons until this fetch ends either way.
        resultHost.removeAllViews(); ui.text(resultHost, "正在读取回复…", 14, UiKit.MUTED, false);
        enableDetailControls(controls, false);
        // The preview shows its local report instead of asking the service.
        Consumer<String> shown = response -> {
            // Drops the result when the sheet was replaced or closed, or the lesson changed, since
            // resultHost would belong to a stale panel.
            if (details != openDetails || !openDetails.isShowing() || lessonId != openLesson) return;
            enableDetailControls(controls, true); resultHost.removeAllViews();
            JSONObject report = json(response); JSONArray checks = report.optJSONArray("checks");
            for (int index = 0; checks != null && index < checks.length(); index++) {
                JSONObject entry = checks.optJSONObject(index);
                // Finds the report entry whose check id matches this check and draws its breakdown
                // against the report's member count.
                if (item.optString("id").equals(entry.optJSONObject("check").optString("id"))) { understandingResults(resultHost, entry, report.optInt("members")); return; }
            }
            ui.text(resultHost, "暂未找到本次提问的结果，请刷新重试。", 14, UiKit.MUTED, false);
        };
        // Preview reuses the sample report instead of calling the service.
        if (preview) shown.accept(report.toString());
        else host.optionalRequest("/teaching/lessons/" + openLesson + "/report", shown, error -> {
            if (details != openDetails || !openDetails.isShowing() || lessonId != openLesson) return;
            enableDetailControls(controls, true); resultHost.removeAllViews();
            ui.text(resultHost, "没能读取回复，请刷新重试。", 14, UiKit.MUTED, false);
        });
    }

    /**
     * Lays out answer and request buttons. Three codes form one row of three; any other count uses
     * rows of two, so four codes give two rows of two.
     */
    private void emojiButtons(LinearLayout root, String kind, List<String> codes, String target) {
        LinearLayout row = null;
        int columns = codes.size() == 3 ? 3 : 2;
        for (int index = 0; index < codes.size(); index++) {
            if (index % columns == 0) { row = new LinearLayout(activity); root.addView(row); }
            String code = codes.get(index);
            Button button = ui.button(row, label(code).replaceFirst(" ", "\n"), false, () -> {
                // Feelings, answers and responses are sent at once. Requests and checks go through
                // compose to collect text first.
                if ("FEELING".equals(kind) || "ANSWER".equals(kind) || "RESPONSE".equals(kind)) send(kind, code, "", target);
                else compose(kind, code, target);
            });
            button.setContentDescription(label(code));
            button.setTextSize(14);
            button.setMinHeight(ui.dp("REQUEST".equals(kind) ? 56 : 76));
            // For labels with a space, such as the emoji labels passed here, the text is split at
            // the first space and the emoji on the first line is drawn 1.85 times larger. Request
            // buttons keep the one-line label.
            SpannableString emoji = new SpannableString(label(code).replaceFirst(" ", "\n"));
            int lineBreak = emoji.toString().indexOf('\n');
            emoji.setSpan(new RelativeSizeSpan(1.85f), 0, lineBreak, 0);
            if ("REQUEST".equals(kind)) button.setText(label(code)); else button.setText(emoji);
            button.setTextColor(UiKit.INK);
            // Feeling, request and answer buttons need a LIVE lesson. Response buttons stay
            // enabled in any state.
            boolean enabled = !List.of("FEELING", "REQUEST", "ANSWER").contains(kind)
                    || "LIVE".equals(lesson().optString("state"));
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : 0.46f);
            button.setBackgroundTintList(ColorStateList.valueOf(UiKit.SOFT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(ui.dp(3), ui.dp(5), ui.dp(3), ui.dp(5));
            button.setLayoutParams(params);
        }
    }

    /**
     * Requests need a non-blank note. An end-of-lesson check asks for confirmation and sends a
     * fixed question. A comprehension check needs the question text. Other kinds take an optional
     * note. Blank input is reported through failed so the error appears on the open field.
     */
    private void compose(String kind, String code, String target) {
        if ("REQUEST".equals(kind)) form(label(code), "", "请填写具体内容或知识点（必填）", "发送", 500, value -> {
            if (value.isBlank()) failed("请填写具体内容或知识点");
            else send(kind, code, value, target); });
        else if ("CHECK".equals(kind)) {
            if ("EXIT".equals(code)) confirm("发起课末回顾？", "请学生回复对本节课的整体理解程度。", () -> send(kind, code, "这节课的内容，你理解得怎么样？", null));
            else form(label(code), "本轮问题", "", "发送", 500, value -> {
                if (value.isBlank()) failed("请填写本轮问题");
                else send(kind, code, value, target); });
        } else form(label(code), "", "RESPONSE".equals(kind) && "ANSWER".equals(code)
                ? "请输入答复内容" : "补充说明（选填）", "发送", 500, value -> send(kind, code, value, target));
    }

    /**
     * Posts a feedback event for the current lesson. Answers additionally go through the
     * pendingReply guard, and a successful answer is recorded locally instead of triggering a full
     * refresh.
     */
    private void send(String kind, String code, String note, String parent) {
        if (preview) {
            previewActionBlocked();
            return;
        }
        CheckReply reply = "ANSWER".equals(kind) ? new CheckReply(username, lessonId, parent) : null;
        if (reply != null) {
            // An answer is ignored without a parent check, while another answer is in flight, or
            // when this check is already answered.
            if (parent == null || parent.isBlank() || pendingReply != null || repliedTo(parent)) return;
            pendingReply = reply;
        }
        // Identical content, for example "5|REQUEST|SLOWER|text|null", maps to the same requestKey
        // until it succeeds, so a retry after a failure reuses the key.
        String fingerprint = lessonId + "|" + kind + "|" + code + "|" + note + "|" + parent;
        String retryKey = retryKeys.computeIfAbsent(fingerprint, key -> UUID.randomUUID().toString());
        String url = "/lessons/" + lessonId + "/events";
        // JSONObject.NULL keeps parentId as an explicit JSON null, because putting a Java null
        // would remove the key.
        Object parentValue = parent == null ? JSONObject.NULL : parent;
        request(url, object("kind", kind, "code", code, "note", note, "parentId", parentValue, "requestKey", retryKey), response -> {
            // An answer response is ignored if pendingReply was cleared by failed or reset in the
            // meantime.
            if (reply != null && pendingReply != reply) return;
            retryKeys.remove(fingerprint);
            if (reply != null) acknowledgeReply(reply);
            else { closeDetails(); refresh("RESPONSE".equals(kind) ? "已回应" : "已发送"); } });
    }

    /**
     * Clears the pending answer and remembers it. The sheet is closed and a confirmation shown
     * only if the user is still on that lesson with the same account.
     */
    private void acknowledgeReply(CheckReply reply) {
        pendingReply = null;
        acknowledgedReplies.add(reply);
        if (lessonId == reply.lessonId() && Objects.equals(username, reply.username())) {
            closeDetails();
            host.redraw();
            host.message("已回复");
        }
    }

    /**
     * Changes an event's state, withdrawing a request or closing a check, then refreshes with a
     * matching message.
     */
    private void eventState(String id, String value) { request("/lessons/" + lessonId + "/events/" + id + "/state", object("state", value), response -> { closeDetails(); refresh("WITHDRAWN".equals(value) ? "已撤回" : "提问已结束"); }); }
    private void closeDetails() { if (details != null) { details.dismiss(); details = null; } }

    private void feed(LinearLayout root) {
        // History lists this user's own events of every kind. Interaction lists REQUEST events:
        // all of them for a teacher, only the user's own for a student.
        boolean history = "history".equals(mode);
        JSONArray source = snapshot.optJSONArray("events");
        List<JSONObject> events = new ArrayList<>();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject event = source.optJSONObject(index); String kind = event.optString("kind");
            if (history && event.optString("author").equals(username) || !history && "REQUEST".equals(kind)
                    && (teacher || event.optString("author").equals(username))) events.add(event);
        }
        // Orders requests as pending (0), responded (1), withdrawn (2). List.sort is stable, so
        // the service's order is kept within each group.
        if (!history) events.sort(Comparator.comparingInt(this::requestGroup));
        String lastGroup = ""; LinearLayout card = null;
        for (JSONObject event : events) {
            String kind = event.optString("kind");
            String visibleTime = time(event.optString("createdAt"));
            // History is grouped by the first five characters of the formatted time, which is the
            // "MM-dd" date. Requests are grouped by response status.
            String group = history
                    ? (visibleTime.length() >= 5 ? visibleTime.substring(0, 5) : visibleTime)
                    : requestGroupLabel(event);
            // A header and new card start whenever the group changes. Request headers show the
            // group's total from requestTotal.
            if (!lastGroup.equals(group)) { ui.sectionHeader(root, history ? group
                    : group + " · " + requestTotal(requestGroup(event), events) + " 条", "", null); card = ui.surface(root); lastGroup = group; }
            else if (card != null) ui.divider(card);
            String subtitle = (!history && teacher ? authorName(event) + " · " : "")
                    + ("REQUEST".equals(kind) ? responseLabel(event) : label(event.optString("state")))
                    + "\n" + visibleTime;
            if (!"REQUEST".equals(kind) && !event.optString("note").isBlank())
                subtitle += "\n" + event.optString("note");
            if ("FEELING".equals(kind)) { ui.text(card, label(event.optString("code")), 17, UiKit.INK, true); ui.text(card, subtitle, 13, UiKit.MUTED, false); }
            else { Button row = ui.listRow(card, eventTitle(event), subtitle, "RESPONSE".equals(kind) ? "回应" : "请求", () -> eventDetails(event)); row.setMaxLines(5); row.setTag("event-" + event.optString("id")); }
        }
        if (events.isEmpty()) { LinearLayout empty = ui.surface(root); ui.text(empty, history ? "暂无记录" : teacher ? "暂无学生请求" : "还没有向教师发送请求", 16, UiKit.MUTED, false); }
        // The page footer counts only the events on this page; "next" depends on the service's
        // hasNext and is hidden in preview.
        LinearLayout pages = ui.row(root); ui.text(pages, "第 " + (eventPage + 1) + " 页" + (history ? " · " + events.size() + " 条" : ""), 12, UiKit.MUTED, false).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (eventPage > 0) ui.textAction(pages, "上一页", () -> { eventPage--; refresh(); });
        if (!preview && snapshot.optBoolean("hasNext")) ui.textAction(pages, "下一页", () -> { eventPage++; refresh(); });
    }

    private JSONObject latestResponse(JSONObject event) {
        // The snapshot's responses object is keyed by request id; a missing entry means the
        // request has no response.
        JSONObject responses = snapshot.optJSONObject("responses");
        return responses == null ? null : responses.optJSONObject(event.optString("id"));
    }

    /**
     * Prefers the service's requestCounts, which cover all pages. Without them it counts only the
     * events on this page in the same group.
     */
    private long requestTotal(int group, List<JSONObject> events) {
        JSONArray counts = snapshot.optJSONArray("requestCounts");
        if (counts == null) {
            return events.stream().filter(item -> requestGroup(item) == group).count();
        }
        String code = group == 0 ? "PENDING" : group == 1 ? "RESPONDED" : "WITHDRAWN";
        for (int index = 0; index < counts.length(); index++) {
            JSONObject count = counts.optJSONObject(index);
            if (count != null && code.equals(count.optString("code"))) return count.optLong("count");
        }
        return 0;
    }

    private String responseLabel(JSONObject event) {
        if ("WITHDRAWN".equals(event.optString("state"))) return "已撤回";
        JSONObject response = latestResponse(event);
        // A request is withdrawn, unanswered, or answered with the response's label appended.
        return response == null ? "未回应" : "已回应 · " + label(response.optString("code"));
    }

    private int requestGroup(JSONObject event) {
        // Withdrawn wins over answered, so a withdrawn request with a response still lands in
        // group 2.
        if ("WITHDRAWN".equals(event.optString("state"))) return 2;
        return latestResponse(event) == null ? 0 : 1;
    }

    private String requestGroupLabel(JSONObject event) {
        int group = requestGroup(event);
        return group == 2 ? "已撤回" : group == 0 ? "未回应" : "已回应";
    }

    /**
     * Uses the snapshot's displayNames map when present and falls back to the author's username.
     */
    private String authorName(JSONObject event) { JSONObject names = snapshot.optJSONObject("displayNames"); return names == null ? event.optString("author") : names.optString(event.optString("author"), event.optString("author")); }

    /**
     * Lists only this user's FEELING events on the current page, grouped by date like history. The
     * count and empty text refer to this page only, and paging follows hasNext as in feed.
     */
    private void feelingsHistory(LinearLayout root) { ui.text(root, lesson().optString("name"), 14, UiKit.MUTED, false); JSONArray source = snapshot.optJSONArray("events"); String lastGroup = ""; LinearLayout card = null; int count = 0; for (int index = 0; source != null && index < source.length(); index++) { JSONObject event = source.optJSONObject(index); if (!"FEELING".equals(event.optString("kind")) || !event.optString("author").equals(username)) continue; count++; String visibleTime = time(event.optString("createdAt")); String group = visibleTime.length() >= 5 ? visibleTime.substring(0, 5) : visibleTime; if (!lastGroup.equals(group)) { ui.sectionHeader(root, group, "", null); card = ui.surface(root); lastGroup = group; } else if (card != null) ui.divider(card); ui.text(card, label(event.optString("code")), 17, UiKit.INK, true); ui.text(card, "已记录 · " + visibleTime, 13, UiKit.MUTED, false); } if (count == 0) { LinearLayout empty = ui.surface(root); ui.text(empty, "还没有课堂感受记录", 16, UiKit.MUTED, false); } LinearLayout pages = ui.row(root); ui.text(pages, "第 " + (eventPage + 1) + " 页 · " + count + " 条", 12, UiKit.MUTED, false).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); if (eventPage > 0) ui.textAction(pages, "上一页", () -> { eventPage--; refresh(); }); if (!preview && snapshot.optBoolean("hasNext")) ui.textAction(pages, "下一页", () -> { eventPage++; refresh(); }); }

    /**
     * Request titles append the note after a full-width colon; other kinds show just the label.
     */
    private String eventTitle(JSONObject event) { String title = label(event.optString("code")); String note = event.optString("note"); return "REQUEST".equals(event.optString("kind")) && !note.isBlank() ? title + "：" + note : title; }
    /**
     * Builds the detail sheet for one event. Teachers may answer only in LIVE or ENDED lessons,
     * and a student may withdraw unless the lesson is archived.
     */
    private void eventDetails(JSONObject event) { LinearLayout panel = detailPanel(eventTitle(event)); String subtitle = (teacher ? authorName(event) + " · " : "") + time(event.optString("createdAt")); ui.text(panel, subtitle, 13, UiKit.MUTED, false); ui.text(panel, "REQUEST".equals(event.optString("kind")) ? responseLabel(event) : label(event.optString("state")), 14, UiKit.BLUE, true); if (!"REQUEST".equals(event.optString("kind")) && !event.optString("note").isBlank()) ui.text(panel, event.optString("note"), 14, UiKit.INK, true); String kind = event.optString("kind"); String id = event.optString("id"); String state = lesson().optString("state"); boolean reachable = List.of("LIVE", "ENDED").contains(state); boolean archived = "ARCHIVED".equals(state);
        // A teacher can answer a request only while it is PENDING with no response yet. Each
        // request code offers its own response codes, and an unknown code offers none.
        if (teacher && reachable && "PENDING".equals(event.optString("state")) && "REQUEST".equals(kind) && latestResponse(event) == null) { ui.sectionHeader(panel, "选择回应", "", null); String requestCode = event.optString("code"); List<String> responses = switch (requestCode) { case "REPEAT" -> List.of("AGAIN"); case "SLOWER" -> List.of("SLOWING"); case "EXAMPLE" -> List.of("EXAMPLE_NOW"); case "QUESTION" -> List.of("EXPLAIN", "LATER"); default -> List.of(); }; emojiButtons(panel, "RESPONSE", responses, id); }
        // A student can withdraw only their own pending, unanswered request, after confirmation.
        if (!teacher && !archived && event.optString("author").equals(username) && "REQUEST".equals(kind) && "PENDING".equals(event.optString("state")) && latestResponse(event) == null) ui.textAction(panel, "撤回请求", () -> confirm("撤回请求", "撤回后历史保留，此请求不再等待教师处理。", () -> eventState(id, "WITHDRAWN"))); showDetails(); }

    /**
     * Teacher-only page. It finds the selected group in the list and offers to create one when
     * none is selected.
     */
    private void members(LinearLayout root) { JSONObject group = null; for (int index = 0; index < groups.length(); index++) if (groups.optJSONObject(index).optString("id").equals(groupId)) group = groups.optJSONObject(index); if (!teacher) return;
        if (group == null) { ui.text(root, "还没有班级，先创建一个吧。", 16, UiKit.MUTED, false); ui.button(root, "创建新的班级", true, this::createGroup); ui.textAction(root, "返回", () -> host.open("classroom")); return; }
        // The copy action is blocked in preview. The join toggle sends the opposite of the current
        // flag and reloads groups to show the new state.
        LinearLayout overview = ui.card(root); String code = group.optString("joinCode"); ui.copyRow(overview, "加入码", code, "group-join-code", () -> { if (preview) { previewActionBlocked(); return; } ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("班级加入码", code)); host.message("加入码已复制"); }); boolean open = group.optBoolean("joiningOpen"); ui.text(overview, open ? "加入入口开放中" : "已关闭加入入口", 15, UiKit.MUTED, false); ui.button(overview, open ? "关闭加入入口" : "开启加入入口", false, () -> request("/groups/" + groupId + "/joining", object("open", !open), response -> { readConfirmation = open ? "加入入口已关闭" : "加入入口已开启"; reload(); }));
        // Each member row shows the real name when present and offers removal with confirmation,
        // followed by a reload.
        ui.sectionHeader(root, "班级成员 · " + members.length() + " 人", "", null); LinearLayout memberCard = ui.surface(root); if (members.length() == 0) ui.text(memberCard, "暂无学生加入", 15, UiKit.MUTED, false); for (int index = 0; index < members.length(); index++) { String member = members.optJSONObject(index).optString("username"); String displayName = members.optJSONObject(index).optString("realName", member); LinearLayout row = ui.row(memberCard); row.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4)); LinearLayout text = ui.column(); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ui.text(text, displayName, 15, UiKit.INK, true); Button remove = ui.textAction(row, "移出", () -> confirm("确认移出学生：" + displayName + "？", "", () -> request("/groups/" + groupId + "/remove", object("username", member), response -> reload()))); remove.setTextColor(0xffa12f35); remove.setContentDescription("将学生 " + displayName + " 移出班级"); if (index + 1 < members.length()) ui.divider(memberCard); }
        ui.sectionHeader(root, "课堂列表", "", null); LinearLayout card = ui.surface(root); if (lessons.length() == 0) ui.text(card, "还没有课堂，可以在下面新建。", 15, UiKit.MUTED, false);
        // Choosing a lesson from the list clears the cache, marks data unloaded, returns to
        // classroom and reads the snapshot.
        for (int index = 0; index < lessons.length(); index++) { JSONObject value = lessons.optJSONObject(index); long lesson = value.optLong("id"); ui.listRow(card, value.optString("name"), label(value.optString("state")), "课堂", () -> { lessonId = lesson; eventPage = 0; loaded = false; clearContext(); host.open("classroom"); refresh(); }); if (index + 1 < lessons.length()) ui.divider(card); }
        LinearLayout create = ui.surface(root); ui.menuRow(create, "新建课堂", "课堂", this::createLesson); ui.button(root, "创建新的班级", false, this::createGroup); ui.textAction(root, "返回", () -> host.open("classroom")); }

    /**
     * Same reset as choosing a group on the context card.
     */
    private void chooseGroup() { chooseContext("班级", groups, groupId, value -> { groupId = value; lessonId = -1; eventPage = 0; clearContext(); loadLessons(); }); }

    /**
     * Draws nothing until the report has loaded. Tabs switch between overview and check statistics
     * by redrawing only, without refetching.
     */
    private void report(LinearLayout root) { if (report == null) return; int feelingTotal = countTotal(report.optJSONArray("feelings")); JSONArray requests = report.optJSONArray("requests"); LinearLayout tabs = ui.row(root); for (String tab : List.of("反馈概览", "提问统计")) { Button button = ui.button(tabs, tab, reportTab.equals(tab), () -> { reportTab = tab; host.redraw(); }); button.setTextSize(14); button.setSelected(reportTab.equals(tab)); ui.equal(button); }
        switch (reportTab) {
            case "提问统计" -> checkReport(root);
            // The overview shows the member count, the total of the feelings counts, per-code
            // feelings and request progress, and the trend chart.
            default -> { String topic = currentTopic(); if (!topic.isBlank()) ui.text(root, topic, 15, UiKit.INK, false); ui.sectionHeader(root, "最近5分钟的感受", "", null); ui.metricBand(root, new String[] { Integer.toString(report.optInt("members")), Integer.toString(feelingTotal) }, new String[] { "班级成员", "近5分钟表达人数" }); counts(ui.surface(root), report.optJSONArray("feelings"), "人"); ui.sectionHeader(root, "请求处理进度", "", null); counts(ui.surface(root), requests, "条"); trend(root); } } }
    /**
     * Exports only a real loaded report; the file name embeds the lesson id.
     */
    private void exportReport() { if (report == null) { host.message("请先选择有报告的课堂。"); return; } if (preview) { host.message("预览不能导出真实报告。"); return; } host.export("观课-" + lessonId + "-反馈报告.csv", reportCsv()); }

    private void questionMenu() { LinearLayout panel = detailPanel("发起课堂提问"); LinearLayout card = ui.surface(panel);
        ui.listRow(card, "随堂理解检查", "输入一个具体问题，了解学生对这一点的理解程度", "提问", () -> { closeDetails(); compose("CHECK", "UNDERSTANDING", null); }); ui.divider(card);
        // Closes the menu sheet before opening the form so two dialogs are never stacked.
        ui.listRow(card, "课末回顾", "下课前快速了解学生对整节课的理解程度", "提问", () -> { closeDetails(); compose("CHECK", "EXIT", null); }); showDetails(); }

    /**
     * Sums the count field; a null array gives 0.
     */
    private static int countTotal(JSONArray items) { int total = 0; for (int index = 0; items != null && index < items.length(); index++) total += items.optJSONObject(index).optInt("count"); return total; }

    /**
     * Lists each check's question with its participant count. Tapping opens a sheet with the same
     * breakdown used in checkDetails.
     */
    private void checkReport(LinearLayout root) { JSONArray checks = report.optJSONArray("checks"); if (checks == null || checks.length() == 0) { ui.text(root, "还没有发起课堂提问", 16, UiKit.MUTED, false); return; } int members = report.optInt("members"); LinearLayout card = ui.surface(root); for (int index = 0; index < checks.length(); index++) { JSONObject check = checks.optJSONObject(index); ui.listRow(card, check.optJSONObject("check").optString("note"), replyCount(check.optLong("participants"), members), "提问", () -> { LinearLayout panel = detailPanel("提问结果"); ui.text(panel, check.optJSONObject("check").optString("note"), 17, UiKit.INK, true); understandingResults(panel, check, members); showDetails(); }); if (index + 1 < checks.length()) ui.divider(card); } }
    /**
     * Shows a fraction such as 7 / 30 normally. When replies exceed the current member count, for
     * example 12 against 10, it states the two numbers separately.
     */
    private static String replyCount(long participants, int members) { return participants > members ? "已回复 " + participants + " 人 · 当前班级 " + members + " 人" : "已回复 " + participants + " / " + members + " 人"; }

    /**
     * Tallies the three answer codes, prints the reply count, then draws captions over a stacked
     * bar whose segment widths are layout weights. For counts 6, 3 and 1 the bar splits 6:3:1 and
     * captions aim at 30%, 75% and 95% of the width. Zero counts get neither caption nor segment.
     */
    private void understandingResults(LinearLayout root, JSONObject check, int members) {
        String[] states = { "UNDERSTOOD", "PARTIAL", "UNCLEAR" };
        int[] colors = { UiKit.BLUE, UiKit.AMBER, 0xff7964a6 };
        int[] counts = new int[3];
        JSONArray answers = check.optJSONArray("answers");
        for (int index = 0; answers != null && index < answers.length(); index++) {
            JSONObject answer = answers.optJSONObject(index);
            for (int state = 0; state < states.length; state++)
                if (states[state].equals(answer.optString("code"))) counts[state] = answer.optInt("count");
        }
        int replied = Arrays.stream(counts).sum();
        ui.text(root, replyCount(replied, members), 12, UiKit.MUTED, false);
        // With no replies, only the count line is drawn, which also keeps UnderstandingLabels from
        // dividing by a zero total.
        if (replied == 0) return;
        int[] labelColors = { UiKit.BLUE, 0xff865018, 0xff5e497e };
        UnderstandingLabels labels = new UnderstandingLabels(activity, replied, ui.dp(4));
        root.addView(labels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackground(ui.shape(UiKit.LINE, 5));
        bar.setClipToOutline(true);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(10));
        barParams.setMargins(0, 0, 0, ui.dp(8));
        root.addView(bar, barParams);
        for (int index = 0; index < states.length; index++) {
            if (counts[index] <= 0) continue;
            TextView label = new TextView(activity);
            label.setText(activity.getString(R.string.reply_segment, label(states[index]), counts[index]));
            label.setTextSize(13);
            label.setTextColor(labelColors[index]);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, 0, 0, ui.dp(4));
            labels.addSegment(label, counts[index]);
            View segment = new View(activity);
            segment.setBackgroundColor(colors[index]);
            bar.addView(segment, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, counts[index]));
        }
    }

    /** Positions each caption above the center of its stacked-bar segment. */
    private static final class UnderstandingLabels extends ViewGroup {
        /**
         * Sum of all segment counts, used as the denominator when placing captions.
         */
        private final int total;
        private final int gap;
        /**
         * Segment count for each child, in the same order the children were added.
         */
        private final List<Integer> counts = new ArrayList<>();

        UnderstandingLabels(Activity activity, int total, int gap) {
            super(activity);
            this.total = total;
            this.gap = gap;
        }

        void addSegment(TextView label, int count) {
            counts.add(count);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each caption may use at most an equal share of the width. For example, 300 px, a 4
            // px gap and three captions give (300 - 8) / 3 = 97 px each. The height is the tallest
            // caption.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int count = getChildCount();
            if (count == 0) {
                setMeasuredDimension(width, 0);
                return;
            }
            int slotWidth = Math.max(0, (width - (count - 1) * gap) / count);
            int height = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(slotWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Places each caption centered over its segment, clamped so captions never overlap and
            // the remaining ones still fit. For example, with width 300, total 10, counts 6, 3, 1,
            // caption widths 60, 50, 40 and gap 4, the lefts are 60, 200 and then 260 instead of
            // 265, so the last caption ends exactly at 300.
            int width = right - left;
            int height = bottom - top;
            // Holds the width still needed by this caption and all later ones, gaps included; it
            // shrinks after each placement.
            int totalWidth = (getChildCount() - 1) * gap;
            for (int index = 0; index < getChildCount(); index++) totalWidth += getChildAt(index).getMeasuredWidth();
            boolean rightToLeft = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int currentCount = 0;
            int nextLeft = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int segmentCount = counts.get(index);
                int centered = Math.round(width * (currentCount + segmentCount * 0.5f) / total - childWidth * 0.5f);
                int childLeft = Math.max(nextLeft, Math.min(centered, width - totalWidth));
                // In right-to-left layouts the computed position is mirrored, matching the bar,
                // which LinearLayout also lays out mirrored.
                int layoutLeft = rightToLeft ? width - childLeft - childWidth : childLeft;
                child.layout(layoutLeft, height - childHeight, layoutLeft + childWidth, height);
                currentCount += segmentCount;
                nextLeft = childLeft + childWidth + gap;
                totalWidth -= childWidth + gap;
            }
        }
    }

    /**
     * Writes a CSV that starts with a UTF-8 byte order mark, which spreadsheet programs use to
     * detect the encoding, and uses CRLF line endings. It has one row per feeling and request
     * code, then one row per answer code of each check, numbered from 1.
     */
    private String reportCsv() { StringBuilder csv = new StringBuilder("\ufeff类型,项目,人数或次数\r\n"); for (String kind : List.of("feelings", "requests")) { JSONArray values = report.optJSONArray(kind); for (int index = 0; values != null && index < values.length(); index++) { JSONObject item = values.optJSONObject(index); csv.append(kind).append(',').append(csvCell(label(item.optString("code")))).append(',').append(item.optInt("count")).append("\r\n"); } } JSONArray checks = report.optJSONArray("checks"); for (int index = 0; checks != null && index < checks.length(); index++) { JSONArray answers = checks.optJSONObject(index).optJSONArray("answers"); for (int answer = 0; answers != null && answer < answers.length(); answer++) { JSONObject item = answers.optJSONObject(answer); csv.append("检查").append(index + 1).append(',').append(csvCell(label(item.optString("code")))).append(',').append(item.optInt("count")).append("\r\n"); } } return csv.toString(); }
    /**
     * Prefixes an apostrophe when the text, ignoring leading whitespace, starts with =, +, -, @,
     * tab or CR, so spreadsheets do not evaluate it as a formula. Commas become full-width commas
     * so a cell never splits into two columns.
     */
    private static String csvCell(String value) { value = value == null ? "" : value; if (value.stripLeading().matches("^[=+@\\t\\r-].*")) value = "'" + value; return value.replace(",", "，"); }

    private void trend(LinearLayout root) { ui.sectionHeader(root, "感受变化 · 最近60分钟", "", null); LinearLayout card = ui.surface(root); JSONArray source = report.optJSONArray("trend"); if (source == null || source.length() == 0) { ui.text(card, "暂无有效数据", 16, UiKit.MUTED, false); return; }
        // Each trend entry holds an ISO-8601 minute, a feeling code and a count; the minute is
        // turned into epoch milliseconds for the series.
        List<FeedbackSeries.Bucket> values = new ArrayList<>(); for (int index = 0; index < source.length(); index++) { JSONObject value = source.optJSONObject(index); values.add(new FeedbackSeries.Bucket(Instant.parse(value.optString("minute")).toEpochMilli(), value.optString("code"), value.optInt("count"))); }
        FeedbackSeries series = FeedbackSeries.fromBuckets(values, System.currentTimeMillis());
        FeedbackTrendView chart = new FeedbackTrendView(activity, series, 3); chart.setContentDescription("投入、困惑、无聊的每分钟发送次数；各类总次数见下方文字。"); card.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(180)));
        // One text total per charted code, in the chart's colors, so the numbers are available
        // without reading the chart.
        for (int index = 0; index < 3; index++) ui.text(card, label(FeedbackSeries.CODES[index]) + " · " + series.total(index) + " 次", 14, FeedbackTrendView.COLORS[index], false); }

    /**
     * Each bar's maximum is the sum of all counts, at least 1 so an all-zero list still gets a
     * valid maximum. For example, counts 3 and 1 fill 3/4 and 1/4.
     */
    private void counts(LinearLayout root, JSONArray values, String unit) { if (values == null || values.length() == 0) { ui.text(root, "暂无有效数据", 16, UiKit.MUTED, false); return; } int total = 0; for (int index = 0; index < values.length(); index++) total += values.optJSONObject(index).optInt("count"); for (int index = 0; index < values.length(); index++) { JSONObject item = values.optJSONObject(index); ui.text(root, label(item.optString("code")) + "   " + item.optInt("count") + " " + unit, 16, UiKit.INK, false); com.google.android.material.progressindicator.LinearProgressIndicator bar = new com.google.android.material.progressindicator.LinearProgressIndicator(activity); bar.setTrackCornerRadius(ui.dp(4)); bar.setTrackThickness(ui.dp(8)); bar.setMax(Math.max(1, total)); bar.setProgress(item.optInt("count")); root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(12))); } }

    /**
     * Replaces every data field with sample data. The id -2 keeps the preview lesson apart from
     * the "no lesson" value -1, and loaded is set so show renders at once.
     */
    private void loadPreview() { PreviewLesson previewLesson = new PreviewLesson(teacher); username = teacher ? "示例教师" : "示例学生"; groups = previewLesson.groups(); lessons = previewLesson.lessons(); members = previewLesson.members(); snapshot = previewLesson.snapshot(); report = previewLesson.report(); groupId = "preview-group"; lessonId = -2; loaded = true; loading = false; }
    private void capture() { host.capture(lessonId, lesson().optString("name")); }

    private void form(String title, String hint, int maxLength, Consumer<String> success) { form(title, "", hint, "发送", maxLength, success); }
    /**
     * Maximum lengths above 100 get a multi-line field. The title is set in bold.
     */
    private void form(String title, String labelText, String hint, String button, int maxLength, Consumer<String> success) { LinearLayout body = ui.column(); body.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0); EditText field = ui.field(body, "teaching-input", labelText, hint, false); field.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(maxLength) }); if (maxLength > 100) { field.setSingleLine(false); field.setMinLines(2); } SpannableString styledTitle = new SpannableString(title); styledTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Preview shows a disabled copy of the form, with the current topic prefilled for the
        // topic form, and its confirm button only shows the sign-in hint.
        if (preview) {
            if ("当前知识点".equals(title)) field.setText(lesson().optString("topic"));
            field.setEnabled(false);
            new MaterialAlertDialogBuilder(activity).setTitle(styledTitle).setView(body).setNegativeButton("取消", null)
                    .setPositiveButton(button, (dialog, which) -> previewActionBlocked()).show();
            return;
        }
        // Assigned before the dialog returns so callers can prefill the field right after form.
        editorField = field;
        // The positive button gets no listener at creation and is wired after show. AlertDialog
        // closes on click only for listeners set through the builder, so the dialog stays open
        // while the request runs.
        editor = new MaterialAlertDialogBuilder(activity).setTitle(styledTitle).setView(body)
                .setNegativeButton("取消", null).setPositiveButton(button, null).create(); editor.show();
        Button confirm = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = editor.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Name-like fields are validated by InputFeedback; a non-null result is shown on the field
        // and nothing is sent.
        confirm.setOnClickListener(ignored -> { if (List.of("班级名称", "课堂名称", "知识点").contains(labelText)) {
                String feedback = InputFeedback.name(field.getText().toString(), labelText, maxLength);
                if (feedback != null) { ui.error(field, feedback); field.requestFocus(); return; } }
            // Locks the form while the request runs. A successful write dismisses it in request,
            // and failed unlocks it.
            confirm.setEnabled(false); cancel.setEnabled(false); field.setEnabled(false);
            success.accept(field.getText().toString().strip()); }); }

    private void previewActionBlocked() { host.message("请先登录"); }

    /**
     * Shows an error where the user is looking: the open form, the open sheet, or the load error
     * screen. It returns true when the message was consumed there, so the caller can skip a
     * general message.
     */
    boolean failed(String message) {
        CheckReply pending = pendingReply; pendingReply = null;
        // This service message means the answer already exists, so the pending answer is treated
        // as a success instead of an error.
        if (pending != null && "你已回复本轮检查".equals(message)) { acknowledgeReply(pending); return true; }
        // A confirmation held for a read that failed must not appear later.
        readConfirmation = null;
        boolean consumed = editor != null && editor.isShowing() && editorField != null;
        if (consumed) {
            ui.error(editorField, message);
            editorField.setEnabled(true);
            editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            editor.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        }
        detailsBusy(false);
        if (details != null && details.isShowing()) { detailStatus.setText(activity.getString(R.string.submission_failed, message)); detailStatus.setTextColor(0xffa12f35); detailStatus.setVisibility(View.VISIBLE); consumed = true; }
        // A failure while reading in a mode requested by the host turns the progress screen into
        // the error screen with a retry button.
        if (loading && !preview && !requestedMode.isBlank()) { loading = false; loaded = false; loadError = message; host.redraw(); return true; }
        return consumed;
    }
    /**
     * Runs the action only on the positive button; cancelling does nothing.
     */
    private void confirm(String title, String message, Runnable action) { new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> action.run()).show(); }
    /**
     * Formats an ISO instant as "MM-dd HH:mm" in the device's time zone. Input that fails to parse
     * gives fallback text instead of an exception.
     */
    private static String time(String value) { try { return DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)); } catch (DateTimeParseException exception) { return "时间未知"; } }

    /**
     * Record equality lets acknowledgedReplies and pendingReply comparisons match by user, lesson
     * and check id.
     */
    private record CheckReply(String username, long lessonId, String checkId) {
    }

    /**
     * Identifies a cached view. Value equality lets posted tasks detect that the user moved to
     * another view.
     */
    private record ViewKey(String group, long lesson, String view, int page) {
    }

    /**
     * report is null for every view except a teacher's report.
     */
    private record ViewData(JSONObject snapshot, JSONObject report) {
    }
}
