/*
 * Holds app-wide string and number constants, plus LIST_SORT, a comparator that orders DataItem
 * entries by name and then by type.
 */
package com.obtabex.safebox.util;

import com.obtabex.safebox.adapter.DataItem;

import java.util.Comparator;

public class Constants {

    /**
     * Prefix for every ACT_ activity name below.
     */
    public static final String PACKAGE = "com.obtabex.safebox";

    public static final String APP_NAME = "Safe Box";

    public static final String APP_COMMON_KEY = "PLACEHOLDER_KEY_";

    /**
     * File name extension for stored pictures; CONTACT_THUMBNAIL_FILE_EXT has the same value.
     */
    public static final String PICTURE_FILE_EXT = ".picture";

    public static final String CONTACT_THUMBNAIL_FILE_EXT = ".picture";

    /**
     * Image thumbnails use a different extension from contact pictures.
     */
    public static final String IMAGE_THUMBNAIL_FILE_EXT = ".thumbnail";

    public static final String PREF_KEY_SESSION_TIME = "key_session_time";

    public static final int CONTACT_PICTURE_SIZE = 90;

    /**
     * Folders stored at the top level use this value as their parent. getSavedDataList(context,
     * ROOT_FOLDER_ID) lists the root.
     */
    public static final int ROOT_FOLDER_ID = 0;

    /**
     * Each ACT_ value is PACKAGE plus its ACT_NAME_ counterpart, for example
     * "com.obtabex.safebox.Home". Change both together.
     */
    public static final String ACT_HOME = PACKAGE + ".Home";

    public static final String ACT_NAME_HOME = ".Home";

    public static final String ACT_TEXT_ADD = PACKAGE + ".TextAdd";

    public static final String ACT_NAME_TEXT_ADD = ".TextAdd";

    public static final String ACT_WEB_ADD = PACKAGE + ".WebAdd";

    public static final String ACT_NAME_WEB_ADD = ".WebAdd";

    public static final String ACT_CONTACT_ADD = PACKAGE + ".ContactAdd";

    public static final String ACT_NAME_CONTACT_ADD = ".ContactAdd";

    public static final String ACT_IMAGE_ADD = PACKAGE + ".ImageAdd";

    public static final String ACT_NAME_IMAGE_ADD = ".ImageAdd";

    public static final String ACT_DISP = PACKAGE + ".DispActivity";

    public static final String ACT_NAME_DISP = ".DispActivity";

    public static final String ACT_SETTINGS = PACKAGE + ".Settings";

    public static final String ACT_NAME_SETTINGS = ".Settings";

    /**
     * Bundle用キー_リクエスト区分
     */
    public static final String BUNDLE_KEY_DIRC = "direc";

    /**
     * Bundle用キー_選択したIDを保持
     */
    public static final String BUNDLE_KEY_ITEM_ID = "item_id";

    /**
     * Bundle用キー_選択した位置を保持
     */
    public static final String BUNDLE_KEY_ITEM_POSITION = "item_position";

    /**
     * Bundle用キー_Dataの種類
     */
    public static final String BUNDLE_KEY_ITEM_TYPE = "item_type";

    /**
     * Bundle用キー_データが存在するフォルダID
     */
    public static final String BUNDLE_KEY_FOLDER_ID = "folder_id";

    /**
     * ログの日付フォーマット
     */
    public static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * With the width below, thumbnails form a 48 by 48 square.
     */
    public static final int THUMBNAIL_HEIGHT_DIP = 48;

    /**
     * Equal to the height, so thumbnails are square.
     */
    public static final int THUMBNAIL_WIDTH_DIP = 48;

    // ファイルエクスポート関連

    /**
     * ファイルエクスポート 対象ファイルキー用フォルダ名
     */
    public static final String EXPT_FILE_NAME_KEY = "0";

    /**
     * ファイルエクスポート 対象ファイルのフォルダ名
     */
    public static final String EXPT_FILE_NAME_FOLDER = "1";

    /**
     * ファイルエクスポート 対象ファイルテキスト用フォルダ名
     */
    public static final String EXPT_FILE_NAME_TEXT = "2";

    /**
     * ファイルエクスポート 対象ファイルWebアカウント用フォルダ名
     */
    public static final String EXPT_FILE_NAME_WEB = "3";

    /**
     * ファイルエクスポート 対象ファイル連絡先アドレス用フォルダ名
     */
    public static final String EXPT_FILE_NAME_CONTACT = "4";

    /**
     * ファイルエクスポート 対象ファイル画像ファイル用フォルダ名
     */
    public static final String EXPT_FILE_NAME_IMAGE = "5";

    /**
     * ファイルエクスポート 保存場所
     */
    public static final String EXPT_LOCAL_FILE_DIR = "file";

    /**
     * DataItem 比較用
     */
    public static final Comparator<DataItem> LIST_SORT = new Comparator<DataItem>() {
        // Orders by name, then by type when names are equal. A null name or type throws
        // NullPointerException.
        @Override
        public int compare(DataItem item1, DataItem item2) {
            // String.compareTo compares UTF-16 code units, so it is case-sensitive: "Zoo" sorts
            // before "apple" because 'Z' (90) is less than 'a' (97).
            int ret = item1.name.compareTo(item2.name);
            if (ret == 0) {
                // When names tie, type's own ordering decides, so a folder and a text both named
                // "Memo" still get a fixed order.
                ret = item1.type.compareTo(item2.type);
            }
            // Zero only when both name and type compare equal.
            return ret;
        }
    };

}
