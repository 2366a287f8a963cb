/*
 * Keeps the notes for books in t_book_booknote. Each row has a local id, a bookId, the note
 * content and a serverId that ties it to a server copy. Reads return column maps from
 * BaseDao.findList, null when nothing matches, and updates and single deletes address a note by
 * its local id. Sync state is read from serverid: findListNoServerid treats -1 as not yet synced,
 * and DeleteByServerid removes rows with any value above -1.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 批注(笔记)操作数据库
 * 
 */
public class BookNoteDao {
	private String table = "t_book_booknote";
	private BaseDao dao = null;

	public BookNoteDao(Context context) {
		dao = new BaseDao(context);
	}

	/**
	 * 增加笔记
	 * 
	 * @param book
	 */
	public void add(Map<String, Object> book) {
		// Every key becomes a column name and every value is stored as its toString text, with
		// null turned into "". The map's keys must therefore match the table's columns.
		ContentValues cv = new ContentValues();
		for (String key : book.keySet()) {
			Object obj = book.get(key);
			if (obj == null) {
				obj = "";
			}
			String value = obj.toString();
			cv.put(key, value);
		}
		dao.add(table, "", cv);
	}
	
	/**
	 * 获取某书籍某页的笔记
	 * 
	 * @param bookId
	 *            书籍ID
	 * @param pageNum
	 *            页数
	 * @return
	 */
	public List<Map<String, Object>> findPageNumList(String bookId,
			String pageNum) {
		// pageNum is bound as a string, like every rawQuery argument.
		String sql = "select * from "
				+ table
				+ " where bookId = ? and pageNum = ?";
		return dao.findList(sql, bookId, pageNum);
	}

	/**
	 * 获取书籍的所有笔记
	 * 
	 * @param bookId
	 *            书籍ID
	 * @return 书籍的所有笔记
	 */
	public List<Map<String, Object>> findList(String bookId) {
		String sql = "select * from "
				+ table
				+ " where bookId = ? order by id desc";
		return dao.findList(sql, bookId);
	}

	/**
	 * 更新笔记xml数据
	 * 
	 * @param bookdaoId
	 *            笔记ID
	 * @param contextXml
	 *            笔记内容xml数据
	 */
	public void updata(String bookdaoId, String contextXml) {
		ContentValues values = new ContentValues();
		values.put("context", contextXml);
		// Only the context column changes; the row is found by its local id.
		dao.update(table, values, "id = ?", bookdaoId);

	}
	
	/**
	 * 更新笔记的id
	 * 
	 * @param bookdaoId
	 *            笔记ID
	 * @param serverId
	 *            笔记serverId
	 */
	public void updataServerId(String bookdaoId, String serverId) {
		ContentValues values = new ContentValues();
		values.put("serverId", serverId);
		dao.update(table, values, "id = ?", bookdaoId);

	}
	
	public void updataannotationIndex(String bookdaoId, String annotationIndex) {
		ContentValues values = new ContentValues();
		values.put("annotationIndex", annotationIndex);
		dao.update(table, values, "id = ?", bookdaoId);

	}

	public void delete(String bookdaoId) {
		dao.delete(table, "id = ?", bookdaoId);
	}
	
	public void deleteByNoteId(String bookId,String noteId) {
		// Matches notes whose context contains NoteID="<noteId>" with a space on each side.
		// Example: noteId 7 gives the pattern % NoteID="7" %, which does not match NoteID="17".
		dao.delete(table, "bookId = ? and context like ?", bookId,"% NoteID=\"" + noteId +"\" %");
	}
	
	public void deleteAll(String bookId){
		dao.delete(table, "bookId = ?", bookId);
	}
	
	public void DeleteByServerid(String bookId){
		// Keeps only notes with serverid -1 or lower, the ones findListNoServerid treats as not
		// yet synced.
		dao.delete(table, "bookId = ? and serverid > -1", bookId);
	}

	public List<Map<String, Object>> findlatestTime(String bookId) {
		// Only notes that already have a lastSyncTime, newest local id first.
		String sql = "select * from "
				+ table
				+ " where bookId = ? and lastSyncTime is not null order by id desc";
		return dao.findList(sql, bookId);
	}
	
	/**
	 * 删除重复的笔记
	 * 相同的标注索引和内容  视为重复的笔记
	 * @param bookId
	 * @param annotationIndex
	 * @param context
	 * @return true:有重复的笔记，已经被删除，false:没有重复的笔记
	 */
	public boolean deleteDuplicateNotes(String bookId,String annotationIndex,String context) {
		// Only notes with serverId above 0 count as duplicates, matched on the exact
		// annotationIndex and context text.
		String sql = "select * from " + table
				+ " where bookId = ? and annotationIndex = ? and context = ? and serverId > 0";
		List<Map<String, Object>> list = dao.findList(sql, bookId,annotationIndex,context);
		// findList returns null for no match, so a null here is the no-duplicate case. With
		// several matches only the first row returned is deleted, and with no order by that is
		// whichever row SQLite yields first.
		if(list != null) {
			delete(list.get(0).get("id").toString());
			return true;
		}
		return false;
	}
	
	/**
	 * 根据serverid获取某本书的笔记
	 * @param bookId
	 * @param Serverid
	 * @return
	 */
	public List<Map<String, Object>> findListByServerid(String bookId,String Serverid) {
		String sql = "select * from "
				+ table
				+ " where bookId = ? and serverid = ?";
		return dao.findList(sql, bookId,Serverid);
	}

	/**
	 * 获取某本书所有尚未与服务器同步的笔记
	 * @param bookId
	 * @return
	 */
	public List<Map<String, Object>> findListNoServerid(String bookId) {
		String sql = "select * from "
				+ table
				+ " where bookId = ? and serverid = -1";
		return dao.findList(sql, bookId);
	}

	/**
	 * 获取指定书籍带标注索引的批注，按id倒序
	 * @param bookId
	 * @return
	 */
	public List<Map<String, Object>> findBookNoteMaxId(String bookId) {
		// Returns every matching row, not just the largest id; the first element holds the highest
		// id.
		String sql = "select * from "
				+ table
				+ " where bookId = ? and annotationIndex is not null order by id desc";
		return dao.findList(sql, bookId);
	}
}
