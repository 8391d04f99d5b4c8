/*
 * Maps plain data objects to SQLite rows by reflection on fields that carry the Column annotation,
 * inside an SQLiteOpenHelper subclass. getValues turns an object's annotated fields into
 * ContentValues for insert and update. getColumns gives the projection for select, and get builds
 * a new object from a cursor's current row, which getData and getDataList apply to one row or to
 * all rows. Table names always come from SqliteUtil.getTableName on a class, so a data class
 * stands for its table throughout. The select methods return open cursors that the caller must
 * close and then map.
 */
package com.m2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.m2.util.AndroidUtil;
import com.m2.util.SqliteUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DBアクセスのサポート機能群\n
 * 任意のデータ定義を{@link Column}にてアノテーションを付け、追加・更新・取得が直感的に行えるようにする。
 */
public abstract class DataBase extends SQLiteOpenHelper {
	/** TAG */
	public static final String TAG = DataBase.class.getSimpleName();
	/** _id対応フィールド名 */
	public static final String _ID = "_ID";
	
	/** フラグのオンに使用する定数 {@value} */
	public static final String FLG_ON = "1";
	/** フラグのオフに使用する定数 {@value} */
	public static final String FLG_OFF = "0";
	
	/** Integerの0を示す定数 */
	public static final Integer NUM_ZERO = 0;
	
	/** コンテキスト */
	private Context mContext;
	
	
	/**
	 * ソートのDESCを設定するメソッド。
	 * @param orderBy ソート対象の列名
	 * @return orderBy 降順指定に修正したものを返します。
	 */
	public static String orderByDesc(String orderBy) {
		// String.valueOf turns a null name into "null", so null gives "null DESC"; "date" gives
		// "date DESC".
		orderBy = new StringBuilder(String.valueOf(orderBy)).append(" DESC").toString();
		return orderBy;
	}
	
	/**
	 * ソートのASCを設定するメソッド。
	 * @param orderBy ソート対象の列名
	 * @return orderBy 昇順指定に修正したものを返します。
	 */
	public static String orderByAsc(String orderBy) {
		// Same as orderByDesc: "date" gives "date ASC".
		orderBy = new StringBuilder(String.valueOf(orderBy)).append(" ASC").toString();
		return orderBy;
	}

	/**
	 * カーソルの全行からデータのリストを取得する。
	 * @param tableCls 接続するDBエンティティ
	 * @param cur 取得元のカーソル
	 * @return tableCls or curがnullの場合はnullを返します。
	 */
	public static <T> List<T> getDataList(Class<T> tableCls, Cursor cur) {
		// Rows are read from the cursor's current position onward, so a cursor still before its
		// first row yields one object per row, in cursor order. A cursor with no rows yields an
		// empty list, not null. The cursor is not closed here.
		List<T> dataList = null;
		if (tableCls != null && cur != null) {
			dataList = new ArrayList<T>();
			while(cur.moveToNext()) {
				dataList.add(get(tableCls, cur));
			}
		}
		return dataList;
	}
	
	/**
	 * moveToFirst rewinds the cursor whatever its position, and the cursor is left open.
	 */
	public static <T> T getData(Class<T> tableCls, Cursor cur) {
		T data = null;
		if (tableCls != null && cur != null) {
			// Only the first row is mapped; a cursor with no rows gives null.
			if (cur.moveToFirst()) {
				data = get(tableCls, cur);
			}
		}
		return data;
	}
	
