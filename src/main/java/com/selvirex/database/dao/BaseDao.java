/*
 * Thin helper over one writable SQLite database taken from DBOpenHelper, on which the book DAOs
 * here build. Writes go straight to insert, update or delete, or to one compiled statement run
 * inside a transaction. Reads run raw SQL and turn each row into a column-name map through
 * getValue, so values keep their SQLite types. findOne, findList and findByColumnName return null
 * when the query yields no row, while getDataList returns an empty list and reads every value as a
 * string. Each instance opens its database in the constructor and holds it for all later calls.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDao {

	/**
	 * Set once in the constructor and used by every method; never reassigned.
	 */
	private SQLiteDatabase db;
	private DBOpenHelper helper;

	public BaseDao(Context context) {

		// The helper comes from getInstance, and getWritableDatabase is called once here so reads
		// and writes share the same handle.
		helper = DBOpenHelper.getInstance(context);
		db = helper.getWritableDatabase();
	}

	public void add(String table, String nullColumnHack, ContentValues values) {
		// The row id returned by insert is not passed back to the caller; nullColumnHack is handed
		// through unchanged.
		db.insert(table, nullColumnHack, values);
	}

	/**
	 * The sql must have twelve placeholders in this bind order: id, name, path, cover, check,
	 * parentid, type, maxpage, curpage, len, notecount, readtime. Every map needs all these keys
	 * and numeric values must parse (len as long, the others as int), or the loop throws before
	 * the commit and the transaction is rolled back, so none of the list is stored.
	 */
	public void addslist(String sql, List<HashMap<String, Object>> itemlist) {
		db.beginTransaction(); // 手动设置开始事务
		// Compiled once and reused for every item; each pass rebinds all twelve slots, and
		// clearBindings resets them before the next row.
		SQLiteStatement stat = db.compileStatement(sql);
		try {
			for (int i = 0; i < itemlist.size(); i++) {
				HashMap<String, Object> item = itemlist.get(i);
				int itemid = Integer.valueOf(item.get("id").toString());
				String itemname = item.get("itemname").toString();
				String itempath = item.get("itempath").toString();
				String itemcover = item.get("itemcover").toString();
				// The check value is never read from the map; every row stored by this method gets
				// "-1".
				String itemcheck = "-1";
				int itemparentid = Integer
						.valueOf(item.get("itemparentid").toString());
				int itemtype = Integer.valueOf(item.get("itemType").toString());
				int itemmaxpage = Integer.valueOf(item.get("itemmaxpage")
						.toString());
				int itemcurpage = Integer.valueOf(item.get("itemcurpage")
						.toString());
				long itemlen = Long.valueOf(item.get("itemlen").toString());
				int itemnotecount = Integer
						.valueOf(item.get("itemnotecount").toString());
				String itemreadtime = item.get("itemreadtime").toString();
				stat.bindLong(1, itemid);
				stat.bindString(2, itemname);
				stat.bindString(3, itempath);
				stat.bindString(4, itemcover);
				stat.bindString(5, itemcheck);
				stat.bindLong(6, itemparentid);
				stat.bindLong(7, itemtype);
				stat.bindLong(8, itemmaxpage);
				stat.bindLong(9, itemcurpage);
				stat.bindLong(10, itemlen);
				stat.bindLong(11, itemnotecount);
				stat.bindString(12, itemreadtime);
				stat.execute();
				stat.clearBindings();
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			// The statement is closed before the transaction ends, on success and on exception
			// alike.
			stat.close();
			db.endTransaction(); // 处理完成
		}
	}

	public void update(String table, ContentValues values, String whereClause,
			String... whereArgs) {
		// whereArgs bind to the ? marks in whereClause in order; the count of changed rows is not
		// returned.
		db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Only the first row is read and any further rows are ignored; returns null, not an empty map,
	 * when the query yields nothing.
	 */
	public Map<String, Object> findOne(String sql, String... args) {
		Map<String, Object> map = null;
		Cursor cursor = db.rawQuery(sql, args);
		if (cursor.moveToNext()) {
			map = new HashMap<String, Object>();
			String columnNames[] = cursor.getColumnNames();
			for (String col : columnNames) {
				getValue(map, cursor, col);
			}

		}
		cursor.close();
		return map;
	}

	/**
	 * Each row becomes a fresh map keyed by column name. An empty result returns null rather than
	 * an empty list, so callers must null-check before iterating; BookNoteDao.deleteDuplicateNotes
	 * relies on this.
	 */
	public List<Map<String, Object>> findList(String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			String columnNames[] = cursor.getColumnNames();
			for (String col : columnNames) {
				getValue(map, cursor, col);
			}
			list.add(map);
		}
		cursor.close();
		if (list.size() == 0)
			list = null;
		return list;
	}

	/**
	 * Unlike findList, every value is read with getString, so numbers arrive as text and SQL NULL
	 * becomes "". All columns are selected with no ordering, and an empty list, not null, comes
	 * back when nothing matches.
	 */
	public List<HashMap<String, Object>> getDataList(String table,
			String selection, String[] selectionArgs) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Cursor cur = db.query(false, table, null, selection, selectionArgs,
				null, null, null, null);
		int cols_len = cur.getColumnCount();
		while (cur.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < cols_len; i++) {
				String cols_name = cur.getColumnName(i);
				String cols_values = cur.getString(cur
						.getColumnIndex(cols_name));
				if (cols_values == null) {
					cols_values = "";
				}
				map.put(cols_name, cols_values);
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * Reads column 0 of the first row as an int; the query must return at least one row.
	 */
	public int queryInt(String sql) {
		Cursor mCursor = db.rawQuery(sql, null);
		mCursor.moveToNext();
		return mCursor.getInt(0);
	}

	public void delete(String table, String whereClause, String... whereArgs) {
		db.delete(table, whereClause, whereArgs);
	}

	/**
	 * Removes every row, then resets this table's entry in sqlite_sequence so the next
	 * AUTOINCREMENT id starts again at 1. The table name is joined into both statements as text.
	 */
	public void deleteall(String table) {
		String sql = "DELETE FROM " + table + ";";
		db.execSQL(sql);
		sql = "update sqlite_sequence set seq=0 where name='" + table + "'";
		db.execSQL(sql);
	}

	/**
	 * Reads column 0 of the first row as a long, as for select count(*); no row gives 0.
	 */
	public long count(String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		long count = 0;
		if (cursor.moveToNext()) {
			count = cursor.getLong(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * INTEGER columns come back as Integer, or as Long when the value does not fit in an int
	 * (times in milliseconds, sizes past 2 GiB), and FLOAT as Float, so callers must cast to
	 * those types. NULL keeps the key with a null value.
	 */
	private void getValue(Map<String, Object> map, Cursor cursor, String col) {
		int index = cursor.getColumnIndex(col);
		// The type is checked per cell, so the same column can yield different Java types across
		// rows.
		int fieldtype = cursor.getType(index);
		switch (fieldtype) {
		case Cursor.FIELD_TYPE_NULL:
			map.put(col, null);
			break;
		case Cursor.FIELD_TYPE_INTEGER:
			long value = cursor.getLong(index);
			// The (Object) cast keeps the conditional from promoting both branches to long;
			// without it every INTEGER would be boxed as Long. Example: 42 survives the int
			// round-trip and is stored as Integer, while 3000000000 does not and stays Long.
			map.put(col, value == (int) value ? (Object) (int) value : value);

			break;
		case Cursor.FIELD_TYPE_FLOAT:
			map.put(col, cursor.getFloat(index));
			break;
		case Cursor.FIELD_TYPE_STRING:
			map.put(col, cursor.getString(index));
			break;
		case Cursor.FIELD_TYPE_BLOB:
			map.put(col, cursor.getBlob(index));
			break;
		// Any other type code adds no key for the column.
		default:
			break;
		}
	}

	/*
	 * 根据列名只获取对应列的list
	 */
	public List<String> findByColumnName(String sql, String... args) {
		// Only column 0 of each row is collected, read as a string; an empty result returns null.
		Cursor cursor = db.rawQuery(sql, args);
		List<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		if (list.size() == 0)
			list = null;
		return list;
	}
}
