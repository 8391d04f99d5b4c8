/*
 * Shows one folder's data list and the access log as two pager pages, and handles the options
 * menu. folderId is the folder in view: list sets it, titles the screen and reloads the list
 * fragment, and back moves to the parent through PARENT_FOLDER_ID. copy holds an item, and paste
 * moves it into the folder in view by updating its folder column through the content provider.
 * Each menu handler returns at once when validSession() is false.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.obtabex.safebox.adapter.Type;
import com.obtabex.safebox.data.Folder;
import com.obtabex.safebox.fragment.DataListFragment;
import com.obtabex.safebox.fragment.LogListFragment;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.AppModeUtil;
import com.obtabex.safebox.util.Constants;

/**
 * HOME画面。データ一覧とアクセスログをページで切り替えて表示します。
 */
public class Home extends BaseHomeActivity {

	/** 表示中のフォルダID */
	private int folderId = Constants.ROOT_FOLDER_ID;

	/** 移動対象（長押しで選択したデータ） */
	private Integer copyId;
	/**
	 * copyId stays null until copy runs and is reset after a move, so paste does nothing without a
	 * fresh copy.
	 */
	private Type copyType;
	private String copyName;

	/**
	 * Kept so that list can restart its loader; the pager returns this same instance for page 0.
	 */
	private DataListFragment dataListFragment;

	/** 追加ダイアログ */
	private IconWithTextDialog addDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		dataListFragment = new DataListFragment();
		Bundle args = new Bundle();
		args.putBoolean(DataListFragment.ARGS_KEY_AUTH, isNoAuth() || isAuth());
		dataListFragment.setArguments(args);

