/*
 * Converts contacts between three forms: rows read from the Android contacts provider,
 * ContactDispFragment.Contact objects, and a line-based text record that is stored AES-encrypted
 * in local files. toFileString builds that text from a Contact, and getContactFromFile decrypts
 * and parses it back. The picture line in the text names a second file, which the reader decrypts
 * with the same key and decodes as a bitmap. toFileString only builds the text; it neither
 * encrypts nor writes anything. The remaining helpers map provider type codes to localized labels
 * and back, and build small view pieces.
 */
package com.obtabex.safebox.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m2.util.CipherUtil;
import com.m2.util.CollectionUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.StringUtil;
import com.obtabex.safebox.R;
import com.obtabex.safebox.fragment.ContactDispFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static helpers and constants; no state is kept between calls.
 */
public final class ContactUtil {

	public static final String TAG = ContactUtil.class.getSimpleName();

	/**
	 * Separates fields within one stored line. A value that itself contains a tab changes the
	 * field count, and the reader then drops that line or nulls the value.
	 */
	public static final String CONTACT_DELIMITER = "\t";

	/**
	 * The key constants are the first field of each stored line. getContactFromFile matches them
	 * with exact, case-sensitive equals and skips lines whose first field matches none of them.
	 */
	public static final String CONTACT_KEY_NAME = "name";

	public static final String CONTACT_KEY_PHONETIC = "phonetic";

	public static final String CONTACT_KEY_PHONE = "phone";

	public static final String CONTACT_KEY_EMAIL = "email";

	public static final String CONTACT_KEY_ADDRESS = "address";

	/**
	 * The second field on a picture line is a file name, not image data.
	 */
	public static final String CONTACT_KEY_PICTURE = "picture";

	/**
	 * Returns null when nothing usable is found. For example, with an empty name, no phones, one
	 * email "" and one address "Tokyo", it returns "Tokyo".
	 */
	public static String getDisplayName(ContactDispFragment.Contact pContact) {
		// Fallback order is name, then the first non-empty phone number, email, or address. A list
		// whose entries are all empty falls through to the next one.
		if(StringUtil.isNotEmpty(pContact.name)){
			return pContact.name;
		}else if(CollectionUtil.isNotEmpty(pContact.phones)){
			for(ContactDispFragment.Phone phone : pContact.phones){
				if(StringUtil.isNotEmpty(phone.number)){
					return phone.number;
				}
			}
		}
		if(CollectionUtil.isNotEmpty(pContact.emails)){
			for(ContactDispFragment.Email email : pContact.emails){
				if(StringUtil.isNotEmpty(email.mailAddress)){
					return email.mailAddress;
				}
			}
		}
		if(CollectionUtil.isNotEmpty(pContact.addresses)){
			for(ContactDispFragment.Address address : pContact.addresses){
				if(StringUtil.isNotEmpty(address.address)){
					return address.address;
				}
			}
		}

		return null;
	}

