/*
 * Checks that the note editor, started with the extras the TXT reader's note bar sends, writes
 * edited text back into an existing note row. The test first stores a note through BookNoteDao and
 * reads back the row id the DAO assigned. It passes that id as "bookdaoid", together with the same
 * book id and note id, then types into the editor and clicks OK. It then checks the finishing
 * activity's result and re-parses the row's stored XML with ParseNoteXml to find the new Notes
 * element after the point data.
 */
package com.zalratec.booknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookNoteDao;
import com.zalratec.ycanbookreader.R;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BookNoteEditTest {

    /** The TXT reader's note bar opens the editor on a note; OK saves the new text into the note's row. */
    @Test
    public void okSavesTheEditedText() {
        BookNoteDao dao = new BookNoteDao(RuntimeEnvironment.getApplication());
        Map<String, Object> row = new HashMap<>();
        // A type 9 comment whose NoteID 4 matches both annotationIndex and the "noteid" extra,
        // with one point in its CDATA body.
        row.put("context", "<Comments><Comment Type=\"9\" NoteID=\"4\" SelText=\"chosen\"><![CDATA[<Point><X>1</X><Y>2</Y></Point>]]></Comment></Comments>");
        row.put("bookId", "31");
        row.put("pageNum", "-1");
        row.put("serverId", "-1");
        row.put("annotationIndex", "4");
        dao.add(row);
        // The id is read back after the insert because it is only known once the DAO has stored
        // the row; it goes to the editor as "bookdaoid".
        String rowId = dao.findList("31").get(0).get("id").toString();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookNoteEdit.class)
                .putExtra("seltext", "chosen").putExtra("noteid", "4").putExtra("booknotes", "")
                .putExtra("bookId", "31").putExtra("bookdaoid", rowId).putExtra("filetype", "1")
                .putExtra("pageNum", "").putExtra("orientation", "1");
        ActivityController<BookNoteEdit> controller = Robolectric.buildActivity(BookNoteEdit.class, intent).setup();
        BookNoteEdit activity = controller.get();
        ((EditText) activity.findViewById(R.id.edit_noteedittipnotes)).setText("my note");
        activity.findViewById(R.id.btn_noteeditok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("bsave", false));
        // The result intent carries "gopage" as -1; the default of 0 makes sure the extra is
        // really present.
        assertEquals(-1, shadow.getResultIntent().getIntExtra("gopage", 0));
        ParseNoteXml parser = new ParseNoteXml(activity);
        parser.ParseNoteXmlData(dao.findList("31").get(0).get("context").toString());
        // GetXmlData gives the CDATA body, so the edited text appears as a Notes element appended
        // after the original point.
        assertEquals("<Point><X>1</X><Y>2</Y></Point><Notes>my note</Notes>", parser.GetXmlData());
    }
}
