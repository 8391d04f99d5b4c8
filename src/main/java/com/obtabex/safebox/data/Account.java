/*
 * Maps one row of the Account table through the com.m2.db annotations: each public constant is the
 * column name its annotation uses, so queries stay in step with the fields by referring to the
 * constants. Flags and dates are kept as TEXT, the key as a BLOB and the fail count as an INTEGER;
 * only the lockout and login dates may be null.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

@Table(name = "Account")
public class Account {
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String HASH = "HASH";
    @Column(type = ColumnType.TEXT, name = HASH, notNull = true)
    public String hash;

    /**
     * Column name and field name differ here, so selections must use this constant.
     */
    public static final String SOLT = "SOLT";
    @Column(type = ColumnType.TEXT, name = SOLT, notNull = true)
    public String salt;

    public static final String SECRET_KEY = "SECRET_KEY";
    @Column(type = ColumnType.BLOB, name = SECRET_KEY, notNull = true)
    public byte[] secretKey;

    public static final String LOCK_FLG = "LOCK_FLG";
    @Column(type = ColumnType.TEXT, name = LOCK_FLG, notNull = true)
    public String lockFlg;

    public static final String LOCKOUT_DATE = "LOCKOUT_DATE";
    @Column(type = ColumnType.TEXT, name = LOCKOUT_DATE, notNull = false)
    public String lockoutDate;

    public static final String AUTH_FLG = "AUTH_FLG";
    @Column(type = ColumnType.TEXT, name = AUTH_FLG, notNull = true)
    public String authFlg;

    public static final String LOGIN_DATE = "LOGIN_DATE";
    @Column(type = ColumnType.TEXT, name = LOGIN_DATE, notNull = false)
    public String loginDate;

    public static final String FAIL_COUNT = "FAIL_COUNT";
    @Column(type = ColumnType.INTEGER, name = FAIL_COUNT, notNull = true)
    public Integer failCount;
}
