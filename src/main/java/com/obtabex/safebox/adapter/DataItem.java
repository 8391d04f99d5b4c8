/*
 * Holds the fields of one list entry for any item kind; copy() returns a new instance with every
 * field assigned, and the icon array is shared by reference.
 */
package com.obtabex.safebox.adapter;

/**
 * 使い回しクラス。
 *
 */
public class DataItem {
    public int folderId;
    public Integer _id;
    public String name;
    public Type type;
    public byte[] icon;
    public String path;

    public DataItem copy() {
        DataItem copy = new DataItem();
        copy.folderId = folderId;
        copy._id = _id;
        copy.name = name;
        copy.type = type;
        copy.icon = icon;
        copy.path = path;
        return copy;
    }

}
