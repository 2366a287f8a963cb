// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.components.navigation), whose
// native core can't be had: one node of a book's navigation tree, with its label and children.
package org.readium.sdk.android.components.navigation;

import java.util.ArrayList;
import java.util.List;

public class NavigationElement {
	private final String title;
	private final List<NavigationElement> children = new ArrayList<NavigationElement>();

	public NavigationElement(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public List<NavigationElement> getChildren() {
		return children;
	}

	public void appendChild(NavigationElement child) {
		children.add(child);
	}
}
