package com.app.bestpianoinstrumentalrichardclayderman;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for the track grid.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True for a screen of layout size large or more. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
