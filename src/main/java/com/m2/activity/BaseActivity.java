package com.m2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.m2.R;
import com.m2.util.StringUtil;

/**
 * Activity の基本クラス。 アプリ内の各 Activity は、このクラスを継承します。
 */
public abstract class BaseActivity extends Activity {

    /** プログレスダイアログ */
    protected ProgressDialog prgDialog;

    /**
     * タグ名を取得します。
     */
    public String tag() {
        // The simple class name gives each subclass its own tag without overriding.
        return getClass().getSimpleName();
    }

    //--- メッセージダイアログ ---

    /**
     * メッセージダイアログを表示します。
     *
     * @param strResourceId メッセージの resource id
     */
    public void showMessageDialog(int strResourceId) {
        createMessageDialog(strResourceId).show();
    }

    /**
     * メッセージダイアログを表示します。
     *
     * @param message メッセージ
     */
    @Deprecated
    public void showMessageDialog(String message) {
        createMessageDialog(message).show();
    }

    /**
     * メッセージダイアログを生成します。
     *
     * @param strResourceId メッセージの resource id
     */
    @Deprecated
    public Dialog createMessageDialog(int strResourceId) {
        // The id is resolved immediately; an unknown id throws Resources.NotFoundException.
        return createMessageDialog(getString(strResourceId));
    }

    /**
     * メッセージダイアログを生成します。
     *
     * @param message メッセージ
     */
    @Deprecated
    public Dialog createMessageDialog(String message) {
        return new AlertDialog.Builder(this).setMessage(message).create();
    }

    //--- 警告ダイアログ ---

    /**
     * 警告ダイアログを表示します。
     *
     * @param strResourceId 警告メッセージの resource id
     */
    @Deprecated
    public void showWarnDialog(int strResourceId) {
        createWarnDialog(strResourceId).show();
    }

    /**
     * 警告ダイアログを表示します。
     *
     * @param message 警告メッセージ
     */
    @Deprecated
    public void showWarnDialog(String message) {
        createWarnDialog(message).show();
    }

    /**
     * 警告ダイアログを生成します。
     *
     * @param strResourceId 警告メッセージの resource id
     */
    @Deprecated
    public Dialog createWarnDialog(int strResourceId) {
        return createWarnDialog(getString(strResourceId));
    }

    /**
     * 警告ダイアログを生成します。
     *
     * @param message 警告メッセージ
     */
    @Deprecated
    public Dialog createWarnDialog(String message) {

        return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                          .setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
                          .create();
    }

    //--- 確認ダイアログ ---

    /**
     * 確認ダイアログを表示します。
     *
     * @param titleResourceId 確認ダイアログのタイトルの resource id
     * @param strResourceId 確認メッセージの resource id
     * @param listener 選択されたときのリスナー
     */
    @Deprecated
    public void showConfirmDialog(int titleResourceId, int strResourceId,
                                  DialogInterface.OnClickListener listener) {
        createConfirmDialog(titleResourceId, strResourceId, listener).show();
    }

    /**
     * 確認ダイアログを表示します。
     *
     * @param title 確認ダイアログのタイトル
     * @param message 確認メッセージ
     * @param listener 選択されたときのリスナー
     */
    @Deprecated
    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        createConfirmDialog(title, message, listener).show();
    }

    /**
     * 確認ダイアログを生成します。
     *
     * @param titleResourceId 確認ダイアログのタイトルの resource id
     * @param strResourceId 確認メッセージの resource id
     * @param listener 選択されたときのリスナー
     */
    @Deprecated
    public Dialog createConfirmDialog(int titleResourceId, int strResourceId,
                                         DialogInterface.OnClickListener listener) {
        return createConfirmDialog(getString(titleResourceId),
                                   getString(strResourceId), listener);
    }

    /**
     * 確認ダイアログを生成します。
     *
     * @param title 確認ダイアログのタイトル
     * @param message 確認メッセージ
     * @param listener 選択されたときのリスナー
     */
    @Deprecated
    public Dialog createConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by its which argument,
        // DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE.
        return new AlertDialog.Builder(this).setTitle(title)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(message)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setPositiveButton(android.R.string.ok, listener)
                                .create();
    }

    //--- プログレスダイアログ ---

    /**
     * プログレスダイアログを表示します。
     *
     * @param strResourceId メッセージの resource id
     */
    @Deprecated
    public void showProgressDialog(int strResourceId) {
        showProgressDialog(getString(strResourceId));
    }

    /**
     * プログレスダイアログを表示します。
     *
     * @param message メッセージ
     */
    @Deprecated
    public void showProgressDialog(String message) {
        // A null title leaves the dialog without a title.
        showProgressDialog(null, message);
    }

    /**
     * プログレスダイアログを表示します。
     *
     * @param titleResourceId タイトルの resource id
     * @param messageResourceId メッセージの resource id
     */
    @Deprecated
    public void showProgressDialog(int titleResourceId, int messageResourceId) {
        showProgressDialog(getString(titleResourceId), getString(messageResourceId));
    }

    /**
     * プログレスダイアログを表示します。
     *
     * @param title タイトル
     * @param message メッセージ
     */
    @Deprecated
    public void showProgressDialog(String title, String message) {

        // Each call creates a new dialog and replaces prgDialog, so closeProgressDialog only
        // dismisses the most recent one.
        prgDialog = new ProgressDialog(this);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A null or empty title or message is left unset rather than shown blank.
        if (StringUtil.isNotEmpty(title)) {
            prgDialog.setTitle(title);
        }
        if (StringUtil.isNotEmpty(message)) {
            prgDialog.setMessage(message);
        }
        // The user can cancel with the back key, so callers cannot assume the dialog is still
        // showing when work finishes.
        prgDialog.setCancelable(true);
        prgDialog.show();
    }

    @Deprecated
    public void closeProgressDialog() {
        // Does nothing when no dialog was created or it was already dismissed or cancelled.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
    }

    /**
     * 削除確認ダイアログを表示します。
     *
     * @param listener 選択されたときのリスナー
     */
    @Deprecated
    public void showDeleteConfirmDialog(DialogInterface.OnClickListener listener) {
        // Uses the dialog_title_confirm and msg_conf_delete string resources.
        showConfirmDialog(R.string.dialog_title_confirm, R.string.msg_conf_delete, listener);
    }

    /**
     * ネットワークに接続しているかどうかを返します。
     *
     * @return ネットワークに接続している場合は true、そうでなければ false
     */
    protected boolean isNetworkConnected() {

        // getActiveNetworkInfo returns null when there is no active network, which is reported as
        // not connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /**
     * 画面が横向きかどうかを返します。
     *
     * @return 画面が横向きの場合は true、そうでなければ false
     */
    protected boolean isLandscape() {
        // With an undefined or square orientation, both isLandscape and isPortrait return false.
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 画面が縦向きかどうかを返します。
     *
     * @return 画面が縦向きの場合は true、そうでなければ false
     */
    protected boolean isPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Toast メッセージを表示します。
     *
     * @param strResourceId メッセージの resource id
     */
    protected void showToastShort(int strResourceId) {
        // The application context keeps the toast from holding a reference to this activity.
        Toast.makeText(getApplicationContext(), strResourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Subclasses override this and return true to consume the back key release and skip the
     * default handling.
     */
    protected boolean onPressBackBtn() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the release of the back key is offered to onPressBackBtn; the key press and every
        // other key go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (onPressBackBtn()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
