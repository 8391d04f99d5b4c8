/*
 * Database helper named "sample" at version 1. Its onCreate builds the table described by Sample's
 * annotations through createTable from the DataBase base class.
 */
package com.m2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.m2.db.DataBase;

/**
 * SQLite データベース。
 */
public class SampleDatabase extends DataBase {

    /** DB の名前 */
    private static final String DB_NAME = "sample";

    /** DBバージョン */
    private static final int DB_VERSION = 1;

    /**
     * コンストラクタ。
     *
     * @param context 親のコンテキスト
     */
    public SampleDatabase(Context context) {
        // Passes null as the cursor factory argument.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * テーブルを作成します。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(Sample.class, db);
    }

    /**
     * DB のバージョンが変わった場合のアップグレード時の処理。
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqlDb, int oldVersion, int newVersion) {
    }
}
