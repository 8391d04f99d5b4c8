/*
 * Maps one TEXT_DATA row: a text item's folder and name, both required, and its content as an
 * optional BLOB.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

import java.io.Serializable;

@Table(name = "TEXT_DATA")
public class TextData implements Serializable {
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String FOLDER_ID = "FOLDER_ID";
    @Column(type = ColumnType.INTEGER, name = FOLDER_ID, notNull = true, unique = true)
    public Integer folderId;

    public static final String NAME = "NAME";
    @Column(type = ColumnType.TEXT, name = NAME, notNull = true, unique = true)
    public String name;

    public static final String DATA = "DATA";
    /**
     * Unlike the other columns, this one has no notNull flag, so a row may exist with no content.
     */
    @Column(type = ColumnType.BLOB, name = DATA)
    public byte[] data;

    /**
     * Same folder-then-name binding as the other item tables.
     */
    public static final String EXIST_WHERE = FOLDER_ID + " = ? AND " + NAME + " = ?";
}
