/*
 * Maps one LOG_DATA row: date-time, lock and result values stored as text, plus an integer
 * hierarchy value, with every column required.
 */
package com.obtabex.safebox.data;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Table;

@Table(name = "LOG_DATA")
public class LogData {
    public static final String _ID = "_id";
    @Column(type = ColumnType.INTEGER, name = _ID, notNull = true, primaryKey = true)
    public Integer _id;

    public static final String DATE_TIME = "DATE_TIME";
    @Column(type = ColumnType.TEXT, name = DATE_TIME, notNull = true)
    public String dateTime;

    public static final String LOCK = "LOCK";
    @Column(type = ColumnType.TEXT, name = LOCK, notNull = true)
    public String lock;

    public static final String HIERARCHY = "HIERARCHY";
    /**
     * Every column here is declared notNull, so a row must supply all four values or violate the
     * declared constraints.
     */
    @Column(type = ColumnType.INTEGER, name = HIERARCHY, notNull = true)
    public Integer hierarchy;

    public static final String RESULT = "RESULT";
    @Column(type = ColumnType.TEXT, name = RESULT, notNull = true)
    public String result;
}
