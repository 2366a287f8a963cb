package org.readium.sdk.android.launcher.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where WebViewActivity opens a book: at a spine item by its idref, or at a content href that is
 * relative to the navigation document sourceFileHref (both relative to the package's folder).
 */
public class OpenPageRequest {
	public final String idref;
	public final String contentRefUrl;
	public final String sourceFileHref;

	private OpenPageRequest(String idref, String contentRefUrl, String sourceFileHref) {
		this.idref = idref;
		this.contentRefUrl = contentRefUrl;
		this.sourceFileHref = sourceFileHref;
	}

	public static OpenPageRequest fromIdref(String idref) {
		return new OpenPageRequest(idref, null, null);
	}

	public static OpenPageRequest fromContentUrl(String contentUrl, String sourceFileHref) {
		return new OpenPageRequest(null, contentUrl, sourceFileHref);
	}

	public static OpenPageRequest fromJSON(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		return new OpenPageRequest(o.optString("idref", null), o.optString("contentRefUrl", null),
				o.optString("sourceFileHref", null));
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("idref", idref);
		o.put("contentRefUrl", contentRefUrl);
		o.put("sourceFileHref", sourceFileHref);
		return o;
	}
}
