package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.R;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;

/**
 * The readers' entry for an EPUB file: opens the book at "path", registers it in ContainerHolder and
 * starts the book's data lists with the reader over them. When the user comes back, the book is closed
 * and result 4 hands the shelf the chapter reached (pageNum of maxPage spine items), the bookmark count
 * and the date. A file that does not open gives openresult -1, which keeps the stored values.
 */
public class ContainerList extends Activity {
	private Container container;
	private String bookId;
	private int maxPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		container = EPub3.openBook(intent.getStringExtra("path"));
		if (container == null) {
			Toast.makeText(this, R.string.epub_open_failed, Toast.LENGTH_LONG).show();
			intent.putExtra("bookid", bookId);
			intent.putExtra("openresult", -1);
			intent.putExtra("adddrmfile", "");
			setResult(4, intent);
			finish();
			return;
		}
		ContainerHolder.getInstance().put(container.getNativePtr(), container);
		BookmarkDatabase.initInstance(this);
		maxPage = container.getDefaultPackage().getSpineItems().size();
		startActivities(new Intent[] {bookIntent(BookDataActivity.class), bookIntent(EpubViewShowActivity.class)});
	}

	private Intent bookIntent(Class<?> activity) {
		Intent intent = new Intent(this, activity);
		// The reader's screens take the container only with this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("bookname", container.getName());
		intent.putExtra("container_id", container.getNativePtr());
		return intent;
	}

	/** The book's screens are all closed: close the book unless BookDataActivity did, and return. */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (ContainerHolder.getInstance().get(container.getNativePtr()) != null) {
			ContainerHolder.getInstance().remove(container.getNativePtr());
			EPub3.closeBook(container);
		}
		Intent intent = getIntent();
		intent.putExtra("bookid", bookId);
		intent.putExtra("openresult", 1);
		intent.putExtra("pageNum", getSharedPreferences(WebViewActivity.POSITIONS, MODE_PRIVATE)
				.getInt(container.getName(), 0) + 1);
		intent.putExtra("maxPage", maxPage);
		intent.putExtra("notecount", BookmarkDatabase.getInstance().getBookmarks(container.getName()).size());
		intent.putExtra("readertime", new SimpleDateFormat("MM.dd").format(new Date()));
		intent.putExtra("adddrmfile", "");
		setResult(4, intent);
		finish();
	}
}