	/**
	 * {@link ContentValues}を作成します。
	 */
	protected static ContentValues getValues(Object data) {
		// Only fields declared directly on the object's own class are read, not inherited ones,
		// and a column named _id in any letter case is skipped, so the result never holds an _id
		// key.
		ContentValues values = new ContentValues();
		Field[] fields = data.getClass().getDeclaredFields();
		String colName = null;
		ColumnType type = null;
		try {
			for (int i=0; i < fields.length; i++) {
				Column c = fields[i].getAnnotation(Column.class);
				if (c == null) {
					continue;
				}
				colName = c.name();
				if (colName.equalsIgnoreCase("_id")) {
					continue;
				}
				
				type = c.type();
				// Field.get is called without setAccessible, so a non-public annotated field
				// throws IllegalAccessException, which is wrapped below.
				Object obj = fields[i].get(data);
				switch (type) {
				case INTEGER:
					Integer valueInt = null;
					if (obj != null) {
						// Conversion goes through toString, so a Long 5 or the String "12" both
						// work. Non-numeric text throws NumberFormatException. A null field is put
						// as a null value.
						valueInt = Integer.valueOf(obj.toString());
					}
					values.put(colName, valueInt);
					break;
				case REAL:
					Float valueFloat = null;
					if (obj != null) {
						// Conversion goes through toString, so a Double 1.5 becomes the Float 1.5,
						// and wider values lose precision.
						valueFloat = Float.valueOf(obj.toString());
					}
					values.put(colName, valueFloat);
					break;
				case TEXT:
					String valueStr = null;
					if (obj != null) {
						// ContentValues are bound as parameters, so the text is stored as it is.
						valueStr = obj.toString();
					}
					values.put(colName, valueStr);
					break;
				case BLOB:
					byte[] valueByte = null;
					if (obj != null) {
						// Array.getLength and Array.getByte accept a byte array; a field holding
						// any other type throws IllegalArgumentException.
						int length = Array.getLength(obj);
						valueByte = new byte[length];
						for (int j=0; j < length; j++) {
							valueByte[j] = Array.getByte(obj, j);
						}
					}
					values.put(colName, valueByte);
					break;
				default:
					throw new IllegalArgumentException("サポートしていない型です。");
				}
			}
		} catch (Exception e) {
			// Every reflection or conversion failure reaches the caller as an unchecked
			// RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}
		return values;
	}
	
	/**
	 * Unlike getValues, this keeps _id, so selects return the row id too. It throws if the class
	 * declares no fields, and returns null rather than an empty array when no field is annotated;
	 * SQLiteDatabase.query treats a null projection as all columns.
	 */
	public static String[] getColumns(Class<?> dataCls) {
		if (dataCls == null) {
			throw new IllegalArgumentException("dataClassは必須です。");
		}
		
		Log.d(TAG, "[getColumns] " + dataCls.getName());
		Field[] fields = dataCls.getDeclaredFields();
		if(fields == null || fields.length == 0) {
			throw new IllegalArgumentException("フィールド定義が存在しないクラスです。 " + dataCls.getName());
		}
		
		int size = fields.length;
		List<String> colNameList = new ArrayList<String>();
		for(int i=0; i < size; i++) {
			Column col = fields[i].getAnnotation(Column.class);
			if (col == null) {
				continue;
			}
			colNameList.add(col.name());
		}
		
		String[] columns = null;
		if (colNameList.isEmpty() == false) {
			columns = new String[colNameList.size()];
			colNameList.toArray(columns);
		}
		
		return columns;
	}
	
	//*************************************************
	//★インスタンスメソッド群.
	//*************************************************
	/**
	 * コンストラクタ。
	 * @param context
	 * 	コンテキスト
	 * @param name
	 *  DB名
	 * @param factory
	 * 	カーソルファクトリー
	 * @param version
	 * 	version
	 */
	public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Kept for the debuggable check that insert makes before logging values.
		mContext = context;
	}
	
	/**
	 * テーブル作成。
	 * @param tableCls DBにテーブルを作成するクラス
	 * @param db SQLiteDatabase
	 */
	protected void createTable(Class<?> tableCls, SQLiteDatabase db) {
		Log.d(TAG, "[createTable] start");
		// Runs on the db passed in rather than on getWritableDatabase, so it can be called with
		// the handle that the helper's callbacks receive.
		String sql = SqliteUtil.getCreateTableSql(tableCls);
		db.execSQL(sql);
		Log.d(TAG, "[createTable] end");
	}
	
