/*
 * Supplies the package's list of tables to NavigationTableActivity, which lists the entries and
 * opens tapped ones.
 */
package org.readium.sdk.android.launcher;

import org.readium.sdk.android.components.navigation.NavigationTable;

/**
 * The book's list of tables.
 */
public class ListOfTablesActivity extends NavigationTableActivity {
	@Override
	protected NavigationTable getNavigationTable(org.readium.sdk.android.Package epubPackage) {
		return epubPackage.getListOfTables();
	}
}
