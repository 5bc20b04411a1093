/*
 * Builds the app's Android screens in code. Each factory creates a view, styles it from the shared
 * ARGB color constants and dp-scaled sizes, appends it to the given LinearLayout parent and
 * returns it so callers can adjust it further. The higher-level pieces (cards, list rows, tiles,
 * metric bands, form fields) are composed from a few base builders: button() for every clickable
 * row or tile, text() for every label, and row() or column() for containers. Setters called after
 * a base builder override what it set, so the order of calls matters; for example, setLayoutParams
 * after addView replaces the parent-supplied params. field() wraps each input in a
 * TextInputLayout, and error() and helper() later find that layout again by walking up from the
 * input.
 */
package edu.dorreria.classroom.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

final class UiKit {
    /**
     * These are packed ARGB ints. The leading ff makes each constant fully opaque, unlike inline
     * tints such as the 0x28ffffff behind the avatar.
     */
    static final int CANVAS = 0xfff0f3ed;
    static final int WHITE = 0xffffffff;
    static final int PALE = 0xffe2ecdf;
    static final int SOFT = 0xfff8faf6;
    static final int LINE = 0xffdbe4d8;
    static final int INK = 0xff213c2e;
    static final int MUTED = 0xff58685d;
    static final int BLUE = 0xff385e48;
    static final int MINT = 0xffd8e8dc;
    static final int AMBER = 0xffb9782d;

    /**
     * Every factory needs this Context to construct views and to read the display density, so a
     * UiKit is tied to the Context it was built with.
     */
    private final Context context;

    UiKit(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel. At density 2.75, dp(16)
     * is 44 and dp(1) rounds 2.75 up to 3.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is given in dp and converted here. The result is an unstroked rounded rectangle
     * that callers add borders to.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    GradientDrawable navigationSurface() {
        GradientDrawable drawable = shape(WHITE, 26);
        drawable.setStroke(dp(1), LINE);
        return drawable;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Returns the card rather than parent, so callers add their content inside it. The card is
     * appended full width with 10dp margins above and below and a 1dp LINE border.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable drawable = shape(WHITE, 18);
        drawable.setStroke(dp(1), LINE);
        card.setBackground(drawable);
        card.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(10), 0, dp(10));
        parent.addView(card, params);
        return card;
    }

