package com.obtabex.safebox.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.m2.util.AppConfig;

/**
 * URIs, MIME types and column names for each table. Every URI reads the "authority" key from
 * AppConfig while its nested class is initialised, so that key must be set before any nested class
 * is first touched. Otherwise the value is fixed into the URI for the life of the process.
 */
public class SecretData {

    /**
     * Account table. It redeclares _ID with the same value BaseColumns already gives.
     */
    public static class Account implements BaseColumns {
        public static final String CONTENT_NAME = "account";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * Account.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + CONTENT_NAME;

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * Accounts.
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + CONTENT_NAME;

        /**
         * The unique ID for a row. <P>Type: INTEGER (long)</P>
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:認証フラグ カラム名 */
        public static final String AUTH_FLG = "AUTH_FLG";

        /** COL:ロック フラグ カラム名 */
        public static final String LOCK_FLG = "LOCK_FLG";

        /** COL:失敗回数 カラム名 */
        public static final String FAIL_COUNT = "FAIL_COUNT";

        /** COL:前回ログイン日時 カラム名 */
        public static final String LOGIN_DATE = "LOGIN_DATE";

        /** COL:ロックアウト日時 カラム名 */
        public static final String LOCKOUT_DATE = "LOCKOUT_DATE";

        /** COL:ソルト カラム名 */
        public static final String SOLT = "SOLT";

        /** COL:ハッシュ値 カラム名 */
        public static final String HASH = "HASH";

        /** COL:機密用キー カラム名 */
        public static final String SECRET_KEY = "SECRET_KEY";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /**
     * Folder table. It has no own _ID, so it uses BaseColumns._ID ("_id").
     */
    public static final class Folder implements BaseColumns {
        public static final String CONTENT_NAME = "folder";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Folder.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * Folder.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Folder.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Folders. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Folder.CONTENT_NAME;

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:名前 カラム名 */
        public static final String NAME = "NAME";

        /** COL:親フォルダID カラム名 */
        public static final String PARENT_FOLDER_ID = "PARENT_FOLDER_ID";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /**
     * These are cursor positions, not column names. They are valid only when a projection lists
     * _id, name, data and folder id in exactly that order. For example, getInt(FOLDER_ID_COLUMN)
     * reads the fourth projected column. Reordering the projection or these values without the
     * other gives wrong reads silently.
     */
    public static final int FOLDER_ID_COLUMN = 3; // フォルダID
    public static final int DATA_COLUMN = 2; // メモなど
    public static final int NAME_COLUMN = 1; // 名前/タイトル
    public static final int ID_COLUMN = 0; // ID

    /**
     * TEXTテーブル
     */
    public static final class Text implements BaseColumns {
        /**
         * The MIME types below take this name as a suffix. For example, CONTENT_ITEM_TYPE becomes
         * "vnd.android.cursor.item/vnd.safebox.text".
         */
        public static final String CONTENT_NAME = "text";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Text.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single Text.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Text.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Texts. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Text.CONTENT_NAME;

        /**
         * The unique ID for a row. <P>Type: INTEGER (long)</P>
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:名前 カラム名 */
        public static final String NAME = "NAME";

        /** COL:フォルダーID カラム名 */
        public static final String FOLDER_ID = "FOLDER_ID";

        /** COL:データ カラム名 */
        public static final String DATA = "DATA";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /** Contactテーブル */
    public static final class Contact implements BaseColumns {
        /**
         * Must stay distinct from the other CONTENT_NAME values, because the URI path and MIME
         * suffix both come from it.
         */
        public static final String CONTENT_NAME = "contact";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Contact.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * Contact.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Contact.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Contacts. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Contact.CONTENT_NAME;

        /**
         * The unique ID for a row. <P>Type: INTEGER (long)</P>
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:名前 カラム名 */
        public static final String NAME = "NAME";

        /** COL:フォルダーID カラム名 */
        public static final String FOLDER_ID = "FOLDER_ID";

        /** COL:パス カラム名 */
        public static final String PATH = "PATH";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /** Imageテーブル */
    public static final class Image implements BaseColumns {
        /**
         * The URI path and MIME types derive from this name, for example
         * "vnd.android.cursor.dir/vnd.safebox.image".
         */
        public static final String CONTENT_NAME = "image";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Image.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * Image.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Image.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Images. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Image.CONTENT_NAME;

