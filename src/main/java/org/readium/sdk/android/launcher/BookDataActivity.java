/*
 * Lists the data screens for an open EPUB container and launches the one the user picks. onCreate
 * resolves the container from ContainerHolder by the "container_id" extra, builds five row labels
 * (the last carrying the current bookmark count) and the matching activity classes, then initdata
 * binds the labels to the list view. A row click starts the class at the same index and passes the
 * book name and the container's native pointer, so the child screen can look the container up
 * again. On back, the container is removed from the holder and closed.
 */
package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.R;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;

public class BookDataActivity extends Activity {
	private String[] listNames ;
	private Class<?>[] classList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_data);
		Intent intent = getIntent();
		// The container is looked up only when FLAG_ACTIVITY_NEW_TASK is set. Without it, or
		// without a registered container, the screen closes.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.getString("bookname");
				container = ContainerHolder.getInstance().get(extras.getLong("container_id"));
			}
			
		}
		if (container == null) {
			finish();
			return;
		}
		
		// The count is read once, here, so the "Bookmarks(n)" label is not refreshed if bookmarks
		// change while this screen stays open.
		int countbookmark = BookmarkDatabase.getInstance().getBookmarks(container.getName()).size();
		listNames = new String[] {
				getString(R.string.list_of_figures), getString(R.string.list_of_illustrations), getString(R.string.list_of_tables), getString(R.string.page_list),"Bookmarks("+countbookmark+")" };
		// Must stay index-aligned with listNames, because a row's position picks its class.
		classList = new Class[] {ListOfFiguresActivity.class,ListOfIllustrationsActivity.class,ListOfTablesActivity.class,PageListActivity.class,BookmarksActivity.class};
		initdata();
		
	}
	private void initdata(){
		ListView lvview = findViewById(R.id.metaData);
		BookListAdapter blAdapter  = new BookListAdapter(this,Arrays.asList(listNames));
		lvview.setAdapter(blAdapter);
		lvview.setOnItemClickListener(itemlistener);
	}
	private Container container;
	private AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked position indexes classList directly, so row 4, "Bookmarks(n)", opens
			// BookmarksActivity.
			Intent listIntent = new Intent(getApplicationContext(), classList[position]);
			listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			listIntent.putExtra("bookname", container.getName());
			// The native pointer is the key ContainerHolder is queried with, read back as a long
			// by the child screen.
			listIntent.putExtra("container_id", container.getNativePtr());
			startActivity(listIntent);

		}
	};
	@Override
    public void onBackPressed() {
            super.onBackPressed();
            if (container != null) {
                    // The container is unregistered before it is closed, so the holder no longer
                    // returns it once it has been closed.
                    ContainerHolder.getInstance().remove(container.getNativePtr());
                    EPub3.closeBook(container);
            }
            
    }
	
}
