/*
 * Checks that a contact saved as two AES-encrypted local files, text and photo, reads back through
 * ContactUtil with its fields and photo intact. It also checks that a contact with no name takes
 * its display name from a phone number, and gets null when there is none.
 */
package com.obtabex.safebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.m2.util.CipherUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.AppTestCase;
import com.obtabex.safebox.fragment.ContactDispFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactUtilTest extends AppTestCase {

    /**
     * Sixteen bytes, a valid AES-128 key length; the same key encrypts and decrypts.
     */
    private static final byte[] KEY = "1234567890123456".getBytes();

    @Test
    public void contactFileReadsBackAsWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactDispFragment.Contact contact = new ContactDispFragment.Contact();
        contact.name = "Ann";
        ContactDispFragment.Phone phone = new ContactDispFragment.Phone();
        phone.type = 2;
        phone.typeName = "Mobile";
        phone.number = "555-0100";
        contact.phones.add(phone);
        ContactDispFragment.Email email = new ContactDispFragment.Email();
        email.type = 1;
        email.typeName = "Home";
        email.mailAddress = "ann@example.com";
        contact.emails.add(email);
        contact.photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        LocalFileUtil.write(context, "c1", CipherUtil.encryptAes(ContactUtil.toFileString(contact, "c1").getBytes(), KEY), 0);
        // The photo goes under the contact's name plus ".picture"; the photo assertions below rely
        // on getContactFromFile finding it by that name.
        LocalFileUtil.write(context, "c1.picture", CipherUtil.encryptAes(SerializeUtil.toByteArray(contact.photo), KEY), 0);

        ContactDispFragment.Contact read = ContactUtil.getContactFromFile(context, "c1", KEY);
        assertEquals("Ann", read.name);
        // Phonetic is never set, so it must read back as null rather than as an empty string.
        assertNull(read.phonetic);
        assertEquals("555-0100", read.phones.get(0).number);
        assertEquals(2, read.phones.get(0).type);
        assertEquals("ann@example.com", read.emails.get(0).mailAddress);
        // With no addresses written, the list reads back empty, not null.
        assertEquals(0, read.addresses.size());
        assertNotNull(read.photo);
        assertEquals(4, read.photo.getWidth());
    }

    @Test
    public void displayNameFallsBackToThePhone() {
        ContactDispFragment.Contact contact = new ContactDispFragment.Contact();
        // No name and no phones gives null.
        assertNull(ContactUtil.getDisplayName(contact));
        ContactDispFragment.Phone phone = new ContactDispFragment.Phone();
        phone.number = "555";
        contact.phones.add(phone);
        assertEquals("555", ContactUtil.getDisplayName(contact));
    }
}
