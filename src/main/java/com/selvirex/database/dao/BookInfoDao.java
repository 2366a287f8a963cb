/*
 * Stores one row per book file in t_book_bookinfo, mostly addressed by its fileId column, and
 * reports download progress. Writes build ContentValues and hand them to a BaseDao; reads build
 * select statements and get column maps back from findOne or findList, which return null when
 * nothing matches. getBookState joins the stored row with the file on disk. It looks up the row by
 * id, builds the file path from filepath, the id and fileType, and compares downloadSize with
 * fileSize.
 */
package com.selvirex.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.selvirex.util.FileUtil;
import com.selvirex.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 下载文件的数据库操作
 */
public class BookInfoDao {
	/**
	 * The table name is spliced into every select statement built below.
	 */
	private String table = "t_book_bookinfo";
	/**
	 * Created in the constructor, so each BookInfoDao has its own BaseDao.
	 */
	private BaseDao dao = null;

	/** txt文件 */
	public static final int TYPE_FILETXT = 0;
	/** pdf文件 */
	public static final int TYPE_FILEPDF = 1;
	/** epub文件 */
	public static final int TYPE_FILEEPUB = 2;

	/** 未下载 */
	public static final int BOOK_STATE_NOTEXIST = 0;
	/** 下载没有完成 */
	public static final int BOOK_STATE_DOWNLOADING = 1;
	/** 下载完成 */
	public static final int BOOK_STATE_DOWNLOADED = 2;

	public BookInfoDao(Context context) {
		dao = new BaseDao(context);
	}

	/**
	 * 添加任务数据到数据库
	 * 
	 * @param bookId
	 *            文件id
	 * @param bookName
	 *            文件名
	 * @param coverPath
	 *            封面路径
	 * @param bookSize
	 *            文件大小
	 * @param downloadSize
	 *            下载完成大小
	 * @param path
	 *            路径
	 * @param fileType
	 *            文件类型
	 */
	public void add(String bookId, String bookName, String coverPath,
			long bookSize, long downloadSize, String path, String fileType, int pageNum, int totalPage, String author,int ChapterIndex,String lastreadTime) {
		// Keys here must match the table's column names. lastreadTime is stored from a String
		// here, while updateReadRecord and updateReadTime write it as a long.
		ContentValues values = new ContentValues();
		values.put("fileId", bookId);
		values.put("fileName", bookName);
		values.put("coverPath", coverPath);
		values.put("fileSize", bookSize);
		values.put("downloadSize", downloadSize);
		values.put("filepath", path);
		values.put("fileType", fileType);
		values.put("pageNum", pageNum);
		values.put("totalPage", totalPage);
		values.put("author", author);
		values.put("chapterindex", ChapterIndex);
		values.put("lastreadTime", lastreadTime);
		// values always holds twelve entries here, so the insert never needs the nullColumnHack
		// for an empty row.
		dao.add(table, "", values);
	}

	/**
	 * 修改文件下载大小
	 * 
	 * @param fileId
	 * @param downloadSize
	 */
	public void updateDownloadsize(String fileId, long downloadSize) {
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		// Updates every row whose fileId equals fileId; nothing changes if the id is unknown.
		dao.update(table, values, "fileId = ? ", fileId);
	}

	/**
	 * 修改文件总的大小
	 * 
	 * @param bookId
	 * @param bookSize
	 */
	public void updateFileSize(String bookId, long bookSize) {
		ContentValues values = new ContentValues();
		values.put("fileSize", bookSize);
		dao.update(table, values, "fileId = ? ", bookId);
	}

	public void updateReadRecord(String fileId, long lastreadTime, int pageNum, int totalPage, int ChapterIndex) {
		// Saves the reading position in one update: last read time, page, page count and chapter
		// index, all matched by fileId.
		ContentValues values = new ContentValues();
		values.put("lastreadTime", lastreadTime);
		values.put("pageNum", pageNum);
		values.put("totalPage", totalPage);
		values.put("chapterindex", ChapterIndex);
		dao.update(table, values, "fileId = ? ", fileId);
	}

	/**
	 * 根据bookId和type 更改阅读时间
	 * 
	 * @param bookId
	 * @param lastreadTime
	 */
	public void updateReadTime(String bookId, long lastreadTime, int type) {
		ContentValues values = new ContentValues();
		values.put("lastreadTime", lastreadTime);
		// Unlike the fileId-based updates, this matches on bookId, parent = -1 and type, with type
		// bound as text via String.valueOf.
		dao.update(table, values,
				"bookId = ? and parent = -1 and type = ?", bookId,
				String.valueOf(type));
	}

