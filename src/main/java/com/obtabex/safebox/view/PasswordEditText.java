/*
 * Provides a settings entry that opens a dialog for choosing a numeric password and stores it as a
 * salted hash on the account record. The constructor builds the dialog once, with a message, a
 * twelve-character phone-style field and a checkbox that toggles masking, and every tap on the
 * entry shows that same dialog again. On OK, text that is empty or all digits goes to
 * savePassword; anything else raises a warning, and the field is emptied in both cases.
 * savePassword loads the existing account or creates one, resets its lock state, and then either
 * sets a new salt and hash or turns authentication off for an empty entry.
 */
package com.obtabex.safebox.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m2.db.DataBase;
import com.m2.enums.Flg;
import com.m2.util.CipherUtil;
import com.obtabex.safebox.R;
import com.obtabex.safebox.data.Account;
import com.obtabex.safebox.data.SafeBoxDb;

import java.security.SecureRandom;

/**
 * パスワードをプリファレンス上で設定するためのパスワード設定画面用カスタムクラス
 */
public class PasswordEditText extends Preference implements View.OnClickListener{

    /**
     * Attribute names are read from the preference's XML with no namespace. The DEFAULT constants
     * apply only when both the attribute and the string resource are missing.
     */
    private static final String ATTR_DIALOG_TITLE = "dialog_title";
    private static final String ATTR_DIALOG_CHECKBOX = "dialog_checkbox";
    private static final String DEFAULT_DIALOG_TITLE = "Password";
    private static final String DEFAULT_CHECKBOX = "Hide password";
    private static final int DEFAULT_PASSWORD_LENGTH = 12;
    /**
     * Used with String.matches, which must match the whole text: "0123" passes, while "12a" and
     * "+1" fail.
     */
    private static final String PW_REGEX_PATTERN = "[0-9]+";

    EditText pwdEdit;
    TextView message;
    CheckBox maskCheck;
    Dialog inputDialog;

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // read custom attribute values 
        String tmpTitle = attrs.getAttributeValue(null, ATTR_DIALOG_TITLE);
        String dlgTitle;
        if(tmpTitle != null){
            dlgTitle = tmpTitle;
        }else{
            tmpTitle = context.getString(R.string.password_preferece_dialog_title);
            if(tmpTitle != null){
                dlgTitle = tmpTitle;
            }else{
                dlgTitle = DEFAULT_DIALOG_TITLE;
            }
        }

        String tmpChkName = attrs.getAttributeValue(null, ATTR_DIALOG_CHECKBOX);
        String chkName;
        if(tmpChkName != null){
            chkName = tmpChkName;
        }else{
            String resChkName = context.getString(R.string.password_preferece_dialog_checkbox);
            if(resChkName != null){
                chkName = resChkName;
            }else{
                chkName = DEFAULT_CHECKBOX;
                
            }
        }
        
        
        // setup views
        message = new TextView(context);
        message.setText(R.string.settings_dialog_message_password_value);
        //EditTextに入力できる文字数を制限する
        InputFilter[] filters = new InputFilter[1];
        // Caps typed or pasted text at twelve characters, which matches the gate's twelve-digit
        // entry limit.
        filters[0] = new InputFilter.LengthFilter(DEFAULT_PASSWORD_LENGTH);
        pwdEdit = new EditText(context);
        // The phone keypad can still produce characters such as '+', '*' or '#', and the OK
        // handler rejects them through PW_REGEX_PATTERN.
        pwdEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        pwdEdit.setFilters(filters);
        maskCheck = new CheckBox(context);
        maskCheck.setText(chkName);
        maskCheck.setOnClickListener(this);
        // Starts unchecked, so the field begins unmasked. onClick(View) keeps the transformation
        // in step with each toggle.
        maskCheck.setChecked(false);
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        l.addView(message);
        l.addView(pwdEdit);
        l.addView(maskCheck);
        // create dialog view
        inputDialog = createDialog(context, dlgTitle, l);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        inputDialog.show();
    }

    @Override
    public void onClick(View v) {
        //checkboxのチェック状態によってパスワードのマスク・アンマスクを行う
        if(v == maskCheck){
            if(maskCheck.isChecked()){
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                // A null transformation method shows the text as typed.
                pwdEdit.setTransformationMethod(null);
            }
        }
    }
    
    /**
     * パスワードを保存する
     */
    void savePassword(){
        // Called only after the OK check, so pwd is either empty or all digits.
        String pwd = pwdEdit.getText().toString();
        SafeBoxDb db = new SafeBoxDb(getContext());
        Account account = null;
        Cursor cur = null;
        try {
            // The cursor is closed in finally even if reading the account throws. An empty result
            // leaves account null, which leads to an insert below.
            cur = db.select(Account.class, null, null);
            if(cur.getCount() > 0){
                account = DataBase.getData(Account.class, cur);
            }
        } finally {
            if(cur != null){
                cur.close();
            }
        }

        boolean insert = false;
        if(account == null){
            account = new Account();
            insert = true;
        }
        // Any save clears the lock and resets the failure count, whether or not authentication
        // ends up on.
        account.lockFlg = Flg.OFF.getCode();
        account.failCount = DataBase.NUM_ZERO;

        if(!TextUtils.isEmpty(pwd)){
            account.authFlg = Flg.ON.getCode();
            // nextInt(99999999) gives 0 to 99999998 as an unpadded decimal string, so 4217 becomes
            // "4217". A fresh salt is drawn on every save, even for the same password.
            account.salt = Integer.toString(new SecureRandom().nextInt(99999999));
            account.hash = new String(CipherUtil.genHash(pwd, account.salt));
        }else{
            // An empty password turns authentication off, and salt and hash keep whatever they
            // held before.
            account.authFlg = Flg.OFF.getCode();
        }
        if(insert){
            db.insert(account);
        }else{
            db.update(account);
        }
    }

    /**
     * ダイアログを生成する
     * @param context
     * @param dlgTitle
     * @param view
     * @return {@code Dialog}
     */
    private Dialog createDialog(Context context, String dlgTitle, LinearLayout view) {       
        return new AlertDialog.Builder(context)
            .setTitle(dlgTitle)
            .setView(view)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String pw = pwdEdit.getText().toString();
                            //数字以外が入力されたとき（未入力を除く）に警告を表示する
                            if(pw.equals("") || pw.matches(PW_REGEX_PATTERN)){
                                savePassword();
                            }else{
                                showAlert();
                            }
                            // 入力された文字をクリアする
                            pwdEdit.setText("");
                        }
                    })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cancel at this time do nothing.
                        }
                    })
            .create();
    }
    
    /**
     * エラーメッセージを表示する
     */
    void showAlert(){
        // The field is cleared right after this returns, so the rejected entry has to be typed
        // again.
        new AlertDialog.Builder(getContext())
        .setMessage(R.string.msg_warn_password_invalid)
        .show();
    }
}
