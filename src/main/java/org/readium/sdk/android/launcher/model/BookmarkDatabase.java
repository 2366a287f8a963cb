/*
 * Keeps EPUB bookmarks in one SQLite table through a process-wide helper. initInstance builds the
 * helper on the application context, and getInstance returns it, or null before any initInstance.
 * getBookmarks and addBookmark open the database on demand through SQLiteOpenHelper.
 */
package org.readium.sdk.android.launcher.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The EPUB bookmarks of every book, by book name. ContainerList calls initInstance before any reader
 * screen calls getInstance.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
	private static BookmarkDatabase instance;
	private final Context context;

	private BookmarkDatabase(Context context) {
		super(context, "bookmarks.db", null, 1);
		this.context = context;
	}

	/** Once per application (a new one, as in a new process, gets a new helper). */
	public static void initInstance(Context context) {
		// The comparison is with the application context the helper holds; a different application
		// object replaces the helper.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BookmarkDatabase(context.getApplicationContext());
		}
	}

	public static BookmarkDatabase getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; the autoincrement _id gives the
		// insertion order getBookmarks sorts by.
		db.execSQL("create table bookmarks (_id integer primary key autoincrement, bookname text, title text, idref text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Bookmark> getBookmarks(String bookName) {
		List<Bookmark> list = new ArrayList<Bookmark>();
		Cursor c = getReadableDatabase().rawQuery("select title, idref from bookmarks where bookname=? order by _id",
				new String[] {bookName});
		// With no matching rows the list stays empty; each Bookmark takes bookName from the
		// argument, not from the row.
		while (c.moveToNext()) {
			list.add(new Bookmark(bookName, c.getString(0), c.getString(1)));
		}
		c.close();
		return list;
	}

	public void addBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("bookname", bookmark.getBookName());
		values.put("title", bookmark.getTitle());
		values.put("idref", bookmark.getIdref());
		// Bookmarking the same item twice stores two rows.
		getWritableDatabase().insert("bookmarks", null, values);
	}
}
