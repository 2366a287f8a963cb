/*
 * Checks ParseNoteXml against notes stored through BookNoteDao. storeNote writes a Comment element
 * with attributes and a CDATA block of points, and EditBookNotes rewrites the stored note's text
 * or colour. ParseNoteXmlData, followed by GetAttributeValue and GetXmlData, reads a note back. A
 * truncated document must read as an empty note.
 */
package com.selvirex.booknote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.selvirex.database.dao.BookNoteDao;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseNoteXmlTest {
    private static final String POINTS = "<Point><X>1.0</X><Y>2.0</Y></Point><Point><X>3.0</X><Y>4.0</Y></Point>";

    /** A note as the TXT reader's createNote builds and stores it. */
    private static String storeNote(BookNoteDao dao, String bookId, String noteId) {
        Document document = DocumentHelper.createDocument();
        Element comment = document.addElement("Comments").addElement("Comment");
        comment.addAttribute("PageNum", "-1");
        comment.addAttribute("Type", "9");
        comment.addAttribute("Color", "130,255,0,0");
        comment.addAttribute("NoteID", noteId);
        // The quote, < and & characters must come back unescaped from the attribute.
        comment.addAttribute("SelText", "a < b & \"c\"");
        comment.addCDATA(POINTS);
        Map<String, Object> row = new HashMap<>();
        row.put("context", document.getRootElement().asXML());
        row.put("bookId", bookId);
        row.put("pageNum", "-1");
        row.put("serverId", "-1");
        row.put("annotationIndex", noteId);
        dao.add(row);
        // Returns the id of the first row findList gives; the assertions below expect that row to
        // be the note stored last.
        return dao.findList(bookId).get(0).get("id").toString();
    }

    @Test
    public void readsBackAndEditsTextAndColour() {
        Context context = RuntimeEnvironment.getApplication();
        BookNoteDao dao = new BookNoteDao(context);
        storeNote(dao, "5", "1");
        String rowId = storeNote(dao, "5", "2");
        ParseNoteXml parser = new ParseNoteXml(context);

        // The edit screen saves by note id (TXT: row id and page empty), then the colour bar by row id.
        String text = "see ]]> & <b>p3</b>";
        // In these calls 0 goes with the note text and 1 with the colour.
        parser.EditBookNotes("5", "2", "", "", text, 0, 1);
        parser.EditBookNotes("5", "2", rowId, "", "130,34,139,34", 1, 1);

        // get(0) is note "2", the one both edits targeted.
        List<Map<String, Object>> notes = dao.findList("5");
        parser.ParseNoteXmlData(notes.get(0).get("context").toString());
        assertEquals("2", parser.GetAttributeValue("NoteID"));
        assertEquals("130,34,139,34", parser.GetAttributeValue("Color"));
        assertEquals("a < b & \"c\"", parser.GetAttributeValue("SelText"));
        // An attribute the note never had reads as the empty string.
        assertEquals("", parser.GetAttributeValue("PicPath"));
        String data = parser.GetXmlData();
        assertEquals(POINTS + "<Notes>" + text + "</Notes>", data);
        // The readers cut the note text with these offsets.
        String notesPart = data.substring(data.indexOf("<Notes>"));
        // "<Notes>" is 7 characters long and "</Notes>" 8, so cutting both from the part after
        // indexOf leaves exactly the stored text.
        assertEquals(text, notesPart.substring(7, notesPart.length() - 8));

        // A second text edit replaces the first; the other note is untouched.
        parser.EditBookNotes("5", "2", rowId, "", "new", 0, 1);
        parser.ParseNoteXmlData(dao.findList("5").get(0).get("context").toString());
        assertEquals(POINTS + "<Notes>new</Notes>", parser.GetXmlData());
        parser.ParseNoteXmlData(dao.findList("5").get(1).get("context").toString());
        // Note "1" has no Notes element, so its data is only the points.
        assertEquals(POINTS, parser.GetXmlData());
        assertEquals("130,255,0,0", parser.GetAttributeValue("Color"));
    }

    @Test
    public void badXmlReadsAsEmptyNote() {
        ParseNoteXml parser = new ParseNoteXml(RuntimeEnvironment.getApplication());
        // The document breaks off inside an attribute.
        parser.ParseNoteXmlData("<Comments><Comment Type=");
        assertEquals("", parser.GetAttributeValue("Type"));
        assertEquals("", parser.GetXmlData());
    }
}
