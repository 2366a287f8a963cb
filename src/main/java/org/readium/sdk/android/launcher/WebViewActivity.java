package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.R;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.launcher.model.Bookmark;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;
import org.readium.sdk.android.launcher.model.OpenPageRequest;

/**
 * Shows one spine item of an open book in a WebView, with buttons for the previous and next items of
 * the spine and one that bookmarks the item shown. The page's images and styles are served from the
 * book. The index of the item shown is kept under the book's name in the POSITIONS preferences, where
 * ContainerList reads it.
 */
public class WebViewActivity extends Activity {
	private static final String TAG = "WebViewActivity"; //$NON-NLS-1$
	/**
	 * Preferences file shared with ContainerList, holding one int per book name.
	 */
	static final String POSITIONS = "epubposition";
	/** A page's URL is this folder plus its href relative to the package's folder. */
	private static final String BOOK_PATH = "/epub/";
	private Container container;
	private org.readium.sdk.android.Package epubPackage;
	private int spineIndex;
	private String fragment;
	private WebView webView;
	private TextView titleView;

	/** Opens the book with this container id at the requested page. */
	static void start(Context context, long containerId, OpenPageRequest request) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("container_id", containerId);
		try {
			// The request travels as its JSON text; if it cannot be built, the reader is not
			// started and only the log shows it.
			intent.putExtra("openPageRequestData", request.toJSON().toString());
			context.startActivity(intent);
		} catch (JSONException e) {
			Log.e(TAG, "" + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_web_view);
		Bundle extras = getIntent().getExtras();
		container = ContainerHolder.getInstance().get(extras.getLong("container_id"));
		if (container == null) {
			finish();
			return;
		}
		epubPackage = container.getDefaultPackage();
		titleView = findViewById(R.id.epub_chapter_title);
		webView = findViewById(R.id.epub_web_view);
		webView.setWebViewClient(new BookClient());
		findViewById(R.id.epub_previous).setOnClickListener(buttonListener);
		findViewById(R.id.epub_next).setOnClickListener(buttonListener);
		findViewById(R.id.epub_add_bookmark).setOnClickListener(buttonListener);
		try {
			OpenPageRequest request = OpenPageRequest.fromJSON(extras.getString("openPageRequestData"));
			String href;
			// A bookmark's request carries only an idref; a navigation table's carries the content
			// href and its source document.
			if (request.idref != null) {
				href = epubPackage.getSpineItem(request.idref).getHref();
			} else {
				// The content href is relative to the navigation document it came from.
				URI target = URI.create(request.sourceFileHref).resolve(request.contentRefUrl);
				// Example: source "nav/toc.xhtml" and content "ch2.xhtml#s1" resolve to path
				// "nav/ch2.xhtml" and fragment "s1".
				href = target.getPath();
				fragment = target.getFragment();
			}
			List<SpineItem> spineItems = epubPackage.getSpineItems();
			// Spine items are matched by exact href; when none matches, nothing is loaded.
			for (int i = 0; i < spineItems.size(); i++) {
				if (spineItems.get(i).getHref().equals(href)) {
					showSpineItem(i);
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "" + e.getMessage(), e); //$NON-NLS-1$
			finish();
		}
	}

	private void showSpineItem(int index) {
		spineIndex = index;
		SpineItem item = epubPackage.getSpineItems().get(index);
		titleView.setText(item.getTitle());
		String html = new String(epubPackage.getContent(item.getHref()), Charset.forName("UTF-8"));
		webView.loadDataWithBaseURL("file://" + BOOK_PATH + item.getHref(), html, item.getMediaType(), "UTF-8", null);
		// commit writes before returning; ContainerList later reports this index plus one as the
		// chapter reached.
		getSharedPreferences(POSITIONS, MODE_PRIVATE).edit().putInt(container.getName(), index).commit();
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Clearing first keeps onPageFinished from jumping to the earlier request's anchor on
			// a newly shown item.
			fragment = null;
			// At the first or last item the matching button does nothing.
			if (id == R.id.epub_previous && spineIndex > 0) {
				showSpineItem(spineIndex - 1);
			} else if (id == R.id.epub_next && spineIndex < epubPackage.getSpineItems().size() - 1) {
				showSpineItem(spineIndex + 1);
			} else if (id == R.id.epub_add_bookmark) {
				SpineItem item = epubPackage.getSpineItems().get(spineIndex);
				// The bookmark stores the item's idref, which BookmarksActivity later passes back
				// as an idref request.
				BookmarkDatabase.getInstance().addBookmark(new Bookmark(container.getName(), item.getTitle(), item.getIdRef()));
				Toast.makeText(WebViewActivity.this, R.string.epub_bookmark_added, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class BookClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (fragment != null) {
				// JSONObject.quote yields a quoted, escaped script string: fragment "s1" runs
				// location.hash="#s1".
				view.loadUrl("javascript:location.hash=" + JSONObject.quote("#" + fragment)); //$NON-NLS-1$
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.startsWith("file://" + BOOK_PATH)) {
				String href = Uri.parse(url).getPath().substring(BOOK_PATH.length());
				byte[] data = epubPackage.getContent(href);
				if (data != null) {
					return new WebResourceResponse(URLConnection.guessContentTypeFromName(href), null,
							new ByteArrayInputStream(data));
				}
			}
			// Other URLs, and book paths with no content in the package, fall through to the
			// WebView's default handling.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
