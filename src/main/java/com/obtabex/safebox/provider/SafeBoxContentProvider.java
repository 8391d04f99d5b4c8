/*
 * Serves the app's SQLite store of folders, text, web, contact and image items, an access log and
 * an account row through URI paths. onCreate opens one writable database through the nested
 * helper, which builds or migrates the schema, then loads AppConfig and registers the paths so
 * that query, insert, update, delete and getType can dispatch on the matcher code. Item-by-id URIs
 * turn the trailing number into an "_id = n" clause ANDed with any caller selection. Most writes
 * notify the shared secret-list URI so cursors watching it reload. Deleting a folder removes its
 * contents and its subfolders recursively.
 */
package com.obtabex.safebox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.m2.db.DataBase;
import com.m2.enums.Flg;
import com.m2.util.AppConfig;
import com.m2.util.SqliteUtil;
import com.obtabex.safebox.data.Account;
import com.obtabex.safebox.data.ContactData;
import com.obtabex.safebox.data.Folder;
import com.obtabex.safebox.data.ImageData;
import com.obtabex.safebox.data.TextData;
import com.obtabex.safebox.data.WebData;
import com.obtabex.safebox.util.Constants;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SafeBoxContentProvider extends ContentProvider {
	public static final String TAG = SafeBoxContentProvider.class.getSimpleName();
	/**
	 * The matcher built in onCreate registers its paths under the authority read from AppConfig,
	 * not under this constant, so a URI must carry that configured authority to match.
	 */
	public static final String AUTHORITY = "com.obtabex.safebox.provider.SafeBoxContentProvider";
	/**
	 * Passed to the helper; when it is above the stored version, onUpgrade runs, and its steps are
	 * keyed on versions below 2 and below 4.
	 */
	public static int DATABASE_VERSION = 4;

	private static final String TABLE_NAME_TEXT_DATA = "TEXT_DATA";
	private static final String TABLE_NAME_WEB_DATA = "WEB_DATA";
	private static final String TABLE_NAME_CONTACT_DATA = "CONTACT_DATA";
	private static final String TABLE_NAME_IMAGE_DATA = "IMAGE_DATA";
	private static final String TABLE_NAME_FOLDER = "FOLDER";
	private static final String TABLE_NAME_LOG_DATA = "LOG_DATA";
	private static final String TABLE_NAME_ACCOUNT = "ACCOUNT";
	// URI match codes
	private static final int SECRET_LIST = 1;
	private static final int TEXT_LIST = 2;
	private static final int TEXT_ID = 3;
	private static final int WEB_LIST = 4;
	private static final int WEB_ID = 5;
	private static final int CONTACT_LIST = 6;
	private static final int CONTACT_ID = 7;
	private static final int IMAGE_LIST = 8;
	private static final int IMAGE_ID = 9;
	private static final int LOGS = 10;
	private static final int FOLDERS = 11;
	private static final int FOLDER_ID = 12;
	private static final int ACCOUNT = 13;

	private static HashMap<String, String> sSecretListProjectionMap = new HashMap<String, String>();

	static {
		sSecretListProjectionMap.put("_id", "_id");
		sSecretListProjectionMap.put("NAME", "NAME");
		sSecretListProjectionMap.put("FOLDER_ID", "FOLDER_ID");
	}

	private static final String DATABASE_NAME = "safebox.db";
	/**
	 * Built in onCreate, so it is null until the provider has been created; every entry point
	 * dispatches through it.
	 */
	private UriMatcher sUriMatcher;

	/**
	 * A single writable handle opened in onCreate and shared by every operation, including the
	 * recursive folder delete.
	 */
	SQLiteDatabase mDb;
	DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null);
		// The first open runs the helper's onCreate or onUpgrade here, so schema creation or
		// migration finishes before any URI is served.
		mDb = mOpenHelper.getWritableDatabase();
		//AppConfigのload
		try {
			// Must run before the matcher is filled because the authority comes from AppConfig; an
			// IOException is only printed, and registration still goes ahead.
			AppConfig.load(getContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// "#" matches one all-digit segment, so "text/12" gives TEXT_ID while "text/abc" matches
		// nothing and reaches each method's default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AppConfig.get("authority"), "secret", SECRET_LIST);
		sUriMatcher.addURI(AppConfig.get("authority"), "text", TEXT_LIST);
		sUriMatcher.addURI(AppConfig.get("authority"), "text/#", TEXT_ID);
		sUriMatcher.addURI(AppConfig.get("authority"), "web", WEB_LIST);
		sUriMatcher.addURI(AppConfig.get("authority"), "web/#", WEB_ID);
		sUriMatcher.addURI(AppConfig.get("authority"), "contact", CONTACT_LIST);
		sUriMatcher.addURI(AppConfig.get("authority"), "contact/#", CONTACT_ID);
		sUriMatcher.addURI(AppConfig.get("authority"), "image", IMAGE_LIST);
		sUriMatcher.addURI(AppConfig.get("authority"), "image/#", IMAGE_ID);
		sUriMatcher.addURI(AppConfig.get("authority"), "log", LOGS);
		sUriMatcher.addURI(AppConfig.get("authority"), "folder", FOLDERS);
		sUriMatcher.addURI(AppConfig.get("authority"), "folder/#", FOLDER_ID);
		sUriMatcher.addURI(AppConfig.get("authority"), "account", ACCOUNT);

		return true;
	}

	/**
	 * Dispatches on the match code. List URIs pass projection, selection and sort to their table
	 * as given, id URIs add an "_id = n" condition, and the secret list runs a raw UNION.
	 * Unmatched URIs throw IllegalArgumentException.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		Log.d(TAG, "[query] uri: " + uri.toString());
		Log.d(TAG, "[query] selection: " + selection);
		Log.d(TAG, "[query] selectionArgs: " + selectionArgs);
		Log.d(TAG, "[query] sortOrder: " + sortOrder);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		switch (sUriMatcher.match(uri)) {
			case SECRET_LIST:
				// The secret list is one UNION of five selects. Placeholders are numbered across
				// the whole statement, so selectionArgs must give the folder's parent id first and
				// then the selection's arguments once for each of the four item selects. For
				// example, selection "FOLDER_ID = ?" for folder 5 needs {"5","5","5","5","5"}.
				String[] queries = getSecretDatasQuery(selection);
				String query = qb.buildUnionQuery(queries, sortOrder, null);
				c = mDb.rawQuery(query, selectionArgs);
				// Tell the cursor what uri to watch, so it knows when its source data changes
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;

			case TEXT_LIST:
				qb.setTables(TABLE_NAME_TEXT_DATA);
				c = qb.query(mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			// For ".../text/12" with selection "NAME = ?", the clause becomes "_id = 12 AND (NAME
			// = ?)", so selectionArgs bind only the caller's placeholders.
			case TEXT_ID:
				qb.setTables(TABLE_NAME_TEXT_DATA);
				// 選択範囲を組み立てます。
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("_id")
						.append(" = ").append(ContentUris.parseId(uri));

				if (!TextUtils.isEmpty(selection)) {
					whereClause.append(" AND (").append(selection).append(")");
				}
				c = qb.query(mDb, projection, whereClause.toString(), selectionArgs,
						null, null, sortOrder
				);
				break;

			case WEB_LIST:
				qb.setTables(TABLE_NAME_WEB_DATA);
				c = qb.query(mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			case WEB_ID:
				qb.setTables(TABLE_NAME_WEB_DATA);
				// Builds the same id-plus-selection clause as the text case, but this branch
				// passes null instead of sortOrder, so the caller's order is not applied.
				String where = "_id" + " = " + ContentUris.parseId(uri);

				if (!TextUtils.isEmpty(selection)) {
					where = where.concat(" AND (" + selection + ")");
				}

				Log.d(TAG, "where: " + where);
				c = qb.query(mDb,
						projection,
						where,
						selectionArgs,
						null,
						null,
						null
				);
				break;

			case CONTACT_LIST:
				qb.setTables(TABLE_NAME_CONTACT_DATA);
				c = qb.query(mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			case CONTACT_ID:
				qb.setTables(TABLE_NAME_CONTACT_DATA);
				StringBuilder contactId = new StringBuilder().append("_id").append(" = ").append(ContentUris.parseId(uri));
				if (!TextUtils.isEmpty(selection)) {
					contactId.append(" AND (").append(selection).append(")");
				}

				c = qb.query(mDb,
						projection,
						contactId.toString(),
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			case IMAGE_LIST:
				qb.setTables(TABLE_NAME_IMAGE_DATA);
				c = qb.query(
						mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			case IMAGE_ID:
				qb.setTables(TABLE_NAME_IMAGE_DATA);
				// A null or empty selection adds nothing here, leaving just "_id = n".
				StringBuilder imageId = new StringBuilder().append("_id").append(" = ")
						.append(ContentUris.parseId(uri))
						.append((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				c = qb.query(
						mDb,
						projection,
						imageId.toString(),
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			case LOGS:
				// Only the logs, folders and secret-list branches register their cursor for change
				// notification; the other query branches do not.
				qb.setTables(TABLE_NAME_LOG_DATA);
				c = qb.query(
						mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				// Tell the cursor what uri to watch, so it knows when its source data changes
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;

			case FOLDERS:
				qb.setTables(TABLE_NAME_FOLDER);
				c = qb.query(
						mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				// Tell the cursor what uri to watch, so it knows when its source data changes
				c.setNotificationUri(getContext().getContentResolver(), uri);
				break;

			case FOLDER_ID:
				qb.setTables(TABLE_NAME_FOLDER);

				StringBuilder folderId = new StringBuilder().append("_id").append(" = ")
						.append(ContentUris.parseId(uri))
						.append((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");

				// As in the web item case, sortOrder is dropped here.
				c = qb.query(
						mDb,
						projection,
						folderId.toString(),
						selectionArgs,
						null,
						null,
						null
				);
				break;

			case ACCOUNT:
				qb.setTables(TABLE_NAME_ACCOUNT);
				c = qb.query(
						mDb,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;

			default:
				// Any path not registered in onCreate ends here, for example "log/3" or
				// "secret/5".
				throw new IllegalArgumentException("unkown uri:" + uri.toString());
		}

		return c;
	}

	/**
	 * Deletes are supported only for the text list, the log table and the single-item URIs; any
	 * other match code, such as the web list or account, throws. Item deletes AND the id with the
	 * caller's where, and every branch except the log one notifies the secret-list URI.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		switch (sUriMatcher.match(uri)) {
			case TEXT_LIST:
				// Deletes every text row matching where; a null where removes all text rows,
				// because SQLiteDatabase.delete treats null as no filter.
				count = mDb.delete(TABLE_NAME_TEXT_DATA, where, whereArgs);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case TEXT_ID:
				// Segment 1 of ".../text/12" is "12", which the "#" pattern has already limited to
				// digits.
				String textId = uri.getPathSegments().get(1);
				count = mDb.delete(TABLE_NAME_TEXT_DATA,
						"_id" + " = " + textId + (!TextUtils.isEmpty(where) ? " AND (" +
								where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case WEB_ID:
				String webId = uri.getPathSegments().get(1);
				count = mDb.delete(TABLE_NAME_WEB_DATA,
						"_id" + " = " + webId + (!TextUtils.isEmpty(where) ? " AND (" +
								where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case CONTACT_ID:
				String contactId = uri.getPathSegments().get(1);
				count = mDb.delete(TABLE_NAME_CONTACT_DATA,
						"_id" + " = " + contactId + (!TextUtils.isEmpty(where) ? " AND (" +
								where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case IMAGE_ID:
				String imageId = uri.getPathSegments().get(1);
				count = mDb.delete(TABLE_NAME_IMAGE_DATA,
						"_id" + " = " + imageId + (
								!TextUtils.isEmpty(where) ? " AND (" +
								where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case LOGS:
				// Ignores where and whereArgs, so any delete on the log URI empties the whole
				// table; it notifies the log URI rather than the secret list.
				count = mDb.delete(TABLE_NAME_LOG_DATA, null, null
				);
				getContext().getContentResolver().notifyChange(SecretData.Log.CONTENT_URI, null);
				break;

			case FOLDER_ID:
				String folderId = uri.getPathSegments().get(1);
				// The "#" pattern guarantees digits but not size, so an id beyond int range makes
				// parseInt throw NumberFormatException. The returned count covers the folder row,
				// its items and the rows of every nested folder.
				count = delFolder(Integer.parseInt(folderId));

				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			default:
				throw new IllegalArgumentException("unkown uri: " + uri.toString());
		}

		Log.d(TAG, "[delete] count: " + count);
		return count;
	}

	/**
	 * Only the item kinds get a MIME type: "dir" for list paths and the secret list, "item" for id
	 * paths. Log, folder and account URIs fall through to the exception.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (sUriMatcher.match(uri)) {
			case SECRET_LIST:
				type = "vnd.android.cursor.dir/vnd.safebox.secret";
				break;

			case TEXT_LIST:
				type = "vnd.android.cursor.dir/vnd.safebox.text";
				break;

			case TEXT_ID:
				type = "vnd.android.cursor.item/vnd.safebox.text";
				break;

			case WEB_LIST:
				type = "vnd.android.cursor.dir/vnd.safebox.web";
				break;

			case WEB_ID:
				type = "vnd.android.cursor.item/vnd.safebox.web";
				break;

			case CONTACT_LIST:
				type = "vnd.android.cursor.dir/vnd.safebox.contact";
				break;

			case CONTACT_ID:
				type = "vnd.android.cursor.item/vnd.safebox.contact";
				break;

			case IMAGE_LIST:
				type = "vnd.android.cursor.dir/vnd.safebox.image";
				break;

			case IMAGE_ID:
				type = "vnd.android.cursor.item/vnd.safebox.image";
				break;

			default:
				throw new IllegalArgumentException("unkown uri: " + uri.toString());
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		if (initialValues != null) {
			// Works on a copy, and a null argument is handled as an empty set of values. Given the
			// NOT NULL columns in createTable, such an empty insert fails and ends in the
			// SQLException below.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		Uri insertUri = null;
		long rowId = -1;
		switch (sUriMatcher.match(uri)) {
			case TEXT_LIST:
				rowId = mDb.insert(TABLE_NAME_TEXT_DATA, null, values);
				// insert returns -1 when SQLite rejects the row, for example a second NAME in the
				// same FOLDER_ID, which breaks the UNIQUE constraint; only a positive row id
				// counts as success.
				if (rowId > 0) {
					// For every item table, and for folders too, the returned URI appends the new
					// id to the secret-list URI rather than to the table's own path.
					insertUri =
							ContentUris.withAppendedId(SecretData.SecretDatas.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case WEB_LIST:
				rowId = mDb.insert(TABLE_NAME_WEB_DATA, null, values);
				if (rowId > 0) {
					insertUri =
							ContentUris.withAppendedId(SecretData.SecretDatas.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case CONTACT_LIST:
				rowId = mDb.insert(TABLE_NAME_CONTACT_DATA, null, values);
				if (rowId > 0) {
					insertUri =
							ContentUris.withAppendedId(SecretData.SecretDatas.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case IMAGE_LIST:
				rowId = mDb.insert(TABLE_NAME_IMAGE_DATA, null, values);
				if (rowId > 0) {
					insertUri =
							ContentUris.withAppendedId(SecretData.SecretDatas.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case FOLDERS:
				rowId = mDb.insert(TABLE_NAME_FOLDER, null, values);
				if (rowId > 0) {
					insertUri =
							ContentUris.withAppendedId(SecretData.SecretDatas.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case LOGS:
				rowId = mDb.insert(TABLE_NAME_LOG_DATA, null, values);
				if (rowId > 0) {
					// Log rows are the only inserts whose returned URI and notification use the
					// log URI.
					insertUri =
							ContentUris.withAppendedId(SecretData.Log.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}
				break;

			default:
				throw new IllegalArgumentException("該当するURIが見つかりません。 uri:" + uri.toString());
		}
		// Reached only when a matched branch got no positive row id; unmatched URIs, item ids, the
		// secret list and account have already thrown above.
		throw new SQLException("insertに失敗しました。 uri:" + uri);
	}

	/**
	 * List URIs apply where as given, and id URIs prepend "_id=n". Each branch notifies the
	 * secret-list URI whatever the count, including zero. The image list, secret list, logs and
	 * account cannot be updated and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int updateCount = 0;

		switch (sUriMatcher.match(uri)) {
			case FOLDERS:
				// A null where here updates every folder row.
				updateCount = mDb.update(TABLE_NAME_FOLDER, values, where, whereArgs);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case TEXT_LIST:
				updateCount = mDb.update(TABLE_NAME_TEXT_DATA, values, where, whereArgs);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case TEXT_ID:
				String textId = uri.getPathSegments().get(1);
				// For ".../text/7" with where "NAME = ?", the clause is "_id = 7 AND (NAME = ?)".
				// The branches below write "_id=" without spaces, which SQLite parses the same
				// way.
				updateCount = mDb.update(TABLE_NAME_TEXT_DATA, values,
						"_id" + " = " + textId + (!TextUtils.isEmpty(where) ?
								" AND (" + where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case WEB_LIST:
				updateCount = mDb.update(TABLE_NAME_WEB_DATA, values, where, whereArgs);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case WEB_ID:
				String webId = uri.getPathSegments().get(1);
				updateCount = mDb.update(TABLE_NAME_WEB_DATA, values,
						"_id" + "=" + webId + (!TextUtils.isEmpty(where) ?
								" AND (" + where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case CONTACT_LIST:
				updateCount = mDb.update(TABLE_NAME_CONTACT_DATA, values, where, whereArgs);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case CONTACT_ID:
				String conId = uri.getPathSegments().get(1);
				updateCount = mDb.update(TABLE_NAME_CONTACT_DATA, values,
						"_id" + "=" + conId + (!TextUtils.isEmpty(where) ?
								" AND (" + where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case IMAGE_ID:
				String imageId = uri.getPathSegments().get(1);
				updateCount = mDb.update(TABLE_NAME_IMAGE_DATA, values,
						"_id" + "=" + imageId
								+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;

			case FOLDER_ID:
				String folderId = uri.getPathSegments().get(1);
				updateCount = mDb.update(TABLE_NAME_FOLDER, values,
						"_id" + "=" + folderId + (!TextUtils.isEmpty(where) ?
								" AND (" + where + ')' : ""), whereArgs
				);
				getContext().getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
				break;
			default:
				throw new IllegalArgumentException("該当するURIが見つかりません。 uri:" + uri.toString());
		}

		return updateCount;
	}

	/**
	 * Opens safebox.db at DATABASE_VERSION. onCreate builds every table plus one account row,
	 * onUpgrade migrates older files in version steps, and createTable holds the schema that both
	 * paths share.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Upper-case column name used by the upgrade queries; SQLite column names are
		 * case-insensitive, so it reaches the "_id" columns.
		 */
		private static final String _ID = "_ID";

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "[onCreate] start.");
			// The tables and the account row commit together; if the insert throws, endTransaction
			// rolls back the tables as well and the exception leaves onCreate.
			db.beginTransaction();
			try {
				createTable(db);
				String hash = "";
				String salt = "";
				//アカウントロックフラグ
				String lockFlg = Flg.OFF.getCode();
				//認証済みフラグ
				String authFlg = Flg.OFF.getCode();
				//秘密鍵生成
				SecureRandom ran = new SecureRandom();
				// Builds a 16-character key from independent random digits 0 to 9. For example,
				// draws of 4, 0 and 9 start the text "409", and each digit becomes one byte of
				// SECRET_KEY.
				StringBuilder sb = new StringBuilder(16);
				for (int i = 0; i < 16; i++) {
					sb.append(ran.nextInt(10));
				}
				String strKey = sb.toString();
				byte[] secretKey = strKey.getBytes();
				ContentValues insValues = new ContentValues();
				insValues.put("HASH", hash);
				insValues.put("SOLT", salt);
				insValues.put("LOCK_FLG", lockFlg);
				//失敗回数
				insValues.put("FAIL_COUNT", DataBase.NUM_ZERO);
				insValues.put("AUTH_FLG", authFlg);
				insValues.put("SECRET_KEY", secretKey);
				// This is the only row onCreate inserts. insertOrThrow raises on failure instead
				// of returning -1, which triggers the rollback above.
				db.insertOrThrow(SqliteUtil.getTableName(Account.class), null, insValues);
				db.setTransactionSuccessful();
				Log.i(TAG, "inserted initial account data.");
			} finally {
				db.endTransaction();
				Log.d(TAG, "[onCreate] end.");
			}
		}

		/**
		 * バージョンアップ処理
		 *
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Runs only for files below version 2 and has no transaction of its own. Files at 2 or
			// 3 skip to the next step, and a version-1 file runs both steps in order.
			if (oldVersion < 2) {
				//CONTACT_DATAテーブル作成処理
				String contactSql = SqliteUtil.getCreateTableSql(ContactData.class);
				// Adds the contact table, which the version-4 step below then renames and copies
				// like the others.
				db.execSQL(contactSql);
				//親フォルダが存在しないデータを検知して削除する。

				//ルートフォルダのparent=0に更新
				Log.d("DataBase", "[onUpgrade] *1 update folder set parent_folder_id = 0 where _id = parent_folder_id.");
				// Runs before the folder snapshot, so a folder that was its own parent is read
				// below with Constants.ROOT_FOLDER_ID as its parent.
				String where = "_ID = PARENT_FOLDER_ID";
				ContentValues cvValues = new ContentValues();
				cvValues.put("PARENT_FOLDER_ID", Constants.ROOT_FOLDER_ID);
				int count = db.update(SqliteUtil.getTableName(Folder.class), cvValues, where, null);
				Log.d("DataBase", "[onUpgrade] *1 update count=" + count);

				//更新後のデータを作成

				String[] columns = new String[]{_ID, "NAME", "PARENT_FOLDER_ID"};
				String[] itemColumns = new String[]{_ID, "FOLDER_ID"};

				Log.d("DataBase", "[onUpgrade] *2 select _id, parent_folder_id from folder;");
				// All ids are read into lists and each cursor is closed before any delete runs.
				Cursor cur = db.query(SqliteUtil.getTableName(Folder.class), columns, null, null, null, null, null);
				List<Folder> lstFolder = new ArrayList<Folder>();
				while (cur.moveToNext()) {
					Folder folder = new Folder();
					folder._id = getInteger(cur, _ID);
					folder.parentFolderId = getInteger(cur, "PARENT_FOLDER_ID");
					lstFolder.add(folder);
				}
				cur.close();

				Log.d("DataBase", "[onUpgrade] *2 select _id, parent_folder_id from text_data;");
				cur = db.query(SqliteUtil.getTableName(TextData.class), itemColumns, null, null, null, null, null);
				List<TextData> lstText = new ArrayList<TextData>();
				while (cur.moveToNext()) {
					TextData text = new TextData();
					text._id = getInteger(cur, _ID);
					text.folderId = getInteger(cur, "FOLDER_ID");
					lstText.add(text);
				}
				cur.close();

				Log.d("DataBase", "[onUpgrade] *2 select _id, parent_folder_id from web_data;");
				cur = db.query(SqliteUtil.getTableName(WebData.class), itemColumns, null, null, null, null, null);
				List<WebData> lstWeb = new ArrayList<WebData>();
				while (cur.moveToNext()) {
					WebData web = new WebData();
					web._id = getInteger(cur, _ID);
					web.folderId = getInteger(cur, "FOLDER_ID");
					lstWeb.add(web);
				}
				cur.close();
				//proの場合、ImageData
				List<ImageData> lstImage = new ArrayList<ImageData>();
				// Image rows are read and checked only when AppConfig's APP_MODE is "pro";
				// otherwise the image table is left as it is.
				if ("pro".equals(AppConfig.get("APP_MODE"))) {
					Log.d("DataBase", "[onUpgrade] *2 select _id, parent_folder_id from image_data;");
					cur = db.query(SqliteUtil.getTableName(ImageData.class), itemColumns, null, null, null, null, null);
					while (cur.moveToNext()) {
						ImageData image = new ImageData();
						image._id = getInteger(cur, _ID);
						image.folderId = getInteger(cur, "FOLDER_ID");
						lstImage.add(image);
					}
					cur.close();
				}

				// Folders are checked first. Each item check queries the FOLDER table live, so
				// items inside folders removed here are removed too. Example: folder 4, whose
				// parent 9 no longer exists, is deleted; a text row with FOLDER_ID 4 then finds no
				// folder 4 and is deleted as well.
				for (Folder folder : lstFolder) {
					deleteNoParentData(db, SqliteUtil.getTableName(Folder.class), folder.parentFolderId);
				}
				for (TextData text : lstText) {
					deleteNoParentData(db, SqliteUtil.getTableName(TextData.class), text.folderId);
				}
				for (WebData web : lstWeb) {
					deleteNoParentData(db, SqliteUtil.getTableName(WebData.class), web.folderId);
				}
				if ("pro".equals(AppConfig.get("APP_MODE"))) {
					for (ImageData image : lstImage) {
						deleteNoParentData(db, SqliteUtil.getTableName(ImageData.class), image.folderId);
					}
				}
			}

			// テーブル再作成によるアップグレード処理
			if (oldVersion < 4) {

				// The whole version-4 step runs in one transaction, so a failure anywhere restores
				// the original table names and data.
				db.beginTransaction();
				try {
					// 既存テーブルを一時リネーム
					db.execSQL("alter table TEXT_DATA rename to TEXT_DATA_TMP;");
					db.execSQL("alter table WEB_DATA rename to WEB_DATA_TMP;");
					db.execSQL("alter table CONTACT_DATA rename to CONTACT_DATA_TMP;");
					db.execSQL("alter table IMAGE_DATA rename to IMAGE_DATA_TMP;");
					db.execSQL("alter table FOLDER rename to FOLDER_TMP;");
					db.execSQL("alter table LOG_DATA rename to LOG_DATA_TMP;");
					db.execSQL("alter table ACCOUNT rename to ACCOUNT_TMP;");

					// 新テーブル作成
					createTable(db);

					// TEXT_DATA_TMPからデータ移行
					Cursor cur = db.query("TEXT_DATA_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					// Rows are copied without _id, so each new table numbers its rows afresh.
					// db.insert returns -1 instead of throwing when a row breaks a constraint, and
					// that row is simply not copied.
					while (cur.moveToNext()) {

						String NAME = cur.getString(cur.getColumnIndex("NAME"));
						byte[] DATA = cur.getBlob(cur.getColumnIndex("DATA"));
						int FOLDER_ID = cur.getInt(cur.getColumnIndex("FOLDER_ID"));

						ContentValues values = new ContentValues();
						values.put("NAME", NAME);
						values.put("DATA", DATA);
						values.put("FOLDER_ID", FOLDER_ID);
						db.insert("TEXT_DATA", null, values);
					}
					cur.close();

					// WEB_DATA_TMPからデータ移行
					cur = db.query("WEB_DATA_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						String NAME = cur.getString(cur.getColumnIndex("NAME"));
						String URL = cur.getString(cur.getColumnIndex("URL"));
						byte[] LOGIN_ID = cur.getBlob(cur.getColumnIndex("LOGIN_ID"));
						byte[] PASSWORD = cur.getBlob(cur.getColumnIndex("PASSWORD"));
						byte[] MAIL_ADDRESS = cur.getBlob(cur.getColumnIndex("MAIL_ADDRESS"));
						String MEMO = cur.getString(cur.getColumnIndex("MEMO"));
						byte[] ICON = cur.getBlob(cur.getColumnIndex("ICON"));
						int FOLDER_ID = cur.getInt(cur.getColumnIndex("FOLDER_ID"));

						ContentValues values = new ContentValues();
						values.put("NAME", NAME);
						values.put("URL", URL);
						values.put("LOGIN_ID", LOGIN_ID);
						values.put("PASSWORD", PASSWORD);
						values.put("MAIL_ADDRESS", MAIL_ADDRESS);
						values.put("MEMO", MEMO);
						values.put("ICON", ICON);
						values.put("FOLDER_ID", FOLDER_ID);
						db.insert("WEB_DATA", null, values);
					}
					cur.close();

					// IMAGE_DATA_TMPからデータ移行
					cur = db.query("IMAGE_DATA_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						String NAME = cur.getString(cur.getColumnIndex("NAME"));
						String PATH = cur.getString(cur.getColumnIndex("PATH"));
						int FOLDER_ID = cur.getInt(cur.getColumnIndex("FOLDER_ID"));

						ContentValues values = new ContentValues();
						values.put("NAME", NAME);
						values.put("PATH", PATH);
						values.put("FOLDER_ID", FOLDER_ID);
						db.insert("IMAGE_DATA", null, values);
					}
					cur.close();

					// CONTACT_DATA_TMPからデータ移行
					cur = db.query("CONTACT_DATA_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						String NAME = cur.getString(cur.getColumnIndex("NAME"));
						String PATH = cur.getString(cur.getColumnIndex("PATH"));
						int FOLDER_ID = cur.getInt(cur.getColumnIndex("FOLDER_ID"));

						ContentValues values = new ContentValues();
						values.put("NAME", NAME);
						values.put("PATH", PATH);
						values.put("FOLDER_ID", FOLDER_ID);
						db.insert("CONTACT_DATA", null, values);
					}
					cur.close();

					// Kept sorted by old folder id; it records each old _ID against the id the new
					// FOLDER table assigned.
					Map<Long, Long> folderIdMap = new TreeMap<Long, Long>();
					// FOLDER_TMPからデータ移行
					cur = db.query("FOLDER_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						long _ID = cur.getLong(cur.getColumnIndex("_ID"));
						String NAME = cur.getString(cur.getColumnIndex("NAME"));
						int PARENT_FOLDER_ID = cur.getInt(cur.getColumnIndex("PARENT_FOLDER_ID"));

						ContentValues values = new ContentValues();
						values.put("NAME", NAME);
						values.put("PARENT_FOLDER_ID", PARENT_FOLDER_ID);
						// The old _ID is left out so the new table assigns one; PARENT_FOLDER_ID
						// still holds an old id until the remap loop below.
						long insertId = db.insert("FOLDER", null, values);

						//旧IDから新IDへのマッピング
						folderIdMap.put(_ID, insertId);
						Log.d(TAG, "Folder insert _id mapping:" + _ID + " > " + insertId);
					}
					cur.close();

					// LOG_DATA_TMPからデータ移行
					cur = db.query("LOG_DATA_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						String DATE_TIME = cur.getString(cur.getColumnIndex("DATE_TIME"));
						String HIERARCHY = cur.getString(cur.getColumnIndex("HIERARCHY"));
						String RESULT = cur.getString(cur.getColumnIndex("RESULT"));
						String LOCK = cur.getString(cur.getColumnIndex("LOCK"));

						ContentValues values = new ContentValues();
						values.put("DATE_TIME", DATE_TIME);
						values.put("HIERARCHY", HIERARCHY);
						values.put("RESULT", RESULT);
						values.put("LOCK", LOCK);
						db.insert("LOG_DATA", null, values);
					}
					cur.close();

					// ACCOUNT_TMPからデータ移行
					cur = db.query("ACCOUNT_TMP"
							, null
							, null
							, null
							, null
							, null
							, null);

					while (cur.moveToNext()) {

						String HASH = cur.getString(cur.getColumnIndex("HASH"));
						String SOLT = cur.getString(cur.getColumnIndex("SOLT"));
						String LOCK_FLG = cur.getString(cur.getColumnIndex("LOCK_FLG"));
						String AUTH_FLG = cur.getString(cur.getColumnIndex("AUTH_FLG"));
						String LOCKOUT_DATE = cur.getString(cur.getColumnIndex("LOCKOUT_DATE"));
						Integer FAIL_COUNT = cur.getInt(cur.getColumnIndex("FAIL_COUNT"));
						String LOGIN_DATE = cur.getString(cur.getColumnIndex("LOGIN_DATE"));
						byte[] SECRET_KEY = cur.getBlob(cur.getColumnIndex("SECRET_KEY"));

						ContentValues values = new ContentValues();
						values.put("HASH", HASH);
						values.put("SOLT", SOLT);
						values.put("LOCK_FLG", LOCK_FLG);
						values.put("AUTH_FLG", AUTH_FLG);
						values.put("LOCKOUT_DATE", LOCKOUT_DATE);
						values.put("FAIL_COUNT", FAIL_COUNT);
						values.put("LOGIN_DATE", LOGIN_DATE);
						values.put("SECRET_KEY", SECRET_KEY);
						db.insert("ACCOUNT", null, values);
					}

					cur.close();

					// テーブル削除
					db.execSQL("drop table" + " " + "TEXT_DATA_TMP");
					Log.d(TAG, "drop table TEXT_DATA_TMP");
					db.execSQL("drop table" + " " + "WEB_DATA_TMP");
					Log.d(TAG, "drop table WEB_DATA_TMP");
					db.execSQL("drop table" + " " + "IMAGE_DATA_TMP");
					Log.d(TAG, "drop table IMAGE_DATA_TMP");
					db.execSQL("drop table" + " " + "CONTACT_DATA_TMP");
					Log.d(TAG, "drop table CONTACT_DATA_TMP");
					db.execSQL("drop table" + " " + "FOLDER_TMP");
					Log.d(TAG, "drop table FOLDER_TMP");
					db.execSQL("drop table" + " " + "LOG_DATA_TMP");
					Log.d(TAG, "drop table LOG_DATA_TMP");
					db.execSQL("drop table" + " " + "ACCOUNT_TMP");
					Log.d(TAG, "drop table ACCOUNT_TMP");

					// 新しいfolder_idを各データのfolder_idとフォルダのparent_folder_idへ上書き
					// in ascending order of old id: a new id never exceeds its old one, so no row moves twice
					Set<Long> keys = folderIdMap.keySet();
					// Example: old folders 3 and 8 are copied as new 1 and 2. Key 3 rewrites
					// FOLDER_ID 3 and PARENT_FOLDER_ID 3 to 1, then key 8 rewrites 8 to 2. Ids
					// that match no old folder _ID are left untouched.
					for (Long key : keys) {
						Log.d(TAG, "folder id change " + keys + " > " + String.valueOf(folderIdMap.get(key)));
						ContentValues values = new ContentValues();
						// One ContentValues serves all four item tables for this key.
						values.put("FOLDER_ID", folderIdMap.get(key));

						// folder_idを上書き
						db.update(
								"TEXT_DATA"
								, values
								, "FOLDER_ID =" + " " + key
								, null
						);

						db.update(
								"WEB_DATA"
								, values
								, "FOLDER_ID =" + " " + key
								, null
						);

						db.update(
								"IMAGE_DATA"
								, values
								, "FOLDER_ID =" + " " + key
								, null
						);

						db.update(
								"CONTACT_DATA"
								, values
								, "FOLDER_ID =" + " " + key
								, null
						);

						// parent_folder_idを上書き
						ContentValues tmp = new ContentValues();
						tmp.put("PARENT_FOLDER_ID", folderIdMap.get(key));
						// Folders are re-pointed through the same map, so each subfolder follows
						// its parent to the parent's new id.
						db.update(
								"FOLDER"
								, tmp
								, "PARENT_FOLDER_ID =" + " " + key
								, null
						);
					}

					// Success is marked only after the remap, so a failure in any rename, copy,
					// drop or update rolls the whole step back when endTransaction runs.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * Every table gets "_id INTEGER PRIMARY KEY", so an insert without _id gets the next row
		 * id, and that id is what insert returns. Item tables are UNIQUE on (NAME, FOLDER_ID) and
		 * folders on (NAME, PARENT_FOLDER_ID), so a name can repeat only across different folders;
		 * the log table has no unique key.
		 */
		private void createTable(SQLiteDatabase db) {
			Log.d(TAG, "[createTable] start");

			// TABLE作成
			String sqlText = "CREATE TABLE" + " " + TABLE_NAME_TEXT_DATA + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "NAME TEXT NOT NULL,"
					+ "DATA BLOB,"
					+ "FOLDER_ID INTEGER NOT NULL, "
					+ "UNIQUE(NAME, FOLDER_ID)" + ")";
			String sqlWeb = "CREATE TABLE" + " " + TABLE_NAME_WEB_DATA + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "NAME TEXT NOT NULL,"
					+ "URL TEXT,"
					+ "LOGIN_ID BLOB,"
					+ "PASSWORD BLOB,"
					+ "MAIL_ADDRESS BLOB,"
					+ "MEMO TEXT,"
					+ "ICON BLOB,"
					+ "FOLDER_ID INTEGER NOT NULL, "
					+ "UNIQUE(NAME, FOLDER_ID)" + ")";
			String sqlContact = "CREATE TABLE" + " " + TABLE_NAME_CONTACT_DATA + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "NAME TEXT NOT NULL,"
					+ "PATH TEXT NOT NULL,"
					+ "FOLDER_ID INTEGER NOT NULL, "
					+ "UNIQUE(NAME, FOLDER_ID)" + ")";
			String sqlImage = "CREATE TABLE" + " " + TABLE_NAME_IMAGE_DATA + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "NAME TEXT NOT NULL,"
					+ "PATH TEXT NOT NULL,"
					+ "FOLDER_ID INTEGER NOT NULL,"
					+ "UNIQUE(NAME, FOLDER_ID)" + ")";
			String sqlFolder = "CREATE TABLE" + " " + TABLE_NAME_FOLDER + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "NAME TEXT NOT NULL,"
					+ "PARENT_FOLDER_ID INTEGER NOT NULL, "
					+ "UNIQUE(NAME, PARENT_FOLDER_ID)" + ")";
			String sqlLogs = "CREATE TABLE" + " " + TABLE_NAME_LOG_DATA + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "DATE_TIME TEXT NOT NULL,"
					+ "HIERARCHY INTEGER NOT NULL,"
					+ "RESULT TEXT NOT NULL,"
					+ "LOCK TEXT NOT NULL"
					+ ")";
			String sqlAccount = "CREATE TABLE" + " " + TABLE_NAME_ACCOUNT + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "HASH TEXT NOT NULL,"
					+ "SOLT INTEGER NOT NULL,"
					+ "LOCK_FLG TEXT NOT NULL,"
					+ "LOCKOUT_DATE TEXT,"
					+ "AUTH_FLG TEXT NOT NULL,"
					+ "FAIL_COUNT INTEGER NOT NULL,"
					+ "LOGIN_DATE TEXT,"
					+ "SECRET_KEY BLOB NOT NULL"
					+ ")";
			// Uses plain CREATE TABLE, so this throws if any of these names already exists; this
			// is why onUpgrade renames the old tables before calling it.
			db.execSQL(sqlText);
			db.execSQL(sqlWeb);
			db.execSQL(sqlContact);
			db.execSQL(sqlImage);
			db.execSQL(sqlFolder);
			db.execSQL(sqlLogs);
			db.execSQL(sqlAccount);

			Log.d(TAG, "[createTable] end");
		}

		/**
		 * カーソルからIntegerを取得する
		 * カラムがない場合はnullを返却する。
		 *
		 * @param cur     カーソル
		 * @param colName カラム名
		 * @return カラムのINTEGER
		 */
		private Integer getInteger(Cursor cur, String colName) {

			// Example: on a cursor over {_ID, FOLDER_ID}, asking for "PARENT_FOLDER_ID" gives
			// index -1, and the method returns null rather than a number.
			int index = cur.getColumnIndex(colName);
			if (index != -1) {
				return cur.getInt(index);
			}
			return null;
		}

		/**
		 * 親フォルダが存在しない子データを削除する
		 *
		 * @param db
		 * @param tableName
		 * @param parentFolderId
		 */
		private void deleteNoParentData(SQLiteDatabase db, String tableName, int parentFolderId) {
			// When no FOLDER row has that _ID, deletes every row of tableName that points at
			// parentFolderId: folders are matched on PARENT_FOLDER_ID, other tables on FOLDER_ID.
			// Ids of zero or below are never checked, so their rows stay. A repeated id repeats
			// the lookup but finds nothing left to delete.
			String[] columns = {_ID};
			if (parentFolderId > 0) {
				Cursor cur = db.query(SqliteUtil.getTableName(Folder.class), columns, _ID + " = " + parentFolderId, null, null, null, null);
				int count = cur.getCount();
				cur.close();
				if (count == 0) {
					// Compares against the name SqliteUtil gives the Folder class, the same value
					// the caller passes for folders, to choose which column to match.
					if (tableName.equals(SqliteUtil.getTableName(Folder.class))) {
						Log.d("DataBase", "[onUpgrade] *2 delete from " + tableName + " where parent_folder_id = " + parentFolderId);
						db.delete(tableName, "PARENT_FOLDER_ID" + " = " + parentFolderId, null);
					} else {
						Log.d("DataBase", "[onUpgrade] *2 delete from " + tableName + " where folder_id = " + parentFolderId);
						db.delete(tableName, "FOLDER_ID" + " = " + parentFolderId, null);
					}
				}
			}
		}
	}

	/**
	 * Returns five selects with the same six columns so they can be joined by UNION: _id, NAME,
	 * thumbnail, TYPE, PATH and FOLDER_ID. TYPE tags the source: 0 folder, 1 text, 2 web, 3 image,
	 * 4 contact. Only web fills thumbnail, from ICON, and only image and contact fill PATH.
	 */
	private String[] getSecretDatasQuery(String selection) {
		StringBuilder folderQuery = new StringBuilder();
		// Folders are filtered by their own "PARENT_FOLDER_ID = ?" and expose that parent as
		// FOLDER_ID, so a folder is listed inside its parent like an item.
		folderQuery.append("select ").append("_id").append(", ")
				.append("NAME").append(", ")
				.append("null as ").append("thumbnail").append(", ")
				.append(" 0 as ").append("TYPE").append(", ")
				.append(" null as PATH ").append(", ")
				.append("PARENT_FOLDER_ID").append(" as ").append("FOLDER_ID")
				.append(" from ").append(TABLE_NAME_FOLDER)
				.append(" where ")
				.append(" PARENT_FOLDER_ID = ? ");

		// The caller's selection is pasted into each item select unchanged. A null selection
		// appends the text "null", giving "where null", which matches no row, so only folders come
		// back.
		StringBuilder textQuery = new StringBuilder();
		textQuery.append("select ").append("_id").append(", ")
				.append("NAME").append(", ")
				.append("null as ").append("thumbnail").append(", ")
				.append(" 1 as ").append("TYPE").append(", ")
				.append(" null as PATH ").append(", ")
				.append("FOLDER_ID")
				.append(" from ").append(TABLE_NAME_TEXT_DATA)
				.append(" where ").append(selection);

		StringBuilder webQuery = new StringBuilder();
		webQuery.append("select ").append("_id").append(", ")
				.append("NAME").append(", ")
				.append("ICON").append(" as ").append("thumbnail").append(", ")
				.append(" 2 as ").append("TYPE").append(", ")
				.append(" null as PATH ").append(", ")
				.append("FOLDER_ID")
				.append(" from ").append(TABLE_NAME_WEB_DATA)
				.append(" where ").append(selection);

		StringBuilder imageQuery = new StringBuilder();
		imageQuery.append("select ").append("_id").append(", ")
				.append("NAME").append(", ")
				.append("null as ").append("thumbnail").append(", ")
				.append(" 3 as ").append("TYPE").append(", ")
				.append(" PATH ").append(", ")
				.append("FOLDER_ID")
				.append(" from ").append(TABLE_NAME_IMAGE_DATA)
				.append(" where ").append(selection);

		StringBuilder contactQuery = new StringBuilder();
		contactQuery.append("select ").append("_id").append(", ")
				.append("NAME").append(", ")
				.append("null as ").append("thumbnail").append(", ")
				.append(" 4 as ").append("TYPE").append(", ")
				.append(" PATH ").append(", ")
				.append("FOLDER_ID")
				.append(" from ").append(TABLE_NAME_CONTACT_DATA)
				.append(" where ").append(selection);

		// The order of this array fixes the order of placeholders in the union: the folder "?"
		// first, then text, web, image and contact.
		return new String[]{folderQuery.toString(), textQuery.toString(), webQuery.toString(), imageQuery.toString(), contactQuery.toString()};
	}

	/**
	 * フォルダとその子も削除する
	 *
	 * @param folderId
	 * @return
	 */
	private int delFolder(int folderId) {
		// Deletes the folder row, then every item with that FOLDER_ID, then recurses into each
		// folder whose PARENT_FOLDER_ID is this id, summing all deleted rows. Example: folder 5
		// holds two texts and subfolder 7, which holds one web entry; delFolder(7) returns 1 + 1 =
		// 2, so delFolder(5) returns 1 + 2 + 2 = 5. The debug lines print the running total, not
		// per-table counts.
		int count = 0;
		count += mDb.delete( TABLE_NAME_FOLDER
				, "_id" + " = " + folderId
				, null);

		count += mDb.delete(TABLE_NAME_TEXT_DATA
				, "FOLDER_ID" + "=" + folderId
				, null);
		Log.d(TAG, "[delFolder] Text count: " + count);

		count += mDb.delete(TABLE_NAME_WEB_DATA
				, "FOLDER_ID" + "=" + folderId
				, null);
		Log.d(TAG, "[delFolder] Web count: " + count);

		count += mDb.delete(TABLE_NAME_CONTACT_DATA
				, "FOLDER_ID" + "=" + folderId
				, null);
		Log.d(TAG, "[delFolder] Contact count: " + count);

		count += mDb.delete(TABLE_NAME_IMAGE_DATA
				, "FOLDER_ID" + "=" + folderId
				, null);
		Log.d(TAG, "[delFolder] Image count: " + count);

		// Children are found by PARENT_FOLDER_ID, which still works after this folder's own row
		// was deleted above; each recursive call deletes its own row before looking for deeper
		// children.
		Cursor c = mDb.query(TABLE_NAME_FOLDER
				, null
				, "PARENT_FOLDER_ID" + "=" + folderId
				, null
				, null
				, null
				, null);

		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				int subFolderId = c.getInt(c.getColumnIndex("_id"));
				count += delFolder(subFolderId);
			}
		}
		// Closed only after all recursion below it returns, so one cursor stays open per nesting
		// level during the walk.
		c.close();

		Log.d(TAG, "[delFolder] folderId: " + folderId + ", count: " + count);
		return count;
	}

}
