/*
 * Shows the stored log entries as a list, newest first. onActivityCreated gives the list an
 * adapter with no cursor and starts loader 0. The callbacks in mCallback create a CursorLoader
 * over SecretData.Log, swap each finished cursor into the adapter, and swap in null on reset.
 * LogDataListAdapter builds every row itself in getView: the formatted date, the result text, an
 * optional "Locked." message, and a shaded background on every other row.
 */
package com.obtabex.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m2.enums.Flg;
import com.m2.util.StringUtil;
import com.obtabex.safebox.R;
import com.obtabex.safebox.provider.SecretData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogListFragment extends ListFragment {
	public static final String TAG = DataListFragment.class.getSimpleName();

	static final char PADDING_CHAR = ' ';
	/**
	 * Column widths passed to StringUtil.padding. The date pattern below always formats to 19
	 * characters, one under the date width of 20.
	 */
	static final int LOG_HEADER_LENGTH_DATETIME = 20;
	static final int LOG_HEADER_LENGTH_RESULT = 8;
	static final int LOG_HEADER_LENGTH_MESSAGE = 12;

	LogDataListAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "[onActivityCreated]");

		super.onActivityCreated(savedInstanceState);

		// Rows appear only after onLoadFinished swaps in a cursor.
		mAdapter = new LogDataListAdapter(getActivity(), null);
		setListAdapter(mAdapter);

		// 利用するCursorLoaderが用意されていない場合
		LoaderManager lm = getLoaderManager();
		// If this LoaderManager already holds a loader with id 0, initLoader reuses it and
		// redelivers its last result instead of querying again.
		lm.initLoader(0, null, mCallback);
	}

	public static class LogDataListAdapter extends CursorAdapter {
		private SimpleDateFormat sdf;

		public LogDataListAdapter(Context context, Cursor c) {
			super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

			this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		/**
		 * Replaces CursorAdapter's row building: getItem moves the cursor to the position, then a
		 * fresh item_log view is inflated and filled, so this path never reaches newView or
		 * bindView below.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cur = (Cursor) this.getItem(position);

			// テーブルで指定したカラム情報を取り出す
			String dateTimeVal = cur.getString(cur.getColumnIndexOrThrow("DATE_TIME"));
			String resultVal = cur.getString(cur.getColumnIndexOrThrow("RESULT"));
			String lockVal = cur.getString(cur.getColumnIndexOrThrow("LOCK"));

			// 表示するViewの生成
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_log, null);

			// Positions 1, 3, 5 and so on get log_item_background. Even rows keep the layout's own
			// background, because every row is freshly inflated.
			if (position % 2 == 1) {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.log_item_background));
			}

			TextView dateTime = (TextView) view.findViewById(R.id.item_date_time);
			TextView result = (TextView) view.findViewById(R.id.item_result);
			TextView message = (TextView) view.findViewById(R.id.item_message);

			// 表示するViewに値を設定
			String strDate = this.sdf.format(new Date(Long.parseLong(dateTimeVal)));
			dateTime.setText(StringUtil.padding(strDate, LOG_HEADER_LENGTH_DATETIME, PADDING_CHAR));
			result.setText(StringUtil.padding(resultVal, LOG_HEADER_LENGTH_RESULT, PADDING_CHAR));

			// Only rows whose LOCK equals Flg.ON's code get the "Locked." text.
			if (lockVal.equals(Flg.ON.getCode())) {
				message.setText(StringUtil.padding("Locked.", LOG_HEADER_LENGTH_MESSAGE, PADDING_CHAR));
			}

			return view;
		}

		// レイアウト不要の場合には必要ない
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		// レイアウト不要の場合には必要ない
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}

	}

	private LoaderManager.LoaderCallbacks<Cursor> mCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Log.d(TAG + ".mCallback" , "[onCreateLoader]");

			// Queries all columns of all rows, sorted by DATE_TIME descending, so the newest entry
			// sits at position 0.
			return new CursorLoader(LogListFragment.this.getActivity(),
					SecretData.Log.CONTENT_URI,
					null,
					null,
					null,
					"DATE_TIME DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			Log.d(TAG + ".mCallback" , "[onLoadFinished]");

			// swapCursor does not close the previous cursor; the CursorLoader closes the cursors
			// it delivers.
			mAdapter.swapCursor(cursor);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			Log.d(TAG + ".mCallback" , "[onLoaderReset]");

			// カーソルを解除
			mAdapter.swapCursor(null);
		}

	};
}
