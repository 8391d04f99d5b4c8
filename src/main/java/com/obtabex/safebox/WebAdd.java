/*
 * An activity for creating or editing a web login entry: title, URL, login ID, password, mail
 * address, memo and icon, stored through SecretData.Web. Login ID, password and mail are saved as
 * encrypted blobs, name, URL and memo as trimmed text, and the icon as PNG bytes. tmpIcon holds
 * the bitmap currently shown, taken either from the stored row or from a chosen browser bookmark,
 * and save re-encodes it. importData loads the browser's bookmarks into bookMarkList and lists
 * their titles in a dialog. The listener built in onCreate then looks up the picked entry in that
 * same list by position, so the list must be filled before the dialog is shown.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import com.obtabex.safebox.provider.SecretData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebAdd extends AbstractAddActivity {
    /** 内部で使用するBookmarkクラス */
    static class Bookmark {
        /**
         * Title and URL are copied from the browser bookmark; bmIcon holds the raw favicon bytes,
         * or null when the bookmark has none.
         */
        String bmTitle;
        String bmUrl;
        byte[] bmIcon;
    }

    /** アイコンのImageView **/
    ImageView icon;
    /** 画面でのタイトル項目 **/
    EditText name;
    /** 画面でのURL項目 **/
    EditText url;
    /** 画面でのログインID項目 **/
    EditText loginId;
    /** 画面でのパスワード項目 **/
    EditText password;
    /** 画面でのEmail項目 **/
    EditText mailAddress;
    /** 画面でのメモ項目 **/
    EditText memo;

    /** 選択候補のBookmarkリスト **/
    List<Bookmark> bookMarkList;
    /** アイコン画像を一時的に保存する領域<br>
     * icon Storage Temp
     */
    Bitmap tmpIcon;
    /** 一覧選択時の実行リスナ **/
    private DialogInterface.OnClickListener listener;

    /* (非 Javadoc)
     * @see com.obtabex.safebox.AbstractAddActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.web_add);

        // 画面項目と変数のバインド
        icon = (ImageView) findViewById(R.id.web_add_edit_icon);
        name = (EditText) findViewById(R.id.web_add_edit_name);
        url = (EditText) findViewById(R.id.web_add_edit_url);
        loginId = (EditText) findViewById(R.id.web_add_edit_id);
        password = (EditText) findViewById(R.id.web_add_edit_pass);
        mailAddress = (EditText) findViewById(R.id.web_add_edit_mail);
        memo = (EditText) findViewById(R.id.web_add_edit_memo);

        // 一覧選択時の実行リスナを作成し、
        // 選択された項目の内容を本クラスの変数に保存する
        this.listener = new DialogInterface.OnClickListener() {
                // which is the clicked position in the items array that importData built from
                // bookMarkList in the same order, so get(which) returns the bookmark whose title
                // was tapped.
                public void onClick(DialogInterface dialog, int which) {
                    if (bookMarkList == null || bookMarkList.size() == 0) {
                        throw new RuntimeException("");
                    }

                    Bookmark bookmark = bookMarkList.get(which);

                    // 選択したBookmarkのタイトルとURLを保存する
                    name.setText(bookmark.bmTitle);
                    url.setText(bookmark.bmUrl);

                    // アイコン画像が存在すれば
                    // 変数にアイコン画像のデータを保存する
                    if (bookmark.bmIcon != null) {
                        // The previous bitmap is recycled before it is replaced, releasing its
                        // pixel memory.
                        if (tmpIcon != null) {
                            tmpIcon.recycle();
                        }

                        tmpIcon = BitmapFactory.decodeByteArray(bookmark.bmIcon, 0, bookmark.bmIcon.length);

                        icon.setBackgroundDrawable(new BitmapDrawable(tmpIcon));
                    // 存在しなければデフォルトの画像を表示する
                    } else {
                        // With no favicon, the default drawable is shown and tmpIcon is cleared,
                        // so a later save writes a null ICON column.
                        icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.favicon));
                        if (tmpIcon != null) {
                            tmpIcon = null;
                        }
                    }
                }
            };

        // The parent initialisation runs after the views and the listener are ready; the row load
        // below then fills the fields.
        super.onCreate(savedInstanceState);

        // 各項目の表示
        if (this.getDataId() > 0) {
            Uri uri = ContentUris.withAppendedId(
                    SecretData.Web.CONTENT_URI, getDataId());

            Cursor c = this.getContentResolver().query(uri, null, null, null, null);

            if (c.moveToFirst()) {
                int folderIdVal = c.getInt(c.getColumnIndex("FOLDER_ID"));
                String nameVal = c.getString(c.getColumnIndex("NAME"));
                String urlVal = c.getString(c.getColumnIndex("URL"));
                byte[] loginIdVal = c.getBlob(c.getColumnIndex("LOGIN_ID"));
                byte[] passwordVal = c.getBlob(c.getColumnIndex("PASSWORD"));
                byte[] mailaddressVal = c.getBlob(c.getColumnIndex("MAIL_ADDRESS"));
                String memoVal = c.getString(c.getColumnIndex("MEMO"));
                byte[] iconVal = c.getBlob(c.getColumnIndex("ICON"));

                // アイコンデータが存在する場合は
                // 画面にアイコン画像の表示を行う
                if (iconVal != null) {
                    // The stored icon is decoded into tmpIcon, so saving without choosing a
                    // bookmark writes the same icon back.
                    tmpIcon = BitmapFactory.decodeByteArray(iconVal, 0, iconVal.length);
                    icon.setBackgroundDrawable(new BitmapDrawable(tmpIcon));
                }

                // 各項目をデータベースから読み込み、画面に表示を行う

                if (nameVal != null) {
                    name.setText(nameVal);
                }

                if (urlVal != null) {
                    url.setText(urlVal);
                }

                // The three encrypted columns are decrypted into their fields; a null column
                // leaves its field blank.
                if (loginIdVal != null) {    // Decryption
                    loginId.setText(getDecryptString(loginIdVal));
                }

                if (passwordVal != null) {    // Decryption
                    password.setText(getDecryptString(passwordVal));
                }

                if (mailaddressVal != null) {    // Decryption
                    mailAddress.setText(getDecryptString(mailaddressVal));
                }

                if (memoVal != null) {
                    memo.setText(memoVal);
                }

                // 親項目の情報を保存する
                folderId = folderIdVal;
            }
            c.close();
        }
    }

    /**
     * (非 Javadoc)<br>
     * @see com.obtabex.safebox.AbstractAddActivity#validate()
     */
    @Override
    protected boolean validate() {
        boolean ret = true;
        String value;

        // 名前が空文字の場合はエラー
        value = name.getText().toString().trim();
        // After trim the value is never null, so only the empty test can fail, for example for a
        // title of spaces only.
        if (value == null || value.equals("")) {
            ret = false;
            showWarnDialog(R.string.msg_warn_required_name);
        }

        return ret;
    }

    /**
     * (非 Javadoc)<br>
     * @see com.obtabex.safebox.AbstractAddActivity#exist()
     */
    @Override
    protected boolean exist() {
        String[] projection = new String[] {"_id"};
        // Finds another row in the same folder with the same trimmed name; excluding the current
        // _id keeps an edited entry from matching itself.
        String selection = "FOLDER_ID = ? AND NAME = ? AND _id <> ?";

        String[] selectionArgs = new String [] {
                Integer.toString(this.folderId),
                // Trimmed, as save stores it.
                name.getText().toString().trim(),
                Integer.toString(this.getDataId())
        };

        Log.d("TAG", selection);

        Cursor c = this.getContentResolver().query(
                SecretData.Web.CONTENT_URI, projection, selection, selectionArgs, null);

        int cnt = c.getCount();
        c.close();

        return  (cnt > 0);
    }

    /**
     * (非 Javadoc)<br>
     * @see com.obtabex.safebox.AbstractAddActivity#save()
     */
    @Override
    protected boolean save() {
        boolean ret = true;
        byte[] loginIdVal = null;
        byte[] passwordValue = null;
        byte[] mailAddressValue = null;

        // 各種項目の暗号化をここで行う
        // login ID
        String tmpLoginId = loginId.getText().toString();
        // Login ID and password are encrypted exactly as typed, while the mail address is trimmed
        // first; any empty value is stored as a null column rather than an encrypted empty string.
        if (tmpLoginId != null && !tmpLoginId.equals("")) {
            loginIdVal = getEncryptData(tmpLoginId);
        }

        // password
        String tmpPassword = password.getText().toString();
        if (tmpPassword != null && !tmpPassword.equals("")) {
            passwordValue = getEncryptData(tmpPassword);
        }

        // mail
        String tmpMailAddress = mailAddress.getText().toString().trim();
        if (tmpMailAddress != null && !tmpMailAddress.equals("")) {
            mailAddressValue = getEncryptData(tmpMailAddress);
        }

        // アイコン画像のblob変換
        // 選択された時点で一時的に保存されているので
        // データベース入出力用の「内容」変数にドッキング
        byte[] iconValue = null;
        // The icon is re-encoded on every save; with no tmpIcon the ICON column is written as
        // null.
        if(tmpIcon != null) {
            iconValue = toByteArray(tmpIcon);
        }

        ContentValues values = new ContentValues();
        values.put("NAME", name.getText().toString().trim());
        values.put("URL", url.getText().toString().trim());
        values.put("LOGIN_ID", loginIdVal);
        values.put("PASSWORD", passwordValue);
        values.put("MAIL_ADDRESS", mailAddressValue);
        values.put("MEMO", memo.getText().toString().trim());
        values.put("ICON", iconValue);
        values.put("FOLDER_ID", this.folderId);

        // データIDが無い場合は
        // アップデートじゃなく新規入力として扱う
        if (this.getDataId() > 0) {    // Updateの場合
            // A positive id updates the loaded row; otherwise a new row is inserted under the
            // current folderId.
            Uri updateUri = ContentUris.withAppendedId(SecretData.Web.CONTENT_URI, this.getDataId());

            this.getContentResolver().update(updateUri, values, null, null);
        } else {    // 新規登録の場合
            this.getContentResolver().insert(SecretData.Web.CONTENT_URI, values);
        }

        return ret;
    }

    /**
     * (非 Javadoc)<br>
     * @see com.obtabex.safebox.AbstractAddActivity#importData()
     */
    @Override
    protected void importData() {
        // Bookmark情報をリスト表示できるように取得してくる
        bookMarkList = getBookMarks();

        // With no bookmarks, the warning is shown and no dialog opens.
        int size = bookMarkList.size();
        // Bookmarkが存在する場合のみ
        if (size > 0) {
            // リスト表示のため、Bookmarkの名称を配列にして渡す
            CharSequence[] items = new CharSequence[size];
            // Titles are copied in list order so that dialog positions match indexes into
            // bookMarkList.
            for (int i=0; i<size; i++) {
                items[i] = bookMarkList.get(i).bmTitle;
            }

            // 一覧ダイアログをつくる！
            new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_bookmark_list)
            .setItems(items, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .show();

        } else {
            showWarnDialog(R.string.msg_warn_bookmark_none);
        }
    }

    /**
     * 外部の標準Androidコンテントプロバイダにあるブックマーク情報を取得する
     * @return ブックマーク一覧
     */
    private List<Bookmark> getBookMarks() {
        // Reads title, URL and favicon from the browser bookmarks provider, keeping only rows
        // whose BOOKMARK flag is 1.
        String[] projection = new String[] {
                Browser.BookmarkColumns.TITLE,
                Browser.BookmarkColumns.URL,
                Browser.BookmarkColumns.FAVICON
        };

        Cursor c = this.getContentResolver().query(
                Browser.BOOKMARKS_URI, projection, Browser.BookmarkColumns.BOOKMARK + "= 1", null, null);

        // The activity manages this cursor's lifecycle, which is why it is not closed here.
        startManagingCursor(c);

        List<Bookmark> bookmarkList = new ArrayList<Bookmark>();

        while(c.moveToNext()) {
            String bTitle = c.getString(c.getColumnIndex(Browser.BookmarkColumns.TITLE));
            String bUrl = c.getString(c.getColumnIndex(Browser.BookmarkColumns.URL));
            byte[] bFavicon = c.getBlob(c.getColumnIndex(Browser.BookmarkColumns.FAVICON));

            Bookmark b = new Bookmark();
            b.bmTitle = bTitle;
            b.bmUrl = bUrl;
            // A missing favicon leaves bmIcon null, and the listener then shows the default image.
            if (bFavicon != null) {
                b.bmIcon = bFavicon;
            }

            bookmarkList.add(b);
        }

        return bookmarkList;
    }

    /**
     *
     * <p>Title: toByteArray</p>
     * <p>Description: Bitmap -> byte[]</p>
     * @param data 変換するBitmap
     * @return PNG形式のバイト配列
     */
    private byte[] toByteArray(Bitmap data) {
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output; the bytes
            // are returned before the stream is closed in the finally block.
            data.compress(Bitmap.CompressFormat.PNG, 100, bos);

            return bos.toByteArray();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
