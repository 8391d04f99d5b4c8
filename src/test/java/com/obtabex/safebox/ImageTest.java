/*
 * Robolectric tests of the image editor and display. A new item shows a 14-digit default name, a
 * picture is required, the picture is stored scaled to the display width with a square thumbnail,
 * a duplicate name is refused, the list and display show the picture and dragging pans a tall one,
 * an edit replaces files only when another picture is picked, and export and delete work. Helpers
 * start ImageAdd by class name with an item_id, answer its GET_CONTENT picker with a generated
 * PNG, read an image's PATH, and decrypt stored bitmaps. The free flavour is checked to refuse
 * image adds with a pro warning.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.m2.util.CipherUtil;
import com.m2.util.LocalFileUtil;
import com.m2.view.M2ImageView;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Test;

import java.io.File;

public class ImageTest extends AppTestCase {

    /** Starts ImageAdd as the edit path does, by its class name. */
    static ImageAdd imageAdd(Activity from, int itemId) {
        // item_id 0 opens a new item, and 1 opens the first stored row in these tests.
        Intent intent = new Intent().putExtra("item_id", itemId).setClassName(from, "com.obtabex.safebox.ImageAdd");
        return start(ImageAdd.class, intent);
    }

    static void pickPicture(ImageAdd add, int width, int height) throws Exception {
        menu(add, string(R.string.menu_item_import));
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The file name carries the size, e.g. pick100x50.png, so picks of different sizes never
        // overwrite each other.
        File file = ContactTest.picture("pick" + width + "x" + height + ".png", width, height);
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Adds an image with a picture of the given size, as ImageAdd saves it. */
    static void addImage(Home home, String name, int width, int height) throws Exception {
        ImageAdd add = imageAdd(home, 0);
        ((EditText) add.findViewById(R.id.image_add_edit_name)).setText(name);
        pickPicture(add, width, height);
        menu(add, string(R.string.menu_item_save));
    }

    /**
     * moveToFirst is not checked, so a missing name fails at getString.
     */
    static String path(String name) {
        Cursor c = query(SecretData.Image.CONTENT_URI, "NAME = ?", name);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("PATH"));
    }

    static Bitmap stored(Activity a, String file) throws Exception {
        // Decrypts the local file with the activity's key and decodes it, giving null if the bytes
        // are not a picture.
        byte[] data = CipherUtil.decryptAes(LocalFileUtil.read(a, file), ((AuthActivity) a).getSecretKey());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void freeFlavourOffersThePro() throws Exception {
        Home home = startHome();
        // Entry 3 of the add list only warns in the free flavour and starts no activity.
        TextWebTest.add(home, 3);
        assertEquals(string(R.string.msg_warn_pro_function), latestDialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void addAnImage() throws Exception {
        Home home = startHome();
        ImageAdd add = imageAdd(home, 0);
        String name = ((EditText) add.findViewById(R.id.image_add_edit_name)).getText().toString();
        // The default name is 14 digits.
        assertTrue(name.matches("[0-9]{14}"));
        menu(add, string(R.string.menu_item_save));
        assertEquals(string(R.string.msg_warn_required_image), latestDialogMessage());

        pickPicture(add, 100, 50);
        menu(add, string(R.string.menu_item_save));
        assertTrue(add.isFinishing());
        String path = path(name);
        // The 100x50 pick is stored scaled to the display width.
        assertEquals(add.getWindowManager().getDefaultDisplay().getWidth(), stored(add, path).getWidth());
        Bitmap thumbnail = stored(add, path + ".thumbnail");
        // The thumbnail is always square.
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());

        ImageAdd second = imageAdd(home, 0);
        ((EditText) second.findViewById(R.id.image_add_edit_name)).setText(name);
        pickPicture(second, 10, 10);
        menu(second, string(R.string.menu_item_save));
        // A second image with the same name is refused, so one row remains.
        assertEquals(string(R.string.msg_warn_exist_name), latestDialogMessage());
        assertEquals(1, count(SecretData.Image.CONTENT_URI, null));
    }

    @Test
    public void listAndViewShowTheImageAndDraggingMovesATallOne() throws Exception {
        Home home = startHome();
        addImage(home, "tall", 50, 400);

        View row = dataList(home).getAdapter().getView(0, null, dataList(home));
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
        tap(home, "tall");
        DispActivity disp = next(home, DispActivity.class);
        M2ImageView picture = (M2ImageView) disp.findViewById(R.id.fragment_disp_image_picture);
        assertNotNull(picture.getDrawable());

        // Drags up from y 300 to 200 in 20-pixel steps; a negative Y translation means the tall
        // image moved up.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int y = 280; y >= 200; y -= 20) {
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MTRANS_Y] < 0);
    }

    @Test
    public void editReplacesTheFilesOnlyWhenAnotherPictureIsPicked() throws Exception {
        Home home = startHome();
        addImage(home, "pic", 30, 30);
        String first = path("pic");

        // Renaming without a new pick keeps the same PATH.
        ImageAdd keep = imageAdd(home, 1);
        ((EditText) keep.findViewById(R.id.image_add_edit_name)).setText("renamed");
        menu(keep, string(R.string.menu_item_save));
        assertEquals(first, path("renamed"));

        Thread.sleep(2);
        ImageAdd change = imageAdd(home, 1);
        pickPicture(change, 40, 20);
        menu(change, string(R.string.menu_item_save));
        String second = path("renamed");
        assertFalse(first.equals(second));
        // A new pick gets a new PATH and deletes the old picture and thumbnail.
        assertFalse(home.getFileStreamPath(first).exists());
        assertFalse(home.getFileStreamPath(first + ".thumbnail").exists());
        // The 40x20 pick keeps its ratio of 2.0, within 0.05.
        assertEquals(2.0, stored(home, second).getWidth() / (double) stored(home, second).getHeight(), 0.05);
        assertTrue(home.getFileStreamPath(second + ".thumbnail").exists());
    }

    @Test
    public void exportAndDeleteAnImage() throws Exception {
        Home home = startHome();
        addImage(home, "photo", 20, 20);
        String path = path("photo");
        tap(home, "photo");
        DispActivity disp = next(home, DispActivity.class);
        menu(disp, string(R.string.menu_item_export));
        press(AlertDialog.BUTTON_POSITIVE);
        // Export writes the picture as a decodable PNG named after the image under Safe Box/expt.
        File file = new File(Environment.getExternalStorageDirectory(), "Safe Box/expt/photo.png");
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));

        menu(disp, string(R.string.menu_item_delete));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(SecretData.Image.CONTENT_URI, null));
        // Delete removes the row along with the picture and thumbnail files.
        assertFalse(home.getFileStreamPath(path).exists());
        assertFalse(home.getFileStreamPath(path + ".thumbnail").exists());
    }
}
