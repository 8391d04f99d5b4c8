/*
 * Annotated record mapped to the SAMPLE table, with an integer primary key, a required text name,
 * an integer age and a blob column.
 */
package com.m2;

import com.m2.db.Column;
import com.m2.db.ColumnType;
import com.m2.db.Data;
import com.m2.db.Table;

@Table(name="SAMPLE")
public class Sample extends Data {

    @Column(name="_ID", type=ColumnType.INTEGER, primaryKey=true)
    public long _id;

    @Column(name="NAME", type=ColumnType.TEXT, notNull=true)
    public String name;

    @Column(name="AGE", type=ColumnType.INTEGER)
    public int age;

    @Column(name="ENC", type=ColumnType.BLOB)
    public byte[] enc;
}
