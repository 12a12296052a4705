/*
 * Builds the app's views in code. screen() replaces the activity content with a scrolling column
 * on a gradient, and label() and action() append styled text and full-width rounded buttons to a
 * parent. Colors come from light(), which is read at the moment each view is created.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CabinUi {
    /**
     * An appearance of 1 forces light and 0 follows the system, light unless night mode is on; any
     * other value gives dark.
     */
    static boolean light(Context context) {
        int theme = context.getSharedPreferences("atlas", Context.MODE_PRIVATE)
            .getInt("appearance", 0);
        return theme == 1 || theme == 0 && (context.getResources()
            .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_NO;
    }

    static int accent(Context context) {
        return light(context) ? 0xFF0055B7 : 0xFF8BC5FF;
    }

    static int background(Context context) {
        return light(context) ? 0xFFEFF4FB : 0xFF101925;
    }

    static void icon(Button button, int drawable) {
        Context context = button.getContext();
        // mutate() keeps the tint from reaching other users of the same drawable; the icon is a 27
        // dp square at the start side.
        Drawable image = context.getDrawable(drawable).mutate();
        image.setTint(accent(context));
        image.setBounds(0, 0, dp(context, 27), dp(context, 27));
        button.setCompoundDrawablesRelative(image, null, null, null);
        button.setCompoundDrawablePadding(dp(context, 14));
    }

    private CabinUi() {}

    /**
     * Converts dp to pixels, e.g. 24 at density 2.0 gives 48.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each call builds a new tree and sets it as the content, so views from the previous call
     * leave the screen.
     */
    static LinearLayout screen(Activity activity) {
        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
            light(activity) ? 0xFFDCEAFB : 0xFF1C3450, background(activity), background(activity)
        }));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 24);
        root.setPadding(padding, padding, padding, padding);
        scroller.addView(root);
        activity.setContentView(scroller);
        return root;
    }

    /**
     * A size of 22 or more is treated as a heading: bold, with a stronger color.
     */
    static TextView label(LinearLayout parent, String text, int size) {
        Context context = parent.getContext();
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(light(context) ? size >= 22 ? 0xFF122641 : 0xFF344C66
            : size >= 22 ? 0xFFF2F7FF : 0xFFBFD0E4);
        if (size >= 22) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(context, 6), 0, dp(context, 6));
        parent.addView(view);
        return view;
    }

    /**
     * Adds a full-width button with a 7 dp bottom gap that runs tap on the UI thread when clicked.
     */
    static Button action(LinearLayout parent, String text, Runnable tap) {
        Context context = parent.getContext();
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(20);
        button.setTextColor(light(context) ? 0xFF102744 : 0xFFF0F6FF);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 8));
        button.setMinHeight(dp(context, 58));
        GradientDrawable surface = new GradientDrawable();
        surface.setCornerRadius(dp(context, 16));
        surface.setColor(light(context) ? 0xFAFFFFFF : 0xFF24394F);
        // The rounded surface is the ripple's content and the mask is null, so the press effect
        // has no separate mask layer.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4462AEFF), surface, null));
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spacing.bottomMargin = dp(context, 7);
        parent.addView(button, spacing);
        button.setOnClickListener(view -> tap.run());
        return button;
    }
}
