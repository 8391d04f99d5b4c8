/*
 * Shows one web account's details and lets the user copy the login id, password or mail address to
 * the clipboard. It can also export the account to external storage. setData must run before
 * onCreateView or export. onActivityCreated prepares the clipboard and toast that onClick uses.
 * export follows the Message contract of TextDispFragment: what is 0 with the path on success, or
 * 1 with an error string. It writes the fields as key:value lines to "Safe Box/expt/", in a file
 * named after the account.
 */
package com.obtabex.safebox.fragment;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.m2.util.FileUtil;
import com.obtabex.safebox.R;

import java.io.File;
import java.io.IOException;

public class WebDispFragment extends Fragment implements View.OnClickListener {
	static final String TAG = WebDispFragment.class.getSimpleName();

	/**
	 * Holds one account. name is not shown in the view, but it is exported and also names the
	 * export file.
	 */
	public static class WebAccount {
		public String name;
		public String url;
		public String loginId;
		public String password;
		public String mailAddress;
		public String memo;
		public Bitmap favicon;
	}

	private WebAccount mWebAccount;

	public void setData(WebAccount webAccount) {
		mWebAccount = webAccount;
	}

	public Message export() {
		Log.d(TAG, "[export]");

		Message message = new Message();

		// SDカードのマウント状況を確認
		String state = Environment.getExternalStorageState();
		if (state != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

			File externalStorageDir = Environment.getExternalStorageDirectory();
			File exptDir = new File(externalStorageDir, "Safe Box/expt/");

			if (!exptDir.exists()) {
				if (!exptDir.mkdirs()) {
					message.what = 1;
					message.obj = this.getString(R.string.msg_err_mkdir);
					return message;
				}
			}

			StringBuilder sb = new StringBuilder();
			// Writes six lines, each ending in the platform line separator. A null field is
			// written as the text "null" through string concatenation; for example, a null memo
			// gives "memo:null".
			sb.append("name:" + mWebAccount.name);
			sb.append(System.getProperty("line.separator"));
			sb.append("url:" + mWebAccount.url);
			sb.append(System.getProperty("line.separator"));
			sb.append("loginId:" + mWebAccount.loginId);
			sb.append(System.getProperty("line.separator"));
			sb.append("password:" + mWebAccount.password);
			sb.append(System.getProperty("line.separator"));
			sb.append("mailAddress:" + mWebAccount.mailAddress);
			sb.append(System.getProperty("line.separator"));
			sb.append("memo:" + mWebAccount.memo);
			sb.append(System.getProperty("line.separator"));

			// Accounts with the same name map to the same export path.
			File exptFile = new File(exptDir, mWebAccount.name);
			try {
				FileUtil.write(exptFile, sb.toString().getBytes("UTF-8"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			message.what = 0;
			message.obj = exptFile.getAbsolutePath();
		}
		else {
			message.what = 1;
			message.obj = this.getString(R.string.msg_err_sdcard_illegal_state);
		}

		return message;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_disp_web, container, false);

		ImageView favicon = (ImageView)view.findViewById(R.id.fragment_disp_web_favicon);
		TextView url = (TextView)view.findViewById(R.id.fragment_disp_web_url);
		TextView loginId = (TextView)view.findViewById(R.id.fragment_disp_web_login_id);
		TextView password = (TextView)view.findViewById(R.id.fragment_disp_web_password);
		TextView mail = (TextView)view.findViewById(R.id.fragment_disp_web_mail);
		TextView memo = (TextView)view.findViewById(R.id.fragment_disp_web_memo);

		url.setText(mWebAccount.url);
		loginId.setText(mWebAccount.loginId);
		password.setText(mWebAccount.password);
		mail.setText(mWebAccount.mailAddress);
		memo.setText(mWebAccount.memo);

		// Without a favicon, the ImageView keeps its layout background.
		if (mWebAccount.favicon != null) {
			Drawable drawable = new BitmapDrawable(mWebAccount.favicon);
			favicon.setBackgroundDrawable(drawable);
		}

		view.findViewById(R.id.fragment_disp_web_btn_copy_id).setOnClickListener(this);
		view.findViewById(R.id.fragment_disp_web_btn_copy_password).setOnClickListener(this);
		view.findViewById(R.id.fragment_disp_web_btn_copy_mail).setOnClickListener(this);

		return view;
	}

	private ClipboardManager cm;
	private Toast toast;

	@Override
    @SuppressLint("ShowToast")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cm = (ClipboardManager)this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// The toast is built once here, hence the ShowToast suppression, and is shown again on
		// every copy. Both fields must be set before any copy button is pressed.
		toast = Toast.makeText(this.getActivity(), R.string.msg_popup_copy, Toast.LENGTH_SHORT);
    }

	@Override
	public void onClick(View v) {
		// Copies come from the displayed TextViews, not from mWebAccount, so they match what is on
		// screen. Clicks with any other id do nothing.
		int id = v.getId();

		if (id == R.id.fragment_disp_web_btn_copy_id) {
			cm.setText(((TextView)this.getView().findViewById(R.id.fragment_disp_web_login_id)).getText());
			toast.show();
		}
		else if (id == R.id.fragment_disp_web_btn_copy_password) {
			cm.setText(((TextView)this.getView().findViewById(R.id.fragment_disp_web_password)).getText());
			toast.show();
		}
		else if (id == R.id.fragment_disp_web_btn_copy_mail) {
			cm.setText(((TextView)this.getView().findViewById(R.id.fragment_disp_web_mail)).getText());
			toast.show();
		}
	}
}