		ViewPager pager = (ViewPager) findViewById(R.id.activity_home_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? dataListFragment : new LogListFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onGateOpenAnimationEnd() {
		// The first listing waits for the gate animation to end and starts at the root, titled
		// with the app name.
		list(Constants.ROOT_FOLDER_ID, Constants.APP_NAME);
	}

	/**
	 * 表示中のフォルダを設定します。
	 */
	public void cd(int folderId) {
		this.folderId = folderId;
	}

	/**
	 * 長押ししたデータを移動対象として保持します。
	 */
	public void copy(Bundle item) {
		copyId = (int) item.getLong("_id");
		copyType = Type.fromCode(item.getInt("TYPE"));
		copyName = item.getString("NAME");
	}

	@Override
	public void onBackPressed() {
		// At the root, back leaves the screen the default way; in a deeper folder it lists the
		// parent folder.
		if (folderId == Constants.ROOT_FOLDER_ID) {
			super.onBackPressed();
			return;
		}
		int parentId = getParentFolderId(folderId);
		// A parent with no folder row is titled with the app name.
		list(parentId, getFolderColumn(parentId, "NAME", Constants.APP_NAME));
	}

	public void onClickMenuAdd(MenuItem item) {
		if (!validSession()) return;
		// The icon order must follow the Type codes, because add treats the tapped position as a
		// code, with 0 for a folder.
		int[] icons = {R.drawable.ic_folder, R.drawable.ic_data_txt, R.drawable.ic_data_web,
				R.drawable.ic_data_image2, R.drawable.ic_data_contact2};
		String[] names = getResources().getStringArray(R.array.add_data_type_value);
		addDialog = new IconWithTextDialog(this, getString(R.string.dialog_title_add), icons, names,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						addDialog.dismiss();
						add(position);
					}
				});
		addDialog.show();
	}

	public void onClickMenuPaste(MenuItem item) {
		if (!validSession() || copyId == null) return;
		Uri uri;
		String column = "FOLDER_ID";
		switch (copyType) {
		case FOLDER:
			// Walks from the folder in view up to the root and refuses when the held folder is on
			// that path, because the move would nest it inside itself; holding 5 while viewing 7,
			// whose parent is 5, checks 7, then 5, and stops. A missing folder row reads as the
			// root, which ends the walk.
			for (int id = folderId; id != Constants.ROOT_FOLDER_ID; id = getParentFolderId(id)) {
				if (id == copyId) {
					showWarnDialog(R.string.msg_warn_own_folder);
					return;
				}
			}
			uri = SecretData.Folder.CONTENT_URI;
			// Folders store their place in PARENT_FOLDER_ID; all other types use FOLDER_ID.
			column = "PARENT_FOLDER_ID";
			break;
		case TEXT:
			uri = SecretData.Text.CONTENT_URI;
			break;
		case WEB_ACCOUNT:
			uri = SecretData.Web.CONTENT_URI;
			break;
		case IMAGE:
			uri = SecretData.Image.CONTENT_URI;
			break;
		default:
			uri = SecretData.Contact.CONTENT_URI;
		}
		ContentValues values = new ContentValues();
		values.put(column, folderId);
		// The name is checked in the destination folder, so pasting into the item's current folder
		// finds the item itself and warns.
		if (exists(uri, column + " = ? AND NAME = ?", copyName)) {
			showWarnDialog(copyType == Type.FOLDER ? R.string.msg_warn_exist_folder : R.string.msg_warn_exist_name);
			return;
		}
		getContentResolver().update(ContentUris.withAppendedId(uri, copyId), values, null, null);
		copyId = null;
	}

	public void onClickMenuImport(MenuItem item) {
		if (!validSession()) return;
		showDialog(IMPORT_CONF_DIALOG);
	}

	public void onClickMenuExport(MenuItem item) {
		if (!validSession()) return;
		showDialog(EXPORT_CONF_DIALOG);
	}

	public void onClickMenuSettings(MenuItem item) {
		if (!validSession()) return;
		startActivity(new Intent(this, Settings.class));
	}

	public void onClickMenuExit(MenuItem item) {
		if (!validSession()) return;
		logout();
		finish();
	}

	/**
	 * 追加ダイアログで選んだ種類のデータを追加します。0 はフォルダ、それ以外は {@link Type} のコードです。
	 */
	private void add(int which) {
		// Folders are made in a dialog here; each other type opens its own add screen.
		if (which == Type.FOLDER.code()) {
			showFolderCreateDialog();
		} else if (which == Type.IMAGE.code() && AppModeUtil.isFree(this)) {
			// In the free mode no image is added; the pro dialog is shown instead.
			new SafeBoxActivity.ProVersionDialog().show(getSupportFragmentManager(), "pro");
		} else {
			Intent intent = new Intent();
			intent.setClassName(this, Type.fromCode(which).addActivityName());
			// The add screen gets the folder in view as the place for the new data.
			intent.putExtra(Constants.BUNDLE_KEY_FOLDER_ID, folderId);
			startActivity(intent);
		}
	}

	private void showFolderCreateDialog() {
		View view = View.inflate(this, R.layout.dialog_folder_create, null);
		final EditText folderName = (EditText) view.findViewById(R.id.folder_name);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_folder_name).setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = folderName.getText().toString().trim();
						// A rejected name shows a warning and the dialog closes, so the user must
						// open it again to retry.
						if (name.length() == 0) {
							showWarnDialog(R.string.msg_warn_required_name);
						} else if (exists(SecretData.Folder.CONTENT_URI, Folder.EXIST_WHERE, name)) {
							showWarnDialog(R.string.msg_warn_exist_folder);
						} else {
							ContentValues values = new ContentValues();
							values.put("NAME", name);
							values.put("PARENT_FOLDER_ID", folderId);
							getContentResolver().insert(SecretData.Folder.CONTENT_URI, values);
						}
					}
				}).show();
	}

	/**
	 * 表示中のフォルダに同じ名前のデータがあるかどうか調べます。
	 */
	private boolean exists(Uri uri, String where, String name) {
		Cursor c = getContentResolver().query(uri, new String[] {"_id"}, where,
				new String[] {Integer.toString(folderId), name}, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	private int getParentFolderId(int id) {
		// A folder with no row yields the root id, which ends the ancestor walk in
		// onClickMenuPaste.
		return Integer.parseInt(getFolderColumn(id, "PARENT_FOLDER_ID", Integer.toString(Constants.ROOT_FOLDER_ID)));
	}

	/**
	 * フォルダの列の値を取得します。フォルダが無い場合は none を返します。
	 */
	private String getFolderColumn(int id, String column, String none) {
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(SecretData.Folder.CONTENT_URI, id), null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : none;
		} finally {
			c.close();
		}
	}

	/**
	 * 指定フォルダの一覧を表示し、タイトルを設定します。
	 */
	private void list(int id, String title) {
		// folderId changes before the reload, so add and paste act on the folder being shown.
		folderId = id;
		getActionBar().setTitle(title);
		Bundle args = new Bundle();
		args.putInt(Constants.BUNDLE_KEY_FOLDER_ID, id);
		// Restarting loader 0 drops its old result and queries again with the new folder id.
		dataListFragment.getLoaderManager().restartLoader(0, args, dataListFragment.getCallback());
	}
}
