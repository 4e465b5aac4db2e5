/*
 * Stand-in for the outside library com.wyvern (not served by any registry): an item that builds
 * its own row view for a list adapter.
 */
package com.wyvern.android.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface Adapterable
{
	View getListView(Context context, View convertView, ViewGroup parent);
}