	/**
	 * Any failure while reading or decrypting the main file is rethrown unchecked, so callers
	 * never get a partial or null result from that step.
	 */
	public static ContactDispFragment.Contact getContactFromFile(Context pContext, String pFileName, byte[] pSecretKey) {
		String fileDataStr = null;
		try{
			byte[] encData = LocalFileUtil.read(pContext, pFileName);
			byte[] data = CipherUtil.decryptAes(encData, pSecretKey);
			// Decodes with the platform default charset, so non-ASCII names survive only if the
			// plaintext was encoded the same way.
			fileDataStr = new String(data);
		}catch(Exception e){
			throw new RuntimeException(e);
		}

		// Uses the same line.separator property that toFileString writes, so records written and
		// read on one platform split back into the same lines.
		String[] token = fileDataStr.split(System.getProperty("line.separator"));

		ContactDispFragment.Contact contact = new ContactDispFragment.Contact();
		for(String line : token){
			// String.split drops trailing empty fields. "name\t" becomes ["name"], which has
			// length 1, so name is set to null. "phone\t2\tMobile\t" has only 3 fields and the
			// line is skipped.
			String[] data = line.split(CONTACT_DELIMITER);

			if(data[0].equals(CONTACT_KEY_NAME)){
				// A later name line overwrites an earlier one. A tab inside the value gives more
				// than two fields, which also yields null.
				contact.name =  (data.length == 2 ? data[1] : null);
			}else if(data[0].equals(CONTACT_KEY_PHONETIC)){
				contact.phonetic = (data.length == 2 ? data[1] : null);
			}else if(data[0].equals(CONTACT_KEY_PHONE)){
				// Only lines with exactly four fields are used; other lines are dropped silently.
				// A non-numeric type field throws NumberFormatException, and this method does not
				// catch it.
				if(data.length == 4){
					ContactDispFragment.Phone phone = new ContactDispFragment.Phone();
					phone.type = Integer.parseInt(data[1]);
					phone.typeName = data[2];
					phone.number = data[3];

					contact.phones.add(phone);
				}
			}else if(data[0].equals(CONTACT_KEY_EMAIL)){
				if(data.length == 4){
					ContactDispFragment.Email email = new ContactDispFragment.Email();
					email.type = Integer.parseInt(data[1]);
					email.typeName = data[2];
					email.mailAddress = data[3];

					contact.emails.add(email);
				}
			}else if(data[0].equals(CONTACT_KEY_ADDRESS)){
				if(data.length == 4){
					ContactDispFragment.Address address = new ContactDispFragment.Address();
					address.type = Integer.parseInt(data[1]);
					address.typeName = data[2];
					address.address = data[3];

					contact.addresses.add(address);
				}
			}else if(data[0].equals(CONTACT_KEY_PICTURE)){
				try{
					// The picture file is read and decrypted with the same context and key as the
					// main record. BitmapFactory returns null for bytes it cannot decode, and
					// photo is then left null.
					byte[] encData = LocalFileUtil.read(pContext, data[1]);
					try{
						byte[] decData = CipherUtil.decryptAes(encData, pSecretKey);
						contact.photo = BitmapFactory.decodeByteArray(decData, 0, decData.length);
					}catch(Exception e){
						throw new RuntimeException(e);
					}
				}catch(IOException e){
					throw new RuntimeException(e);
				}
			}
		}

		return contact;
	}

	/**
	 * Writes lines in a fixed order: name, phonetic, phones, emails, addresses, picture. An empty
	 * name or phonetic is left out entirely. A contact named "A" with phone type 2 and label
	 * "Mobile" for "090" gives "name\tA" and "phone\t2\tMobile\t090", each ending with the line
	 * separator.
	 */
	public static String toFileString(ContactDispFragment.Contact pContact, String pFileName) {
		StringBuilder strBuf = new StringBuilder(256);

		if(!TextUtils.isEmpty(pContact.name)){
			strBuf.append(CONTACT_KEY_NAME).append(CONTACT_DELIMITER).append(pContact.name).append(System.getProperty("line.separator"));
		}

		if(!TextUtils.isEmpty(pContact.phonetic)){
			strBuf.append(CONTACT_KEY_PHONETIC).append(CONTACT_DELIMITER).append(pContact.phonetic).append(System.getProperty("line.separator"));
		}

		if(CollectionUtil.isNotEmpty(pContact.phones)){
			for(ContactDispFragment.Phone phone : pContact.phones){
				// The type is written as a decimal int so the reader can parse it back.
				// StringBuilder writes a null typeName or number as the text "null", and the
				// reader returns it as that string.
				strBuf.append(CONTACT_KEY_PHONE).append(CONTACT_DELIMITER).append(phone.type)
						.append(CONTACT_DELIMITER).append(phone.typeName).append(CONTACT_DELIMITER).append(phone.number)
						.append(System.getProperty("line.separator"));
			}
		}

		if(CollectionUtil.isNotEmpty(pContact.emails)){
			for(ContactDispFragment.Email email : pContact.emails){
				strBuf.append(CONTACT_KEY_EMAIL).append(CONTACT_DELIMITER).append(email.type)
						.append(CONTACT_DELIMITER).append(email.typeName).append(CONTACT_DELIMITER).append(email.mailAddress)
						.append(System.getProperty("line.separator"));
			}
		}

		if(CollectionUtil.isNotEmpty(pContact.addresses)){
			for(ContactDispFragment.Address address : pContact.addresses){
				strBuf.append(CONTACT_KEY_ADDRESS).append(CONTACT_DELIMITER).append(address.type)
						.append(CONTACT_DELIMITER).append(address.typeName).append(CONTACT_DELIMITER).append(address.address)
						.append(System.getProperty("line.separator"));
			}
		}

		if(pContact.photo != null){
			// Only the reference is written here; the picture file must be stored under pFileName
			// plus ".picture" for the reader to find it. This line is last and has no trailing
			// separator, which the reader's split does not need.
			strBuf.append(CONTACT_KEY_PICTURE).append(CONTACT_DELIMITER).append(pFileName).append(".picture");
		}

 		return strBuf.toString();
	}

