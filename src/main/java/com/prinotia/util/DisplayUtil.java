/*
 * Converts between pixels and dp using the screen density in dpi. The density is read once from
 * the first view whose context is an Activity, then cached in a static field for all later calls.
 */
package com.prinotia.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

public class DisplayUtil {


    /**
     * -1 means the density has not been read yet.
     */
    private static float densityDpi = -1;

    public static float px2dp(View v, float px) {
        initDensity(v);
        // 160 dpi is the baseline where one dp equals one pixel; at 480 dpi, 96 px gives 96 * 160
        // / 480 = 32 dp.
        return px * 160 / densityDpi;
    }

    public static float dp2px(View v, float dp) {
        initDensity(v);
        return dp * (densityDpi / 160);
    }

    private static void initDensity(View v) {
        if (-1 == densityDpi && v.getContext() instanceof Activity) {
            Activity activity = (Activity) v.getContext();
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            densityDpi = dm.densityDpi;
        }
    }

}
