/*
 * Reports the pixel height of the default display of the Activity the helper was built with.
 */
package com.pelnotra.tgsdklib.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenHelper {
    private final Activity activity;

    public ScreenHelper(Activity activity) {
        this.activity = activity;
    }

    public int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        // The metrics are filled in fresh on each call, so the value follows rotation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
