/*
 * Backs up the app's records to a directory on external storage and restores them, and builds the
 * confirmation dialogs that start each step. Confirming export or import shows a progress dialog
 * and starts a worker thread. A worker that runs to its end sends one Message to handler, and one
 * that throws reaches failedHandler, which sends a FAILED message instead. The callback closes the
 * progress dialog and shows a toast or a warning; a finished import then asks whether to delete
 * the directory. Export serializes each record list to its own file, copies the private files and
 * stores the app key encrypted under a fixed key; import reverses this, re-encrypting fields and
 * remapping folder ids.
 */
package com.obtabex.safebox;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.m2.db.DataBase;
import com.m2.util.CipherUtil;
import com.m2.util.FileUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.m2.util.StringUtil;
import com.obtabex.safebox.data.ContactData;
import com.obtabex.safebox.data.Folder;
import com.obtabex.safebox.data.ImageData;
import com.obtabex.safebox.data.TextData;
import com.obtabex.safebox.data.WebData;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.AppModeUtil;
import com.obtabex.safebox.util.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 各HOME画面の処理を行う基底クラス
 *
 */
public class BaseHomeActivity extends AuthActivity {

	/**
	 * Static, so one flag is shared by every instance of this class and its subclasses;
	 * notificationNeedUpdate sets it back to true.
	 */
	protected static boolean update = true;

	/**
	 * Each field holds the most recently started worker of its kind and is replaced each time
	 * importData or exportData runs.
	 */
	protected DataExportThread dataExportThread;
	protected DataImportThread dataImportThread;

	/** 非同期処理用ハンドラ */
	private Handler.Callback callback = new Handler.Callback() {

        // Runs on the thread whose Looper the handler was built with, which is the thread that
        // constructed the activity, so UI calls are allowed here while workers only send messages.
        @Override
        public boolean handleMessage(Message message) {

        	// Called for every code, because each message marks the end of one worker run.
        	closeProgressDialog();

        	switch (message.what) {
			// A finished import leads on to the delete confirmation, whose Yes button starts
			// DataFileDeleteThread.
			case SUCCESS_IMP:
				showDialog(DATA_FILE_DEL_CONF_DIALOG);
				break;

			case SUCCESS_EXP:
				showToastMessage(R.string.msg_notif_complete);
				break;

			case SUCCESS_DEL:
				showToastMessage(R.string.msg_notif_complete);
				break;

			// errMsg is null when the thrown exception had no message; then only the progress
			// dialog closes and no warning appears.
			case FAILED:
				String errMsg = message.getData().getString(ERR_MSG_BUNDLE_KEY);
				if (StringUtil.isNotEmpty(errMsg)) {
					showWarnDialog(errMsg);
				}
			}
        	return true;
        }
    };

	/**
	 * Key for the failure text in a Message's Bundle, written both by the workers' run methods and
	 * by failedHandler.
	 */
	private static final String ERR_MSG_BUNDLE_KEY = "err_msg";

	/**
	 * Values for Message.what that the callback switches on; each outcome has its own value.
	 */
	private static final int SUCCESS_IMP = 1;
	private static final int SUCCESS_EXP = 0;
	private static final int SUCCESS_DEL = 2;

	private static final int FAILED = -1;

	/**
	 * Ids passed to showDialog; onCreateDialog builds these three and hands any other id to the
	 * superclass.
	 */
	protected static final int IMPORT_CONF_DIALOG = 10000;
	protected static final int EXPORT_CONF_DIALOG = 10001;
	protected static final int DATA_FILE_DEL_CONF_DIALOG = 10002;

	/** 非同期メッセージ制御 */
	protected Handler handler = new Handler(this.callback);