	/**
	 * 根据bookId和type 更改阅读页数
	 * 
	 * @param bookId
	 * @param strFileType
	 */
	public void updateReadPage(String bookId, int pageNum, String strFileType) {
		ContentValues values = new ContentValues();
		values.put("pageNum", pageNum);
		// strFileType is bound as given, while the int overload below converts its type with
		// String.valueOf before binding.
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?",
				bookId, strFileType);
	}

	/**
	 * 根据bookId和type 更改阅读页数
	 * 
	 * @param bookId
	 * @param pageNum
	 */
	public void updateReadPage(String bookId, int pageNum, int type) {
		ContentValues values = new ContentValues();
		values.put("pageNum", pageNum);
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?",
				bookId, String.valueOf(type));
	}

	/**
	 * 删除任务，根据文件id
	 * 
	 * @param bookId
	 *            文件id
	 */
	public void delete(String bookId) {
		// Removes every row carrying this fileId.
		dao.delete(table, "fileId = ? ", bookId);
	}

	/**
	 * 根据ids 获取文件列表
	 * 
	 * @param fileIds
	 * @return
	 */
	public List<Map<String, Object>> findListByIds(List<String> fileIds) {

		// 每个id用一个占位符绑定
		int idCount = fileIds == null ? 0 : fileIds.size();
		// One ? per id joined by commas. Example: three ids give "?,?,?", so the query reads in
		// (?,?,?) with the ids bound in list order. A null or empty list gives an empty IN list
		// and no arguments.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < idCount; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		// toArray keeps the list order, which matches the placeholder order.
		String[] ids = idCount == 0 ? new String[0] : fileIds.toArray(new String[idCount]);
		String sql = "select * from " + table
				+ " where fileId in (" + placeholders + ")";

		// findList returns null when no id matches.
		return dao.findList(sql, ids);
	}

	/**
	 * 根据ID获取一个任务项
	 * 
	 * @param fileId
	 *            　任务id
	 * @return 任务项
	 */
	public Map<String, Object> findOne(String fileId) {
		String sql = "select * from " + table
				+ " where fileId = ?";
		// Returns null when no row has this fileId; values keep their SQLite types through
		// BaseDao.getValue.
		return dao.findOne(sql, fileId);
	}

	/**
	 * 获取所有任务列表
	 * 
	 * @return 任务列表
	 */
	public List<Map<String, Object>> findList() {

		// Newest rows first, by descending id.
		String sql = "select * from " + table
				+ " order by id desc";

		return dao.findList(sql);
	}

	public List<Map<String, Object>> findListWithOrder(
			String order) {
		List<Map<String, Object>> list = null;
		// When isNoneBlank rejects order, this falls back to findList and its id desc order.
		// Otherwise order is appended verbatim after "order by", so it must be valid SQL such as
		// "fileName asc".
		if(!StringUtils.isNoneBlank(order)) {
			list = findList();
		} else {
			String sql= "select * from "+table+" order by " + order;
			list = dao.findList(sql);
		}

		return list;
	}

	/**
	 * 根据书籍ID获取它下载状态
	 * 
	 * @param bookId
	 *            文件id
	 * @param type
	 *            文件类型，是否已经下载到本地
	 * @return 下载状态
	 */
	public int getBookState(String bookId, int type) {
		// Starts as not downloaded and stays so when there is no row or the file is missing.
		int bookState = BOOK_STATE_NOTEXIST;
		Map<String, Object> map = findOne(bookId);

		if (null != map) {

			// The row must hold non-null filepath and fileType, or toString throws. Example:
			// filepath "books/", id "42", type "pdf" gives ROOT_PATH + "books/42.pdf".
			String path = FileUtil.ROOT_PATH + map.get("filepath").toString()
					+ bookId + "." + map.get("fileType").toString();

			File file = new File(path);
			// The file must exist before the sizes are compared at all.
			if (file.exists()) {
				// Parsing via toString works whether getValue stored the size as Integer or Long.
				// Example: downloadSize 1024 with fileSize 1024 gives BOOK_STATE_DOWNLOADED, while
				// 512 of 1024 gives BOOK_STATE_DOWNLOADING.
				long downloadSize = Long.valueOf(map.get("downloadSize")
						.toString());
				long bookSize = Long.valueOf(map.get("fileSize").toString());
				if (downloadSize == bookSize) {
					bookState = BOOK_STATE_DOWNLOADED;
				} else {
					bookState = BOOK_STATE_DOWNLOADING;
				}

			}
		}
		return bookState;
	}
}
