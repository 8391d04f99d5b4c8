/*
 * Builds a CREATE TABLE statement from a class's @Table name and its own @Column fields, and
 * collects the unique columns into one trailing UNIQUE clause.
 */
package com.m2.util;

import com.m2.db.Column;
import com.m2.db.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link Table} と {@link Column} を付けたクラスから SQL を組み立てます。
 */
public final class SqliteUtil {

    private SqliteUtil() {
    }

    public static String getTableName(Class<?> tableCls) {
        Table table = tableCls.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException("@Tableがありません。 " + tableCls.getName());
        }
        return table.name();
    }

    public static String getCreateTableSql(Class<?> tableCls) {
        // Example: @Table T with fields A INTEGER primaryKey and B TEXT notNull unique gives
        // CREATE TABLE T (A INTEGER PRIMARY KEY, B TEXT NOT NULL, UNIQUE(B)).
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName(tableCls)).append(" (");
        List<String> uniques = new ArrayList<String>();
        String sep = "";
        // Only fields declared by this class are read, not inherited ones, and the column order
        // follows getDeclaredFields.
        for (Field field : tableCls.getDeclaredFields()) {
            Column col = field.getAnnotation(Column.class);
            if (col == null) {
                continue;
            }
            sql.append(sep).append(col.name()).append(' ').append(col.type().name());
            if (col.primaryKey()) {
                sql.append(" PRIMARY KEY");
            }
            if (col.notNull()) {
                sql.append(" NOT NULL");
            }
            if (col.unique()) {
                uniques.add(col.name());
            }
            sep = ", ";
        }
        if (!uniques.isEmpty()) {
            // Several unique columns form one combined constraint, so rows must differ in the
            // combination of those values, not in each value.
            sql.append(", UNIQUE(").append(android.text.TextUtils.join(", ", uniques)).append(')');
        }
        return sql.append(')').toString();
    }
}
