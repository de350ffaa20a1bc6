package com.pelnotra.tgsdklib.utils;

import android.content.Context;

public class DimenUtils {
    /**
     * Density-independent pixels to pixels for the display density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Example: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
