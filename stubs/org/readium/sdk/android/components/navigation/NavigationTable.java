// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.components.navigation): the
// root of one navigation list of a book (type "toc", "lof", "loi", "lot" or "page-list"). The source
// href is the nav or NCX document's href, relative to the package's folder.
package org.readium.sdk.android.components.navigation;

public class NavigationTable extends NavigationElement {
	private final String sourceHref;

	public NavigationTable(String type, String title, String sourceHref) {
		super(title);
		this.sourceHref = sourceHref;
	}

	public String getSourceHref() {
		return sourceHref;
	}
}
