/*
 * Shows each string as a one-line row in the platform's simple list item layout, text only.
 */
package org.readium.sdk.android.launcher;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per string.
 */
public class BookListAdapter extends ArrayAdapter<String> {
	public BookListAdapter(Context context, List<String> rows) {
		super(context, android.R.layout.simple_list_item_1, rows);
	}
}
