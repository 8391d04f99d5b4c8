/*
 * Maps one Folder row: its own id, the id of the folder holding it, and its name, all required.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

import java.io.Serializable;

@Table(name = "Folder")
public class Folder implements Serializable{
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String PARENT_FOLDER_ID = "PARENT_FOLDER_ID";
    @Column(type = ColumnType.INTEGER, name = PARENT_FOLDER_ID, notNull = true, unique = true)
    public Integer parentFolderId;

    public static final String NAME = "NAME";
    @Column(type = ColumnType.TEXT, name = NAME, notNull = true, unique = true)
    public String name;

    /**
     * Binds the parent folder id then the name, e.g. {"0", "Work"} finds a folder named Work under
     * parent 0.
     */
    public static final String EXIST_WHERE = PARENT_FOLDER_ID + " = ? AND " + NAME + " = ?";
}
