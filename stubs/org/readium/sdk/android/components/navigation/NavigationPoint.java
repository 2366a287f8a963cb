// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.components.navigation): a
// navigation entry that points into the book. The content href is relative to the document of the
// table it belongs to, and may carry a #fragment.
package org.readium.sdk.android.components.navigation;

public class NavigationPoint extends NavigationElement {
	private final String content;

	public NavigationPoint(String title, String content) {
		super(title);
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