	/** A failure on the export or import thread is told as a warning, and the progress dialog closes. */
	private Thread.UncaughtExceptionHandler failedHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			// The Message carries FAILED and the exception's text, so a crash inside run is shown
			// as a warning dialog rather than ending the app.
			Log.e(thread.getName(), "[failed]", e);
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString(ERR_MSG_BUNDLE_KEY, e.getMessage());
			message.what = FAILED;
			message.setData(data);
			handler.sendMessage(message);
		}
	};

	/**
	 * 更新が必要であることを設定
	 */
	public static void notificationNeedUpdate() {
		update = true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * The Activity framework calls this the first time each id is shown and then reuses the
	 * returned dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case IMPORT_CONF_DIALOG:
			dialog = createConfirmDialog(
					R.string.dialog_title_confirm,
					R.string.msg_confirm_import,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int button) {
							// Only the positive button starts work; any other button leaves
							// everything unchanged.
							if(button == DialogInterface.BUTTON_POSITIVE) {
								// The progress dialog is shown before the thread starts and is
								// closed by the callback when the thread's message arrives.
								showProgressDialog(R.string.msg_progress_wait);
								importData();
							}
						}
					});
			break;

		case EXPORT_CONF_DIALOG:
			dialog = createConfirmDialog(
					R.string.dialog_title_confirm,
					R.string.msg_confirm_export,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int button) {
							if(button == DialogInterface.BUTTON_POSITIVE) {
								showProgressDialog(R.string.msg_progress_wait);
								exportData();
							}
						}
					});
			break;

		case DATA_FILE_DEL_CONF_DIALOG:
			dialog = createConfirmDialog(
					R.string.dialog_title_confirm,
					R.string.msg_confirm_export_file_del,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int button) {
							if(button == DialogInterface.BUTTON_POSITIVE) {
								// Deletion runs without a progress dialog.
								delDataFile();
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * インポートスレッド起動
	 */
	public void importData() {
		this.dataImportThread = new DataImportThread(this);
		// Set before start() so that an exception thrown inside run goes to failedHandler rather
		// than to the default handler.
		this.dataImportThread.setUncaughtExceptionHandler(failedHandler);
		this.dataImportThread.start();
	}

	/**
	 * エクスポートスレッド起動
	 */
	public void exportData() {
		this.dataExportThread = new DataExportThread(this);
		this.dataExportThread.setUncaughtExceptionHandler(failedHandler);
		this.dataExportThread.start();
	}


	/**
	 * Returns the "Safe Box" directory under the external storage root without creating it, or
	 * null when that root is null or does not exist.
	 */
	protected File getAppDir() {
		File extDir = Environment.getExternalStorageDirectory();
		if (extDir == null || !extDir.exists()) {
			return null;
		}
		return new File(extDir, "Safe Box");
	}

	/**
	 * True only when the root exists and the directory is present in it.
	 */
	protected boolean existAppDir() {
		File appDir = getAppDir();
		if (appDir == null) {
			return false;
		}
		return appDir.exists();
	}

	protected void delDataFile() {
		// No uncaught-exception handler is set on this thread, so an exception here does not reach
		// failedHandler.
		DataFileDeleteThread dataFileDeleteThread = new DataFileDeleteThread();
		dataFileDeleteThread.start();
	}

	class DataExportThread extends Thread {

		private static final String EXP_TAG = "DataMigrationThread";

		/**
		 * The activity whose private files and secret key are exported.
		 */
		private AuthActivity context;

		DataExportThread(AuthActivity context) {
			this.context = context;
		}

		@Override
		public void run() {

			Log.d(EXP_TAG, "[export] export thread start.");

			Message message = new Message();

            String state = Environment.getExternalStorageState();
            // Only the MEDIA_MOUNTED state counts as writable; any other state, or null, yields
            // FAILED with the not-writable message.
            if(state != null && state.equals(Environment.MEDIA_MOUNTED)) {

            	File appDir = getAppDir();
            	// The old export is removed first because outputFile writes no file for an empty
            	// list; a stale file from an earlier export would otherwise be imported again.
            	if (appDir.exists()) {
            		FileUtil.deleteRecursive(appDir);
            		Log.d(EXP_TAG, "[export] delete '" + appDir.getAbsolutePath() + "'.");
            	}

            	// mkdir creates only the last level, so the storage root must exist; the
            	// RuntimeException goes to failedHandler and its text becomes the warning.
            	if (!appDir.mkdir()) {
            		throw new RuntimeException("ディレクトリ作成に失敗しました。: " + appDir.getAbsolutePath());
            	}

            	// Each list is read through the activity's query methods with null for both
            	// arguments.
            	List<Folder> folderDataList =
            			BaseHomeActivity.this.getFolderDataList(null, null);

            	List<TextData> textDataList =
            			BaseHomeActivity.this.getTextDataList(null, null);

            	List<WebData> webDataList =
            			BaseHomeActivity.this.getWebDataList(null, null);

            	List<ContactData> contactDataList =
            			BaseHomeActivity.this.getContactDataList(null, null);

            	List<ImageData> imageDataList =
            			BaseHomeActivity.this.getImageDataList(null, null);

            	// Each list is a separate file; a null or empty list writes nothing, and import
            	// reads a missing file as an empty list.
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_FOLDER), folderDataList);
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_TEXT), textDataList);
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_WEB), webDataList);
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_CONTACT), contactDataList);
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_IMAGE), imageDataList);

            	// The app's private files are copied byte for byte into a subdirectory. Import
            	// decrypts each copy with the exported key, so their contents are expected to be
            	// encrypted under the app's secret key.
            	String[] fileList = this.context.fileList();
            	if (fileList.length > 0) {
            		File localFileDir = new File(appDir, Constants.EXPT_LOCAL_FILE_DIR);
            		localFileDir.mkdir();

            		try {
						for (String fileName : fileList) {
							outputFile(new File(localFileDir, fileName), LocalFileUtil.read(this.context, fileName));
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
            	}

            	// The app's secret key is stored encrypted under a fixed literal key; import
            	// decrypts it with the same literal to recover the key that protects the exported
            	// fields.
            	byte[] key;
            	byte[] secKey = this.context.getSecretKey();
        		try {
        			key = CipherUtil.encryptAes(secKey, "PLACEHOLDER_KEY_".getBytes("UTF-8"));
        		} catch (Exception e) {
        			// The warning dialog shows this text, not the underlying cipher error.
        			throw new RuntimeException("鍵情報の取得に失敗しました");
        		}

            	// The key file is written last, and import refuses a directory that lacks it.
            	outputFile(new File(appDir, Constants.EXPT_FILE_NAME_KEY), key);
        		message.what = SUCCESS_EXP;

            } else {

                Bundle data = new Bundle();
                data.putString(ERR_MSG_BUNDLE_KEY,
                		BaseHomeActivity.this.getString(R.string.msg_warn_not_writable_sdcard));

                message.what = FAILED;
                message.setData(data);
            }

    		// Reached on both branches, so every run that does not throw sends exactly one
    		// message.
    		BaseHomeActivity.this.handler.sendMessage(message);

            Log.d(EXP_TAG, "[export] export thread end.");
		}

    	/**
    	 * Serializes the whole list into one byte array with SerializeUtil and writes it as a
    	 * single file.
    	 */
    	private void outputFile(File file, List<?> dataList) {

    		if (dataList == null || dataList.isEmpty()) {
    			return;
    		}
        	byte[] serData;

			try {
				serData = SerializeUtil.toByteArray(dataList);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			outputFile(file, serData);
    	}

    	private void outputFile(File file, byte[] data) {

			// An IOException is rethrown unchecked so that it ends the thread and reaches
			// failedHandler, whose warning then shows the failure.
			try {
				FileUtil.write(file, data);
				Log.d(EXP_TAG, "[DATA_EXP] data export '"
						+ file.getAbsolutePath() + "' " + data.length + "byte");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }

	}

	/**
	 * Removes the exported directory after the user confirms and reports SUCCESS_DEL whether or
	 * not the directory existed.
	 */
	class DataFileDeleteThread extends Thread {

		@Override
		public void run() {

			Message message = new Message();

        	File appDir = getAppDir();
        	if (appDir.exists()) {
        		FileUtil.deleteRecursive(appDir);
        	}

    		message.what = SUCCESS_DEL;

    		BaseHomeActivity.this.handler.sendMessage(message);
		}
	}

	class DataImportThread extends Thread {

        /**
         * The log tag is this class's fully qualified name.
         */
        private final String IMP_TAG = DataImportThread.class.getName();

        private AuthActivity context;

        DataImportThread(AuthActivity context){
            this.context = context;
        }

        @Override
        public void run() {

        	Message message = new Message();

        	File appDir = BaseHomeActivity.this.getAppDir();
    		// With no directory at all, a fixed message is sent as FAILED without touching the
    		// database.
    		if (appDir == null || !appDir.exists()) {
                Bundle data = new Bundle();
                data.putString(ERR_MSG_BUNDLE_KEY, "インポート可能なデータファイルが見つかりません。");

                message.what = FAILED;
                message.setData(data);
    		} else {

        	File keyFile = new File(appDir, Constants.EXPT_FILE_NAME_KEY);
        	File folderFile = new File(appDir, Constants.EXPT_FILE_NAME_FOLDER);
        	File textFile = new File(appDir, Constants.EXPT_FILE_NAME_TEXT);
        	File webFile = new File(appDir, Constants.EXPT_FILE_NAME_WEB);
        	File contactFile = new File(appDir, Constants.EXPT_FILE_NAME_CONTACT);
        	File imageFile = new File(appDir, Constants.EXPT_FILE_NAME_IMAGE);

        	// The key file is required, and at least one of the five data files must be present;
        	// otherwise both cases send the same not-found message.
        	if (!keyFile.exists()) {
        		Bundle data = new Bundle();
                data.putString(ERR_MSG_BUNDLE_KEY,
                		BaseHomeActivity.this.getString(R.string.msg_warn_not_found_data_file));

                message.what = FAILED;
                message.setData(data);
        	} else if (!folderFile.exists() && !textFile.exists() && !webFile.exists() && !contactFile.exists() && !imageFile.exists()) {
        		Bundle data = new Bundle();
                data.putString(ERR_MSG_BUNDLE_KEY,
                		BaseHomeActivity.this.getString(R.string.msg_warn_not_found_data_file));

                message.what = FAILED;
                message.setData(data);
        	} else {

            	// appKey is the current app key and dataFileKey the key recovered from the export,
            	// so each encrypted field is decrypted with the old key and encrypted again with
            	// the current one.
            	byte[] appKey = this.context.getSecretKey();
            	byte[] dataFileKey;
            	try {
					dataFileKey = CipherUtil.decryptAes(
							FileUtil.read(keyFile), "PLACEHOLDER_KEY_".getBytes("UTF-8"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

            	// A missing file gives an empty list, and the image list is also empty unless the
            	// app is in pro mode.
            	List<Folder> folderList = getFolderList(folderFile);
            	List<TextData> textDataList = getTextDataList(textFile);
            	List<WebData> webDataList = getWebDataList(webFile);
            	List<ContactData> contactDataList  = getContactDataList(contactFile);
            	List<ImageData> imageDataList = getImageDataList(imageFile);

        		// The unsorted copy is what depth searches for parents. Collections.sort is
        		// stable, so folders at the same depth keep their file order. For example, A(id
        		// 1), B(id 2, parent 1) and C(id 3, parent 2) get depths 0, 1 and 2; a parent id
        		// that matches no imported folder counts as depth 0.
        		final List<Folder> oldTree = new ArrayList<Folder>(folderList);
        		Collections.sort(folderList, new Comparator<Folder>() {
					@Override
					public int compare(Folder folder1, Folder folder2) {
						return depth(folder1) - depth(folder2);
					}

					// The folder's depth in the old tree, so that each folder is inserted after its parent.
					private int depth(Folder folder) {
						for (Folder parent : oldTree) {
							if (parent._id.equals(folder.parentFolderId)) {
								return depth(parent) + 1;
							}
						}
						return 0;
					}
				});

        		// 取込前のフォルダIDを保持し、登録後のIDへ付け替える
        		int[] folFolIdList = new int[folderList.size()];
        		// The old ids are copied into parallel arrays, after sorting so that the indices
        		// match, because the loop below overwrites the ids on the objects. Suppose folder
        		// 5 is inserted as id 2 and folder 2 comes later: comparing live fields would move
        		// items already set to 2 a second time, whereas the arrays keep 5 and 2 apart.
        		int[] txtFolIdList = new int[textDataList.size()];
        		int[] webFolIdList = new int[webDataList.size()];
        		int[] cntFolIdList = new int[contactDataList.size()];
        		int[] imgFolIdList = new int[imageDataList.size()];

        		for (int i = 0; i < folderList.size(); i++) {
        			folFolIdList[i] = folderList.get(i).parentFolderId;
        		}
        		for (int i = 0; i < textDataList.size(); i++) {
        			txtFolIdList[i] = textDataList.get(i).folderId;
        		}
        		for (int i = 0; i < webDataList.size(); i++) {
        			webFolIdList[i] = webDataList.get(i).folderId;
        		}
        		for (int i = 0; i < contactDataList.size(); i++) {
        			cntFolIdList[i] = contactDataList.get(i).folderId;
        		}
        		for (int i = 0; i < imageDataList.size(); i++) {
        			imgFolIdList[i] = imageDataList.get(i).folderId;
        		}

            	if (!folderList.isEmpty()) {
                	int folderBeforeId;
                	int folderAfterId = 0;
	            	// Folders are matched by parent and name, so a folder that already exists is
	            	// reused and importing twice creates no duplicate folders.
	            	String where = "PARENT_FOLDER_ID = ? AND NAME = ?";

	        		for (Folder folderData : folderList) {
	        			folderBeforeId = folderData._id;
	        			// The old id is kept in folderBeforeId and the field is cleared so that
	        			// insert lets the database assign a new one.
	        			folderData._id = null;
	        			// parentFolderId was already remapped when the parent was handled, which
	        			// the depth sort guarantees happens earlier.
	        			if (!BaseHomeActivity.this.mDb.exist(Folder.class, where, new String[]{folderData.parentFolderId.toString(), folderData.name})) {
	        				folderAfterId = (int) BaseHomeActivity.this.mDb.insert(folderData);
	        				Log.d(IMP_TAG, "[DATA_TMP] folder id=" + folderAfterId + ", name=" + folderData.name + ", parentFolderId=" + folderData.parentFolderId);
	        			} else {

	        				Cursor cur = BaseHomeActivity.this.mDb.select(Folder.class, where, new String[]{folderData.parentFolderId.toString(), folderData.name});

	        				Folder f = DataBase.getData(Folder.class, cur);

	        				cur.close();

	        				// The existing row's id stands in for the new id, so records in this
	        				// folder attach to the folder already in the database.
	        				folderAfterId = f._id;
	        				Log.d(IMP_TAG, "[DATA_TMP] folder exist id=" + folderAfterId + ", name=" + folderData.name + ", parentFolderId=" + folderData.parentFolderId);
	        			}

	        			// Every item whose original folder id equals this folder's old id now
	        			// points at its new id; for folders this rewrites the children's
	        			// parentFolderId before they are processed.
	        			for (int i = 0; i < folFolIdList.length; i++) {
	        				if (folFolIdList[i] == folderBeforeId) {
	        					folderList.get(i).parentFolderId = folderAfterId;
	        				}
	        			}
	        			for (int i = 0; i < txtFolIdList.length; i++) {
	        				if (txtFolIdList[i] == folderBeforeId) {
	        					textDataList.get(i).folderId = folderAfterId;
	        				}
	        			}
	        			for (int i = 0; i < webFolIdList.length; i++) {
	        				if (webFolIdList[i] == folderBeforeId) {
	        					webDataList.get(i).folderId = folderAfterId;
	        				}
	        			}
	        			for (int i = 0; i < cntFolIdList.length; i++) {
	        				if (cntFolIdList[i] == folderBeforeId) {
	        					contactDataList.get(i).folderId = folderAfterId;
	        				}
	        			}
	        			for (int i = 0; i < imgFolIdList.length; i++) {
	        				if (imgFolIdList[i] == folderBeforeId) {
	        					imageDataList.get(i).folderId = folderAfterId;
	        				}
	        			}
            		}
            	}

	            if (!textDataList.isEmpty()) {
	            	String where;
	            	ContentValues values;
	            	long _id;

	            	for (TextData textData : textDataList) {
	            		// Text rows are matched by folder and name; a match is overwritten with
	            		// the imported name, data and folder id, and other rows are inserted with
	            		// a new id, so the update log prints a null id.
	            		textData._id = null;

	            		// Only non-empty data is re-encrypted; null or zero-length data is stored
	            		// unchanged.
	            		if (textData.data != null && textData.data.length > 0) {
	            			textData.data = reCrypto(textData.data, dataFileKey, appKey);
	            		}

	            		where = "FOLDER_ID = ? AND NAME = ?";
	        			if (BaseHomeActivity.this.mDb.exist(TextData.class, where, new String[]{textData.folderId.toString(), textData.name})) {
	        				values = new ContentValues();
	        				values.put("NAME", textData.name);
	        				values.put("DATA", textData.data);
	        				values.put("FOLDER_ID", textData.folderId);
	        				BaseHomeActivity.this.mDb.update(TextData.class, values, where, new String[]{textData.folderId.toString(), textData.name});
	        				Log.d(IMP_TAG, "[DATA_TMP] textData update id=" + textData._id + ", name=" + textData.name + ", folderId=" + textData.folderId);
	        			} else {
	        				_id = BaseHomeActivity.this.mDb.insert(textData);
	        				Log.d(IMP_TAG, "[DATA_TMP] textData insert id=" + _id + ", name=" + textData.name + ", folderId=" + textData.folderId);
	        			}
	            	}
	            }

	            if (!webDataList.isEmpty()) {
	            	ContentValues values;
	            	String where;
	        		long _id;

	        		where = "FOLDER_ID = ? and NAME = ?";

	            	for (WebData webData : webDataList) {
	            		webData._id = null;

	            		// Of the web fields, only loginId, password and mailAddress are
	            		// re-encrypted; name, icon, url and memo are copied unchanged.
	            		if (webData.loginId != null && webData.loginId.length > 0) {
	            			webData.loginId = reCrypto(webData.loginId, dataFileKey, appKey);
	            		}
	            		if (webData.password != null && webData.password.length > 0) {
	            			webData.password = reCrypto(webData.password, dataFileKey, appKey);
	            		}
	            		if (webData.mailAddress != null && webData.mailAddress.length > 0) {
	            			webData.mailAddress = reCrypto(webData.mailAddress, dataFileKey, appKey);
	            		}

	            		// values is built for every row but used only on the update path; insert
	            		// writes the object itself.
	            		values = new ContentValues();
	            		values.put("NAME", webData.name);
	    				values.put("ICON", webData.icon);
	    				values.put("URL", webData.url);
	    				values.put("LOGIN_ID", webData.loginId);
	    				values.put("PASSWORD", webData.password);
	    				values.put("MAIL_ADDRESS", webData.mailAddress);
	    				values.put("MEMO", webData.memo);
	    				values.put("FOLDER_ID", webData.folderId);

	            		if (BaseHomeActivity.this.mDb.exist(WebData.class, where, new String[]{webData.folderId.toString(), webData.name})) {
	            			BaseHomeActivity.this.mDb.update(WebData.class, values, where, new String[]{webData.folderId.toString(), webData.name});
	        				Log.d(IMP_TAG, "[DATA_TMP] webData id=" + webData._id + ", name=" + webData.name + ", folderId=" + webData.folderId);
	            		} else {
	            			_id = BaseHomeActivity.this.mDb.insert(webData);
	                		Log.d(IMP_TAG,"[DATA_TMP] webData id=" + _id + ", name=" + webData.name + ", folderId=" + webData.folderId);
	            		}
	            	}
	            }

	            if (!contactDataList.isEmpty()) {
	            	String where;
	        		long _id;

	        		where = "FOLDER_ID = ? AND NAME = ?";

	        		for (ContactData contactData : contactDataList) {
	        			contactData._id = null;

	        			// A new contact is inserted. For an existing one, the stored row's file,
	        			// and its ".picture" companion only when the main file was deleted, are
	        			// removed before the imported fields overwrite the row.
	        			if (!BaseHomeActivity.this.mDb.exist(ContactData.class, where, new String[]{contactData.folderId.toString(), contactData.name})) {
	        				_id = BaseHomeActivity.this.mDb.insert(contactData);
	        				Log.d(IMP_TAG, "[DATA_IMP] contactData insert id=" + _id + ", name=" + contactData.name + ", folderId=" + contactData.folderId);
	        			} else {

	        				Cursor cur = BaseHomeActivity.this.mDb.select(ContactData.class, where, new String[]{contactData.folderId.toString(), contactData.name});

	        				ContactData cd = DataBase.getData(ContactData.class, cur);

	        				cur.close();

	        				// This deletion happens before the private files are copied in below,
	        				// so a file of the same name is written fresh afterwards rather than
	        				// removed.
	        				if (BaseHomeActivity.this.deleteFile(cd.path)) {
	        		        	Log.d(IMP_TAG, "[DATA_TMP] local file delete. -> " + cd.path);
	        		        	BaseHomeActivity.this.deleteFile(cd.path + ".picture");
	        		        }

	        				BaseHomeActivity.this.mDb.update(contactData, where, new String[]{contactData.folderId.toString(), contactData.name});
	        				Log.d(IMP_TAG, "[DATA_TMP] contactData exist id=" + contactData._id + ", name=" + contactData.name + ", folderId=" + contactData.folderId);
	        			}
	        		}
	            }

	            if (!imageDataList.isEmpty()) {
	            	String where;
	        		long _id;

	        		where = "FOLDER_ID = ? AND NAME = ?";

	        		for (ImageData imageData : imageDataList) {
	        			imageData._id = null;

	        			// Images follow the same rule as contacts, and this list can only be
	        			// non-empty in pro mode.
	        			if (!BaseHomeActivity.this.mDb.exist(ImageData.class, where, new String[]{imageData.folderId.toString(), imageData.name})) {
	        				_id = BaseHomeActivity.this.mDb.insert(imageData);
	        				Log.d(IMP_TAG, "[DATA_IMP] contactData insert id=" + _id + ", name=" + imageData.name + ", folderId=" + imageData.folderId);
	        			} else {

	        				Cursor cur = BaseHomeActivity.this.mDb.select(ImageData.class, where, new String[]{imageData.folderId.toString(), imageData.name});

	        				ImageData imgData = DataBase.getData(ImageData.class, cur);

	        				cur.close();

	        				if (BaseHomeActivity.this.deleteFile(imgData.path)) {
	        		        	Log.d(IMP_TAG, "[DATA_TMP] local file delete. -> " + imgData.path);
	        		        	BaseHomeActivity.this.deleteFile(imgData.path + ".picture");
	        		        }

	        				BaseHomeActivity.this.mDb.update(imageData, where, new String[]{imageData.folderId.toString(), imageData.name});
	        				Log.d(IMP_TAG, "[DATA_TMP] imageData exist id=" + imageData._id + ", name=" + imageData.name + ", folderId=" + imageData.folderId);
	        			}
	        		}
	            }

	            // Each exported private file is re-encrypted from the export key to the app key
	            // and written back under its own name with MODE_PRIVATE, replacing a file of that
	            // name.
	            File localFileDir = new File(appDir, Constants.EXPT_LOCAL_FILE_DIR);
	           	if (localFileDir.exists()) {
	           		try {
						File[] localFiles = localFileDir.listFiles();
						byte[] data;
						for (File f : localFiles) {
							data = reCryptoFile(f, dataFileKey, appKey);
							LocalFileUtil.write(this.context, f.getName(), data, Context.MODE_PRIVATE);
							Log.d(IMP_TAG, "[DATA_IMP] import local file : " + f.getName());
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
	           	}

	           	// The rows went in through mDb, so the lists are told here, as the provider does.
	           	getContentResolver().notifyChange(SecretData.SecretDatas.CONTENT_URI, null);
	           	// SUCCESS_IMP makes the callback offer to delete the export directory.
	           	message.what = SUCCESS_IMP;
        	}
    		}

        	BaseHomeActivity.this.handler.sendMessage(message);
        }

        /**
         * Returns an empty list, never null, when the path is missing or not a regular file;
         * contents that cannot be read or deserialized throw, which ends the import through
         * failedHandler.
         */
        private List<Folder> getFolderList (File file) {

        	List<Folder> list = new ArrayList<Folder>();

    		if (file.exists() && file.isFile()) {
	    		try {
	    			list = (List<Folder>) SerializeUtil.toObject(FileUtil.read(file), Folder.class);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
	    	}

        	return list;
        }

        private List<TextData> getTextDataList (File file) {

        	List<TextData> list = new ArrayList<TextData>();

    		if (file.exists() && file.isFile()) {
	    		try {
	    			list = (List<TextData>) SerializeUtil.toObject(FileUtil.read(file), TextData.class);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
	    	}

        	return list;
        }

        private List<WebData> getWebDataList (File file) {

        	List<WebData> list = new ArrayList<WebData>();

    		if (file.exists() && file.isFile()) {
	    		try {
	    			list = (List<WebData>) SerializeUtil.toObject(FileUtil.read(file), WebData.class);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
	    	}

        	return list;
        }

        private List<ContactData> getContactDataList (File file) {

        	List<ContactData> list = new ArrayList<ContactData>();

    		if (file.exists() && file.isFile()) {
	    		try {
	    			list = (List<ContactData>) SerializeUtil.toObject(FileUtil.read(file), ContactData.class);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
	    	}

        	return list;
        }

        private List<ImageData> getImageDataList (File file) {

        	List<ImageData> list = new ArrayList<ImageData>();

        	// Image records are read only when AppModeUtil.isPro is true; otherwise an existing
        	// image file is ignored.
        	if (AppModeUtil.isPro(this.context)) {
        		if (file.exists() && file.isFile()) {
            		try {
            			list = (List<ImageData>) SerializeUtil.toObject(FileUtil.read(file), ImageData.class);
    				} catch (Exception e) {
    					throw new RuntimeException(e);
    				}
            	}
        	}
        	return list;
        }

        /**
         * Decrypts with the export's key, then encrypts with the current app key; a failure in
         * either step ends the import through failedHandler.
         */
        private byte[] reCrypto (byte[] data, byte[] dataFileKey, byte[] appKey) {

        	try {
				byte[] decData = CipherUtil.decryptAes(data, dataFileKey);
				return CipherUtil.encryptAes(decData, appKey);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }

        /**
         * Same as reCrypto, but reads the whole file into memory first.
         */
        private byte[] reCryptoFile (File file, byte[] dataFileKey, byte[] appKey) {

        	try {
        		byte[] fileData = FileUtil.read(file);
        		byte[] decData = CipherUtil.decryptAes(fileData, dataFileKey);
        		return CipherUtil.encryptAes(decData, appKey);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }
    }

	/**
	 * Shows a short toast; it is called from the handler callback, which runs on the thread that
	 * constructed the activity.
	 */
	protected void showToastMessage(int messageReferId) {
    	Toast.makeText(this, messageReferId, Toast.LENGTH_SHORT).show();
	}
}
