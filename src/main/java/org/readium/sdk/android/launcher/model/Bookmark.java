package org.readium.sdk.android.launcher.model;

/**
 * A bookmarked spine item of a book, with the title it is listed under.
 */
public class Bookmark {
	private final String bookName;
	private final String title;
	private final String idref;

	public Bookmark(String bookName, String title, String idref) {
		this.bookName = bookName;
		this.title = title;
		this.idref = idref;
	}

	public String getBookName() {
		return bookName;
	}

	public String getTitle() {
		return title;
	}

	public String getIdref() {
		return idref;
	}
}
