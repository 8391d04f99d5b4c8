/*
 * Edits one contact in the secret store, either a new one or an existing row of
 * SecretData.Contact. The form is made of four LinearLayout tables: name, phone, e-mail and
 * address. onCreate fills the tables from the encrypted contact file, or with blank entries for a
 * new contact. The add-field, type and picture dialogs, the gallery and the system contact picker
 * then add, relabel or replace entries. getContact reads the tables back into a Contact for
 * validate, exist and save, and save writes an encrypted contact file and an optional encrypted
 * picture file before it inserts or updates the row.
 */
package com.obtabex.safebox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m2.util.BitmapUtil;
import com.m2.util.CollectionUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.fragment.ContactDispFragment;
import com.obtabex.safebox.fragment.ContactDispFragment.Address;
import com.obtabex.safebox.fragment.ContactDispFragment.Contact;
import com.obtabex.safebox.fragment.ContactDispFragment.Email;
import com.obtabex.safebox.fragment.ContactDispFragment.Phone;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.Constants;
import com.obtabex.safebox.util.ContactUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The activity is its own touch listener for the type labels that setupField wires up, and
 * onCreateDialog builds the managed type, add-field and picture dialogs.
 */
public class ContactAdd extends AbstractAddActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * onTouch compares a touched view's id with these values to choose which type dialog to open.
	 */
	private static final int TYPE_PHONE_LABEL = 1;
	private static final int TYPE_EMAIL_LABEL = 2;
	private static final int TYPE_ADDRESS_LABEL = 3;

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog; their values overlap the label ids
	 * above but are used only as dialog ids.
	 */
	private static final int TYPE_PHONE_DIALOG = 1;
	private static final int TYPE_EMAIL_DIALOG = 2;
	private static final int TYPE_ADDRESS_DIALOG = 3;

	/**
	 * Request codes that let onActivityResult tell the gallery result apart from the
	 * contact-picker result.
	 */
	private static final int ACT_REQ_GALLERY = 100;
	private static final int ACT_REQ_CONTACT = 101;

	private static final int FIELD_ADD_DIALOG = 4;
	private static final int PICT_MENU_DIALOG = 5;

	private static final String TAG = ContactAdd.class.getSimpleName();

	/**
	 * Each table holds its entries as field, separator, field and so on; the name table has the
	 * name at child 0 and, when present, the phonetic name at child 2.
	 */
	LinearLayout nameDataTable;
	LinearLayout phoneDataTable;
	LinearLayout emailDataTable;
	LinearLayout addressDataTable;

	ImageView picture;
	/**
	 * The type label that opened the current type dialog; it is set just before showDialog, so
	 * setPhoneType, setEmailType or setAddressType writes the chosen type back to the right row.
	 */
	TextView tmpLabelView;
	/**
	 * The photo shown and saved for the contact; null means no photo, so save writes no picture
	 * file and the picture button opens the gallery directly.
	 */
	Bitmap image;

	ContactDispFragment.Contact mContact;

	/**
	 * Shared layout params for every field added to a table: full width, with height wrapping the
	 * content. They are needed because createField inflates rows without a parent.
	 */
	static final LinearLayout.LayoutParams PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Stored file name of the contact being edited, read from the PATH column; save deletes this
	 * file and path + ".picture" once the new files are written.
	 */
	private String path;

	/**
	 * For an existing row (getDataId() > 0), loads FOLDER_ID and PATH, decrypts the contact file
	 * with getSecretKey() and fills every table from it. Otherwise it starts with one blank entry
	 * per section.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// force hide IME
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.contact_add);
		super.onCreate(savedInstanceState);

		nameDataTable = (LinearLayout) findViewById(R.id.contact_add_name_data_table);
		phoneDataTable = (LinearLayout) findViewById(R.id.contact_add_phone_data_table);
		emailDataTable = (LinearLayout) findViewById(R.id.contact_add_email_data_table);
		addressDataTable = (LinearLayout) findViewById(R.id.contact_add_address_data_table);
		picture = (ImageView) findViewById(R.id.contact_add_img_pict);

		if (getDataId() > 0) {
			Uri target = ContentUris.withAppendedId(
					SecretData.Contact.CONTENT_URI, getDataId());

			Cursor cursor = getContentResolver().query(target, null, null,
					null, null);

			// If no row matches the id, the form stays empty and only the cursor is closed.
			if (cursor.moveToFirst()) {
				int folderId = cursor.getInt(cursor
						.getColumnIndex("FOLDER_ID"));
				String path = cursor.getString(cursor
						.getColumnIndex("PATH"));

				this.path = path;
				this.folderId = folderId;

				ContactDispFragment.Contact contact = ContactUtil
						.getContactFromFile(this, path, getSecretKey());

				addNameField(contact.name);
				if (!TextUtils.isEmpty(contact.phonetic)) {
					addPhoneticField(contact.phonetic);
				}

				// A section whose list is empty still gets one blank field of type 1 from the add
				// method, so each section shows at least one row.
				addPhoneField(contact);
				addEmailField(contact);
				addAddressField(contact);
				// The stored picture is kept unless it is changed or removed.
				image = contact.photo;
				if (image != null) {
					picture.setImageBitmap(image);
				}
			}
			cursor.close();
		} else {
			// 入力フィールドの初期状態生成
			Phone phone = new Phone();
			// Type 1 is the first entry of each type list, because the dialogs map item index 0 to
			// type 1; the blank rows therefore start with that label.
			phone.type = 1;
			Email email = new Email();
			email.type = 1;
			Address address = new Address();
			address.type = 1;

			ContactDispFragment.Contact contact = new ContactDispFragment.Contact();
			contact.phones.add(phone);
			contact.emails.add(email);
			contact.addresses.add(address);

			addNameField("");

			Locale locale = Locale.getDefault();
			// Only these two exact default locales start with a phonetic field. Other locales get
			// one only when editing a contact that has a phonetic name, or after an import.
			if (locale.equals(Locale.JAPAN) || locale.equals(Locale.GERMAN)) {
				addPhoneticField("");
			}

			addPhoneField(contact);
			addEmailField(contact);
			addAddressField(contact);
		}
	}

	/**
	 * Each managed dialog is created once per id. The type dialogs write their choice into
	 * tmpLabelView, so one dialog instance serves every row of its section.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case TYPE_PHONE_DIALOG: {
			dialog = new AlertDialog.Builder(this).setItems(
					R.array.contact_type_phone, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// List positions are 0-based and types are 1-based: the first item
							// gives type 1 and the third gives type 3.
							setPhoneType(which + 1);
						}
					}).create();
			break;
		}
		case TYPE_EMAIL_DIALOG: {
			dialog = new AlertDialog.Builder(this).setItems(
					R.array.contact_type_email, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setEmailType(which + 1);
						}
					}).create();
			break;
		}
		case TYPE_ADDRESS_DIALOG: {
			dialog = new AlertDialog.Builder(this).setItems(
					R.array.contact_type_address, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setAddressType(which + 1);
						}
					}).create();
			break;
		}
		case FIELD_ADD_DIALOG: {
			dialog = new AlertDialog.Builder(this).setItems(
					R.array.add_field_list, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Positions 0, 1 and 2 of add_field_list append a blank phone, e-mail
							// or address row; passing null makes the add method build one default
							// row of type 1.
							if (which == 0) {
								addPhoneField(null);
							} else if (which == 1) {
								addEmailField(null);
							} else if (which == 2) {
								addAddressField(null);
							}
						}
					}).create();
			break;
		}
		case PICT_MENU_DIALOG: {
			dialog = new AlertDialog.Builder(this).setItems(
					R.array.contact_pict_menu, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								openGallery();
							} else if (which == 1) {
								// Clearing image shows the placeholder and makes save skip the
								// picture file.
								image = null;
								picture.setImageResource(R.drawable.contact_picture_drawable);
							}
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Fails, after showing a warning, when ContactUtil yields no display name for the current form
	 * contents; no other field is checked.
	 */
	@Override
	protected boolean validate() {
		boolean isOK = true;
		String name = ContactUtil.getDisplayName(getContact());
		if (name == null) {
            showWarnDialog(R.string.msg_warn_required_display_name);
			isOK = false;
		}

		return isOK;
	}

	/**
	 * Reports whether another contact in the same folder already has this display name; excluding
	 * the row's own _id keeps an edited contact from matching itself.
	 */
	@Override
	protected boolean exist() {

		String[] columns = { "_id" };
		String selection = "FOLDER_ID = ? AND NAME = ? AND _id <> ?";

		String[] selectionArgs = { Integer.toString(folderId),
				ContactUtil.getDisplayName(getContact()),
				Integer.toString(getDataId()) };

		Cursor cursor = getContentResolver().query(
				SecretData.Contact.CONTENT_URI, columns, selection,
				selectionArgs, null);

		boolean exist = cursor.getCount() > 0;
		cursor.close();
		return exist;
	}

	/**
	 * Always returns true; a failed write surfaces as a RuntimeException instead of a false
	 * result.
	 */
	@Override
	protected boolean save() {
		ContactDispFragment.Contact contact = getContact();

		// Each save gets a new file name: time 12345 gives contact file "12345" and picture file
		// "12345.picture". The row's PATH stores only the base name, and the picture is found by
		// appending the suffix.
		String filename = Long.toString(System.currentTimeMillis());
		String pictureFilename = filename + ".picture";

		ContentValues values = new ContentValues();
		values.put("NAME", ContactUtil.getDisplayName(contact));
		values.put("PATH", filename);
		values.put("FOLDER_ID", folderId);

		String fileString = ContactUtil.toFileString(contact, filename);
		try {
			LocalFileUtil.write(this, filename, getEncryptData(fileString
					.getBytes()), MODE_PRIVATE);
		} catch (IOException e) {
			throw new RuntimeException("連絡先ファイルの書き込みに失敗しました。 filePath:"
					+ filename, e);
		}

		// The picture is stored only when there is a photo. Because the old picture file is
		// deleted below, a removed photo stays removed.
		if (contact.photo != null) {
			byte[] b = SerializeUtil.toByteArray(contact.photo,
					Bitmap.CompressFormat.PNG, 100);
			try {
				LocalFileUtil.write(this, pictureFilename, getEncryptData(b), MODE_PRIVATE);
			} catch (IOException e) {
				throw new RuntimeException("連絡先データ用写真ファイルの作成に失敗しました。 photoFilePath:"
						+ pictureFilename, e);
			}
		}

		// The new files are written first, so a failed write leaves the stored contact as it was.
		// When editing, the old files are removed and the existing row is pointed at the new file
		// name instead of inserting a second row.
		if (getDataId() > 0) {
			// 古い連絡先ファイルと写真ファイルを削除する
			deleteFile(path);
			deleteFile(path + ".picture");
			Uri target = ContentUris.withAppendedId(
					SecretData.Contact.CONTENT_URI, getDataId());
			getContentResolver().update(target, values, null, null);
		} else {
			getContentResolver().insert(SecretData.Contact.CONTENT_URI, values);
		}

		return true;
	}

	/**
	 * Opens the system contact picker; the chosen contact arrives in onActivityResult under
	 * ACT_REQ_CONTACT and replaces the whole form.
	 */
	@Override
	protected void importData() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, ACT_REQ_CONTACT);
	}

	public void onClickAddField(View v) {
		showDialog(FIELD_ADD_DIALOG);
	}

	/**
	 * When a photo is present, the user chooses between picking a new one and removing it; when
	 * there is none, the gallery opens directly.
	 */
	public void onClickChangePicture(View v) {
		if (image != null) {
			showDialog(PICT_MENU_DIALOG);
		} else {
			openGallery();
		}
	}

	/**
	 * On ACTION_DOWN, a view whose id equals one of the TYPE_*_LABEL values is remembered, its
	 * type dialog is shown and the event is consumed. Any other view or action returns false, so
	 * normal handling continues.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int id = v.getId();
			switch (id) {
			case TYPE_PHONE_LABEL: {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_PHONE_DIALOG);
				result = true;
				break;
			}
			case TYPE_EMAIL_LABEL: {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_EMAIL_DIALOG);
				result = true;
				break;
			}
			case TYPE_ADDRESS_LABEL: {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_ADDRESS_DIALOG);
				result = true;
				break;
			}
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decodes the chosen image in two passes: the first reads only the size, and the second
		// decodes the pixels, halved for large images.
		if ((requestCode == ACT_REQ_GALLERY) && (resultCode == RESULT_OK)) {
			Uri uri = data.getData();

			InputStream is = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 縦横サイズを取得する。
				options.inJustDecodeBounds = true;
				is = getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(is, null, options);

				// Either side over 2000 pixels halves both sides, so 3000 x 1800 decodes as 1500 x
				// 900; 2000 x 2000 is decoded at full size.
				if (options.outWidth > 2000 || options.outHeight > 2000) {
					// 縦横サイズをそれぞれ半分にシュリンクする
					options.inSampleSize = 2;
				}

				options.inJustDecodeBounds = false;
				// The bounds pass consumed the stream, so it is closed and reopened for the pixel
				// decode; the finally block closes the second stream.
				is.close();
				is = getContentResolver().openInputStream(uri);
				Bitmap b = BitmapFactory.decodeStream(is, null, options);

				// The previous bitmap is recycled only when a new one replaces it.
				if (image != null && b != null) {
					image.recycle();
				}

				if (b != null) {
					// The decoded bitmap is scaled by BitmapUtil to
					// Constants.CONTACT_PICTURE_SIZE; a failed decode leaves the current photo
					// untouched.
					image = BitmapUtil.resize(b, Constants.CONTACT_PICTURE_SIZE);
					picture.setImageBitmap(image);
				} else {
					Log.w(TAG, "bitmap is null.");
				}
			} catch (IOException e) {
				// Any I/O failure while opening or reading the image aborts with an unchecked
				// exception.
				throw new RuntimeException(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// do nothing.
					}
				}
			}

		} else if (requestCode == ACT_REQ_CONTACT && resultCode == RESULT_OK) {
			// Android標準の連絡帳から情報を取得して取り込む
			Uri contactUrl = data.getData();

			// managedQueryのカーソルはActivityが管理するため、自分でcloseしない
			Cursor c = managedQuery(contactUrl, null, null, null, null);

			// Importing replaces the form: all four tables are cleared and then rebuilt from the
			// picked contact.
			if (c.moveToFirst()) {
				nameDataTable.removeAllViews();
				phoneDataTable.removeAllViews();
				emailDataTable.removeAllViews();
				addressDataTable.removeAllViews();

				int indexId = c
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				int indexName = c
						.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				int indexPhoneticName = c
						.getColumnIndexOrThrow(ContactsContract.Contacts.PHONETIC_NAME);

				long id = c.getLong(indexId);
				String name = c.getString(indexName);
				String phoneticName = c.getString(indexPhoneticName);

				Contact contact = new ContactDispFragment.Contact();
				contact.phones = ContactUtil.getPhones(this, id);
				contact.emails = ContactUtil.getEmails(this, id);
				contact.addresses = ContactUtil.getAddresses(this, id);

				addNameField(name);
				// The phonetic row is always added on import, even when the picked contact has no
				// phonetic name, so the name table becomes name, separator, phonetic.
				addPhoneticField(phoneticName);
				addPhoneField(contact);
				addEmailField(contact);
				addAddressField(contact);

				// Imported photos are scaled with 140.0F rather than CONTACT_PICTURE_SIZE; without
				// photo bytes, the photo is cleared and the placeholder shown.
				byte[] bytes = ContactUtil.getPhoto(this, id);
				if (bytes != null && bytes.length > 0) {
					Bitmap bm = SerializeUtil.toBitmap(bytes);
					image = BitmapUtil.resize(bm, 140.0F);
					picture.setImageBitmap(image);
				} else {
					image = null;
					picture.setImageResource(R.drawable.contact_picture_drawable);
				}
			}
		}
	}

	/**
	 * Writes the chosen type's name, underlined, into the label that opened the dialog; getContact
	 * later turns that text back into a type number.
	 */
	void setPhoneType(int id) {
		String label = ContactUtil.getPhoneTypeName(this, id, null);
		ContactUtil.setUnderLineText(tmpLabelView, label);
	}

	void setEmailType(int id) {
		String label = ContactUtil.getEmailTypeName(this, id, null);
		ContactUtil.setUnderLineText(tmpLabelView, label);
	}

	void setAddressType(int id) {
		String label = ContactUtil.getAddressTypeName(this, id, null);
		ContactUtil.setUnderLineText(tmpLabelView, label);
	}

	void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, ACT_REQ_GALLERY);
	}

	/**
	 * Appends one phone row per phone of contact, or one blank row of type 1 when contact is null
	 * or has no phones. Each row after the first is preceded by a separator, so fields stay at
	 * even child positions.
	 */
	void addPhoneField(Contact contact) {
		if (contact == null || CollectionUtil.isEmpty(contact.phones)) {
			if (phoneDataTable.getChildCount() > 0) {
				phoneDataTable.addView(ContactUtil.createSeparator(this));
			}

			String label = ContactUtil.getPhoneTypeName(this, 1, null);
			phoneDataTable.addView(createPhoneField(label, null), PARAMS);
		} else {
			for (Phone phone : contact.phones) {
				if (phoneDataTable.getChildCount() > 0) {
					phoneDataTable.addView(ContactUtil.createSeparator(this));
				}

				// The stored typeName is passed along with the type, so ContactUtil can produce
				// the row's label from either one.
				String label = ContactUtil.getPhoneTypeName(this, phone.type,
						phone.typeName);
				phoneDataTable.addView(createPhoneField(label, phone.number),
						PARAMS);
			}
		}
	}

	/**
	 * Same pattern as addPhoneField, applied to the e-mail table.
	 */
	void addEmailField(Contact contact) {
		if (contact == null || CollectionUtil.isEmpty(contact.emails)) {
			if (emailDataTable.getChildCount() > 0) {
				emailDataTable.addView(ContactUtil.createSeparator(this));
			}

			String label = ContactUtil.getEmailTypeName(this, 1, null);
			emailDataTable.addView(createEmailField(label, null), PARAMS);
		} else {
			for (Email email : contact.emails) {
				if (emailDataTable.getChildCount() > 0) {
					emailDataTable.addView(ContactUtil.createSeparator(this));
				}

				String label = ContactUtil.getEmailTypeName(this, email.type,
						email.typeName);
				emailDataTable.addView(
						createEmailField(label, email.mailAddress), PARAMS);
			}
		}

	}

	/**
	 * Same pattern as addPhoneField, applied to the address table.
	 */
	void addAddressField(Contact contact) {
		if (contact == null || CollectionUtil.isEmpty(contact.addresses)) {
			if (addressDataTable.getChildCount() > 0) {
				addressDataTable.addView(ContactUtil.createSeparator(this));
			}

			String label = ContactUtil.getAddressTypeName(this, 1, null);
			addressDataTable.addView(createAddressField(label, null), PARAMS);
		} else {
			for (Address address : contact.addresses) {
				if (addressDataTable.getChildCount() > 0) {
					addressDataTable.addView(ContactUtil.createSeparator(this));
				}

				String label = ContactUtil.getAddressTypeName(this,
						address.type, address.typeName);
				addressDataTable.addView(
						createAddressField(label, address.address), PARAMS);
			}
		}
	}

	/**
	 * Rebuilds a Contact from what the tables currently show, turning each label's text back into
	 * a type number. Blank rows become entries with empty values.
	 */
	private Contact getContact() {

		// 各テーブルはフィールドと区切り線が交互に並ぶため、2つおきに読み取る。
		// 入力されたものをそのまま保存するので、エラーチェックはしない。

		ContactDispFragment.Contact contact = new ContactDispFragment.Contact();

		if (nameDataTable.getChildCount() > 0) {
			Log.d("contact",
					"[save] nameDataTable.size() " + nameDataTable.getChildCount());
			View field = nameDataTable.getChildAt(0);
			TextView nameView = (TextView) field
					.findViewById(R.id.contact_value);
			contact.name = nameView.getText().toString();

			// Child 1 is the separator added with the phonetic field, so child 2 is the phonetic
			// field when it exists; without one, getChildAt yields null here.
			field = nameDataTable.getChildAt(2);
			if (field != null) {
				nameView = (TextView) field.findViewById(R.id.contact_value);
				Log.d("contact", "[save] phoneticNameView " + nameView);
				if (nameView != null && nameView.getText() != null) {
					contact.phonetic = nameView.getText().toString();
				}
			}
		}

		// Steps by two to skip separators: with the children field, separator, field, the loop
		// reads indexes 0 and 2.
		for (int i = 0; i < phoneDataTable.getChildCount(); i += 2) {
			View field = phoneDataTable.getChildAt(i);
			TextView labelView = (TextView) field
					.findViewById(R.id.contact_type);
			TextView valueView = (TextView) field
					.findViewById(R.id.contact_value);

			int type = ContactUtil.getPhoneType(this, labelView.getText()
					.toString());
			Phone phone = new Phone();
			phone.type = type;
			phone.number = valueView.getText().toString();
			contact.phones.add(phone);
		}
		for (int i = 0; i < emailDataTable.getChildCount(); i += 2) {
			View field = emailDataTable.getChildAt(i);
			TextView labelView = (TextView) field
					.findViewById(R.id.contact_type);
			TextView valueView = (TextView) field
					.findViewById(R.id.contact_value);

			String label = labelView.getText().toString();
			int type = ContactUtil.getEmailType(this, label);
			Email email = new Email();
			email.type = type;
			// Unlike phones and addresses, e-mails also keep the label text as typeName.
			email.typeName = label;
			email.mailAddress = valueView.getText().toString();
			contact.emails.add(email);
		}
		for (int i = 0; i < addressDataTable.getChildCount(); i += 2) {
			View field = addressDataTable.getChildAt(i);

			TextView labelView = (TextView) field
					.findViewById(R.id.contact_type);
			TextView valueView = (TextView) field
					.findViewById(R.id.contact_value);

			int type = ContactUtil.getAddressType(this, labelView.getText()
					.toString());
			Address addr = new Address();
			addr.type = type;
			addr.address = valueView.getText().toString();
			contact.addresses.add(addr);
		}
		// Without a photo, contact.photo keeps the Contact default.
		if (image != null) {
			contact.photo = image;
		}

		return contact;
	}

	/**
	 * The name string is used both as the row's label and as its hint.
	 */
	private void addNameField(String value) {
		View field = createField(
				getString(R.string.label_contact_name), value,
				R.string.label_contact_name);
		nameDataTable.addView(field, PARAMS);
	}

	/**
	 * The separator is added first, so the phonetic field lands at child 2, where getContact looks
	 * for it.
	 */
	private void addPhoneticField(String phoneticName) {
		nameDataTable.addView(ContactUtil.createSeparator(this));

		View field = createField(
				getString(R.string.label_contact_phonetic), phoneticName,
				R.string.label_contact_phonetic);
		nameDataTable.addView(field, PARAMS);
	}

	/**
	 * Builds a phone row with phone-keypad input, a delete button when other rows exist, and a
	 * label that opens the phone type dialog when tapped.
	 */
	private LinearLayout createPhoneField(String label, String value) {
		final View field = createField(label, value,
				R.string.label_contact_phone);
		TextView valueView = (TextView) field
				.findViewById(R.id.contact_value);

		valueView.setInputType(InputType.TYPE_CLASS_PHONE);

		// Callers add the separator before creating the row, so a count above 1 means another
		// phone row already exists; the first row never gets a delete button.
		if (phoneDataTable.getChildCount() > 1) {
			// 削除ボタンを追加
			ImageView delBtn = createDelBtn();
			delBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					phoneDataTable.removeView(field);
					// Removing the row leaves two separators side by side or one trailing
					// separator, and dropping the last separator restores the alternation.
					delSeparator(phoneDataTable);
				}
			});
			// x ボタンを追加
			FrameLayout valuefield = (FrameLayout) field
					.findViewById(R.id.contact_value_field);
			valuefield.addView(delBtn);
		}

		final View typeView = field.findViewById(R.id.contact_type);
		// Storing the tapped label before showing the dialog lets one shared dialog relabel
		// whichever row was tapped.
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_PHONE_DIALOG);
			}
		});

		return (LinearLayout) setupField(field, TYPE_PHONE_LABEL, label);
	}

	private LinearLayout createEmailField(String label, String value) {
		final View field = createField(label, value,
				R.string.label_contact_email);
		TextView valueView = (TextView) field
				.findViewById(R.id.contact_value);

		valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		if (emailDataTable.getChildCount() > 1) {
			// 削除ボタンを追加
			ImageView delBtn = createDelBtn();
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailDataTable.removeView(field);
					delSeparator(emailDataTable);
				}
			});
			// x ボタンを追加
			FrameLayout valuefield = (FrameLayout) field
					.findViewById(R.id.contact_value_field);
			valuefield.addView(delBtn);
		}

		final View typeView = field.findViewById(R.id.contact_type);
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_EMAIL_DIALOG);
			}
		});

		return (LinearLayout) setupField(field, TYPE_EMAIL_LABEL, label);
	}

	private LinearLayout createAddressField(String label, String value) {
		final View field = createField(label, value,
				R.string.label_contact_address);
		if (addressDataTable.getChildCount() > 1) {
			// 削除ボタンを追加
			ImageView delBtn = createDelBtn();
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addressDataTable.removeView(field);
					delSeparator(addressDataTable);
				}
			});
			// x ボタンを追加
			FrameLayout valuefield = (FrameLayout) field
					.findViewById(R.id.contact_value_field);
			valuefield.addView(delBtn);
		}

		final View typeView = field.findViewById(R.id.contact_type);
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tmpLabelView = (TextView) v;
				showDialog(TYPE_ADDRESS_DIALOG);
			}
		});

		return (LinearLayout) setupField(field, TYPE_ADDRESS_LABEL, label);
	}

	/**
	 * Inflates one contact_add_field row, sets its label and value (null shows as empty) and uses
	 * hintId as the value's hint.
	 */
	private View createField(String label, String value, int hintId) {
		LayoutInflater layoutInflater = getLayoutInflater();
		// The row is inflated without a parent, so callers pass PARAMS when adding it to a table.
		View field = layoutInflater.inflate(R.layout.contact_add_field, null);

		TextView typeView = (TextView) field.findViewById(R.id.contact_type);
		typeView.setText(label);

		TextView valueView = (TextView) field
				.findViewById(R.id.contact_value);
		if (TextUtils.isEmpty(value)) {
			valueView.setText("");
		} else {
			valueView.setText(value);
		}
		valueView.setHint(hintId);

		return field;
	}

	/**
	 * Registers this activity as the label's touch listener and shows the label text underlined.
	 */
	private View setupField(View field, int typeId, String type) {
		TextView typeView = (TextView) field.findViewById(R.id.contact_type);
		typeView.setOnTouchListener(this);
		ContactUtil.setUnderLineText(typeView, type);

		return field;
	}

	/**
	 * Builds a 36 x 36 pixel delete icon for the right edge of the value frame, centered
	 * vertically with a 2 pixel right margin.
	 */
	private ImageView createDelBtn() {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(36, 36);
		param.setMargins(0, 0, 2, 0);
		param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		ImageView delBtn = new ImageView(this);
		delBtn.setImageResource(R.drawable.del2);
		delBtn.setLayoutParams(param);

		return delBtn;
	}

	/**
	 * Removes the last ImageView child of the table, while field rows are LinearLayouts. With
	 * separators as ImageViews, F0 S1 F2 S3 F4 minus F2 gives F0 S1 S3 F4, and removing S3 leaves
	 * F0 S1 F4.
	 */
	void delSeparator(LinearLayout dataTable) {
		int childCount = dataTable.getChildCount();
		// Starts at childCount, one past the last index, which matches nothing, then walks down to
		// 0; it returns after the first match, so only one child is removed.
		for (int i = childCount; i > -1; i--) {
			View child = dataTable.getChildAt(i);
			if (child instanceof ImageView) {
				dataTable.removeView(child);
				return;
			}
		}
	}
}
