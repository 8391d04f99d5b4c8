/*
 * Robolectric tests of Home: the root list's sort order and type icon, the log entry written when
 * the screen opens, folder navigation with back, the number-pad password gate with its failure
 * log, and the exit menu ending the session. type enters digits on the gate's buttons and presses
 * enter.
 */
package com.obtabex.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtabex.safebox.fragment.LogListFragment;
import com.obtabex.safebox.provider.SecretData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class HomeTest extends AppTestCase {

    /**
     * d - '0' maps a digit character to its button, so '7' picks index 7, btn_7; any non-digit
     * character indexes out of the array.
     */
    static void type(Home home, String digits) {
        View gate = home.findViewById(R.id.gate);
        for (char d : digits.toCharArray()) {
            gate.findViewById(new int[] {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5,
                    R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9}[d - '0']).performClick();
        }
        // Enter submits the digits, and idle lets the gate's result show.
        gate.findViewById(R.id.btn_ent).performClick();
        idle();
    }

    @Test
    public void startsWithTheRootListSortedByNameAndTheLog() {
        folder("Zeta", 0);
        long f = folder("alpha", 0);
        insert(SecretData.Text.CONTENT_URI, "NAME", "Memo", "FOLDER_ID", 0);
        insert(SecretData.Web.CONTENT_URI, "NAME", "Bank", "FOLDER_ID", 0);
        // This text sits inside alpha, so it is absent from the root list.
        insert(SecretData.Text.CONTENT_URI, "NAME", "inside", "FOLDER_ID", f);
        Home home = startHome();

        assertEquals(View.INVISIBLE, home.findViewById(R.id.gate).getVisibility());
        // Folders and items are sorted together and by case: uppercase names come before "alpha".
        assertEquals(Arrays.asList("Bank", "Memo", "Zeta", "alpha"), names(home));
        ListView list = dataList(home);
        // Row 1 is the text "Memo", whose type icon is ic_data_txt2.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_data_txt2, shadowOf(((ImageView) row.findViewById(R.id.item_type_icon)).getBackground()).getCreatedFromResId());

        LogListFragment log = fragment(home, LogListFragment.class);
        ListAdapter logs = log.getListView().getAdapter();
        assertEquals(1, logs.getCount());
        View logRow = logs.getView(0, null, log.getListView());
        // Opening without a password logs one row, shown with a trailing space after the result.
        assertEquals("Success ", ((TextView) logRow.findViewById(R.id.item_result)).getText().toString());
    }

    @Test
    public void folderTapListsItsContentsAndBackListsTheParent() {
        long f = folder("box", 0);
        long sub = folder("inner", f);
        insert(SecretData.Text.CONTENT_URI, "NAME", "deep", "FOLDER_ID", sub);
        Home home = startHome();
        tap(home, "box");
        assertEquals(Arrays.asList("inner"), names(home));
        // The action bar title follows the open folder.
        assertEquals("box", home.getActionBar().getTitle().toString());
        tap(home, "inner");
        assertEquals(Arrays.asList("deep"), names(home));

        // Each back goes up one level, and back at the root finishes Home.
        home.onBackPressed();
        assertEquals(Arrays.asList("inner"), names(home));
        assertEquals("box", home.getActionBar().getTitle().toString());
        home.onBackPressed();
        assertEquals(Arrays.asList("box"), names(home));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void passwordOpensTheGateAndAWrongOneIsLogged() {
        folder("secret", 0);
        setPassword("1234");
        Home home = startHome();
        View gate = home.findViewById(R.id.gate);
        assertEquals(View.VISIBLE, gate.getVisibility());
        // Nothing is listed while the gate is up.
        assertEquals(0, names(home).size());

        type(home, "99");
        ImageView first = (ImageView) ((android.view.ViewGroup) gate.findViewById(R.id.num_disp)).getChildAt(0);
        // After a wrong code, the first digit slot shows num_metal_e, and one Failed row is logged
        // with LOCK 0.
        assertEquals(R.drawable.num_metal_e, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(1, count(SecretData.Log.CONTENT_URI, "RESULT = ? AND LOCK = ?", "Failed", "0"));

        // The right code hides the gate, lists the root and logs one Success.
        type(home, "1234");
        assertEquals(View.INVISIBLE, gate.getVisibility());
        assertEquals(Arrays.asList("secret"), names(home));
        assertEquals(1, count(SecretData.Log.CONTENT_URI, "RESULT = ?", "Success"));
    }

    @Test
    public void exitEndsTheSession() throws Exception {
        setPassword("1");
        Home home = startHome();
        type(home, "1");
        menu(home, string(R.string.menu_item_exit));
        assertTrue(home.isFinishing());

        // A Home started after exit shows the gate again.
        Home again = startHome();
        assertEquals(View.VISIBLE, again.findViewById(R.id.gate).getVisibility());
    }
}
