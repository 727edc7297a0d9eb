/*
 * Screen-size helpers: a screen counts as large when its size bucket is LARGE or bigger, and only
 * smaller screens are locked to portrait.
 */
package com.obtarel.raqeb.ccx3000;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class CCX300Utils {

    public static boolean isScreenXLarge(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The buckets run small < normal < large < xlarge, so both LARGE and XLARGE return true.
        if( screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE ){
            return false;
        }
        return true;
    }

    public static void setPortraitOrientationEnabled( Activity activity ){
        if( !isScreenXLarge(activity) ){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
