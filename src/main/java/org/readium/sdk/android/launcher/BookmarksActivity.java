/*
 * Lists one book's EPUB bookmarks by title and opens a tapped one in the reader. The bookmarks are
 * read once in onCreate. The titles list is built from them in the same order, so a row's position
 * indexes bookmarks directly.
 */
package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.readium.sdk.android.R;
import org.readium.sdk.android.launcher.model.Bookmark;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;
import org.readium.sdk.android.launcher.model.OpenPageRequest;

/**
 * The bookmarks of the book "bookname", by title. A tapped one opens its spine item in the open book
 * "container_id".
 */
public class BookmarksActivity extends Activity {
	private List<Bookmark> bookmarks;
	private long containerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_data);
		containerId = getIntent().getLongExtra("container_id", 0);
		// Rows come in insertion order, since BookmarkDatabase sorts by _id; a book with no
		// bookmarks gives an empty list.
		bookmarks = BookmarkDatabase.getInstance().getBookmarks(getIntent().getStringExtra("bookname"));
		List<String> titles = new ArrayList<String>();
		for (Bookmark bookmark : bookmarks) {
			titles.add(bookmark.getTitle());
		}
		ListView lvview = findViewById(R.id.metaData);
		lvview.setAdapter(new BookListAdapter(this, titles));
		lvview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same container id is passed on; the request carries only the bookmark's
				// idref, which WebViewActivity looks up in the spine.
				WebViewActivity.start(BookmarksActivity.this, containerId,
						OpenPageRequest.fromIdref(bookmarks.get(position).getIdref()));
			}
		});
	}
}
