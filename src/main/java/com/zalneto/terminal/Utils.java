/*
 * Converts between dp and pixels using the context's display density, and reads the full physical
 * display size in pixels.
 */
package com.zalneto.terminal;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Utils {
    public static int dp_to_px(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest integer: 10 dp at
        // density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int)((dp * context.getResources().getDisplayMetrics().density) + 0.5F);
    }

    public static int px_to_dp(Context context, int px) {
        return (int)((px / context.getResources().getDisplayMetrics().density) + 0.5F);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException; getRealMetrics
     * includes areas such as system bars that getMetrics may leave out.
     */
    public static int get_real_display_width(Context context) {
        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int get_real_display_height(Context context) {
        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