    /**
     * Like card() but with a lighter fill, no elevation, and half the vertical padding and
     * margins.
     */
    LinearLayout surface(LinearLayout parent) {
        LinearLayout surface = column();
        surface.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable drawable = shape(0xfffbfdf9, 20);
        drawable.setStroke(dp(1), LINE);
        surface.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(8), 0, dp(8));
        parent.addView(surface, params);
        return surface;
    }

    /**
     * The title gets zero width and weight 1, so it absorbs the row's free space and pushes the
     * optional action button to the right end.
     */
    LinearLayout sectionHeader(LinearLayout parent, String title, String action, Runnable onActionClick) {
        LinearLayout row = row(parent);
        text(row, title, 18, INK, true)
            .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The action is shown only when the label is non-blank and a callback is given. action
        // itself must be non-null, because isBlank() is called on it before the callback is
        // checked.
        if (!action.isBlank() && onActionClick != null) textAction(row, action, onActionClick).setTextSize(13);
        return row;
    }

    /**
     * The section is added even when the title is blank; only the heading is skipped. Callers then
     * fill the returned column.
     */
    LinearLayout section(LinearLayout parent, String title) {
        LinearLayout section = column();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(16);
        parent.addView(section, params);
        if (!title.isBlank()) text(section, title, 18, INK, true);
        return section;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centers children vertically, so
     * labels and buttons of different heights line up.
     */
    LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Replaces the view's params with zero width and weight 1, so siblings that all call equal()
     * split the row's width evenly. It must run after the view is added, or addView's params would
     * win.
     */
    void equal(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        params.setMargins(dp(3), dp(2), dp(3), dp(2));
        view.setLayoutParams(params);
    }

    /**
     * Builds on button() and removes its fill and outline so only the text shows. The 48dp minimum
     * keeps a usable touch target.
     */
    Button textAction(LinearLayout parent, String label, Runnable onClick) {
        // button() always constructs a MaterialButton, so this cast holds for every button made
        // here.
        MaterialButton button = (MaterialButton) button(parent, label, false, onClick);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        button.setStrokeWidth(0);
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setTextSize(14);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Replaces button()'s full-width params and 6dp margins, so the action sits compactly at
        // the end of a row.
        button.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * A full-width row with a leading glyph icon and a trailing arrow. Both drawables need
     * explicit bounds because setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws
     * them at whatever bounds they already have.
     */
    Button menuRow(LinearLayout parent, String label, String glyph, Runnable onClick) {
        // A plain INK text color replaces button()'s state list, so disabled
        // rows no longer switch to MUTED text.
        MaterialButton button = (MaterialButton) textAction(parent, label, onClick);
        // Restores full width after textAction() narrowed the button to wrap-content.
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setMinHeight(dp(54));
        button.setTextSize(15);
        button.setTextColor(INK);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        NavigationIcon icon = new NavigationIcon(glyph, BLUE);
        icon.setBounds(0, 0, dp(21), dp(21));
        NavigationIcon arrow = new NavigationIcon("箭头", MUTED);
        arrow.setBounds(0, 0, dp(16), dp(16));
        button.setCompoundDrawables(icon, null, arrow, null);
        button.setCompoundDrawablePadding(dp(12));
        return button;
    }

    /**
     * Puts a muted label line above a row that holds the selectable value and an outlined copy
     * button. The value is tagged valueTag and the button "copy-" + valueTag, so a valueTag of
     * "code" gives the tags "code" and "copy-code".
     */
    void copyRow(LinearLayout parent, String label, String value, String valueTag, Runnable copy) {
        text(parent, label, 13, MUTED, false);
        LinearLayout row = row(parent);
        TextView valueView = text(row, value, 15, INK, false);
        valueView.setTextIsSelectable(true);
        valueView.setTag(valueTag);
        // Weight 1 lets the value take the space the copy button leaves.
        valueView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton button = (MaterialButton) button(row, "复制", false, copy);
        // Swaps button()'s pale outline for BLUE. The width is already 1dp, because button() gives
        // non-primary buttons a stroke.
        button.setStrokeColor(ColorStateList.valueOf(BLUE));
        button.setStrokeWidth(dp(1));
        button.setTextSize(14);
        button.setMinHeight(dp(44));
        button.setMinWidth(dp(60));
        button.setContentDescription("复制" + label);
        button.setTag("copy-" + valueTag);
        // Replaces button()'s full-width params and vertical margins with wrap-content and a 12dp
        // gap from the value.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(12);
        button.setLayoutParams(params);
    }

    /**
     * A tall tile with the icon above the title. It keeps button()'s full-width params and 6dp
     * margins, and equal() can replace them when several tiles share a row.
     */
    Button actionTile(LinearLayout parent, String title, String glyph, Runnable onClick) {
        MaterialButton button = (MaterialButton) button(parent, title, false, onClick);
        button.setTextSize(13);
        // Single colors here and on the background tint replace button()'s state lists, so a
        // disabled tile keeps INK text and its light fill.
        button.setTextColor(INK);
        button.setMinHeight(dp(82));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundTintList(ColorStateList.valueOf(0xfff8fbf6));
        button.setStrokeColor(ColorStateList.valueOf(LINE));
        NavigationIcon icon = new NavigationIcon(glyph, BLUE);
        icon.setBounds(0, 0, dp(24), dp(24));
        button.setCompoundDrawables(null, icon, null, null);
        button.setCompoundDrawablePadding(dp(8));
        button.setContentDescription(title);
        return button;
    }

    /**
     * The title span is bold. When a subtitle is present, the remainder from the newline onward is
     * MUTED at 0.88 size. For title "A" and subtitle "B", the label "A\nB" has length 3: bold
     * covers 0 to 1, and the muted, smaller spans cover 1 to 3.
     */
    Button listRow(LinearLayout parent, String title, String subtitle, String glyph, Runnable onClick) {
        String label = title + (subtitle.isBlank() ? "" : "\n" + subtitle);
        SpannableString spannable = new SpannableString(label);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        // This is true only when the subtitle is non-blank, since otherwise the label equals the
        // title.
        if (label.length() > title.length()) {
            spannable.setSpan(
                new ForegroundColorSpan(MUTED), title.length(), label.length(), 0);
            spannable.setSpan(
                new RelativeSizeSpan(0.88f), title.length(), label.length(), 0);
        }
        // textAction() receives the plain label first, and the styled spannable then replaces that
        // text.
        MaterialButton button = (MaterialButton) textAction(parent, label, onClick);
        button.setText(spannable);
        button.setTextColor(INK);
        button.setTextSize(15);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(64));
        button.setPadding(dp(4), dp(8), dp(4), dp(8));
        // Long titles or subtitles are cut to three lines, with an ellipsis at the end.
        button.setMaxLines(3);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NavigationIcon icon = new NavigationIcon(glyph, BLUE);
        icon.setBounds(0, 0, dp(21), dp(21));
        NavigationIcon arrow = new NavigationIcon("箭头", MUTED);
        arrow.setBounds(0, 0, dp(15), dp(15));
        button.setCompoundDrawables(icon, null, arrow, null);
        button.setCompoundDrawablePadding(dp(12));
        // The accessibility text joins title and subtitle with a full-width comma instead of the
        // visual newline.
        button.setContentDescription(title + (subtitle.isBlank() ? "" : "，" + subtitle));
        return button;
    }

    /**
     * Shows a translucent circular avatar beside the name and summary in white. The avatar is an
     * empty TextView whose only content is its top compound icon. It is hidden from accessibility
     * because the name text follows it.
     */
    void profileIdentity(LinearLayout parent, String name, String summary) {
        LinearLayout row = row(parent);
        row.setPadding(dp(18), dp(22), dp(18), dp(22));
        row.setBackground(new ObservatoryDrawable(dp(22)));
        TextView avatar = text(row, "", 22, WHITE, true);
        // A 28dp radius on a 56dp square view makes the backdrop a full circle.
        avatar.setBackground(shape(0x28ffffff, 28));
        NavigationIcon personIcon = new NavigationIcon("我的", WHITE);
        personIcon.setBounds(0, 0, dp(30), dp(30));
        avatar.setCompoundDrawables(null, personIcon, null, null);
        // The horizontal padding of 13 + 30 + 13 equals the 56dp width, so the 30dp icon sits
        // centered across the circle.
        avatar.setPadding(dp(13), dp(12), dp(13), 0);
        // A fixed 56dp square replaces text()'s full-width params.
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56)));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout identity = column();
        identity.setPadding(dp(14), 0, 0, 0);
        row.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text(identity, name, 21, WHITE, true);
        text(identity, summary, 13, 0xffdeecd9, false);
    }

    /**
     * The label always has title and subtitle lines, plus a detail line when the detail is
     * non-blank. At 14sp, the 1.1428572 title span gives 16sp.
     */
    Button listButton(LinearLayout parent, String title, String subtitle, String detail, Runnable onClick) {
        String label = title + "\n" + subtitle + (detail.isBlank() ? "" : "\n" + detail);
        SpannableString spannable = new SpannableString(label);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        spannable.setSpan(new RelativeSizeSpan(1.1428572f), 0, title.length(), 0);
        int firstSpace = title.indexOf(' ');
        // A short prefix before an early space gets a further 1.5x. Relative size spans multiply,
        // so with the title "12 Math" the "12" renders at 14 × 1.1428572 × 1.5 = 24sp. A title
        // like "Lesson 5", whose first space is at index 6, gets no enlargement.
        if (firstSpace > 0 && firstSpace <= 3) {
            spannable.setSpan(
                new RelativeSizeSpan(1.5f), 0, firstSpace, 0);
        }
        // Starts at the newline after the title, so the subtitle and any detail line are all
        // muted.
        spannable.setSpan(
            new ForegroundColorSpan(MUTED), title.length(), label.length(), 0);
        // Unlike listRow(), this keeps button()'s outline and rounded corners and gives it a white
        // fill.
        MaterialButton button = (MaterialButton) button(parent, label, false, onClick);
        button.setText(spannable);
        button.setTextSize(14);
        button.setTextColor(INK);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setBackgroundTintList(ColorStateList.valueOf(WHITE));
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        button.setMaxLines(3);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // The detail is left out of the accessibility text, and a fixed suffix is appended.
        button.setContentDescription(title + "，" + subtitle + "，查看详情");
        // These params replace button()'s 6dp margins with 4dp, so list entries sit closer
        // together.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(4), 0, dp(4));
        button.setLayoutParams(params);
        return button;
    }

    void divider(LinearLayout parent) {
        View view = new View(context);
        view.setBackgroundColor(LINE);
        parent.addView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(1)
        ));
    }

    /**
     * Creates one equal-width column per value, with the value large and bold above its label.
     * labels must be at least as long as values, or indexing throws; extra labels are ignored.
     * With three values, each column takes a third of the row minus its 3dp side margins.
     */
    void metrics(LinearLayout parent, String[] values, String[] labels) {
        LinearLayout row = row(parent);
        for (int index = 0; index < values.length; index++) {
            LinearLayout stat = column();
            // The column is added before equal() so that equal()'s weighted params replace the
            // defaults addView supplied.
            row.addView(stat);
            equal(stat);
            text(stat, values[index], 26, INK, true).setGravity(Gravity.CENTER);
            text(stat, labels[index], 12, MUTED, false).setGravity(Gravity.CENTER);
        }
    }

    /**
     * Wraps the metrics row in a mint rounded band and returns the band rather than the row.
     */
    LinearLayout metricBand(LinearLayout parent, String[] values, String[] labels) {
        LinearLayout band = column();
        band.setPadding(dp(8), dp(14), dp(8), dp(14));
        band.setBackground(shape(MINT, 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, dp(8));
        parent.addView(band, params);
        metrics(band, values, labels);
        return band;
    }

    /**
     * A tinted row with a 4×38dp colored bar at the start and a text column. warning selects the
     * amber palette for fill, border and bar; otherwise the green palette and a BLUE bar are used.
     */
    void insight(LinearLayout parent, String title, String body, boolean warning) {
        LinearLayout row = row(parent);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable drawable = shape(warning ? 0xfffff3df : 0xffedf5eb, 16);
        drawable.setStroke(dp(1), warning ? 0xffe9c88e : 0xffcfe0cb);
        row.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8));
        // Replaces the params row() gave the row, adding 8dp vertical margins.
        row.setLayoutParams(params);
        View mark = new View(context);
        mark.setBackground(shape(warning ? AMBER : BLUE, 4));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
            dp(4), dp(38));
        markParams.setMargins(0, 0, dp(12), 0);
        row.addView(mark, markParams);
        LinearLayout content = column();
        row.addView(content, new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1));
        text(content, title, 15, INK, true);
        if (!body.isBlank()) text(content, body, 13, MUTED, false);
    }

    /**
     * A banner with a large white title and optional detail on an ObservatoryDrawable background,
     * appended with 12dp above and 8dp below.
     */
    void hero(LinearLayout parent, String title, String detail) {
        LinearLayout hero = column();
        hero.setPadding(dp(20), dp(18), dp(20), dp(18));
        hero.setBackground(new ObservatoryDrawable(dp(24)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(12), 0, dp(8));
        parent.addView(hero, params);
        text(hero, title, 22, WHITE, true);
        if (!detail.isBlank()) text(hero, detail, 14, 0xffdeecd9, false);
    }

    /**
     * Restyles an existing button as a navigation item, with the icon above the label. The active
     * item gets BLUE text and icon on a PALE rounded backdrop, and inactive items get MUTED on a
     * transparent one. Because the icon and background are rebuilt each time, this can be called
     * again whenever the selection changes.
     */
    void navIcon(Button button, String name, boolean active) {
        NavigationIcon icon = new NavigationIcon(name, active ? BLUE : MUTED);
        icon.setBounds(0, 0, dp(22), dp(22));
        button.setCompoundDrawables(null, icon, null, null);
        button.setCompoundDrawablePadding(dp(4));
        button.setPadding(dp(4), dp(8), dp(4), dp(8));
        button.setTextSize(12);
        button.setTextColor(active ? BLUE : MUTED);
        button.setBackgroundTintList(null);
        Drawable content = active ? shape(PALE, 24) : new ColorDrawable(Color.TRANSPARENT);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x1832666e), content, null));
        // Mirrors active into the selected state, so state-based drawables and accessibility see
        // which item is current.
        button.setSelected(active);
    }

    /**
     * The base for every label. It adds a full-width TextView in sp units with 6dp vertical
     * padding and 3dp extra line spacing. bold switches to the medium font family rather than
     * applying a bold style.
     */
    TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setPadding(0, dp(6), 0, dp(6));
        // Adds dp(3) pixels between lines and leaves the multiplier at 1.
        view.setLineSpacing(dp(3), 1);
        parent.addView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    void requirement(LinearLayout parent, String value) {
        LinearLayout row = row(parent);
        row.setPadding(dp(2), 0, dp(2), 0);
        TextView marker = text(row, "✓", 13, BLUE, true);
        marker.setGravity(Gravity.CENTER);
        marker.setBackground(shape(PALE, 14));
        // Clears text()'s 6dp vertical padding so the check mark stays centered in its 24dp badge.
        marker.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        markerParams.setMargins(0, 0, dp(8), 0);
        marker.setLayoutParams(markerParams);
        text(row, value, 13, MUTED, false)
            .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Returns the inner input, not the wrapping layout, and error() and helper() find the layout
     * again from it. A generated id links the optional label to the input for accessibility. The
     * tag lets callers find the field later.
     */
    EditText field(LinearLayout parent, String tag, String labelText, String hint, boolean isPassword) {
        TextInputEditText input = new TextInputEditText(context);
        int fieldId = View.generateViewId();
        input.setId(fieldId);
        if (labelText != null && !labelText.isBlank()) {
            TextView label = text(parent, labelText, 14, INK, true);
            label.setLabelFor(fieldId);
        }
        input.setTag(tag);
        input.setHint(hint);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setSingleLine(true);
        // With saving off, the field does not restore its own text from instance state when the
        // view is recreated.
        input.setSaveEnabled(false);
        // The password variation only takes effect combined with the text class, and it masks the
        // typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | (isPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Removes the edit text's own underline so only the layout's outlined box frames the
        // input.
        input.setBackground(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(12);
        input.setMinHeight(dp(52));
        TextInputLayout layout = new TextInputLayout(context);
        // With the hint disabled on the layout, the hint stays inside the edit text instead of
        // becoming a floating label.
        layout.setHintEnabled(false);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
        layout.setBoxBackgroundColor(SOFT);
        // The first matching state wins, so a disabled field shows LINE even when focused. The
        // empty set is the fallback for enabled, unfocused fields.
        layout.setBoxStrokeColorStateList(new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] { android.R.attr.state_focused },
            new int[] {}
        }, new int[] {
            LINE,
            BLUE,
            0xff849789
        }));
        layout.setBoxStrokeWidth(dp(1));
        layout.setBoxStrokeWidthFocused(dp(2));
        if (isPassword) layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // LinearLayout params are accepted here because TextInputLayout extends LinearLayout.
        layout.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        layout.setErrorIconDrawable(null);
        layout.setErrorTextColor(ColorStateList.valueOf(0xff9b453e));
        // Any change to the text clears the error, including programmatic setText, so a message
        // from error() disappears as soon as the field changes.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                layout.setError(null);
            }
            public void afterTextChanged(Editable value) {}
        });
        parent.addView(layout, params);
        return input;
    }

    /**
     * Does nothing when the input has no TextInputLayout ancestor. A null message clears the
     * current error.
     */
    void error(EditText input, String message) {
        TextInputLayout layout = inputLayout(input);
        if (layout != null) layout.setError(message);
    }

    void helper(EditText input, String message) {
        TextInputLayout layout = inputLayout(input);
        if (layout == null) return;
        layout.setHelperTextColor(ColorStateList.valueOf(MUTED));
        // A null or empty message clears the helper text instead of showing an empty line.
        layout.setHelperText(message == null || message.isEmpty() ? null : message);
    }

    /**
     * Walks up through every ancestor rather than checking only the direct parent, so the layout
     * is found even when the input sits in an intermediate container. Returns null at the root.
     */
    private TextInputLayout inputLayout(EditText input) {
        ViewParent parent = input.getParent();
        while (parent != null && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        return parent instanceof TextInputLayout ? (TextInputLayout) parent : null;
    }

    /**
     * The base builder for all buttons. Primary buttons have white text on BLUE with no stroke.
     * Secondary buttons have BLUE text on SOFT with a 1dp pale stroke. Disabled buttons of both
     * kinds show MUTED text on LINE. The button is added full width with 6dp vertical margins, and
     * onClick must be non-null or a click throws.
     */
    Button button(LinearLayout parent, String label, boolean primary, Runnable onClick) {
        MaterialButton button = new MaterialButton(context);
        button.setText(label);
        button.setAllCaps(false);
        // Removing the state animator and elevation keeps the button flat when pressed.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The disabled entry must come first, because the empty set matches every state.
        button.setTextColor(new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] {}
        }, new int[] { MUTED, primary ? WHITE : BLUE }));
        button.setMinHeight(dp(52));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        button.setCornerRadius(dp(12));
        button.setStrokeWidth(primary ? 0 : dp(1));
        button.setStrokeColor(ColorStateList.valueOf(0xffcbdac6));
        button.setBackgroundTintList(new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] {}
        }, new int[] { LINE, primary ? BLUE : SOFT }));
        button.setRippleColor(ColorStateList.valueOf(primary ? 0x33ffffff : 0x18385e48));
        button.setOnClickListener(view -> {
            // Haptic feedback fires before the callback, so the user still feels the tap if the
            // callback starts slow work.
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            onClick.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(6), 0, dp(6));
        parent.addView(button, params);
        return button;
    }
}
