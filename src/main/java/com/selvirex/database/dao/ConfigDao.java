/*
 * Reads the app's one system configuration row from t_sys_config through the shared base DAO,
 * taking whichever row the query yields first.
 */
package com.selvirex.database.dao;

import android.content.Context;

import java.util.Map;

public class ConfigDao {
	private String table = "t_sys_config";
	private BaseDao dao = null;

	public ConfigDao(Context context) {
		dao = new BaseDao(context);
	}

	/**
	 * Returns null when no configuration row exists.
	 */
	public Map<String, Object> findOne() {
		return dao.findOne("select * from " + table + " limit 1");
	}
}
