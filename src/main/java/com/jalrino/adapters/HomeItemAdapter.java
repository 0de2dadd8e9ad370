/*
 * Fills list rows from HomeItem entries, each with an icon drawn as a text view's background and
 * an uppercased title. Items flagged as hot get a red "[HOT] " marker. Child views are looked up
 * once per inflated row and cached in a ViewHolder kept as the row's tag.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrino.data.HomeItem;
import com.jalrino.tangthuvien.R;

import java.util.ArrayList;
import java.util.Locale;

public class HomeItemAdapter extends ArrayAdapter<HomeItem> {

	Activity context = null;
	ArrayList<HomeItem> items = null;
	int layoutId;

	public HomeItemAdapter(Activity context, int layoutId,
			ArrayList<HomeItem> arr) {
		super(context, layoutId, arr);
		this.context = context;
		this.items = arr;
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.tvImage = (TextView) convertView
					.findViewById(R.id.tv_icon);
			viewHolder.tvText = (TextView) convertView
					.findViewById(R.id.tv_name);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// An empty list leaves the row unbound; it is still returned.
		if (items.size() > 0 && position >= 0) {
			HomeItem c = items.get(position);
			// The icon is set as the background of a TextView, not as an ImageView source, so the
			// layout only needs text views.
			viewHolder.tvImage.setBackgroundResource(c.getImageId());

			if (c.isHot()) {
				// Html.fromHtml renders the font tag, so only the marker is red and the title
				// keeps the default color.
				viewHolder.tvText.setText(Html
						.fromHtml("<font color='red'>[HOT] </font>"
								+ c.getTitle().toUpperCase(Locale.UK)));
			} else {
				// Both branches set the text, so a recycled row that showed a hot item does not
				// keep the marker.
				viewHolder.tvText.setText(c.getTitle().toUpperCase(Locale.UK));
			}
		}

		return convertView;
	}

	/**
	 * Holds the two child views found once per inflated row.
	 */
	static class ViewHolder {
		TextView tvImage;
		TextView tvText;
	}

}
