package org.readium.sdk.android.launcher;

import org.readium.sdk.android.components.navigation.NavigationTable;

/**
 * The book's page list: where each page of the print edition starts.
 */
public class PageListActivity extends NavigationTableActivity {
	@Override
	protected NavigationTable getNavigationTable(org.readium.sdk.android.Package epubPackage) {
		return epubPackage.getPageList();
	}
}
