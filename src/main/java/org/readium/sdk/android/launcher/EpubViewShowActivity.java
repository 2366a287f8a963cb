/*
 * Opens an EPUB container's book in WebViewActivity at a starting location; this screen itself
 * only dispatches. onCreate resolves the container from ContainerHolder by the "container_id"
 * extra, keeps its native pointer in containerId and calls initData, which starts the reader at
 * the first spine item through getdatabyPageOrder. getdatabyoutLineOrder instead flattens the
 * table of contents with the flatNavigationTable overloads and starts at its first navigation
 * point. Both launch paths pass containerId and an OpenPageRequest serialised to JSON under
 * "openPageRequestData".
 */
package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.R;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.readium.sdk.android.launcher.model.BookmarkDatabase;
import org.readium.sdk.android.launcher.model.OpenPageRequest;

public class EpubViewShowActivity extends Activity {
	private static final String TAG = "EpubViewShowActivity"; //$NON-NLS-1$
	private Container container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.table_of_contents);
		Intent intent = getIntent();
		
		// The container is read from ContainerHolder only when FLAG_ACTIVITY_NEW_TASK is set.
		// Without it, or without a registered container, the screen closes.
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
		BookmarkDatabase.getInstance().getBookmarks(container.getName()).size();
		container.getName();
		// containerId is a field, so the launch methods can pass it to WebViewActivity, which
		// looks the container up again.
		containerId = container.getNativePtr();
		// This local shadows the field; the launch methods read the field, not this second lookup.
		Container container = ContainerHolder.getInstance().get(containerId);
		if(container == null){
			finish();
		}else{
			initData();
		}
		
	}
	
	private void initData(){
		
			getdatabyPageOrder();
	}
	protected long containerId;
	private void getdatabyoutLineOrder(){
		NavigationTable navigationTable = null;
		org.readium.sdk.android.Package epubPackage = container.getDefaultPackage();
		if(epubPackage != null){
			getmetadata(epubPackage);
			navigationTable = epubPackage.getTableOfContents();
			getFileCover(epubPackage);
		}
		// An empty table named "toc" stands in when there is no package or no table of contents,
		// so flattening yields empty lists.
		if (navigationTable == null) {
			navigationTable = new NavigationTable("toc", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		List<String> outlineData = getoutlineData(navigationTable);
		List<NavigationElement> elementsData = getelementsData(navigationTable);
		// The first element in pre-order is the first top-level entry. Only a NavigationPoint
		// opens a page; any other element type, or an empty table, starts nothing.
		NavigationElement ele = elementsData.isEmpty() ? null : elementsData.get(0);
		if (ele instanceof NavigationPoint) {
			NavigationPoint point = (NavigationPoint) ele;

			Intent readerIntent = new Intent(this, WebViewActivity.class);
			readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			readerIntent.putExtra("container_id", containerId);
			
			// The content URL is resolved against the table's source href to build the request.
			OpenPageRequest request = OpenPageRequest.fromContentUrl(point
					.getContent(), navigationTable.getSourceHref());
			try {
				readerIntent.putExtra("openPageRequestData", request.toJSON()
						.toString());

				startActivity(readerIntent);
			} catch (JSONException e) {
				Log.e(TAG, "" + e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}
	private void getdatabyPageOrder(){
		List<String> outlineData = new ArrayList<String>();
		org.readium.sdk.android.Package epubPackage = container.getDefaultPackage();
		List<SpineItem> spineItems = new ArrayList<SpineItem>();
		if(epubPackage != null){
			spineItems = epubPackage.getSpineItems();
			getFileCover(epubPackage);
		}
		for (SpineItem spineItem : spineItems) {
			outlineData.add(spineItem.getIdRef());
		}
		Intent readerIntent = new Intent(this, WebViewActivity.class);
		readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		readerIntent.putExtra("container_id", containerId);
		
		// The book opens at the first spine item's idref. Without one, the screen closes.
		if (spineItems.isEmpty()) {
			finish();
			return;
		}
		OpenPageRequest request = OpenPageRequest.fromIdref(spineItems
				.get(0).getIdRef());
		
		try {
			readerIntent.putExtra("openPageRequestData", request.toJSON()
					.toString());

			startActivity(readerIntent);
		} catch (JSONException e) {
			Log.e(TAG, "" + e.getMessage(), e); //$NON-NLS-1$
		}
	}
	/**
	 * Returns a map with the single key "0": the decoded cover bitmap, or null when the cover
	 * bytes are null or empty. BitmapFactory.decodeByteArray also returns null for bytes it cannot
	 * decode, so the value can be null in that case too.
	 */
	private Map<String, Bitmap> getFileCover(org.readium.sdk.android.Package epubPackage) {
		Map<String,Bitmap> mapcover = new HashMap<String,Bitmap>();
		byte[] file_cover = epubPackage.getFileCover();
		String strfiletype = "0";
		if(file_cover!=null){
			if(file_cover.length!=0){
				Bitmap coverbmp = BitmapFactory.decodeByteArray(file_cover, 0, file_cover.length);
				mapcover.put(strfiletype, coverbmp);
			}else{
				mapcover.put(strfiletype, null);
			}
		}else{
			
			mapcover.put(strfiletype, null);
		}
		return mapcover;
	}
	/**
	 * The values read here are not kept; getSubjects and getAuthorList must return non-null,
	 * because toString is called on their results.
	 */
	private void getmetadata(org.readium.sdk.android.Package epubPackage){
		epubPackage.getTitle();
		epubPackage.getSubtitle();
		epubPackage.getFullTitle();
		epubPackage.getPackageID();
		epubPackage.getIsbn();
		epubPackage.getLanguage();
		epubPackage.getCopyrightOwner();
		epubPackage.getSource();
		epubPackage.getSubjects().toString();
		epubPackage.getModificationDate();
		epubPackage.getAuthorList().toString();
	}
	private List<String> getoutlineData(NavigationTable navigationTable) {
		return flatNavigationTable(navigationTable, new ArrayList<String>(),
				""); //$NON-NLS-1$
	}
	private List<NavigationElement> getelementsData(
			NavigationTable navigationTable) {
		return flatNavigationTable(navigationTable,
				new ArrayList<NavigationElement>());
	}
	
	/**
	 * Pre-order walk that adds every descendant but not the root itself. For children A (with A1
	 * and A2) and B, the list is A, A1, A2, B.
	 */
	private List<NavigationElement> flatNavigationTable(
			NavigationElement ne, List<NavigationElement> list) {
		for (NavigationElement child : ne.getChildren()) {
			list.add(child);
			flatNavigationTable(child, list);
		}
		return list;
	}
	/**
	 * Each deeper level indents by three more spaces, and each line ends with the child count. For
	 * A with two children, the lines are "A (2)", "   A1 (0)" and "   A2 (0)".
	 */
	protected List<String> flatNavigationTable(NavigationElement ne,
			List<String> list, String shift) {
		String newShift = shift + "   "; //$NON-NLS-1$
		for (NavigationElement child : ne.getChildren()) {
			list.add(shift + child.getTitle() + " (" + child.getChildren().size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
			flatNavigationTable(child, list, newShift);
		}
		return list;
	}
}
