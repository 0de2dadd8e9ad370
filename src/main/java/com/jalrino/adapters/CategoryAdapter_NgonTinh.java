/*
 * Renders each CategoryItem as a list row with a text badge and an upper-cased title, the same way
 * CategoryAdapter does but with a different label for most drawable ids. getView either inflates
 * the layout and tags it with a new ViewHolder holding both TextViews, or reads that holder back
 * from a recycled convertView. The item's image id then chooses the badge text and also becomes
 * the badge background.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrino.data.CategoryItem;
import com.jalrino.tangthuvien.R;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryAdapter_NgonTinh extends ArrayAdapter<CategoryItem> {
	Activity context = null;
	ArrayList<CategoryItem> categories = null;
	int layoutId;

	public CategoryAdapter_NgonTinh(Activity context, int layoutId,
			ArrayList<CategoryItem> arr) {
		super(context, layoutId, arr);
		this.context = context;
		this.layoutId = layoutId;
		this.categories = arr;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.tvImage = (TextView) row.findViewById(R.id.c_icon);
			holder.tvName = (TextView) row.findViewById(R.id.c_name);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		if (categories.size() > 0 && position >= 0) {
			CategoryItem item = categories.get(position);

			// Uses the same drawable ids as CategoryAdapter with other labels. "CĐ" is shared by
			// the khoahuyen and tienhiep ids and "NT" by the quansu and vohiep ids, while an
			// unmatched id leaves the label text unchanged.
			switch (item.getImageId()) {
			case R.drawable.tl_dongnhan_bg_normal:
				holder.tvImage.setText("DN");
				break;

			case R.drawable.tl_canhky_bg_normal:
				holder.tvImage.setText("XV");
				break;

			case R.drawable.tl_dothi_bg_normal:
				holder.tvImage.setText("HĐ");
				break;

			case R.drawable.tl_duhi_bg_normal:
				holder.tvImage.setText("VD");
				break;

			case R.drawable.tl_huyenhuyen_bg_normal:
				holder.tvImage.setText("HH");
				break;

			case R.drawable.tl_khoahuyen_bg_normal:
				holder.tvImage.setText("CĐ");
				break;

			case R.drawable.tl_kyhuyen_bg_normal:
				holder.tvImage.setText("DT");
				break;

			case R.drawable.tl_lichsu_bg_normal:
				holder.tvImage.setText("TS");
				break;

			case R.drawable.tl_linhdi_bg_normal:
				holder.tvImage.setText("TL");
				break;

			case R.drawable.tl_quansu_bg_normal:
				holder.tvImage.setText("NT");
				break;

			case R.drawable.tl_tienhiep_bg_normal:
				holder.tvImage.setText("CĐ");
				break;

			case R.drawable.tl_vohiep_bg_normal:
				holder.tvImage.setText("NT");
				break;

			case R.drawable.tl_unknown_selector:
				holder.tvImage.setText("Un");
				break;
			}

			// The badge text and its background both come from the one image id, so each label
			// stays paired with its drawable.
			holder.tvImage.setBackgroundResource(item.getImageId());
			holder.tvName.setText(item.getTitle().toUpperCase(Locale.UK));
		}

		return row;
	}

	static class ViewHolder {
		TextView tvImage;
		TextView tvName;
	}
}
