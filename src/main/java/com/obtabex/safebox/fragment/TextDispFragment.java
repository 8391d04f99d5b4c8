/*
 * Shows one text body and exports it to external storage. setData must run before onCreateView and
 * export. export writes the body as UTF-8 to "Safe Box/expt/<name>" and returns a Message: what is
 * 0 with the absolute path on success, or 1 with an error string when storage is not mounted or
 * the folder cannot be created.
 */
package com.obtabex.safebox.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m2.util.FileUtil;
import com.obtabex.safebox.R;

import java.io.File;
import java.io.IOException;

public class TextDispFragment extends Fragment {
	static final String TAG = TextDispFragment.class.getSimpleName();

	private String mName;
	private String mBodyText;

	/**
	 * mName becomes the export file name, and a null mBodyText exports as an empty file.
	 */
	public void setData(String name, String bodyText) {
		mName = name;
		mBodyText = bodyText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_disp_text, container, false);

		TextView body = (TextView)view.findViewById(R.id.fragment_disp_text_body);
		body.setText(mBodyText);

		return view;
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
				// mkdirs also creates a missing "Safe Box" parent. A failure is reported through
				// the Message rather than thrown.
				if (!exptDir.mkdirs()) {
					message.what = 1;
					message.obj = this.getString(R.string.msg_err_mkdir);
					return message;
				}
			}

			File exptFile = new File(exptDir, mName);
			try {
				FileUtil.write(exptFile, (mBodyText == null ? "" : mBodyText).getBytes("UTF-8"));
			} catch (IOException e) {
				// Write failures surface as an unchecked exception, not as what 1.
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
}
