package com.pelnotra.tgsdklib.utils;

import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class ViewUtils {
    /**
     * A default-style ProgressBar is indeterminate only; clearing its mOnlyIndeterminate flag lets
     * it show determinate progress. On failure the bar is left as it is.
     */
    public static void fixProgressBar(ProgressBar progressBar) {
        try {
            // The private field is looked up by name. If it is missing or reflection is blocked,
            // the exception is logged as a warning and ignored.
            Field field = ProgressBar.class.getDeclaredField("mOnlyIndeterminate");
            field.setAccessible(true);
            field.setBoolean(progressBar, false);
        } catch (Exception e) {
            TGADUtil.warning(e.toString());
        }
    }
}
