/*
 * Tests the search tab of FileMangerMain through the OnlineJobs helpers, with Robolectric's toast
 * shadow for messages. The first test compares the six hot words with the server's list. It then
 * types a word letter by letter, checks that only the latest autocomplete reply is shown, and
 * follows a keyword row, a book row, a hot word and the keyboard search action. Each of these
 * starts either FileSearchDataList with a "key" extra or FileDetails. The second test checks that
 * an empty search word and an upload without login only produce toasts.
 */
package dravonix.com.ycanreaderfilemanage.filesearchmain;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.selvirex.util.HttpUtil;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import dravonix.com.ycanreaderfilemanage.global.FileSearchDataList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The search tab: hot words, autocomplete while typing, and the screens its taps open. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchMainTest {
    @Before
    public void setUp() throws Exception { reset(); }

    /**
     * Reads "itemname" from the adapter's map for row i; String.valueOf turns a missing value into
     * "null".
     */
    private static String item(GridView auto, int i) {
        return String.valueOf(((Map<?, ?>) auto.getAdapter().getItem(i)).get("itemname"));
    }

    @Test
    public void hotWordsAutocompleteAndSearch() throws Exception {
        FileMangerMain main = tab(R.id.rly_filesearchmain);
        final TextView first = (TextView) main.findViewById(R.id.tv_hotfirstone);
        final TextView sixth = (TextView) main.findViewById(R.id.tv_hotthirdone);
        // tv_hotthirdone holds the sixth hot word, so once it has text all six are shown. They are
        // compared with the "keywords" list that HttpUtil fetches directly from hot.do.
        waitFor(() -> sixth.getText().length() > 0);
        List<?> hot = (List<?>) HttpUtil.getMapData(app(), "/mobile/search/hot.do", new HashMap<String, Object>()).get("keywords");
        assertEquals(hot.get(0), first.getText().toString());
        assertEquals(hot.get(5), sixth.getText().toString());

        // Typed a letter at a time: each letter asks again, and the replies replace one another.
        EditText box = (EditText) main.findViewById(R.id.edit_searchmain);
        final GridView auto = (GridView) main.findViewById(R.id.gv_autosearchfile);
        // Three appends cause three text changes. After at least 6 rows appear, the test waits one
        // more second so that late replies can land. Exactly 6 rows then shows each reply replaced
        // the rows before it instead of adding to them.
        for (char c : "Poe".toCharArray()) box.append(String.valueOf(c));
        waitFor(() -> auto.getAdapter().getCount() >= 6);
        final long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(6, auto.getAdapter().getCount());
        assertEquals("Poetry Primer", item(auto, 0));
        assertEquals("poetry", item(auto, 5));

        // Row 5 is a keyword, so it starts a search with key "poetry" and empties the suggestions.
        // Row 0 after typing "t" is a book, so it starts FileDetails with that book's name and id.
        auto.performItemClick(null, 5, 5);
        assertEquals("poetry", started(FileSearchDataList.class).getStringExtra("key"));
        assertEquals(0, auto.getAdapter().getCount());
        box.append("t");
        waitFor(() -> auto.getAdapter().getCount() > 0);
        auto.performItemClick(null, 0, 0);
        Intent book = started(FileDetails.class);
        assertEquals("Poetry Primer", book.getStringExtra("name"));
        assertEquals("100007", book.getStringExtra("itemid"));

        // A hot word tap and the IME search action both start FileSearchDataList with the shown
        // word as "key".
        first.performClick();
        assertEquals(hot.get(0), started(FileSearchDataList.class).getStringExtra("key"));
        box.setText("Literature");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Literature", started(FileSearchDataList.class).getStringExtra("key"));
    }

    /** An empty search word and an upload before logging in only show a toast. */
    @Test
    public void emptyWordAndUploadWithoutLoginOnlyToast() {
        // The search icon with an empty box shows the putkeyword toast. ShadowToast.reset clears
        // the record, so the second assertion can only pass on a new toast from the IME action.
        FileMangerMain main = tab(R.id.rly_filesearchmain);
        main.findViewById(R.id.iv_filesearchmainmore).performClick();
        assertEquals(main.getString(R.string.putkeyword), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.edit_searchmain)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(main.getString(R.string.putkeyword), ShadowToast.getTextOfLatestToast());
        // Without a login, the upload tap shows a toast and starts no activity.
        main.findViewById(R.id.tv_uploadfile).performClick();
        assertEquals("请您在'我的'界面登录帐号", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
