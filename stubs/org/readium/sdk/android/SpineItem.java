// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android), whose native core can't be
// had: one itemref of the package's spine, with its manifest item's href (relative to the package's
// folder) and media type, and the label of the first table of contents entry that points to it.
package org.readium.sdk.android;

public class SpineItem {
	private final String idRef;
	private final String href;
	private final String mediaType;
	String title;

	SpineItem(String idRef, String href, String mediaType) {
		this.idRef = idRef;
		this.href = href;
		this.mediaType = mediaType;
	}

	public String getIdRef() {
		return idRef;
	}

	public String getHref() {
		return href;
	}

	public String getMediaType() {
		return mediaType;
	}

	/** The table of contents label of this item, else its href. */
	public String getTitle() {
		return title != null ? title : href;
	}
}
