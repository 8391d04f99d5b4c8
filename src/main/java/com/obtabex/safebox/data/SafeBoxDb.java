/*
 * Opens the "safebox.db" file through the com.m2.db DataBase helper, at the version the content
 * provider declares.
 */
package com.obtabex.safebox.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.m2.db.DataBase;
import com.obtabex.safebox.provider.SafeBoxContentProvider;

/**
 * 暗号化Database<br />
 *
 */
public class SafeBoxDb extends DataBase {
    static private final String TAG = SafeBoxDb.class.getSimpleName();

    public static final String DATABASE_NAME = "safebox.db";
    public static final int DATA_BASE_VERSION = SafeBoxContentProvider.DATABASE_VERSION;

    public SafeBoxDb(Context context) {
        super(context, DATABASE_NAME, null, DATA_BASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only logs; no tables are created in this method.
        Log.d(TAG, "[onCreate]");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change reaching this helper throws and reports both versions, so the
        // provider's version must match the file's.
        throw new RuntimeException("SafeBoxDb.onUpgradeがコールされました。 oldVersion: " + oldVersion + ", newVersion: " + newVersion);
    }
}
