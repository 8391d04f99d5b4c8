/*
 * Base activity for screens that list and delete stored items. onCreate opens a SafeBoxDb that the
 * query helpers and deleteFolder use directly, while delete and getFolderDataList go through the
 * content provider. Deleting an image or contact also removes its private files, named by the
 * item's path plus ".thumbnail" or ".picture", and deleting a folder first clears its contents and
 * those of nested folders. Each get*DataList helper runs a select, maps the cursor to objects and
 * closes it. ProVersionDialog points the user to the paid version.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.m2.db.DataBase;
import com.obtabex.safebox.adapter.DataItem;
import com.obtabex.safebox.adapter.Type;
import com.obtabex.safebox.data.ContactData;
import com.obtabex.safebox.data.Folder;
import com.obtabex.safebox.data.ImageData;
import com.obtabex.safebox.data.LogData;
import com.obtabex.safebox.data.SafeBoxDb;
import com.obtabex.safebox.data.TextData;
import com.obtabex.safebox.data.WebData;
import com.obtabex.safebox.provider.SecretData;

import java.util.ArrayList;
import java.util.List;

public class SafeBoxActivity extends FragmentActivity {

	private static final String TAG = SafeBoxActivity.class.getSimpleName();

	/** DB接続 */
	protected SafeBoxDb mDb;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built on the application context, so the connection does not keep a reference to this
		// activity.
		mDb = new SafeBoxDb(getApplicationContext());
	}

	/**
	 * 削除確認ダイアログ作成
	 *
	 * @return Dialog
	 */
	protected Dialog createDeleteConfirmDialog(DialogInterface.OnClickListener listener) {
		// Both buttons share one listener, which has to tell them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		return new AlertDialog.Builder(SafeBoxActivity.this)
				.setTitle(R.string.dialog_title_confirm)
				.setMessage(R.string.msg_conf_delete)
				.setNegativeButton(android.R.string.cancel, listener)
				.setPositiveButton(android.R.string.ok, listener)
				.create();
	}

	/**
	 * 指定データを削除
	 *
	 * @param item 削除対象データ
	 */
	protected void delete(DataItem item) {

		Uri uri;

		// Each case picks the provider URI and removes side data; the row itself is deleted once
		// after the switch by appending item._id. An unknown type throws before any row is
		// deleted.
		switch (item.type) {

		case FOLDER:
			uri = SecretData.Folder.CONTENT_URI;
			deleteFolder(item._id);
			break;
		case TEXT:
			uri = SecretData.Text.CONTENT_URI;
			break;
		case WEB_ACCOUNT:
			uri = SecretData.Web.CONTENT_URI;
			break;
		case IMAGE:
			uri = SecretData.Image.CONTENT_URI;
			deleteFile(item.path);
			deleteFile(item.path + ".thumbnail");
			Log.d(TAG, "local file delete. -> " + item.path);
			Log.d(TAG, "local file delete. -> " + item.path + ".thumbnail");
			break;
		case CONTACT:
			uri = SecretData.Contact.CONTENT_URI;
			deleteFile(item.path);
			deleteFile(item.path+ ".picture");
			Log.d(TAG, "local file delete. -> " + item.path);
			Log.d(TAG, "local file delete. -> " + item.path + ".picture");
			break;
		default:
			throw new IllegalArgumentException();
		}
		getContentResolver().delete(ContentUris.withAppendedId(uri, item._id), null, null);
	}

	/**
	 * フォルダデータ削除
	 *
	 * @param folderId フォルダID
	 * @return 配下のフォルダ数
	 */
	public int deleteFolder(int folderId) {

		// フォルダに含まれる写真ファイル削除用
		String where = "FOLDER_ID = ?";
		String[] whereArgs = {
				Integer.toString(folderId)
		};

		// 連絡先に登録されている写真ファイルを削除
		List<ContactData> list = getContactDataList(where, whereArgs);

		for (ContactData data : list) {
			deleteFile(data.path);
			deleteFile(data.path + ".picture");
			Log.d(TAG, "[deleteFolder] local file delete. -> " + data.path);
			Log.d(TAG, "[deleteFolder] local file delete. -> " + data.path + ".thumbnail");
		}

		// 画像ファイルとサムネイルを削除
		for (ImageData data : getImageDataList(where, whereArgs)) {
			deleteFile(data.path);
			deleteFile(data.path + ".thumbnail");
		}

		// 配下の各データ種別を一括削除
		int delCountTextData = mDb.delete(TextData.class, where, whereArgs);
		int delCountWebData = mDb.delete(WebData.class, where, whereArgs);
		int delCountImageData = mDb.delete(ImageData.class, where, whereArgs);
		int delCountContactData = mDb.delete(ContactData.class, where, whereArgs);
		Log.d(TAG, "[deleteFolder] inner text data delete: " + delCountTextData);
		Log.d(TAG, "[deleteFolder] inner web data delete: " + delCountWebData);
		Log.d(TAG, "[deleteFolder] inner image data delete: " + delCountImageData);
		Log.d(TAG, "[deleteFolder] inner contact data delete: " + delCountContactData);

		// 配下のフォルダがある場合
		Cursor curFolder = mDb.select(Folder.class, "PARENT_FOLDER_ID = ?", whereArgs);

		List<Folder> folderList = DataBase.getDataList(Folder.class, curFolder);
		curFolder.close();

		if (!folderList.isEmpty()) {
			for (Folder f : folderList) {
				deleteFolder(f._id);
			}
		}

		// Counts only direct children; e.g. a folder with two subfolders that each hold three more
		// returns 2.
		return folderList.size();
	}

	/**
	 * テキストデータを取得する
	 */
	protected List<TextData> getTextDataList(String where, String[] whereArgs) {

		Cursor cur = mDb.select(TextData.class, where, whereArgs);
		List<TextData> list;

		try {
			list = DataBase.getDataList(TextData.class, cur);

		} finally {
			// The cursor is closed in finally, so it is released even if mapping the rows throws.
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * ウェブアカウント情報データを取得する
	 */
	protected List<WebData> getWebDataList(String where, String[] whereArgs) {

		Cursor cur = mDb.select(WebData.class, where, whereArgs);
		List<WebData> list;

		try {
			list = DataBase.getDataList(WebData.class, cur);

		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * 連絡先データを取得する
	 */
	protected List<ContactData> getContactDataList(String where, String[] whereArgs) {

		Cursor cur = mDb.select(ContactData.class, where, whereArgs);

		List<ContactData> list;
		try {
			list = DataBase.getDataList(ContactData.class, cur);

		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * 画像データを取得する
	 */
	protected List<ImageData> getImageDataList(String where, String[] whereArgs) {

		Cursor cur = mDb.select(ImageData.class, where, whereArgs);

		List<ImageData> list;
		try {
			list = DataBase.getDataList(ImageData.class, cur);

		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * 全フォルダデータを取得する（引数の条件は使用しない）
	 */
	protected List<Folder> getFolderDataList(String where, String[] whereArgs) {

		List<Folder> list = new ArrayList<Folder>();
		// Every folder row is read through the provider and only _id, NAME and PARENT_FOLDER_ID
		// are copied into each Folder.
		Cursor c = getContentResolver().query(SecretData.Folder.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {

			Folder folder = new Folder();
			folder._id = c.getInt(c.getColumnIndex("_id"));
			folder.name = c.getString(c.getColumnIndex("NAME"));
			folder.parentFolderId = c.getInt(c.getColumnIndex("PARENT_FOLDER_ID"));
			list.add(folder);
		}
		c.close();

		return list;
	}

	/**
	 * ログデータを取得する
	 */
	protected List<LogData> getLogDataList(String where, String[] whereArgs) {

		Cursor cur = mDb.select(LogData.class, where, whereArgs);
		List<LogData> list;

		try {
			list = DataBase.getDataList(LogData.class, cur);

		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "[onDestroy]");
		super.onDestroy();
	}

	/**
	 * 有料版機能の案内ダイアログ
	 */
	public static class ProVersionDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			return new AlertDialog.Builder(getActivity())
					.setTitle(android.R.string.dialog_alert_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.msg_warn_pro_function)

					.setPositiveButton(R.string.dialog_btn_to_marcket,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The store link comes from a string resource and is opened
									// with ACTION_VIEW, which the system routes to an app that
									// handles it.
									Uri uri = Uri.parse(getString(R.string.pro_version_url));
									Intent in = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(in);
								}
							}
						)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Nothing is done here, so the button only closes the dialog.
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
						)
					.create();
		}
	}
}
