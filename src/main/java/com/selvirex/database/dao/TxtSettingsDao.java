package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

/**
 * TXT reader settings, one row per file type (column filetype; "0" is the TXT reader's row).
 */
public class TxtSettingsDao {
	private String table = "t_txt_settings";
	private BaseDao dao = null;

	public TxtSettingsDao(Context context) {
		dao = new BaseDao(context);
	}

	public void add(String fontSize, String font, String color, String style, String background,
			String mode, String viewtype, String filetype, String brightness) {
		ContentValues cv = new ContentValues();
		cv.put("fontSize", fontSize);
		cv.put("font", font);
		cv.put("color", color);
		cv.put("style", style);
		cv.put("background", background);
		cv.put("mode", mode);
		cv.put("viewtype", viewtype);
		cv.put("filetype", filetype);
		cv.put("brightness", brightness);
		dao.add(table, "", cv);
	}

	/**
	 * The settings row of this file type, or null when there is none yet.
	 */
	public Map<String, Object> getSettings(String filetype) {
		return dao.findOne("select * from " + table + " where filetype = ?", filetype);
	}

	/**
	 * Writes the given columns (column name to value) of this file type's row.
	 */
	public void update(Map<String, String> values, String filetype) {
		ContentValues cv = new ContentValues();
		for (String key : values.keySet()) {
			cv.put(key, values.get(key));
		}
		dao.update(table, cv, "filetype = ?", filetype);
	}
}
