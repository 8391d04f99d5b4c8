/*
 * Checks the annotation-driven database on a sample table and on the app's own database: insert,
 * select, mapping rows to objects, update, delete, ordering, and reading large rows.
 */
package com.m2.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.m2.Sample;
import com.m2.SampleDatabase;
import com.obtabex.safebox.AppTestCase;
import com.obtabex.safebox.data.Account;
import com.obtabex.safebox.data.SafeBoxDb;
import com.obtabex.safebox.data.TextData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class DataBaseTest extends AppTestCase {

    @Test
    public void sampleTableFromAnnotatedClass() {
        SampleDatabase db = new SampleDatabase(RuntimeEnvironment.getApplication());
        Sample s = new Sample();
        s.name = "it's";
        s.age = 3;
        s.enc = new byte[] {1, 2};
        // insert returns the new row id, which is used below to select that row.
        long id = db.insert(s);

        Cursor c = db.select(Sample.class, "_ID = ?", new String[] {Long.toString(id)});
        // getData maps the cursor's row to a new Sample; the quote inside the name must come back
        // unchanged.
        Sample read = DataBase.getData(Sample.class, c);
        c.close();
        assertEquals("it's", read.name);
        assertTrue(db.exist(Sample.class, "NAME = ?", new String[] {"it's"}));
        assertEquals(3, read.age);
        assertArrayEquals(new byte[] {1, 2}, read.enc);

        read.age = 4;
        assertEquals(1, db.update(read));
        assertTrue(db.exist(Sample.class, "AGE = ?", new String[] {"4"}));
        assertEquals(1, db.delete(Sample.class, id));
        // A null selection matches every row, so false here means the table is empty.
        assertFalse(db.exist(Sample.class, null, null));
        c = db.select(Sample.class, "_ID = ?", new String[] {Long.toString(id)});
        // With no row to read, getData returns null.
        assertNull(DataBase.getData(Sample.class, c));
        c.close();
    }

    /** The rows fill more than one cursor window, so the cursor reads from the database as it moves. */
    @Test
    public void selectedRowsReadPastTheFirstWindow() {
        SampleDatabase db = new SampleDatabase(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            Sample s = new Sample();
            s.name = "s" + i;
            // Four blobs of 700 KiB make about 2.7 MiB of rows, read once through the class-based
            // select and once through raw SQL.
            s.enc = new byte[700 * 1024];
            db.insert(s);
        }
        Cursor c = db.select(Sample.class);
        assertEquals(4, DataBase.getDataList(Sample.class, c).size());
        c.close();
        c = db.select("SELECT * FROM SAMPLE", null);
        assertEquals(4, DataBase.getDataList(Sample.class, c).size());
        c.close();
    }

    @Test(expected = android.database.SQLException.class)
    public void sampleNameIsNotNull() {
        // A Sample with no fields set must be refused by the database with an SQLException.
        new SampleDatabase(RuntimeEnvironment.getApplication()).insert(new Sample());
    }

    @Test
    public void safeBoxDbReadsTheProvidersTables() {
        SafeBoxDb db = new SafeBoxDb(RuntimeEnvironment.getApplication());
        Cursor c = db.select(Account.class);
        Account account = DataBase.getData(Account.class, c);
        c.close();
        // An Account row is present without this test inserting one, and its secret key is 16
        // bytes long.
        assertEquals(16, account.secretKey.length);

        TextData t = new TextData();
        t.name = "a";
        t.folderId = 2;
        // The same object is inserted twice with different names, which gives two rows.
        db.insert(t);
        t.name = "b";
        db.insert(t);
        // Sorting by NAME in descending order puts "b" first.
        c = db.select(TextData.class, null, null, null, null, DataBase.orderByDesc("NAME"), null);
        List<TextData> list = DataBase.getDataList(TextData.class, c);
        c.close();
        assertEquals("b", list.get(0).name);
        assertEquals(2, list.size());
        t = list.get(0);
        t.name = "c";
        // update(Class, data) changes exactly one row, the one read back first.
        assertEquals(1, db.update(TextData.class, t));
    }
}
