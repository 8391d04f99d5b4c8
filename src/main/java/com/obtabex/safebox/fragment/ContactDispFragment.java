/*
 * Shows one contact, handed in through setData, as labelled rows grouped into name, phone, email
 * and address sections, with its picture when present. Each section gets one row per entry with
 * dividers between rows, and is made visible only once it has a row. The call and mail buttons use
 * the contact's only entry directly or let the user pick among several, and touching a value pops
 * up a dialog with its full text. export writes the contact, minus the picture, as a UTF-8 file on
 * external storage and reports the outcome in a Message.
 */
package com.obtabex.safebox.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m2.util.FileUtil;
import com.m2.util.StringUtil;
import com.obtabex.safebox.R;
import com.obtabex.safebox.util.ContactUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactDispFragment extends Fragment implements View.OnClickListener {
    static final String TAG = ContactDispFragment.class.getSimpleName();

    /**
     * Plain holder for the displayed contact; the three lists start empty, and photo may stay
     * null, in which case no picture is set.
     */
    public static class Contact {
        public String name;
        public String phonetic;
        public List<Phone> phones = new ArrayList<>();
        public List<Email> emails = new ArrayList<>();
        public List<Address> addresses = new ArrayList<>();
        public Bitmap photo;
    }

    /**
     * type and typeName together choose the row label through ContactUtil.getPhoneTypeName.
     */
    public static class Phone {
        public String number;
        public int type;
        public String typeName;
    }

    /**
     * The label is chosen from type and typeName through ContactUtil.getEmailTypeName.
     */
    public static class Email {
        public String mailAddress;
        public int type;
        public String typeName;
    }

    /**
     * The label is chosen from type and typeName through ContactUtil.getAddressTypeName.
     */
    public static class Address {
        public String address;
        public int type;
        public String typeName;
    }

    /**
     * One instance is shared by every row added: full width, with height fitted to the content.
     */
    private static final LinearLayout.LayoutParams PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
            .WRAP_CONTENT);

    /**
     * Set by setData; onCreateView, onClick and export all dereference it, so it must be set
     * before the view is built or export is called.
     */
    private Contact mContact;

    public void setData(Contact contact) {
        mContact = contact;
    }

    /**
     * Writes the contact, without its picture, to "Safe Box/expt/<display name>" on external
     * storage. what = 0 puts the absolute path in obj; what = 1 puts an error message there.
     */
    public Message export() {
        Message message = new Message();
        String state = Environment.getExternalStorageState();
        // Compared with MEDIA_MOUNTED without regard to case; a null, read-only or unmounted state
        // goes to the what = 1 branch with the storage-state message.
        if (state != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File exptDir = new File(Environment.getExternalStorageDirectory(), "Safe Box/expt/");
            // exists() short-circuits, so mkdirs() runs only when the directory is missing; a
            // failed creation yields the directory error message.
            if (exptDir.exists() || exptDir.mkdirs()) {
                // A fresh Contact with photo left null keeps the picture out of the file; the
                // lists are the same objects as in mContact, not copies.
                Contact withoutPicture = new Contact();
                withoutPicture.name = mContact.name;
                withoutPicture.phonetic = mContact.phonetic;
                withoutPicture.phones = mContact.phones;
                withoutPicture.emails = mContact.emails;
                withoutPicture.addresses = mContact.addresses;
                // The file name is the contact's display name with no extension, so exporting the
                // same name again targets the same file.
                File exptFile = new File(exptDir, ContactUtil.getDisplayName(mContact));
                try {
                    FileUtil.write(exptFile, ContactUtil.toFileString(withoutPicture, null).getBytes("UTF-8"));
                } catch (IOException e) {
                    // Write failures surface as an unchecked RuntimeException rather than a what =
                    // 1 message, so the Message only ever reports storage-state and directory
                    // errors.
                    throw new RuntimeException(e);
                }
                message.what = 0;
                message.obj = exptFile.getAbsolutePath();
            } else {
                message.what = 1;
                message.obj = getString(R.string.msg_err_mkdir);
            }
        } else {
            message.what = 1;
            message.obj = getString(R.string.msg_err_sdcard_illegal_state);
        }
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ビューを生成して返す
        View view = inflater.inflate(R.layout.fragment_disp_contact, container, false);

        // The section tables come from a freshly inflated layout, and each is made visible only if
        // it receives at least one row.
        LinearLayout nameTable = (LinearLayout) view.findViewById(R.id.fragment_disp_contact_name);
        LinearLayout phoneTable = (LinearLayout) view.findViewById(R.id.fragment_disp_contact_phone);
        LinearLayout emailTable = (LinearLayout) view.findViewById(R.id.fragment_disp_contact_email);
        LinearLayout addressTable = (LinearLayout) view.findViewById(R.id.fragment_disp_contact_address);

        // The phonetic reading is shown only alongside a non-empty name; a contact with a phonetic
        // reading but no name shows no name section at all.
        if (StringUtil.isNotEmpty(mContact.name)) {
            // 連絡先名
            nameTable.addView(createField(inflater, getString(R.string.label_contact_name), mContact.name)
                    , PARAMS);
            // フリガナ
            if (StringUtil.isNotEmpty(mContact.phonetic)) {
                // The divider goes between the name and phonetic rows, never above the name.
                nameTable.addView(ContactUtil.createSeparator(getActivity().getApplicationContext()));
                nameTable.addView(createField(inflater, getString(R.string.label_contact_phonetic), mContact.phonetic)
                        , PARAMS);
            }
            // 表示
            nameTable.setVisibility(View.VISIBLE);
        }
        // 電話番号
        if (mContact.phones != null) {
            // A null or empty list adds no rows and leaves the phone section's visibility
            // unchanged.
            if (!mContact.phones.isEmpty()) {
                for (Phone phone : mContact.phones) {
                    String label = ContactUtil.getPhoneTypeName(getActivity(), phone.type, phone.typeName);
                    // A divider is added before every row except the first, so three numbers give
                    // row, divider, row, divider, row.
                    if (phoneTable.getChildCount() > 0) {
                        phoneTable.addView(ContactUtil.createSeparator(getActivity().getApplicationContext()));
                    }
                    phoneTable.addView(createField(inflater, label, phone.number), PARAMS);
                }
                phoneTable.setVisibility(View.VISIBLE);
            }
        }
        // メールアドレス
        if (mContact.emails != null) {
            // Same pattern as the phones: a null or empty list skips the section, and otherwise
            // dividers go only between rows.
            if (!mContact.emails.isEmpty()) {
                for (Email email : mContact.emails) {
                    String label = ContactUtil.getEmailTypeName(getActivity(), email.type, email.typeName);
                    if (emailTable.getChildCount() > 0) {
                        emailTable.addView(ContactUtil.createSeparator(getActivity().getApplicationContext()));
                    }
                    emailTable.addView(createField(inflater, label, email.mailAddress), PARAMS);
                }
                emailTable.setVisibility(View.VISIBLE);
            }
        }
        // 住所
        if (mContact.addresses != null) {
            // Same null and empty handling and divider rule as the phones and emails.
            if (!mContact.addresses.isEmpty()) {
                for (Address address : mContact.addresses) {
                    String label = ContactUtil.getAddressTypeName(getActivity(), address.type, address.typeName);
                    if (addressTable.getChildCount() > 0) {
                        addressTable.addView(ContactUtil.createSeparator(getActivity().getApplicationContext()));
                    }
                    addressTable.addView(createField(inflater, label, address.address), PARAMS);
                }
                addressTable.setVisibility(View.VISIBLE);
            }
        }
        // 画像
        if (mContact.photo != null) {
            // With no photo, the picture view is left untouched.
            ImageView picture = (ImageView) view.findViewById(R.id.fragment_disp_contact_picture);
            picture.setImageBitmap(mContact.photo);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout, so the buttons can be wired now.
        Button btnCall = (Button) getView().findViewById(R.id.fragment_disp_contact_btn_call);
        Button btnMail = (Button) getView().findViewById(R.id.fragment_disp_contact_btn_mail);
        btnCall.setOnClickListener(this);
        btnMail.setOnClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Both cases index straight into mContact's lists, so those lists must be non-null when a
        // button is clicked.
        switch (v.getId()) {
            case R.id.fragment_disp_contact_btn_call: {
                // No numbers does nothing, one number dials at once, and two or more open a picker
                // listing them in list order.
                if (!mContact.phones.isEmpty()) {
                    if (mContact.phones.size() == 1) {
                        call(mContact.phones.get(0).number);
                    } else {
                        List<String> phoneNumberList = new ArrayList<>();
                        for (Phone phone : mContact.phones) {
                            phoneNumberList.add(phone.number);
                        }
                        // Copied into a final array so the anonymous listener can read it; which
                        // is the index of the tapped entry in that array.
                        final String[] phoneNumbers = new String[phoneNumberList.size()];
                        phoneNumberList.toArray(phoneNumbers);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_select_phone)
                                .setIcon(android.R.drawable.ic_dialog_dialer)
                                .setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        call(phoneNumbers[which]);
                                    }
                                }).show();
                    }
                }
                break;
            }
            case R.id.fragment_disp_contact_btn_mail: {
                // Same rule for mail: no addresses does nothing, one address is used directly, and
                // several open a picker.
                if (!mContact.emails.isEmpty()) {
                    if (mContact.emails.size() == 1) {
                        send(mContact.emails.get(0).mailAddress);
                    } else {
                        List<String> mailAddressList = new ArrayList<>();
                        for (Email email : mContact.emails) {
                            mailAddressList.add(email.mailAddress);
                        }
                        final String[] mailAddress = new String[mailAddressList.size()];
                        mailAddressList.toArray(mailAddress);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_select_email)
                                .setIcon(android.R.drawable.ic_dialog_email)
                                .setItems(mailAddress, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        send(mailAddress[which]);
                                    }
                                }).show();
                    }
                }
                break;
            }
        }
    }

    void call(String phoneNumber) {
        // The number is appended unchanged, so "03-1234" becomes tel:03-1234.
        Uri uri = Uri.parse("tel:".concat(phoneNumber));
        try {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call;
            // if no app can handle it, an alert is shown instead of crashing.
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } catch (ActivityNotFoundException e) {
            // 電話アプリが見つからない
            new AlertDialog.Builder(getActivity())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.msg_warn_required_call_activity_not_found)
                    .show();
        }
    }

    void send(String sendTo) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // The address is appended to mailto: unchanged; ACTION_SENDTO with that URI asks a mail
        // app to start a message to it.
        intent.setData(Uri.parse("mailto:" + sendTo));
        try {
            // As in call, a missing handler shows an alert instead of letting the exception
            // propagate.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // メールアプリが見つからない
            new AlertDialog.Builder(getActivity())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.msg_warn_required_send_activity_not_found)
                    .show();
        }
    }

    /**
     * フィールドを生成します。
     */
    private View createField(LayoutInflater inflater, String label, final String value) {
        // Inflated without a parent, so the row's layout params come from the PARAMS passed when
        // the row is added.
        View view = inflater.inflate(R.layout.contact_disp_field, null);

        // ラベルフィールドの生成
        TextView labelField = (TextView) view.findViewById(R.id.contact_type);
        labelField.setText(label);

        // 値フィールドの生成
        TextView valueField = (TextView) view.findViewById(R.id.contact_value);
        valueField.setText(value);
        // Each press on the value shows a dialog with the full value.
        valueField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch (event.getAction()) {
                    // Only ACTION_DOWN is handled, and it returns true to consume the gesture;
                    // other actions return false.
                    case MotionEvent.ACTION_DOWN: {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(value)
                                .show();
                        ret = true;
                        break;
                    }
                }
                return ret;
            }
        });

        return view;
    }
}