	/**
	 * cursorの現在行からデータを作っています。
	 * @param dataCls　データを作るクラス
	 * @param cur cursor
	 * @return dataCls<br/>T
	 */
	protected static <T> T get(Class<T> dataCls, Cursor cur) {
		T obj = null;
		try {
			// Needs an accessible no-argument constructor; otherwise the reflection error is
			// wrapped and thrown.
			obj = dataCls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		Field[] fields = dataCls.getDeclaredFields();
		try {
			for (int i=0; i < fields.length; i++) {
				
				Column c = fields[i].getAnnotation(Column.class);
				if (c == null) {
					continue;
				}
				
				// A column missing from the cursor, for example one left out of a narrower
				// projection, is skipped, and the field keeps the value the constructor gave it.
				int columnIndex = cur.getColumnIndex(c.name());
				if (columnIndex < 0) {
					continue;
				}
				
				ColumnType type = c.type();
				switch (type) {
				case TEXT:
					fields[i].set(obj, cur.getString(columnIndex));
					break;
				case INTEGER:
					// getInt gives an Integer that Field.set unboxes for an int field; a field of
					// another type, such as long, makes set throw IllegalArgumentException.
					fields[i].set(obj, cur.getInt(columnIndex));
					break;
				case REAL:
					fields[i].set(obj, cur.getFloat(columnIndex));
					break;
				case BLOB:
					fields[i].set(obj, cur.getBlob(columnIndex));
					break;
				default:
					throw new IllegalArgumentException("サポートしていない型です。");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		Log.d(TAG, "[get] return obj: " + obj);
		return obj;
	}
	
	/**
	 * DBから取得。
	 * @param tableCls select取得する対象のクラス
	 * @return
	 * 	select結果<br />
	 * 	{@link Cursor}
	 */
	public Cursor select(Class<?> tableCls) {
		// The projection from getColumns makes the cursor hold exactly the annotated columns,
		// which get maps back.
		return select(tableCls, getColumns(tableCls), null, null, null, null, null, null);
	}
	
	/**
	 * 
	 * @param tableCls select取得する対象のクラス
	 * @param selection
	 * @param selectionArgs
	 * @return
	 * 	select結果<br />
	 * 	{@link Cursor}
	 */
	public Cursor select(Class<?> tableCls, String selection, String[] selectionArgs) {
		return select(tableCls, getColumns(tableCls), selection, selectionArgs, null, null, null, null);
	}
	
	/**
	 * 
	 * @param tableCls
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor select(Class<?> tableCls, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) {
		// As with the shorter overloads, the projection comes from getColumns; only the other
		// query clauses are passed through.
		return select(tableCls, getColumns(tableCls), selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	/**
	 * 
	 * @param tableCls
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor select(Class<?> tableCls, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) {
		Log.d(TAG, "[select] start.");
		SQLiteDatabase readDb = null;
		Cursor cur = null;
		try {
			readDb = getReadableDatabase();
			cur = readDb.query(new StringBuilder(SqliteUtil.getTableName(tableCls)).toString(), 
					columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			Log.d(TAG, "[select] select count: " + cur.getCount());
		} finally {
			// The database stays open: the cursor reads from it as it moves, and the caller closes
			// the cursor.
			Log.d(TAG, "[select] end.");
		}
		return cur;
	}
	
	/**
	 * ローハンドラです。DBにたいしてSQL文を直接実行するメソッドです.
	 */
	public Cursor select(String sql, String[] selectionArgs) {
		// As in select above, the database stays open for the returned cursor.
		SQLiteDatabase readDb = getReadableDatabase();
		// Each ? in sql is bound in order from selectionArgs, so values need no quoting.
		Cursor cur = readDb.rawQuery(sql, selectionArgs);
		Log.d(TAG, "[selectRawQuery] count = " + cur.getCount());
		return cur;
	}
	
	public long insert(Object data) {
		// Columns come from getValues, so the row id is left for SQLite to assign.
		return insert(data, getValues(data));
	}
	
	/**
	 * Insertする。
	 * @param data insertするデータのオブジェクト（テーブルの特定に使用）
	 * @param values insertするデータ。
	 * @return 追加した行のID
	 */
	public long insert(Object data, ContentValues values) {
		Log.d(TAG, "[insert]");
		// Each key and value is logged only when AndroidUtil.isDebuggable returns true.
		if (AndroidUtil.isDebuggable(mContext)) {
			Set<Map.Entry<String, Object>> valueSet = values.valueSet();
			for (Iterator<Map.Entry<String, Object>> ite = valueSet.iterator(); ite.hasNext();) {
				Map.Entry<String, Object> e = ite.next();
				String key = e.getKey();
				// Reads the same value as e.getValue, looked up again by key.
				Object value = values.get(key);
				Log.d(TAG, "key="+key + ", value="+value);
			}
		}
		// insertOrThrow throws an SQLException when the insert fails instead of returning -1; on
		// success it returns the new row id.
		return getWritableDatabase().insertOrThrow(new StringBuilder(SqliteUtil.getTableName(data.getClass())).toString(), null, values);
	}
	
	public <T> int update(Class<T> tableCls, T data, String where, String[] whereArgs) {
		return update(tableCls, getValues(data), where, whereArgs);
	}
	
	public <T> int update(T data, String where, String[] whereArgs) {
		// The table follows the runtime class of data, not the static type T.
		return update(data.getClass(), getValues(data), where, whereArgs);
	
	}
	
	public <T> int update(T data) {
		// getFields returns public fields, inherited ones included, unlike getDeclaredFields in
		// getValues, so the _id field must be public to be found. If several annotated fields
		// match _ID, the last one read wins.
		Field[] fields = data.getClass().getFields();
		Number _id = null;
		for(Field field : fields) {
			Column col = field.getAnnotation(Column.class);
			if (col == null) {
				continue;
			}
			String name = col.name();
			Log.d(TAG, "[update] field.anotation.name: " + name);
			if(_ID.equalsIgnoreCase(name)) {
				try {
					_id = (Number) field.get(data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (_id == null) {
			throw new RuntimeException("_id列が存在しません。 " + data.getClass().getName());
		}
		// With _id 7 the where clause is "_ID = 7". The values never include _id, so only the
		// other columns change.
		return update(data.getClass(), getValues(data), _ID + " = " + _id, null);
	}
	
	/**
	 * 通常更新。
	 * @param tableCls
	 * @param data
	 * @return
	 */
	@Deprecated
	public <T> int update(Class<T> tableCls, T data) {
		// Any reflection error is only printed, so _id stays null and the method ends in a
		// RuntimeException without a message.
		Field[] fields = tableCls.getFields();
		Number _id = null;
		for(Field field : fields) {
			Column col = field.getAnnotation(Column.class);
			if (col == null) {
				continue;
			}
			String name = col.name();
			Log.d(TAG, "[update] field.anotation.name: " + name);
			if(_ID.equalsIgnoreCase(name)) {
				try {
					_id = (Number) field.get(data);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		if (_id == null) {
			throw new RuntimeException();
		}
		return update(tableCls, getValues(data), _ID + " = " + _id, null);
	}
	
	/**
	 * データのUpdate処理。
	 * @param tableCls
	 * @param values
	 * @param where
	 * @param whereArgs
	 * @return
	 */
	public <T> int update(Class<T> tableCls, ContentValues values, String where, String[] whereArgs) {
		Log.d(TAG, "[update] start.");
		// Returns the number of rows changed; a null where updates every row of the table.
		int count = getWritableDatabase().update(SqliteUtil.getTableName(tableCls), values, where, whereArgs);
		Log.d(TAG, "[update] update count: " + count);
		Log.d(TAG, "[update] end.");
		return count;
	}
	
	/**
	 * _idを指定してデータを削除する
	 */
	public int delete(Class<?> tableCls, Number _id) {
		// The id is written into the clause as text: 3 gives "_ID = 3". A null id gives "_ID =
		// null", which no row satisfies.
		return delete(tableCls, _ID + " = " + _id, null);
	}
	
	/**
	 * 対象の列をwhereでdeleteします。
	 * @param tableCls
	 * 	削除する対象データのクラス
	 * @param where
	 * 	{@link Cursor}
	 */
	public int delete(Class<?> tableCls, String where) {
		return delete(tableCls, where, null);
	}
	
	/**
	 * 
	 * @param tableCls
	 * 	削除する対象データのクラス
	 * @param where
	 * @param whereArgs
	 * 	{@link Cursor}
	 */
	public int delete(Class<?> tableCls, String where, String[] whereArgs) {
		Log.d(TAG, "[delete] start.");
		// A null where deletes every row and returns how many were removed.
		int count = getWritableDatabase().delete(SqliteUtil.getTableName(tableCls), where, whereArgs);
		Log.d(TAG, "[delete] delete count: " + count);
		Log.d(TAG, "[delete] end.");
		return count;
	}
	
	/**
	 * 存在チェック
	 * @param tableCls
	 * @param where
	 * @param whereArgs
	 * @return
	 */
	public boolean exist(Class<?> tableCls, String where, String[] whereArgs) {
		boolean exist = false;
		// Only the row id is fetched, because just the row count decides the result.
		String[] columns = { _ID };
		Cursor c = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			c = readDb.query(SqliteUtil.getTableName(tableCls), columns, where, whereArgs, null, null, null, null);
			int count = c.getCount();
			// True for one or more matching rows.
			exist = (count > 0) ? true : false;
			c.close();
		} finally {
			if (readDb != null) {
				// The database handle is closed in finally, whether or not the query throws.
				readDb.close();
			}
		}
		return exist;
	}
	
	/**
	 * Returns null when the cursor lacks the column; otherwise the value in the current row, so
	 * the cursor must already be on a row.
	 */
	protected Integer getInteger(Cursor cur, String colName) {
		Integer num = null;
		int colIndex = cur.getColumnIndex(colName);
		if (colIndex != -1) {
			num = cur.getInt(colIndex);
		}
		return num;
	}
	
	/**
	 * Same lookup as getInteger: null when the column is absent, otherwise the current row's text.
	 */
	protected String getString(Cursor cur, String colName) {
		String str = null;
		int colIndex = cur.getColumnIndex(colName);
		if (colIndex != -1) {
			str = cur.getString(colIndex);
		}
		return str;
	}
	
	/**
	 * Same lookup as getInteger: null when the column is absent, otherwise the current row's
	 * bytes.
	 */
	protected byte[] getBlob(Cursor cur, String colName) {
		byte[] blob = null;
		int colIndex = cur.getColumnIndex(colName);
		if (colIndex != -1) {
			blob = cur.getBlob(colIndex);
		}
		return blob;
	}
}
