/*
 * Turns database records into DataItem list entries and gathers the contents of one folder.
 * getSavedDataList first queries folders whose parent is the given id, then text rows in that
 * folder. It reads each cursor into typed objects with DataBase.getDataList and passes each list
 * through convertDataItem. The result lists folders first and texts after, each in cursor order,
 * and nothing here sorts it.
 */
package com.obtabex.safebox.util;

import android.content.Context;
import android.database.Cursor;

import com.m2.db.DataBase;
import com.obtabex.safebox.adapter.DataItem;
import com.obtabex.safebox.adapter.Type;
import com.obtabex.safebox.data.ContactData;
import com.obtabex.safebox.data.Folder;
import com.obtabex.safebox.data.ImageData;
import com.obtabex.safebox.data.SafeBoxDb;
import com.obtabex.safebox.data.TextData;
import com.obtabex.safebox.data.WebData;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {
    /**
     * Converts each element in iteration order through the single-item overload, so the result
     * keeps the input's size and order. One element of an unsupported type aborts the whole call
     * with that overload's exception.
     */
    public static <T> List<DataItem> convertDataItem(List<T> dataList) {
        List<DataItem> list = new ArrayList<DataItem>();
        DataItem item = null;
        for (T data : dataList) {
            item = convertDataItem(data);
            list.add(item);
        }
        return list;
    }

    /**
     * Picks a branch by the runtime class of t. Each branch copies id and name and sets the
     * matching Type tag; web data also copies its icon, and contact and image data copy their
     * path.
     */
    public static <T> DataItem convertDataItem(T t) {
        DataItem item = new DataItem();
        if (t instanceof TextData) {
            final TextData data = (TextData) t;
            item._id = data._id.intValue();
            item.name = data.name;
            item.type = Type.TEXT;
            item.folderId = data.folderId;
        } else if (t instanceof WebData) {
            final WebData data = (WebData) t;
            item._id = data._id;
            item.name = data.name;
            item.type = Type.WEB_ACCOUNT;
            item.folderId = data.folderId;
            item.icon = data.icon;
        } else if (t instanceof ContactData) {
            final ContactData data = (ContactData) t;
            item._id = data._id;
            item.name = data.name;
            item.type = Type.CONTACT;
            item.folderId = data.folderId;
            item.path = data.path;
        } else if (t instanceof ImageData) {
            final ImageData data = (ImageData) t;
            item._id = data._id;
            item.name = data.name;
            item.type = Type.IMAGE;
            item.folderId = data.folderId;
            item.path = data.path;
        } else if (t instanceof Folder) {
            final Folder data = (Folder) t;
            item._id = data._id;
            item.name = data.name;
            item.type = Type.FOLDER;
            // With a null parent, folderId keeps the value DataItem gave it.
            if (data.parentFolderId != null) {
                item.folderId = data.parentFolderId;
            }
        } else {
            // A null t also lands here, because instanceof is false for null, and getClass then
            // throws NullPointerException instead.
            throw new IllegalArgumentException("対応していない型です。 t:"
                    + t.getClass().getName());
        }
        return item;
    }

    public static List<DataItem> getSavedDataList(Context context, int folderId) {
        String whereClause = null;
        String[] whereArgs = null;
        Cursor cur = null;

        List<DataItem> items = new ArrayList<DataItem>();
        final SafeBoxDb db = new SafeBoxDb(context);

        whereClause = "PARENT_FOLDER_ID = ?";
        // Both queries below use this same argument array, so both filter on the same folder id.
        whereArgs = new String[] { Integer.toString(folderId) };
        cur = db.select(Folder.class, whereClause, whereArgs);
        List<Folder> folderList = DataBase.getDataList(Folder.class, cur);
        // Each cursor is closed after its rows become objects and before the next query opens
        // another cursor.
        cur.close();
        items.addAll(convertDataItem(folderList));

        // text rows keep their folder in FOLDER_ID
        whereClause = "FOLDER_ID = ?";
        cur = db.select(TextData.class, whereClause, whereArgs);
        List<TextData> textDataList = DataBase.getDataList(TextData.class, cur);
        cur.close();
        items.addAll(convertDataItem(textDataList));

        return items;
    }
}