        /**
         * The unique ID for a row. <P>Type: INTEGER (long)</P>
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:名前 カラム名 */
        public static final String NAME = "NAME";

        /** COL:フォルダーID カラム名 */
        public static final String FOLDER_ID = "FOLDER_ID";

        /** COL:パス カラム名 */
        public static final String PATH = "PATH";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /**
     * secret datas table
     */
    public static final class SecretDatas implements BaseColumns {
        /**
         * Both URIs use "secret" or "secretall" as the path. The MIME types are built from
         * CONTENT_NAME only, so both URIs share the "secret" suffix.
         */
        public static final String CONTENT_NAME = "secret";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + SecretDatas.CONTENT_NAME);

        /**
         * The separate path "secretall" gives a second URI on the same authority. It must not
         * clash with any other CONTENT_NAME.
         */
        public static final String CONTENT_ALL_NAME = "secretall";

        public static final Uri CONTENT_ALL_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + SecretDatas.CONTENT_ALL_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
         * SecretData.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + SecretDatas.CONTENT_NAME;

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * SecretData.
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + SecretDatas.CONTENT_NAME;

        /**
         * The unique ID for a row. type: INTEGER(long)
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // column info start
        // ------------------------------------------------------

        /** COL:type column name */
        public static final String TYPE = "TYPE";

        /** COL:name column name */
        public static final String NAME = "NAME";

        /** COL:folder id column name */
        public static final String FOLDER_ID = "FOLDER_ID";

        /** COL:path column name */
        public static final String PATH = "PATH";

        /** COL:thumbnail column name */
        public static final String THUMBNAIL = "thumbnail";

        // ------------------------------------------------------
        // column info end
        // ------------------------------------------------------
    }

    /** Webテーブル */
    public static final class Web implements BaseColumns {
        /**
         * Its row columns include PASSWORD and LOGIN_ID. The URI and MIME types follow the same
         * pattern as the other tables.
         */
        public static final String CONTENT_NAME = "web";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Web.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single Web.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Web.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Webs. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Web.CONTENT_NAME;

        /**
         * The unique ID for a row. <P>Type: INTEGER (long)</P>
         */
        public static final String _ID = "_id";

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:名前 カラム名 */
        public static final String NAME = "NAME";

        /** COL:フォルダーID カラム名 */
        public static final String FOLDER_ID = "FOLDER_ID";

        /** COL:ユーザーID カラム名 */
        public static final String LOGIN_ID = "LOGIN_ID";

        /** COL:パスワード カラム名 */
        public static final String PASSWORD = "PASSWORD";

        /** COL:URL（DB） カラム名 */
        public static final String URL = "URL";

        /** COL:アイコン カラム名 */
        public static final String ICON = "ICON";

        /** COL:メールアドレス カラム名 */
        public static final String MAIL_ADDRESS = "MAIL_ADDRESS";

        /** COL:メモ カラム名 */
        public static final String MEMO = "MEMO";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }

    /** 履歴テーブル */
    public static final class Log implements BaseColumns {
        /**
         * Inside SecretData this nested Log hides android.util.Log. Code here that needs the
         * Android logger must use its fully qualified name. Unlike the other tables it declares no
         * _ID of its own.
         */
        public static final String CONTENT_NAME = "log";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AppConfig.get("authority") + "/" + Log.CONTENT_NAME);

        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single Log.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.safebox." + Log.CONTENT_NAME;

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Log. */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.safebox." + Log.CONTENT_NAME;

        // ------------------------------------------------------
        // テーブル内の列名 start
        // ------------------------------------------------------
        /** COL:日付・時刻 カラム名 */
        public static final String DATE_TIME = "DATE_TIME";

        /** COL:ロック カラム名 */
        public static final String LOCK = "LOCK";

        /** COL:結果 カラム名 */
        public static final String RESULT = "RESULT";

        /** COL:階層 カラム名 */
        public static final String HIERARCHY = "HIERARCHY";

        // ------------------------------------------------------
        // テーブル内の列名 end
        // ------------------------------------------------------
    }
}
