/*
 * Stores the signed-in user as the row with id 1 of t_sys_user through BaseDao. add deletes and
 * re-inserts that row, update changes it, logout removes it, and findOne and getToken read it
 * back.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

public class UserDao {
	private String table = "t_sys_user";
	private BaseDao dao = null;
	
	public UserDao(Context context) {
		dao = new BaseDao(context);
	}
	
	public void add(ContentValues values) {
		values.put("id", 1);
		logout();
		dao.add(table, "", values);
	}
	
	public void update(ContentValues values) {
		dao.update(table, values, "id = ?", "1");
	}
	
	public void logout() {
		dao.delete(table, "id = ?", "1");
	}
	
	public Map<String, Object> findOne() {
		return dao.findOne("select * from " + table + " where id = 1");
	}
	
	public Object getToken() {
		Map<String, Object> userdata = findOne();
		return userdata != null ? userdata.get("token") : null;
	}
	
	public boolean existUser() {
		// Counts every row in the table, not only the one with id 1.
		return dao.count("select count(id) from " + table) > 0 ? true : false;
	}
}
