/*
 * Maps one WEB_DATA row for a web account item: folder and name are required, while URL, memo,
 * mail address, login id, password and icon are optional. The URL and memo are TEXT; the mail
 * address, login id, password and icon are BLOBs, so callers pass them as byte arrays. EXIST_WHERE
 * binds the folder id first and the name second to test for a duplicate name within one folder.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

import java.io.Serializable;

@Table(name = "WEB_DATA")
public class WebData implements Serializable {
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String FOLDER_ID = "FOLDER_ID";
    @Column(type = ColumnType.INTEGER, name = FOLDER_ID, notNull = true, unique = true)
    public Integer folderId;

    public static final String NAME = "NAME";
    @Column(type = ColumnType.TEXT, name = NAME, notNull = true, unique = true)
    public String name;

    public static final String URL = "URL";
    @Column(type = ColumnType.TEXT, name = URL, notNull = false)
    public String url;

    public static final String MAIL_ADDRESS = "MAIL_ADDRESS";
    /**
     * Stored as bytes rather than text, unlike the URL beside it.
     */
    @Column(type = ColumnType.BLOB, name = MAIL_ADDRESS, notNull = false)
    public byte[] mailAddress;

    public static final String LOGIN_ID = "LOGIN_ID";
    @Column(type = ColumnType.BLOB, name = LOGIN_ID, notNull = false)
    public byte[] loginId;

    public static final String PASSWORD = "PASSWORD";
    @Column(type = ColumnType.BLOB, name = PASSWORD, notNull = false)
    public byte[] password;

    public static final String MEMO = "MEMO";
    @Column(type = ColumnType.TEXT, name = MEMO, notNull = false)
    public String memo;

    public static final String ICON = "ICON";
    @Column(type = ColumnType.BLOB, name = ICON, notNull = false)
    public byte[] icon;

    public static final String EXIST_WHERE = FOLDER_ID + " = ? AND " + NAME + " = ?";
}
