/*
 * Reports the app edition from the APP_MODE configuration value and logs that value at debug level
 * on each call.
 */
package com.obtabex.safebox.util;

import android.content.Context;
import android.util.Log;

import com.m2.util.AppConfig;

public final class AppModeUtil {
    private static final String TAG = AppModeUtil.class.getSimpleName();

    public static boolean isPro(Context context) {
        Log.d(TAG, "[isPro] APP_MODE: " + AppConfig.get("APP_MODE"));
        // A missing value makes both checks return false.
        return ("pro".equals(AppConfig.get("APP_MODE")));
    }

    public static boolean isFree(Context context) {
        Log.d(TAG, "[isFree] APP_MODE: " + AppConfig.get("APP_MODE"));
        return ("free".equals(AppConfig.get("APP_MODE")));
    }
}
