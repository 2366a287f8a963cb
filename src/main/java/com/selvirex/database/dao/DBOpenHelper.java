/*
 * Defines and opens one SQLite file, data.db, holding the app's users, books, bookshelf, reader
 * settings, config, menus, guides, servers, bookmarks and notes. getInstance hands every caller
 * one shared helper. The SQLiteOpenHelper base runs onCreate only when the file does not yet
 * exist, and that call creates all ten tables in one pass. Most of the public string constants
 * name columns of t_book_bookshelf, so other code can build queries and ContentValues for that
 * table.
 */
package com.selvirex.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DBNAME = "data.db";

    /**
     * Schema version passed to the base class; onUpgrade does nothing, so raising this number
     * alone leaves existing tables unchanged.
     */
    private static final int VERSION = 1;


    /**
     * Bookshelf column names follow; ITEMID refers to the plain integer id column, not the
     * autoincrement _id key of that table.
     */
    public static final String ITEMID = "id";

    public static final String PARENTID = "itemparentid";

    public static final String ITEMNAME = "itemname";

    public static final String ITEMPATH = "itempath";

    public static final String ITEMTYPE = "itemType";


    public static final String ITEMLEN = "itemlen";

    public static final String ITEMCOVER = "itemcover";

    public static final String ITEIMPORTED = "itemimported";

    public static final String ITEMCHECK = "itemcheck";


    public static final String ITEMMAXPAGE = "itemmaxpage";

    public static final String ITEMCURPAGE = "itemcurpage";

    public static final String ITEMNOTECOUNT = "itemnotecount";

    public static final String ITEMREADTIME = "itemreadtime";

    public static final String PAGEID = "pageId";

    /**
     * Shared helper, created on the first getInstance call and then returned to every later
     * caller.
     */
    private static DBOpenHelper instance = null;

    private DBOpenHelper(Context ctx) {
        super(ctx, DBNAME, null, VERSION);
    }

    public static DBOpenHelper getInstance(Context ctx) {
        if (instance == null) {
            // Passing the application context keeps the long-lived singleton from holding on to
            // whichever Activity or Service called first.
            instance = new DBOpenHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UserDao reads and writes only the row with id 1 in this table.
        db.execSQL("create table t_sys_user (id integer primary key autoincrement," +
                "name text, photoPath text, phone text, email text, descn text,token text)");
        db.execSQL("create table t_book_bookinfo(id integer primary key autoincrement, fileId text, fileName text, coverPath text,fileSize integer, " +
                "downloadSize integer, filepath text, fileType text, pageNum integer, totalPage integer, author text, lastreadTime integer, chapterindex integer)");
        // The bookshelf table has _id as its key and a separate id column, so item ids stored here
        // need not be unique.
        db.execSQL("create table t_book_bookshelf(_id integer primary key autoincrement, id integer , itemname text , itempath text, itemcover text, itemcheck text , " +
                "itemparentid integer , itemType integer, itemmaxpage integer, itemcurpage integer, itemlen integer, itemnotecount integer, itemreadtime text)");
        db.execSQL("create table t_txt_settings(id integer primary key autoincrement, fontSize text, font text, color text, style text, background text, " +
                "mode text, viewtype text, filetype text, brightness text)");
        db.execSQL("create table t_sys_config(id integer primary key autoincrement, learnName text, learnUrl text, aboutUs text, titleBgColor text, titleBgImageUrl text, " +
                "titleBgImagePath text, startImageUrl text, startImagePath text, loginImageUrl text, loginImagePath text, name text, server text, orgType text, syncTime integer)");
        db.execSQL("create table t_sys_menus(id integer primary key autoincrement, name text, image text, path text, url text, displayIndex integer,  " +
                "syncTime integer)");
        db.execSQL("create table t_sys_guides(id integer primary key autoincrement,  image text, path text)");
        db.execSQL("create table t_sys_server(id integer primary key autoincrement, province text, city text, area text, name text, server text, syncTime integer)");
        // Page numbers, times and ids are stored as text in the bookmark and note tables, unlike
        // the integer columns of the book tables.
        db.execSQL("create table t_book_bookmark(id integer primary key autoincrement, bookId text, createTime text, pageNum text, content text)");
        db.execSQL("create table t_book_booknote(id integer primary key autoincrement, annotationIndex text, lastSyncTime text, bookId text, pageNum text, serverId text, context text, type text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
