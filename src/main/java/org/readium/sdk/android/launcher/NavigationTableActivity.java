/*
 * Base screen for one navigation table of the open book; a subclass only picks the table from the
 * package. onCreate flattens the table into text rows and a parallel list of elements, then opens
 * tapped entries. flatNavigationTable fills both lists in the same pre-order walk, so a row's
 * position is also its index in elements.
 */
package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.R;
import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.readium.sdk.android.launcher.model.OpenPageRequest;

/**
 * One navigation list of the open book ("container_id"), a row per entry in pre-order, indented three
 * spaces a level. A tapped entry that points into the book opens there in WebViewActivity.
 */
public abstract class NavigationTableActivity extends Activity {
	private final List<NavigationElement> elements = new ArrayList<NavigationElement>();
	private NavigationTable navigationTable;
	private long containerId;

	protected abstract NavigationTable getNavigationTable(org.readium.sdk.android.Package epubPackage);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_data);
		containerId = getIntent().getLongExtra("container_id", 0);
		Container container = ContainerHolder.getInstance().get(containerId);
		// A book closed meanwhile, or a new process whose ContainerHolder is empty, has no
		// container, and the screen closes.
		if (container == null) {
			finish();
			return;
		}
		navigationTable = getNavigationTable(container.getDefaultPackage());
		List<String> rows = new ArrayList<String>();
		// The table itself gets no row; its direct children start with no indent.
		flatNavigationTable(navigationTable, rows, ""); //$NON-NLS-1$
		ListView lvview = findViewById(R.id.metaData);
		lvview.setAdapter(new BookListAdapter(this, rows));
		lvview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NavigationElement element = elements.get(position);
				// A tap on an entry that is not a NavigationPoint does nothing.
				if (element instanceof NavigationPoint) {
					// The content href is resolved later against the table's source document.
					WebViewActivity.start(NavigationTableActivity.this, containerId, OpenPageRequest.fromContentUrl(
							((NavigationPoint) element).getContent(), navigationTable.getSourceHref()));
				}
			}
		});
	}

	private void flatNavigationTable(NavigationElement ne, List<String> rows, String shift) {
		for (NavigationElement child : ne.getChildren()) {
			elements.add(child);
			rows.add(shift + child.getTitle());
			// Depth d gets 3·d spaces: a section under a chapter is listed as "   1.1", and its
			// subsection gets six spaces.
			flatNavigationTable(child, rows, shift + "   "); //$NON-NLS-1$
		}
	}
}
