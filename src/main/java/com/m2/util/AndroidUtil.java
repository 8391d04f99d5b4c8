/*
 * Tells whether the app is built debuggable by testing the FLAG_DEBUGGABLE bit in the
 * application's flags.
 */
package com.m2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Android 環境の判定。
 */
public final class AndroidUtil {

    private AndroidUtil() {
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
