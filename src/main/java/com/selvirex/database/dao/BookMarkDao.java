package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 书签操作数据库. pageNum is a character offset for TXT books and a page number for PDF books.
 */
public class BookMarkDao {
	private String table = "t_book_bookmark";
	private BaseDao dao = null;

	public BookMarkDao(Context context) {
		dao = new BaseDao(context);
	}

	/**
	 * 增加书签: keys bookId, createTime, pageNum and content, each stored as text.
	 */
	public void add(Map<String, Object> bookmark) {
		ContentValues cv = new ContentValues();
		for (String key : bookmark.keySet()) {
			Object obj = bookmark.get(key);
			cv.put(key, obj == null ? "" : obj.toString());
		}
		dao.add(table, "", cv);
	}

	/**
	 * 获取书籍的所有书签, oldest first; null when the book has none.
	 */
	public List<Map<String, Object>> find(String bookId) {
		String sql = "select * from " + table + " where bookId = ? order by id";
		return dao.findList(sql, bookId);
	}

	/**
	 * 获取书籍某页的书签, or null.
	 */
	public Map<String, Object> findOne(String bookId, String pageNum) {
		String sql = "select * from " + table + " where bookId = ? and pageNum = ?";
		return dao.findOne(sql, bookId, pageNum);
	}

	public void delete(String id) {
		dao.delete(table, "id = ?", id);
	}
}
