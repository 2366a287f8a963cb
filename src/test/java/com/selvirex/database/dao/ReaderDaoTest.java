/*
 * Checks two reader tables. BookMarkDao's bookmarks are added as maps and found by book and page
 * or by book. TxtSettingsDao's rows are keyed by file type, added with positional strings and
 * updated column by column.
 */
package com.selvirex.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderDaoTest {

    /**
     * pageNum goes in as an int but is looked up and read back as a string.
     */
    private static Map<String, Object> mark(String bookId, int pageNum, String content) {
        Map<String, Object> m = new HashMap<>();
        m.put("bookId", bookId);
        m.put("createTime", "2024-01-02 03:04:05");
        m.put("pageNum", pageNum);
        m.put("content", content);
        return m;
    }

    /** The reader's bookmark toggle and the catalog's list: add, look up by page, list by book, delete by id. */
    @Test
    public void bookmarksByBookAndPage() {
        BookMarkDao dao = new BookMarkDao(RuntimeEnvironment.getApplication());
        dao.add(mark("bm1", 120, "first"));
        dao.add(mark("bm1", 900, "second"));
        dao.add(mark("bm2", 120, "other book"));

        Map<String, Object> found = dao.findOne("bm1", "120");
        assertEquals("first", found.get("content"));
        assertNull(dao.findOne("bm1", "121"));
        assertNull(dao.findOne("bm1", "")); // no bookmark on the page: the reader asks with ""

        List<Map<String, Object>> list = dao.find("bm1");
        assertEquals(2, list.size());
        // Rows come back in insertion order, and pageNum 120 reads back as "120".
        assertEquals("120", list.get(0).get("pageNum"));
        assertEquals("second", list.get(1).get("content"));
        // A book with no bookmarks gives null, not an empty list.
        assertNull(dao.find("none"));

        // Deleting by the found row's id removes only that row; bm1's other bookmark and bm2's
        // stay.
        dao.delete(found.get("id").toString());
        assertNull(dao.findOne("bm1", "120"));
        assertEquals(1, dao.find("bm1").size());
        assertEquals(1, dao.find("bm2").size());
    }

    /** The TXT reader's settings: load or create the row of file type "0", then change single columns of it. */
    @Test
    public void txtSettingsRowKeyedOnFileType() {
        TxtSettingsDao dao = new TxtSettingsDao(RuntimeEnvironment.getApplication());
        assertNull(dao.getSettings("5"));
        if (dao.getSettings("0") == null) {
            // In these calls the first argument lands in fontSize, the seventh in viewtype, and
            // the eighth is the file type that keys the row.
            dao.add("", "", "", "", "", "", "1", "0", "");
        }
        dao.add("30", "", "", "", "", "", "1", "5", "");

        Map<String, String> mode = new HashMap<>();
        mode.put("mode", "2");
        mode.put("background", "-1");
        // Only the named columns of row "0" change; row "5" keeps its empty mode.
        dao.update(mode, "0");

        Map<String, Object> row = dao.getSettings("0");
        assertEquals("2", row.get("mode"));
        assertEquals("-1", row.get("background"));
        assertEquals("1", row.get("viewtype"));
        assertEquals("", dao.getSettings("5").get("mode"));
        assertEquals("30", dao.getSettings("5").get("fontSize"));
    }
}
