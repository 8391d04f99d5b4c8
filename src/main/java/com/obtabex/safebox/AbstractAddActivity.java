/*
 * Base screen for saving an item into a folder. The save menu runs validate, then exist, and then
 * either warns about a duplicate name or shows a progress dialog and runs save on a new thread.
 * Subclasses supply the four abstract steps. run executes on the worker thread: it saves, posts to
 * a main-thread handler to close the dialog, flags the home screen for update, and finishes.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

public abstract class AbstractAddActivity extends AuthActivity implements Runnable {

	private Handler	handler;

	private int _id;

	protected int	folderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Folder chosen by the caller; 0 when the extra is absent.
		folderId = getIntent().getIntExtra("folder_id", 0);

		// Created on the main thread, so handleMessage, and with it closeProgressDialog, runs
		// there even though run posts from the worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(final Message message) {
				closeProgressDialog();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.add, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onClickMenuSave(final MenuItem item) {
		proc_save();
	}

	public void onClickMenuImport(final MenuItem item) {
		importData();
	}

	@Override
	public void run() {
		save();

		handler.sendEmptyMessage(0);
		BaseHomeActivity.notificationNeedUpdate();
		finish();
	}

	protected int getDataId() {
		// While _id is 0, falls back to the item_id extra, which is also 0 when absent.
		return _id != 0 ? _id : getIntent().getIntExtra("item_id", 0);
	}

	private void proc_save() {
		// exist is consulted only for input that passed validate.
		if (validate()) {
			if (exist()) {
				new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
						.setMessage(R.string.msg_warn_exist_name).create().show();
			} else {
				showProgressDialog(R.string.msg_progress_saving);
				new Thread(this).start();
			}
		}
	}

	/**
	 * インポート処理
	 */
	protected abstract void importData();

	/**
	 * 保存処理
	 */
	protected abstract boolean save();

	/**
	 * 入力値が適正かどうか検証します。
	 *
	 * @return true:適正
	 */
	protected abstract boolean validate();

	/**
	 * データが存在するかどうか調査します。
	 *
	 * @return true:存在する
	 */
	protected abstract boolean exist();

}
