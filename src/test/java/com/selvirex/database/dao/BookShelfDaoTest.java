/*
 * Checks BookShelfDao's shelf storage: a whole-list rewrite with deleteAllData and addAllData, and
 * reading rows back with getDataList and getDataone. It also covers updates to single columns, and
 * checks that a failing addAllData leaves the table empty and still usable.
 */
package com.selvirex.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import org.robolectric.RuntimeEnvironment;
import com.selvirex.func.SelviRex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookShelfDaoTest {

    /**
     * Each item gets book and cover paths built from its name and id; the other arguments are the
     * same for all items.
     */
    private static HashMap<String, Object> item(int id, String name, int parent) {
        return new SelviRex(RuntimeEnvironment.getApplication()).newitemdata(id, name, "/books/" + name + ".txt",
                "/covers/" + id + ".png", "1", parent, 1, 10, 3, 2048, 0, "00.00");
    }

    /** The shelf's save: the whole list rewritten in its order, selection marks dropped, read back as strings. */
    @Test
    public void rewriteKeepsOrderAndDropsSelection() {
        BookShelfDao dao = new BookShelfDao(RuntimeEnvironment.getApplication());
        // This row must vanish in the rewrite, which the null lookup of id 1 below confirms.
        dao.addData(item(1, "old", 0));
        List<HashMap<String, Object>> shelf = new ArrayList<>();
        shelf.add(item(7, "second", -1));
        shelf.add(item(3, "first", 7));
        dao.deleteAllData();
        dao.addAllData(shelf);

        List<HashMap<String, Object>> rows = dao.getDataList(null, null);
        assertEquals(2, rows.size());
        // getDataList returns values as strings, so id 7 reads as "7"; the first row is the first
        // list entry, not the lowest id.
        assertEquals("7", rows.get(0).get("id"));
        assertEquals("first", rows.get(1).get("itemname"));
        assertEquals("7", rows.get(1).get("itemparentid"));
        assertEquals("-1", rows.get(1).get("itemcheck"));

        ContentValues progress = new ContentValues();
        progress.put("itemcurpage", 9);
        dao.updateData(progress, "id=?", new String[] {"3"});
        // getDataone keeps the column's number type here: the Integer 9, not "9".
        assertEquals(9, dao.getDataone("select * from t_book_bookshelf where id=?", "3").get("itemcurpage"));
        assertNull(dao.getDataone("select * from t_book_bookshelf where id=?", "1"));

        // book details read a stored size past 2 GiB as it was saved
        progress.put("itemlen", 3000000000L);
        dao.updateData(progress, "id=?", new String[] {"3"});
        assertEquals("3000000000", dao.getDataone("select * from t_book_bookshelf where id=?", "3").get("itemlen").toString());
    }

    /** A save that fails part-way (a row the shelf left without its reading time) stores nothing and leaves no
     *  transaction open: the next save is kept. */
    @Test
    public void failedRewriteStoresNothing() {
        BookShelfDao dao = new BookShelfDao(RuntimeEnvironment.getApplication());
        dao.deleteAllData();
        List<HashMap<String, Object>> shelf = new ArrayList<>();
        shelf.add(item(1, "kept", -1));
        shelf.add(item(2, "broken", -1));
        // Removing this key makes addAllData fail with NullPointerException on the second row.
        shelf.get(1).remove("itemreadtime");
        assertThrows(NullPointerException.class, () -> dao.addAllData(shelf));
        assertEquals(0, dao.getDataList(null, null).size());
        // subList(0, 1) holds only the "kept" item; its row being stored shows that the failed
        // call left no transaction open.
        dao.addAllData(shelf.subList(0, 1));
        assertEquals(1, dao.getDataList(null, null).size());
    }
}
