/*
 * An activity for creating or editing a text entry, which is a name plus content kept encrypted in
 * the SecretData.Text provider. onCreate binds the two fields, then runs the parent
 * initialisation. If getDataId() is positive, it loads that row, decrypts DATA into the content
 * field and stores the row's folder in the inherited folderId. The validate, exist and save
 * overrides all work on the trimmed name, so the duplicate check compares the same value that save
 * writes. importData opens a content picker, and onActivityResult fills both fields from the
 * chosen file.
 */
package com.obtabex.safebox;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.obtabex.safebox.provider.SecretData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文字列データの入力を行うActivity.
 * @see AbstractAddActivity
 *
 */
public class TextAdd extends AbstractAddActivity {
    /**
     * Tag for the debug log lines written while loading an entry.
     */
    private static final String TAG = TextAdd.class.getSimpleName();

    private EditText name;       // 画面入力項目：名前
    private EditText content;      // 画面入力項目：内容

    /** 結果を取得するための、startActivityForResult()へ渡す識別用ID.*/
    private static final int REQUEST_CODE = 0;

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set and both fields are bound before super.onCreate, so the views exist
        // before the parent initialisation and the row load that follows it.
        setContentView(R.layout.text_add);

        // 各入力項目をViewIDとマッピング
        name = (EditText) findViewById(R.id.text_add_edit_name);
        content = (EditText) findViewById(R.id.text_add_edit_data);

        // 親クラスの初期化処理
        super.onCreate(savedInstanceState);

        // 何かのデータIDがあれば、詳細情報を取得してくる。
        // （ただし存在しなければ新規である）
        Log.d(TAG, "data id: " + getDataId());
        // A data id of zero or less means a new entry and leaves the fields blank; for example, an
        // id of 5 queries the Text URI with 5 appended.
        if (getDataId() > 0) {
            Uri uri = ContentUris.withAppendedId(
                    SecretData.Text.CONTENT_URI, getDataId());

            Cursor c = this.getContentResolver().query(
                    uri, null, null, null, null);

            // When no row matches, nothing is filled and folderId keeps the value the parent set.
            if (c.moveToFirst()) {
                int folderIdVal = c.getInt(c.getColumnIndex("FOLDER_ID"));
                String nameVal = c.getString(c.getColumnIndex("NAME"));
                byte[] dataVal = c.getBlob(c.getColumnIndex("DATA"));

                Log.d(TAG, "name: " + name);
                Log.d(TAG, "data: " + dataVal);

                if (!TextUtils.isEmpty(nameVal)) {
                    name.setText(nameVal);
                }

                // DATA is null when the entry was saved with empty content, because save stores
                // null rather than encrypting an empty string.
                if (dataVal != null) {
                    content.setText(getDecryptString(dataVal));
                }

                // 取得したフォルダIDを保存
                folderId = folderIdVal;
            }
            c.close();
        }
    }

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#validate()
     */
    @Override
    protected boolean validate() {
        boolean ret = true;

        // 名前が入力されていない場合はエラー
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            showWarnDialog(R.string.msg_warn_required_name);
            ret = false;
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#exist()
     */
    @Override
    protected boolean exist() {
        String[] projection = new String[] {"_id"};
        // Counts other rows in the same folder with the same name; the _id test leaves out the row
        // being edited, so re-saving it is not reported as a duplicate.
        String selection = "FOLDER_ID = ? AND NAME = ? AND _id <> ?";

        String[] selectionArgs = new String [] {
                Integer.toString(this.folderId),
                // Trimmed, as save stores it.
                name.getText().toString().trim(),
                Integer.toString(this.getDataId())
        };

        Cursor c = this.getContentResolver().query(
                SecretData.Text.CONTENT_URI, projection, selection, selectionArgs, null);

        int cnt = c.getCount();
        c.close();

        return  (cnt > 0);
    }

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#save()
     */
    @Override
    protected boolean save() {
        boolean ret = true;
        byte[] dataValue = null;


        String text = content.getText().toString();
        // The content is encrypted untrimmed, and empty content is saved as a null DATA column.
        if (text != null && !text.equals("")) {
            dataValue = getEncryptData(text);
        }

        ContentValues values = new ContentValues();
        values.put("NAME", name.getText().toString().trim());
        values.put("DATA", dataValue);
        values.put("FOLDER_ID", folderId);

        // A positive id updates that row in place; any other id inserts a new row; the method
        // returns true in both cases.
        if (this.getDataId() > 0) {    // Updateの場合
            Uri updateUri = ContentUris.withAppendedId(SecretData.Text.CONTENT_URI, this.getDataId());

            this.getContentResolver().update(updateUri, values, null, null);
        } else {    // 新規登録の場合
            this.getContentResolver().insert(SecretData.Text.CONTENT_URI, values);
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#importData()
     */
    @Override
    protected void importData() {
        Intent intent = new Intent();
        intent.setType("text/directory");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // If no installed app handles this GET_CONTENT request, the exception is caught and a
            // warning is shown instead.
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            showWarnDialog(R.string.msg_warn_none_text_act);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InputStream in = null;

        if (requestCode != REQUEST_CODE || RESULT_OK == resultCode) {

            Uri uri = data.getData();
            try {
                File file = new File(uri.getPath());
                // The name field takes the last segment of the URI path.
                name.setText(file.getName());
                // The picker's URI is opened through the resolver, which reads content URIs too.
                in = getContentResolver().openInputStream(uri);

                // The stream is sized with available(), and the content is set only when that is
                // non-zero; the bytes are decoded with the platform default charset.
                int size = in.available();
                if (size != 0) {
                    byte[] buffer = new byte[size];
                    in.read(buffer);

                    content.setText(new String(buffer));
                }
            } catch (Exception e) {
                // Any failure is rethrown unchecked; the finally block still closes the stream.
                throw new RuntimeException(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
