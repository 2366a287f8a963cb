package com.selvirex.booknote;

import android.content.Context;

import com.selvirex.database.dao.BookNoteDao;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.List;
import java.util.Map;

/**
 * Reads and edits one stored note:
 * &lt;Comments&gt;&lt;Comment attr="…"&gt;&lt;![CDATA[&lt;Point&gt;…&lt;/Point&gt;…&lt;Notes&gt;text&lt;/Notes&gt;]]&gt;&lt;/Comment&gt;&lt;/Comments&gt;
 */
public class ParseNoteXml {
	private Context mContext;
	private Document mDocument = null;
	private Element mComment = null;

	public ParseNoteXml(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the note's Comment element. A text that does not parse leaves an empty note.
	 */
	public void ParseNoteXmlData(String xml) {
		try {
			mDocument = DocumentHelper.parseText(xml);
			mComment = mDocument.getRootElement().element("Comment");
		} catch (Exception e) {
			mDocument = null;
			mComment = null;
		}
		if (mComment == null) {
			mDocument = DocumentHelper.createDocument();
			mComment = mDocument.addElement("Comments").addElement("Comment");
		}
	}

	/**
	 * A missing attribute reads as "".
	 */
	public String GetAttributeValue(String name) {
		if (mComment == null)
			return "";
		String value = mComment.attributeValue(name);
		return value == null ? "" : value;
	}

	public void SetAttributeValue(String name, String value) {
		Attribute attribute = mComment.attribute(name);
		if (attribute == null)
			mComment.addAttribute(name, value);
		else
			attribute.setValue(value);
	}

	/**
	 * The note's data as stored: its points, then &lt;Notes&gt;text&lt;/Notes&gt; when it has a text.
	 */
	public String GetXmlData() {
		return mComment == null ? "" : mComment.getText();
	}

	public void ClearxmlData() {
		mComment.clearContent();
	}

	/**
	 * A "]]&gt;" in the data would end the CDATA section, so it is split over two sections.
	 */
	public void SetXmlData(String data) {
		mComment.clearContent();
		mComment.addCDATA(data.replace("]]>", "]]]]><![CDATA[>"));
	}

	public String getxml() {
		return mDocument.getRootElement().asXML();
	}

	/**
	 * Edits one note and stores it. editType 0 puts value as the note's text, 1 as its colour
	 * "a,r,g,b". The row is bookDaoId, or else the book's note with that NoteID (fileType 0, PDF:
	 * on page pageNum; 1, TXT: any page).
	 */
	public void EditBookNotes(String bookId, String noteId, String bookDaoId, String pageNum,
			String value, int editType, int fileType) {
		BookNoteDao bookNoteDao = new BookNoteDao(mContext);
		boolean byRow = bookDaoId != null && bookDaoId.length() > 0;
		List<Map<String, Object>> notes = fileType == 0 && !byRow
				? bookNoteDao.findPageNumList(bookId, pageNum) : bookNoteDao.findList(bookId);
		if (notes == null)
			return;
		String rowId = null;
		for (Map<String, Object> note : notes) {
			ParseNoteXmlData(note.get("context").toString());
			String id = note.get("id").toString();
			if (byRow ? id.equals(bookDaoId) : GetAttributeValue("NoteID").equals(noteId)) {
				rowId = id;
				break;
			}
		}
		if (rowId == null)
			return;
		if (editType == 0) {
			String data = GetXmlData();
			int notesStart = data.indexOf("<Notes>");
			if (notesStart >= 0)
				data = data.substring(0, notesStart);
			SetXmlData(data + "<Notes>" + value + "</Notes>");
		} else if (editType == 1) {
			SetAttributeValue("Color", value);
		}
		bookNoteDao.updata(rowId, getxml());
	}
}
