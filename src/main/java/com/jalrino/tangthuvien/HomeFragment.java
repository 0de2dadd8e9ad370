/*
 * Builds the section list each time its view is created and shows it through HomeItemAdapter with
 * the item_home row layout. A tap becomes an Intent for DanhMucActivity that carries the section's
 * title, link and prefix as extras.
 */
package com.jalrino.tangthuvien;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalrino.adapters.HomeItemAdapter;
import com.jalrino.data.HomeItem;

import java.util.ArrayList;

/**
 * Home tab: the forum sections of HomeItem.createHomeList. A tap opens DanhMucActivity for that
 * section.
 */
public class HomeFragment extends SherlockFragment {

	ArrayList<HomeItem> mItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// Kept in a field because the click listener reads the tapped item from it by position. It
		// is rebuilt on every onCreateView, so the adapter and the listener always share the same
		// list.
		mItems = HomeItem.createHomeList();
		ListView listView = (ListView) view.findViewById(R.id.list_home);
		listView.setAdapter(new HomeItemAdapter(getActivity(), R.layout.item_home, mItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mItems directly, which holds because the list view is given no
				// header rows ahead of the items.
				HomeItem item = mItems.get(position);
				Intent intent = new Intent(getActivity(), DanhMucActivity.class);
				intent.putExtra(DanhMucActivity.TITLE, item.getTitle());
				intent.putExtra(DanhMucActivity.URL, item.getLink());
				intent.putExtra(DanhMucActivity.PREFIX, item.getPrefix());
				startActivity(intent);
			}
		});
		return view;
	}
}
