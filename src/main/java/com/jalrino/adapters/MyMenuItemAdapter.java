/*
 * Builds one row per MyMenuItem, showing its icon and name. A new view is inflated on every call
 * and convertView is ignored, so no view state is carried between items.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrino.data.MyMenuItem;
import com.jalrino.tangthuvien.R;

import java.util.ArrayList;

public class MyMenuItemAdapter extends ArrayAdapter<MyMenuItem> {

	Activity context = null;
	ArrayList<MyMenuItem> categories = null;
	int layoutId;

	public MyMenuItemAdapter(Activity context, int layoutId,
			ArrayList<MyMenuItem> arr) {
		super(context, layoutId, arr);
		this.context = context;
		this.categories = arr;
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Create view
		LayoutInflater inflater = context.getLayoutInflater();
		// A null parent means the layout's root parameters are not applied until the list adds the
		// row.
		View view = inflater.inflate(layoutId, null);

		// display content in view
		if (categories.size() > 0 && position >= 0) {
			ImageView iconView = (ImageView) view.findViewById(R.id.c_icon);
			TextView nameView = (TextView) view.findViewById(R.id.c_name);

			MyMenuItem c = categories.get(position);
			nameView.setText(c.getName());
			// The item's image id must be a drawable resource, because it is passed to
			// setImageResource.
			iconView.setImageResource(c.getImageId());
		}

		return view;
	}

}