	/**
	 * Standard types get a localized resource string. Any other code, such as TYPE_CUSTOM, returns
	 * pCustomLabel unchanged, which may be null.
	 */
	public static String getPhoneTypeName(Context pContext, int pLabel, String pCustomLabel) {
		String displayLabel = pCustomLabel;
		switch(pLabel){
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_home);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_mobile);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_work);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_fax_work);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_fax_home);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_fax_pager);
				break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				displayLabel = pContext.getString(R.string.label_contact_phone_type_other);
				break;
		}

		return displayLabel;

	}

	/**
	 * Same rule as getPhoneTypeName, but for the four email types handled here; any other code
	 * returns pCustomLabel.
	 */
	public static String getEmailTypeName(Context pContext, int pLabel, String pCustomLabel){
		String displayLabel = pCustomLabel;
		switch(pLabel){
			case Email.TYPE_HOME:
				displayLabel = pContext.getString(R.string.label_contact_email_type_home);
				break;

			case Email.TYPE_MOBILE:
				displayLabel = pContext.getString(R.string.label_contact_email_type_mobile);
				break;

			case Email.TYPE_WORK:
				displayLabel = pContext.getString(R.string.label_contact_email_type_work);
				break;

			case Email.TYPE_OTHER:
				displayLabel = pContext.getString(R.string.label_contact_email_type_other);
				break;
		}

		return displayLabel;
	}

	/**
	 * Only home, work and other are localized; any other code returns pCustomLabel.
	 */
	public static String getAddressTypeName(Context pContext, int pLabel, String pCustomLabel){
		String displayLabel = pCustomLabel;
		switch(pLabel){
			case StructuredPostal.TYPE_HOME:
				displayLabel = pContext.getString(R.string.label_contact_address_type_home);
				break;

			case StructuredPostal.TYPE_WORK:
				displayLabel = pContext.getString(R.string.label_contact_address_type_work);
				break;

			case StructuredPostal.TYPE_OTHER:
				displayLabel = pContext.getString(R.string.label_contact_address_type_other);
				break;
		}

		return displayLabel;
	}

	/**
	 * Inverse of getPhoneTypeName. Compares pLabel against the current locale's resource strings
	 * and returns -1 when none match, for example for a custom label "Cottage". A label saved
	 * under another locale will not match.
	 */
	public static int getPhoneType(Context pContext, String pLabel){
		if(pContext == null){
			throw new IllegalArgumentException("引数が不正です。");
		}

		if(TextUtils.isEmpty(pLabel)){
			throw new IllegalArgumentException("引数が不正です。");
		}

		return pLabel.equals(pContext.getString(R.string.label_contact_phone_type_home)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_HOME
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_mobile)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_work)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_WORK
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_fax_work)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_fax_home)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_fax_pager)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
				: pLabel.equals(pContext.getString(R.string.label_contact_phone_type_other)) ?
				ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
				: -1;
	}

	/**
	 * Returns -1 for an unmatched label, as getPhoneType does. The check order here differs from
	 * getEmailTypeName, but each label maps to exactly one type.
	 */
	public static int getEmailType(Context pContext, String pLabel){
		if(pContext == null){
			throw new IllegalArgumentException("引数が不正です。");
		}

		if(TextUtils.isEmpty(pLabel)){
			throw new IllegalArgumentException("引数が不正です。");
		}

		return pLabel.equals(pContext.getString(R.string.label_contact_email_type_home)) ?
				Email.TYPE_HOME
				: pLabel.equals(pContext.getString(R.string.label_contact_email_type_work)) ?
				Email.TYPE_WORK
				: pLabel.equals(pContext.getString(R.string.label_contact_email_type_other)) ?
				Email.TYPE_OTHER
				: pLabel.equals(pContext.getString(R.string.label_contact_email_type_mobile)) ?
				Email.TYPE_MOBILE
				: -1;
	}

	/**
	 * Only home, work and other are recognized; any other label returns -1.
	 */
	public static int getAddressType(Context pContext, String pLabel){
		if(pContext == null){
			throw new IllegalArgumentException("引数が不正です。");
		}

		if(TextUtils.isEmpty(pLabel)){
			throw new IllegalArgumentException("引数が不正です。");
		}

		return pLabel.equals(pContext.getString(R.string.label_contact_address_type_home)) ?
				StructuredPostal.TYPE_HOME
				: pLabel.equals(pContext.getString(R.string.label_contact_address_type_work)) ?
				StructuredPostal.TYPE_WORK
				: pLabel.equals(pContext.getString(R.string.label_contact_address_type_other)) ?
				StructuredPostal.TYPE_OTHER
				: -1;
	}

	public static void setUnderLineText(TextView pTxtView, String pStr) {
		Spannable underline = Spannable.Factory.getInstance().newSpannable(pStr);
		UnderlineSpan ulSpan = new UnderlineSpan();
		// getSpanFlags on a span not yet attached returns 0, so the underline covers the whole
		// string with default flags.
		underline.setSpan(ulSpan, 0, pStr.length(), underline.getSpanFlags(ulSpan));
		pTxtView.setText(underline, TextView.BufferType.SPANNABLE);
	}

	/**
	 * managedQuery ties the cursor to the activity's lifecycle, so it is not closed here. No sort
	 * order is given, so rows come back in the provider's default order. Returns an empty list
	 * when the contact has no phones.
	 */
	public static List<ContactDispFragment.Phone> getPhones(Activity pActivity, long pContactId) {
		final String[] phoneCursorNameList = {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL
		};
		final String condition = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + pContactId;

		final Cursor cur = pActivity.managedQuery(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				phoneCursorNameList,
				condition,
				null,
				null
		);

		List<ContactDispFragment.Phone> phones = new ArrayList<ContactDispFragment.Phone>();

		while(cur.moveToNext()){
			// getColumnIndexOrThrow throws if a column is absent, whereas getEmails and
			// getAddresses use getColumnIndex, which returns -1. The lookup repeats for every row
			// but gives the same index each time.
			final int numberIdx = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
			final int typeIdx = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
			final int labelIdx = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL);

			final int type = cur.getInt(typeIdx);
			final String label = cur.getString(labelIdx);
			final String number = cur.getString(numberIdx);

			final ContactDispFragment.Phone ph = new ContactDispFragment.Phone();
			ph.type = type;
			ph.typeName = label;
			ph.number = number;

			phones.add(ph);
		}

		return phones;
	}

	public static List<ContactDispFragment.Email> getEmails(Activity pActivity, long pContactId) {
		final String[] emailCursorNameList = new String[]{
				Email.DATA,
				Email.TYPE,
				Email.LABEL
		};

		final String condition = Email.CONTACT_ID + " = " + pContactId;
		// Rows come ordered by type value.
		final Cursor cur = pActivity.managedQuery(Email.CONTENT_URI, emailCursorNameList, condition, null, Email.TYPE + " ASC");

		List<ContactDispFragment.Email> emails = new  ArrayList<ContactDispFragment.Email>();

		while(cur.moveToNext()){
			// Email.DATA is the column that holds the address itself.
			final int emailColIdx = cur.getColumnIndex(Email.DATA);
			final int typeColIdx = cur.getColumnIndex(Email.TYPE);
			final int labelColIdx = cur.getColumnIndex(Email.LABEL);

			final String data = cur.getString(emailColIdx);
			final int type = cur.getInt(typeColIdx);
			final String label = cur.getString(labelColIdx);

			final ContactDispFragment.Email email = new ContactDispFragment.Email();
			email.mailAddress = data;
			email.type = type;
			email.typeName = label;

			emails.add(email);
		}

		return emails;
	}

	public static List<ContactDispFragment.Address> getAddresses(Activity pActivity, long pContactId) {
		final String[] addressCursorNameList = {
				StructuredPostal.FORMATTED_ADDRESS,
				StructuredPostal.TYPE,
				StructuredPostal.LABEL
		};

		final String condition = StructuredPostal.CONTACT_ID + " = " + pContactId;

		final Cursor cur = pActivity.managedQuery(
				StructuredPostal.CONTENT_URI,
				addressCursorNameList,
				condition,
				null,
				null
		);

		List<ContactDispFragment.Address> addressRet = new ArrayList<ContactDispFragment.Address>();

		while(cur.moveToNext()){
			// FORMATTED_ADDRESS holds the whole postal address as a single string, not split into
			// parts.
			final int dataIdx = cur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
			final int typeIdx = cur.getColumnIndex(StructuredPostal.TYPE);
			final int labelIdx = cur.getColumnIndex(StructuredPostal.LABEL);

			final String data = cur.getString(dataIdx);
			final int type = cur.getInt(typeIdx);
			final String label = cur.getString(labelIdx);

			final ContactDispFragment.Address address = new ContactDispFragment.Address();
			address.address = data;
			address.type = type;
			address.typeName = label;

			addressRet.add(address);
		}

		return addressRet;
	}

	/**
	 * Works in two steps: it reads the contact's thumbnail URI, then queries that URI for the
	 * photo blob. Returns null if the contact is not found, has no thumbnail, or the photo query
	 * returns no row.
	 */
	public static byte[] getPhoto(Activity pActivity, long pContactId) {
		final String[] cursorNameList = {
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
		};


		// Passes the id as a bound argument, while the other queries put it directly into the
		// selection text.
		final String condition = ContactsContract.Contacts._ID + " = ?";
		final String[] conditionArgs = new String[] {
				Long.toString(pContactId)
		};

		final Cursor cur = pActivity.managedQuery(
				ContactsContract.Contacts.CONTENT_URI,
				cursorNameList,
				condition,
				conditionArgs,
				null
		);

		byte[] data = null;

		if(cur.moveToFirst()){
			final int photoThumbnailUriIdx = cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
			final String photoThumbnailUri = cur.getString(photoThumbnailUriIdx);

			Log.d(TAG, "PHOTO_THUMBNAIL_URI: " + photoThumbnailUri);

			if(!TextUtils.isEmpty(photoThumbnailUri)){

				final String[] cursorPhotoNameList = {
						ContactsContract.CommonDataKinds.Photo.PHOTO
				};

				final Cursor curPhoto = pActivity.managedQuery(Uri.parse(photoThumbnailUri), cursorPhotoNameList, null, null, null);

				if(curPhoto.moveToFirst()){
					// Photo.PHOTO is the DATA15 column, so this finds the single projected column.
					final int photoIdx = curPhoto.getColumnIndex(ContactsContract.Data.DATA15);

					data = curPhoto.getBlob(photoIdx);
				}
			}
		}
		return data;
	}

	/**
	 * Builds a full-width divider one pixel tall. It uses LinearLayout.LayoutParams, so it is
	 * meant to be added to a LinearLayout.
	 */
	public static ImageView createSeparator(Context pContext){
		ImageView imgView = new ImageView(pContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		imgView.setLayoutParams(params);
		imgView.setBackgroundColor(pContext.getResources().getColor(R.color.label_text_color));

		return imgView;
	}
}
