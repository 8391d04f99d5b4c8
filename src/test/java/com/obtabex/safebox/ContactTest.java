/*
 * Robolectric tests that drive the contact editor, the contact display screen and the home list
 * through their UI, then read back what was saved by decrypting the stored file. Helpers open a
 * new ContactAdd from Home, find a field's value view in an editor table, choose entries in the
 * newest list dialog, and write encrypted contact files with matching provider rows. The tests
 * cover the required-name warning, adding and removing rows, choosing a picture and removing it,
 * an edit whose write fails, import from a fake device contacts provider, naming by mail or
 * address, dial and mail intents, and export and delete.
 */
package com.obtabex.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m2.util.LocalFileUtil;
import com.obtabex.safebox.fragment.ContactDispFragment;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.ContactUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ContactTest extends AppTestCase {

    /**
     * The id must name one of the editor's LinearLayout data tables, or the cast fails.
     */
    static LinearLayout table(Activity a, int id) {
        return (LinearLayout) a.findViewById(id);
    }

    /** The value field of the n-th field of a table (fields and separators alternate). */
    static TextView value(Activity a, int table, int n) {
        // Field n is child 2n, so n = 1 reads child 2. findViewById then searches only inside that
        // row, so the correct contact_value is found even though every row has one.
        return (TextView) table(a, table).getChildAt(n * 2).findViewById(R.id.contact_value);
    }

    /**
     * Clicks position entry of the newest AlertDialog's list, passing entry as both position and
     * id.
     */
    static void pick(int entry) {
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, entry, entry);
        // Runs queued main-thread work so the choice has taken effect before the caller asserts.
        idle();
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as PNG into the app cache directory, for
     * use as a gallery or picker result. PNG is lossless, so the quality of 100 has no effect.
     */
    static File picture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Entry 4 of the add list is the one these tests expect to open ContactAdd, which next
     * returns.
     */
    static ContactAdd newContact(Home home) throws Exception {
        TextWebTest.add(home, 4);
        return next(home, ContactAdd.class);
    }

    /**
     * Finds the provider row by NAME, reads its PATH and decrypts that file with the activity's
     * secret key, so a must be an AuthActivity. moveToFirst is not checked, so a name with no row
     * fails at getString.
     */
    static ContactDispFragment.Contact stored(Activity a, String name) {
        Cursor c = query(SecretData.Contact.CONTENT_URI, "NAME = ?", name);
        c.moveToFirst();
        return ContactUtil.getContactFromFile(a, c.getString(c.getColumnIndex("PATH")), ((AuthActivity) a).getSecretKey());
    }

    @Test
    public void addAContactWithExtraFieldsAndChosenTypes() throws Exception {
        Home home = startHome();
        ContactAdd add = newContact(home);
        menu(add, string(R.string.menu_item_save));
        // Saving with an empty name field only warns and stores nothing.
        assertEquals(string(R.string.msg_warn_required_display_name), latestDialogMessage());

        value(add, R.id.contact_add_name_data_table, 0).setText("Ann");
        value(add, R.id.contact_add_phone_data_table, 0).setText("555-1");
        // Each pass adds a field and chooses entry 0, which this test expects to add a phone row.
        for (int i = 0; i < 2; i++) {
            add.onClickAddField(null);
            pick(0);
        }
        LinearLayout phones = table(add, R.id.contact_add_phone_data_table);
        // Three phone fields plus the two separators between them make 5 children.
        assertEquals(5, phones.getChildCount());
        value(add, R.id.contact_add_phone_data_table, 1).setText("555-2");
        FrameLayout third = (FrameLayout) phones.getChildAt(4).findViewById(R.id.contact_value_field);
        // The second child of the third field's value frame removes that field, leaving two fields
        // and one separator, which is 3 children.
        third.getChildAt(1).performClick();
        assertEquals(3, phones.getChildCount());
        // Opens the type chooser of the second phone (child 2) and picks entry 1, which is stored
        // as type 2 (checked below).
        phones.getChildAt(2).findViewById(R.id.contact_type).performClick();
        pick(1);
        // This added field lands in the email table as field 1, after the empty field 0.
        add.onClickAddField(null);
        pick(1);
        // The empty first email field is not stored, so this address comes back as emails.get(0).
        value(add, R.id.contact_add_email_data_table, 1).setText("ann@x");
        value(add, R.id.contact_add_address_data_table, 0).setText("1 Road");
        menu(add, string(R.string.menu_item_save));

        assertTrue(add.isFinishing());
        ContactDispFragment.Contact c = stored(home, "Ann");
        assertEquals(2, c.phones.size());
        assertEquals("555-2", c.phones.get(1).number);
        assertEquals(2, c.phones.get(1).type);
        assertEquals("ann@x", c.emails.get(0).mailAddress);
        assertEquals("1 Road", c.addresses.get(0).address);
        // No picture was chosen, so the stored contact has none.
        assertNull(c.photo);
        assertEquals(Arrays.asList("Ann"), names(home));
    }

    /** Native graphics, whose decoder refuses a file that is not a picture. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void aPickedPictureIsStoredShownAndRemovable() throws Exception {
        Home home = startHome();
        ContactAdd add = newContact(home);
        value(add, R.id.contact_add_name_data_table, 0).setText("Bob");
        add.findViewById(R.id.contact_add_img_pict).performClick();
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("image/*", gallery.getType());
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("p.png", 180, 120))));
        Bitmap shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.contact_add_img_pict)).getDrawable()).getBitmap();
        // The 180x120 pick is shown 90 wide, half its width.
        assertEquals(90, shown.getWidth());
        // An empty file handed back as a second pick is refused by the native decoder. The save
        // below still stores a photo, so the earlier picture is kept.
        File notAPicture = new File(add.getCacheDir(), "notes.txt");
        new FileOutputStream(notAPicture).close();
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
        menu(add, string(R.string.menu_item_save));
        assertNotNull(stored(home, "Bob").photo);

        // The home list row for the contact carries the picture as its icon.
        View row = dataList(home).getAdapter().getView(0, null, dataList(home));
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
        tap(home, "Bob");
        DispActivity disp = next(home, DispActivity.class);
        assertTrue(((ImageView) disp.findViewById(R.id.fragment_disp_contact_picture)).getDrawable() instanceof BitmapDrawable);

        // Editing and saving without touching the picture keeps it.
        menu(disp, string(R.string.menu_item_edit));
        ContactAdd edit = next(disp, ContactAdd.class);
        menu(edit, string(R.string.menu_item_save));
        assertNotNull(stored(home, "Bob").photo);
        // Starts the editor directly for row id 1, which is Bob's row in this test's fresh
        // database.
        edit = start(ContactAdd.class, new Intent().putExtra("item_id", 1));
        edit.onClickChangePicture(null);
        // Entry 1 of the change-picture chooser removes the picture, so after the save the photo
        // is null.
        pick(1);
        menu(edit, string(R.string.menu_item_save));
        assertNull(stored(home, "Bob").photo);
    }

    @Test
    public void anEditWhoseFileCannotBeWrittenKeepsTheStoredContact() throws Exception {
        Home home = startHome();
        long id = contact(home, "Eve", "name\tEve\nphone\t1\tnull\t555");
        // The id goes in as an int extra, the same way the editor is started elsewhere in these
        // tests.
        ContactAdd edit = start(ContactAdd.class, new Intent().putExtra("item_id", (int) id));
        File files = home.getFilesDir();
        // Moves the files directory aside and puts a plain file with the same name in its place,
        // so writes below the files directory fail during the save.
        File aside = new File(files.getParentFile(), "files.aside");
        assertTrue(files.renameTo(aside));
        assertTrue(files.createNewFile());
        menu(edit, string(R.string.menu_item_save));
        // Lets any pending work run before the directory is put back, so that work cannot see the
        // restored directory.
        idle();
        assertTrue(files.delete());
        assertTrue(aside.renameTo(files));
        // The failed save left Eve's earlier file readable with her original phone.
        assertEquals("555", stored(home, "Eve").phones.get(0).number);
    }

    /** The device's contacts, as the host's part. */
    public static class Contacts extends HostProvider {
        /**
         * Picks a canned cursor by URI path and ignores projection, selection and order. Paths
         * starting with /contacts yield the single contact 7 (Carol with her phonetic name), paths
         * containing phone or email yield two data rows, and any other path yields an empty
         * cursor. The /contacts test comes first, so a contact path that also contains "phone"
         * still gets the contact row. data1 holds the number or address and data2 the type; phone
         * type 3 is the one this test expects to be labelled work.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            MatrixCursor c;
            if (path.startsWith("/contacts")) {
                c = new MatrixCursor(new String[] {"_id", "display_name", "phonetic_name", "photo_thumb_uri"});
                c.addRow(new Object[] {7, "Carol", "karoru", null});
            } else if (path.contains("phone")) {
                c = new MatrixCursor(new String[] {"data1", "data2", "data3"});
                c.addRow(new Object[] {"555-7", 3, null});
                c.addRow(new Object[] {"555-8", 2, null});
            } else if (path.contains("email")) {
                c = new MatrixCursor(new String[] {"data1", "data2", "data3"});
                c.addRow(new Object[] {"carol@x", 2, null});
                c.addRow(new Object[] {"carol@y", 1, null});
            } else {
                c = new MatrixCursor(new String[] {"data1", "data2", "data3"});
            }
            return c;
        }
    }

    @Test
    public void importFromTheDevicesContacts() throws Exception {
        // Registers the fake under the contacts authority, so the app's resolver queries for
        // device contacts reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Home home = startHome();
        ContactAdd add = newContact(home);
        menu(add, string(R.string.menu_item_import));
        // Import starts an ACTION_PICK for a result, and the test answers it with contact 7's URI.
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // Name field 0 gets the display name and field 1 gets the phonetic name.
        assertEquals("Carol", value(add, R.id.contact_add_name_data_table, 0).getText().toString());
        assertEquals("karoru", value(add, R.id.contact_add_name_data_table, 1).getText().toString());
        menu(add, string(R.string.menu_item_save));
        ContactDispFragment.Contact c = stored(home, "Carol");
        // Rows keep the cursor's order: the first phone and mail become index 0, the second index
        // 1.
        assertEquals("555-7", c.phones.get(0).number);
        assertEquals(string(R.string.label_contact_phone_type_work),
                ContactUtil.getPhoneTypeName(home, c.phones.get(0).type, c.phones.get(0).typeName));
        assertEquals("carol@x", c.emails.get(0).mailAddress);
        assertEquals("555-8", c.phones.get(1).number);
        assertEquals("carol@y", c.emails.get(1).mailAddress);
    }

    @Test
    public void aContactWithOnlyAMailOrAnAddressIsStoredUnderIt() throws Exception {
        Home home = startHome();
        ContactAdd add = newContact(home);
        value(add, R.id.contact_add_email_data_table, 0).setText("ann@x");
        menu(add, string(R.string.menu_item_save));
        add = newContact(home);
        value(add, R.id.contact_add_address_data_table, 0).setText("1 Road");
        menu(add, string(R.string.menu_item_save));
        // With no name, a contact is listed under its mail or address. "1 Road" sorts before
        // "ann@x" because digits sort before letters.
        assertEquals(Arrays.asList("1 Road", "ann@x"), names(home));
    }

    /**
     * Taps the named row and returns the DispActivity that the tap started.
     */
    static DispActivity view(Home home, String name) {
        tap(home, name);
        return next(home, DispActivity.class);
    }

    /**
     * Writes the contact's plain text, tab-separated lines as these tests spell them,
     * AES-encrypted with Home's key into a private local file (mode 0) named after the contact. It
     * then inserts a root-folder row whose PATH is that file name and returns the new row id.
     */
    static long contact(Home home, String name, String file) throws Exception {
        LocalFileUtil.write(home, name, com.m2.util.CipherUtil.encryptAes(file.getBytes(), home.getSecretKey()), 0);
        return insert(SecretData.Contact.CONTENT_URI, "NAME", name, "FOLDER_ID", 0, "PATH", name);
    }

    @Test
    public void callAndMailOpenTheirAppsOrWarn() throws Exception {
        Home home = startHome();
        contact(home, "Dan", "name\tDan\nphone\t2\tnull\t555-1\nphone\t1\tnull\t555-2\nemail\t1\tnull\tdan@x");
        DispActivity disp = view(home, "Dan");
        View call = disp.findViewById(R.id.fragment_disp_contact_btn_call);
        // With two phones, call first asks which phone to use. Entry 1 dials the second phone,
        // 555-2.
        call.performClick();
        assertEquals(string(R.string.dialog_title_select_phone), shadowOf(latestDialog()).getTitle());
        pick(1);
        Intent dial = shadowOf(disp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-2", dial.getDataString());

        // With a single address, mail starts a mailto intent without asking.
        disp.findViewById(R.id.fragment_disp_contact_btn_mail).performClick();
        assertEquals("mailto:dan@x", shadowOf(disp).getNextStartedActivity().getDataString());

        // From here started intents must resolve to a known activity, so with no mail app the
        // display screen shows its warning instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        disp.findViewById(R.id.fragment_disp_contact_btn_mail).performClick();
        assertEquals(string(R.string.msg_warn_required_send_activity_not_found), latestDialogMessage());
    }

    @Test
    public void exportAndDeleteAContactWithItsFiles() throws Exception {
        Home home = startHome();
        contact(home, "Eve", "name\tEve\nphone\t2\tnull\t555-9\npicture\tEve.picture");
        // The companion picture file holds a serialized bitmap encrypted with the same key.
        LocalFileUtil.write(home, "Eve.picture", com.m2.util.CipherUtil.encryptAes(
                com.m2.util.SerializeUtil.toByteArray(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)), home.getSecretKey()), 0);
        DispActivity disp = view(home, "Eve");
        menu(disp, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        File file = new File(Environment.getExternalStorageDirectory(), "Safe Box/expt/Eve");
        // The exported text is plain, and the picture line is left out.
        assertEquals("name\tEve\nphone\t2\tnull\t555-9\n", new String(com.m2.util.FileUtil.read(file)));

        menu(disp, string(R.string.menu_item_delete));
        press(AlertDialog.BUTTON_POSITIVE);
        // Delete removes the row along with both the contact file and its picture file.
        assertEquals(0, count(SecretData.Contact.CONTENT_URI, null));
        assertFalse(home.getFileStreamPath("Eve").exists());
        assertFalse(home.getFileStreamPath("Eve.picture").exists());
    }
}
