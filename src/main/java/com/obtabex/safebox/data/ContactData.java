/*
 * Maps one CONTACT_DATA row: a contact item's folder, its name and a stored path, all required.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

import java.io.Serializable;

@Table(name = "CONTACT_DATA")
public class ContactData implements Serializable {
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String FOLDER_ID = "FOLDER_ID";
    @Column(type = ColumnType.INTEGER, name = FOLDER_ID, notNull = true, unique = true)
    public Integer folderId;

    public static final String NAME = "NAME";
    @Column(type = ColumnType.TEXT, name = NAME, notNull = true, unique = true)
    public String name;

    public static final String PATH = "PATH";
    @Column(type = ColumnType.TEXT, name = PATH, notNull = true)
    public String path;

    /**
     * Selection for an existence check; bind the folder id first and the name second, e.g. {"3",
     * "Home"} matches a row in folder 3 named Home.
     */
    public static final String EXIST_WHERE = FOLDER_ID + " = ? AND " + NAME + " = ?";
}
