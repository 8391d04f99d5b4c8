/*
 * Shows every item of one folder as a swipeable page and opens on the item named by the launching
 * intent. onCreate loads the folder's text, web-account, image and contact rows into one sorted
 * list. The pager adapter and the menu handlers both index that list by the pager's current
 * position, so page numbers and list positions must stay aligned. The adapter builds each page's
 * fragment by reloading its row by id and decrypting the contents with the inherited helpers. Each
 * menu handler first checks the session, then edits, deletes, exports or opens settings for the
 * page on screen; in free mode an ad banner is also added.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.m2.db.DataBase;
import com.m2.util.AppConfig;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.adapter.DataItem;
import com.obtabex.safebox.adapter.Type;
import com.obtabex.safebox.data.ContactData;
import com.obtabex.safebox.data.ImageData;
import com.obtabex.safebox.data.TextData;
import com.obtabex.safebox.data.WebData;
import com.obtabex.safebox.fragment.ContactDispFragment;
import com.obtabex.safebox.fragment.ImageDispFragment;
import com.obtabex.safebox.fragment.TextDispFragment;
import com.obtabex.safebox.fragment.WebDispFragment;
import com.obtabex.safebox.util.ActivityUtil;
import com.obtabex.safebox.util.AppModeUtil;
import com.obtabex.safebox.util.Constants;
import com.obtabex.safebox.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.cayto.appc.sdk.android.AppC;

import net.nend.android.NendAdView;

public class DispActivity extends AuthActivity implements ViewPager.OnPageChangeListener {

	static final String TAG = DispActivity.class.getSimpleName();

	/**
	 * Same list instance that is handed to the adapter, so position n in the pager is always
	 * itemList.get(n) in the menu handlers and in onPageSelected.
	 */
	List<DataItem> itemList;

	ContentPagerAdapter adapter;

	ViewPager mViewPager;

	/**
	 * Folder whose items are paged; read once from the intent extra and used only to build
	 * itemList.
	 */
	private int mFolderId;

	/** AD:inmobi */
	private IMAdView mIMAdView;
	private IMAdInterstitial mIMAdInterstitial;
	private IMAdRequest mAdRequest;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disp);

		// パラメータデータ取得
		int itemId = getIntent().getIntExtra("item_id", 0);
		int typeCode = getIntent().getIntExtra("item_type", 0);
		mFolderId = getIntent().getIntExtra("folder_id", 0);
		// The type is needed because ids come from separate tables, so the same _id may occur
		// under more than one type.
		Type type = Type.fromCode(typeCode);

		// フォルダ内のデータ一覧取得
		itemList = getItemList(mFolderId);

		adapter = new ContentPagerAdapter(this, getSupportFragmentManager(), itemList);

		// Finds the page to open by matching both type and id. For example, with the list [text
		// #3, web #3] and an intent carrying web and id 3, the loop stops at index 1; if nothing
		// matches, the first page is shown.
		int currentIndex = 0;
		int index = 0;
		for (DataItem item : itemList) {
			if ((item.type == type) && (item._id == itemId)) {
				currentIndex = index;
				break;
			}
			index++;
		}

		mViewPager = (ViewPager) findViewById(R.id.activity_disp_contents);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(currentIndex);
		mViewPager.setOnPageChangeListener(this);
		// The folder must hold at least one item, since get(currentIndex) throws on an empty list;
		// later page changes update the title in onPageSelected.
		getActionBar().setTitle(itemList.get(currentIndex).name);

		//+++++ AD +++++
		if (AppModeUtil.isFree(getApplicationContext()))
		{
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
			Log.d(TAG, "################## Locale.getDefault(): " + Locale.getDefault());
			// Japanese-locale users get one of two networks, chosen with equal chance on each
			// creation; every other locale gets the inmobi banner.
			if (Locale.getDefault().equals(Locale.JAPAN))
			{
				if (new Random().nextBoolean()==true)
				{
					//+++++ nend
					Log.d(TAG, "### Ad: nend");
		            // インスタンス生成
		            NendAdView nend = new NendAdView(
		            		getApplicationContext(),
		                    Integer.parseInt(AppConfig.get("NEND_SPOT_ID")),
		                    AppConfig.get("NEND_API_KEY") );
		            LayoutParams lParam = new LinearLayout.LayoutParams(
		            		LayoutParams.WRAP_CONTENT,
		            		LayoutParams.WRAP_CONTENT);
		            lParam.gravity = Gravity.CENTER;
		            adLayout.addView(nend, lParam);
		            nend.loadAd();
				}
				else
				{
					//+++++ AppC
					Log.d(TAG, "### Ad: appC");
					AppC appC = new AppC(this);
					adLayout.addView(appC.loadSimpleView());
				}
			}
			else
			{
				//+++++ inmobi
				Log.d(TAG, "### Ad: inmobi");
		        mIMAdView = new IMAdView( this, 15, AppConfig.get("INMOBI_PROPERTY_ID") );
		        LayoutParams lParam = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		        lParam.gravity = Gravity.CENTER;
		        adLayout.addView(mIMAdView, lParam);
				mAdRequest = new IMAdRequest();
				mIMAdView.setIMAdRequest(mAdRequest);
				mIMAdView.loadNewAd(mAdRequest);
			}
		}

	}	//onCreate

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "[onDestroy]");
		super.onDestroy();

		//+++++ AD
		if ( mIMAdView != null ) {
			mIMAdView.destroy();
		}
		if ( mIMAdInterstitial != null ) {
			mIMAdInterstitial.destroy();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.disp, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * メニュー編集
	 * @param item
	 */
	public void onClickMenuEdit(MenuItem item) {

		// Without a valid session the menu action is ignored and nothing is opened.
		if (!validSession()) return;

		// 表示しているアイテムを取得
		DataItem dispItem = itemList.get(mViewPager.getCurrentItem());

		// 編集画面に遷移
		Bundle bundle = new Bundle();
		bundle.putInt("item_id", dispItem._id);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// The editor class is chosen by the item's type and receives only the item id, from which
		// it reloads the row.
		switch (dispItem.type) {
		case TEXT:
			intent.setClassName(this, "com.obtabex.safebox.TextAdd"); //$NON-NLS-1$
			break;
		case WEB_ACCOUNT:
			intent.setClassName(this, "com.obtabex.safebox.WebAdd"); //$NON-NLS-1$
			break;
		case IMAGE:
			intent.setClassName(this, "com.obtabex.safebox.ImageAdd"); //$NON-NLS-1$
			break;
		case CONTACT:
			intent.setClassName(this, "com.obtabex.safebox.ContactAdd"); //$NON-NLS-1$
			break;
		}
		startActivity(intent);

		// The pager is closed after the editor starts, so going back from the editor does not
		// return to this screen.
		finish();
	}

	/**
	 * メニュー削除
	 *
	 * @param item
	 */
	public void onClickMenuDelete(MenuItem item) {

		if (!validSession()) return;

		// 表示しているアイテムを取得
		final DataItem dispItem = itemList.get(mViewPager.getCurrentItem());

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes; any other button or dismissal leaves the data
				// and this screen as they are.
				if (which==DialogInterface.BUTTON_POSITIVE) {
					// データ削除
					delete(dispItem);
					// 表示画面を終了し、一覧に戻る
					finish();
				}
			}
		};
		// 削除確認ダイアログ表示
		createDeleteConfirmDialog(listener).show();
	}

	/**
	 * メニューエクスポート
	 * @param item
	 */
	public void onClickMenuExport(MenuItem item) {

		if (!validSession()) return;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {

				//表示中のフラグメントを取得
				// instantiateItem returns the fragment the pager already holds for the current
				// position, attached to this activity, so its export can read its resources.
				Fragment current = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

				// 表示中のフラグメントに応じてエクスポート処理を実行
				Message msg;
				if(current instanceof TextDispFragment) {
					msg = ((TextDispFragment)current).export();
				} else if(current instanceof WebDispFragment) {
					msg = ((WebDispFragment)current).export();
				} else if(current instanceof ImageDispFragment) {
					msg = ((ImageDispFragment)current).export();
				} else if(current instanceof ContactDispFragment) {
					msg = ((ContactDispFragment)current).export();
				} else {
					// Only the four display fragment types built by the adapter can export; any
					// other fragment type stops here with an exception.
					throw new IllegalStateException("");
				}
				// The toast shows the fixed message with the export's returned Message object text
				// on the line below it.
				String message = getString(R.string.msg_popup_expt) //TODO メッセージ分かり易く
						+ System.getProperty("line.separator")
						+ msg.obj.toString();
				showToast(message);
			}
		};

		// エクスポート確認ダイアログ表示
		DialogFragment dialog = new DialogFragment() {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(getActivity())
							.setMessage(R.string.msg_confirm_data_expt)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, listener)
							.create();
			}
		};
		// The dialog runs the export listener only when OK is pressed; Cancel has no listener.
		dialog.show(getSupportFragmentManager(), "");
	}


	/**
	 * メニュー設定
	 * @param item
	 */
	public void onClickMenuSettings(MenuItem item) {

		if (!validSession()) return;

		Intent intent = new Intent();
		intent.setClassName("com.obtabex.safebox", //$NON-NLS-1$
				"com.obtabex.safebox.Settings"); //$NON-NLS-1$
		startActivity(intent);
	}

	/**
	 * トーストメッセージ表示
	 *
	 * @param msg
	 */
	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * フォルダ配下のデータ一覧を取得する。
	 *
	 * @param folderId フォルダID
	 * @return データ一覧
	 */
	private List<DataItem> getItemList(int folderId) {

		// Runs the same folder filter against each of the four tables, copies the rows into
		// DataItems, and closes each cursor before the next query.
		List<DataItem> items = new ArrayList<DataItem>();
		List<TextData> textDataList;
		List<WebData> webDataList;
		List<ImageData> imageDataList;
		List<ContactData> contactDataList;

		String whereStr = "FOLDER_ID = ?";
		String[] params = { Integer.toString(folderId) };
		Cursor cur = mDb.select(TextData.class, whereStr, params);
		textDataList = DataBase.getDataList(TextData.class, cur);
		cur.close();
		items.addAll(ActivityUtil.convertDataItem(textDataList));

		cur = mDb.select(WebData.class, whereStr, params);
		webDataList = DataBase.getDataList(WebData.class, cur);
		cur.close();
		items.addAll(ActivityUtil.convertDataItem(webDataList));

		cur = mDb.select(ImageData.class, whereStr, params);
		imageDataList = DataBase.getDataList(ImageData.class, cur);
		cur.close();
		items.addAll(ActivityUtil.convertDataItem(imageDataList));

		cur = mDb.select(ContactData.class, whereStr, params);
		contactDataList = DataBase.getDataList(ContactData.class, cur);
		cur.close();
		items.addAll(ActivityUtil.convertDataItem(contactDataList));

		// 表示順にソート
		Collections.sort(items, Constants.LIST_SORT);

		return items;
	}

	/**
	 * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
	 * only when no fragment exists yet for a position.
	 */
	private class ContentPagerAdapter extends FragmentPagerAdapter {

		private List<DataItem> mContents;
		private Context mContext;

		public ContentPagerAdapter(Context context, FragmentManager fm, List<DataItem> contents) {
			super(fm);
			mContext = context;
			mContents = contents;
		}

		/**
		 * Builds a page from scratch by reloading the row by _id. Each case expects the row to
		 * exist; with no row, the data variable stays null and the following field access throws.
		 */
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			Fragment frag = null;

			// ページデータを取得
			DataItem item = mContents.get(position);

			// TODO DEBUG
			Log.d(TAG, "[getItem] item.position:" + position);
			Log.d(TAG, "[getItem] item.name:" + item.name);

			// データを読み込み
			String whereStr = "_ID = ?";
			String[] params = { Integer.toString(item._id) };
			Cursor cur;
			switch (item.type) {
			case TEXT:
				TextData textData = null;
				cur = mDb.select(TextData.class, whereStr, params);
				if (cur.moveToFirst()) {
					textData = DataBase.getData(TextData.class, cur);
				}
				cur.close();

				// テキストフラグメント
				TextDispFragment textFrag = new TextDispFragment();
				frag = textFrag;

				// Only the body is decrypted; the name is stored and shown as plain text.
				String text = getDecryptString(textData.data);
				textFrag.setData(textData.name, text);

				break;
			case WEB_ACCOUNT:
				WebData webData = null;
				cur = mDb.select(WebData.class, whereStr, params);
				if (cur.moveToFirst()) {
					webData = DataBase.getData(WebData.class, cur);
				}
				cur.close();

				// Webフラグメント
				WebDispFragment.WebAccount account = new WebDispFragment.WebAccount();
				// Name, URL and memo are used as stored, while login id, password and mail address
				// are decrypted; the favicon is set only when an icon blob exists.
				account.name = webData.name;
				account.url = webData.url;
				account.loginId = getDecryptString(webData.loginId);
				account.password = getDecryptString(webData.password);
				account.mailAddress = getDecryptString(webData.mailAddress);
				account.memo = webData.memo;
				if (webData.icon != null) {
					account.favicon = SerializeUtil.toBitmap(webData.icon);
				}

				WebDispFragment webFrag = new WebDispFragment();
				frag = webFrag;
				webFrag.setData(account);
				break;
			case IMAGE:
				ImageData imageData = null;
				cur = mDb.select(ImageData.class, whereStr, params);
				if (cur.moveToFirst()) {
					imageData = DataBase.getData(ImageData.class, cur);
				}
				cur.close();

				// イメージフラグメント
				ImageDispFragment imageFrag = new ImageDispFragment();
				frag = imageFrag;

				// 登録ファイルパスから取得
				byte[] encImageData;
				try {
					// The image bytes live in a local file whose path is stored in the row; a read
					// failure is rethrown unchecked, so a missing file aborts page creation.
					encImageData = LocalFileUtil.read(mContext, imageData.path);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				byte[] b = getDecryptData(encImageData);

				// decodeByteArray returns null when the decrypted bytes are not a decodable image.
				Bitmap img = BitmapFactory.decodeByteArray(b, 0, b.length);

				// フラグメントにセット
				imageFrag.setData(item.name, img);

				break;
			case CONTACT:
				ContactData contactData = null;
				cur = mDb.select(ContactData.class, whereStr, params);
				if (cur.moveToFirst()) {
					contactData = DataBase.getData(ContactData.class, cur);
				}
				cur.close();

				// 連絡先フラグメント
				ContactDispFragment.Contact contact = ContactUtil.getContactFromFile(
						mContext, contactData.path, getSecretKey());
				ContactDispFragment contactFrag = new ContactDispFragment();
				frag = contactFrag;
				contactFrag.setData(contact);

				break;
			default:
				throw new IllegalStateException();
			}

			// Retained fragments keep their loaded data across configuration changes instead of
			// being rebuilt.
			frag.setRetainInstance(true);
			return frag;
		}

		@Override
		public int getCount() {
			return mContents.size();
		}

		@Override
		public long getItemId(int position) {
			Log.d(TAG, "[getItemId] position:" + position); //TODO DEBUG
			return super.getItemId(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Log.d(TAG, "[getPageTitle] position:" + position); //TODO DEBUG
			return super.getPageTitle(position);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the action bar title in step with the page the user has swiped to.
		getActionBar().setTitle(itemList.get(position).name);

	}
}
