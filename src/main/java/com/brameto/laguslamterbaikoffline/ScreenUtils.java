/*
 * Static helpers that read the current configuration and the default display; they keep no state
 * and need a Context to reach both.
 */
package com.brameto.laguslamterbaikoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * True when the screen's size class is large or xlarge.
     */
    static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so one comparison with LARGE covers both
        // large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels less the system decorations, which is what the app may use.
     */
    static int getUsableScreenWidth(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // The width follows the current orientation, so it changes when the device rotates.
        return size.x;
    }
}
