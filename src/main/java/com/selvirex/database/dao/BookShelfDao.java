/*
 * Reads and writes shelf entries in t_book_bookshelf for callers that pass rows as maps whose keys
 * match the column names. Single inserts go through addData and ContentValues. Lists go through
 * addAllData, which compiles one INSERT and runs it for every map inside a single BaseDao
 * transaction. The remaining methods pass where clauses, values or SQL straight to BaseDao.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架数据操作
 */
public class BookShelfDao {
	private String table = "t_book_bookshelf";

	
	private BaseDao bookBaseDao;
	public BookShelfDao(Context context) {
		// The field is always null at this point, so every BookShelfDao creates its own BaseDao.
		if (bookBaseDao == null) {
			bookBaseDao = new BaseDao(context);
		}

	}
	
	public void addData(HashMap<String,Object>item)
	{
		
		ContentValues values = new ContentValues();
		// Every key must be present or toString throws, and numeric text must parse or valueOf
		// throws, in both cases before anything is inserted.
		int itemid = Integer.valueOf(item.get("id").toString());
		String itemname = item.get("itemname").toString();
		String itempath = item.get("itempath").toString();
		String itemcover = item.get("itemcover").toString();
		// Unlike addAllData, which always stores "-1", the check value is copied from the map.
		String itemcheck = item.get("itemcheck").toString();		
		int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
		int itemtype = Integer.valueOf(item.get("itemType").toString());
		int itemmaxpage = Integer.valueOf(item.get("itemmaxpage").toString());
		int itemcurpage = Integer.valueOf(item.get("itemcurpage").toString());	
		long itemlen = Long.valueOf(item.get("itemlen").toString());
		int itemnotecount = Integer.valueOf(item.get("itemnotecount").toString());
		String itemreadtime = item.get("itemreadtime").toString();		
		
		values.put("id", itemid);
		values.put("itemname", itemname);
		values.put("itempath", itempath);
		values.put("itemcover",itemcover);
		values.put("itemcheck", itemcheck);
		values.put("itemparentid", itemparentid);
		values.put("itemType", itemtype);
		values.put("itemmaxpage", itemmaxpage);
		values.put("itemcurpage", itemcurpage);
		values.put("itemlen",itemlen);
		values.put("itemnotecount",itemnotecount);
		values.put("itemreadtime",itemreadtime);
		
		bookBaseDao.add(table, "", values);
	}
	
	public void addAllData(List<HashMap<String,Object>> itemlist) {
		// The column order must match the bind order in BaseDao.addslist, which binds by position,
		// not by name.
		String sql = "INSERT INTO " + table
				+ " (id,itemname,itempath,itemcover,itemcheck,itemparentid,itemType,itemmaxpage,itemcurpage,itemlen,itemnotecount,itemreadtime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		bookBaseDao.addslist(sql, itemlist);
	}
	
	public void deleteData(String whereClause, String[] whereArgs)
	{
		bookBaseDao.delete(table, whereClause, whereArgs);
	}
	
	public void deleteAllData(){
		// Also resets the table's AUTOINCREMENT counter; see BaseDao.deleteall.
		bookBaseDao.deleteall(table);	
	}
	
	public void updateData(ContentValues values, String whereClause, String[] whereArgs)
	{
		bookBaseDao.update(table,values, whereClause,whereArgs);		
	}
	
	public List<HashMap<String,Object>> getDataList(String selection, String[] selectionArgs)
	{		
		// Values come back as strings, with SQL NULL as "".
		return	bookBaseDao.getDataList(table, selection, selectionArgs);
	}
	
	public Map<String,Object> getDataone(String selection,String... selectionArgs)
	{		
		// selection is run by findOne as a complete SQL statement, not as a where clause on this
		// table; returns null when no row matches.
		return	bookBaseDao.findOne(selection, selectionArgs);
	}
	
	public int queryInt(String sql){
		return bookBaseDao.queryInt(sql);
	}
}
