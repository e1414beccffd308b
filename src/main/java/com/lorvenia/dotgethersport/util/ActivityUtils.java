/*
 * Two small screen helpers: adding an activity to a shared list without duplicates, and converting
 * density-independent pixels to whole pixels.
 */
package com.lorvenia.dotgethersport.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class ActivityUtils {

    /**
     * Adds the screen to the app's list of open screens (BaseApplication.getOpenScreens()).
     */
    public static void setup(Activity activity, List<Activity> screens) {
        // The contains check stops a screen from being listed twice when setup runs again for it.
        if (!screens.contains(activity)) {
            screens.add(activity);
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5.
        return (int) (dp * density + 0.5f);
    }
}
