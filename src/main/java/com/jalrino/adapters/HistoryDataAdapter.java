/*
 * Binds each HistoryData record into a list row showing its uppercased list prefix, name, page
 * number, a category button and an icon that appears only when the record is not marked online.
 * Each row is inflated once and its child views are cached in a ViewHolder stored as the row's
 * tag, so a recycled row skips the lookups. Tapping the category button turns the record's
 * category drawable into a category key and title, using one of two mappings chosen by the
 * record's prefix. It then opens TheLoaiActivity with those values, the record's source link and
 * its prefix as extras.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.data.HistoryData;
import com.jalrino.tangthuvien.DanhMucActivity;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.TheLoaiActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryDataAdapter extends ArrayAdapter<HistoryData> {

	/**
	 * Must be an Activity because getView calls getLayoutInflater on it; it also shows the toasts
	 * and starts the category screen.
	 */
	Activity context = null;
	/**
	 * The same list is handed to the ArrayAdapter superclass, so positions passed to getView index
	 * straight into it.
	 */
	ArrayList<HistoryData> histories = null;
	/**
	 * The layout must contain the views with ids st_button, st_name, st_prechapternumber,
	 * st_prefix and image_isdownloaded, or the holder fields are null.
	 */
	int layoutId;
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.US);

	public HistoryDataAdapter(Activity context, int layoutId,
			ArrayList<HistoryData> arr) {
		super(context, layoutId, arr);
		this.context = context;
		this.histories = arr;
		this.layoutId = layoutId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			// Inflating with a null parent means the layout's root layout parameters from XML are
			// not applied; the list assigns its own when it adds the row.
			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.btnCategory = (Button) convertView
					.findViewById(R.id.st_button);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.st_name);
			viewHolder.tvPreChapterNumber = (TextView) convertView
					.findViewById(R.id.st_prechapternumber);
			viewHolder.tvPrefix = (TextView) convertView
					.findViewById(R.id.st_prefix);
			viewHolder.ivDownload = (ImageView) convertView
					.findViewById(R.id.image_isdownloaded);

			// The holder is stored as the tag so that the else branch can recover it from a
			// recycled row with a cast.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Guards an empty list; in that case the row is returned without being bound.
		if (histories.size() > 0 && position >= 0) {
			final HistoryData history = histories.get(position);
			// Only an online value of exactly 1 hides the icon, and every other value shows it.
			// INVISIBLE keeps the icon's space, so the row layout does not shift between items.
			if (history.getIsOnline() == 1)
				viewHolder.ivDownload.setVisibility(View.INVISIBLE);
			else
				viewHolder.ivDownload.setVisibility(View.VISIBLE);
			viewHolder.tvPrefix.setText(history.getDanhMucPrefix().toUpperCase(
					Locale.US));
			viewHolder.tvName.setText(history.getName());
			viewHolder.tvPreChapterNumber.setText("Trang: "
					+ history.getPreChapterNumber() + " ");
			// The drawable id has two roles: it is the button background, and it is the key that
			// the click handler switches on.
			viewHolder.btnCategory.setBackgroundResource(history.getImageId());
			viewHolder.btnCategory.setText(history.getImage());
			// A new listener replaces the one left by the previous item on a recycled row; it
			// captures this row's final history record.
			viewHolder.btnCategory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// go to situation
					Intent goDetail = new Intent(context,
							TheLoaiActivity.class);

					// SITUATION is sent under the "PREFIX" extra and TITLE under "TITLE". Both
					// stay empty only on the default paths, which return before either is used.
					String SITUATION = "", TITLE = "";
					// Only these two exact prefix strings select the numeric keys "1" to "12". Any
					// other prefix, including one that differs only in case, falls to the named
					// keys below.
					if (history.getDanhMucPrefix().equals("nt-convert")
							|| history.getDanhMucPrefix().equals("nt-dịch")) {
						switch (history.getImageId()) {
						case R.drawable.tl_tienhiep_selector:
							SITUATION = "1";
							TITLE = "Cổ đại";
							break;
						case R.drawable.tl_khoahuyen_selector:
							SITUATION = "2";
							TITLE = "Chủng điền";
							break;
						case R.drawable.tl_kyhuyen_selector:
							SITUATION = "3";
							TITLE = "Dị thế";
							break;
						case R.drawable.tl_dongnhan_selector:
							SITUATION = "4";
							TITLE = "Đồng nhân";
							break;
						case R.drawable.tl_dothi_selector:
							SITUATION = "5";
							TITLE = "Hiện đại";
							break;
						case R.drawable.tl_huyenhuyen_selector:
							SITUATION = "6";
							TITLE = "Huyền huyễn";
							break;
						case R.drawable.tl_vohiep_selector:
							SITUATION = "7";
							TITLE = "Nữ tôn";
							break;
						case R.drawable.tl_lichsu_selector:
							SITUATION = "8";
							TITLE = "Trùng sinh";
							break;
						case R.drawable.tl_duhi_selector:
							SITUATION = "9";
							TITLE = "Võng du";
							break;
						case R.drawable.tl_canhky_selector:
							SITUATION = "10";
							TITLE = "Xuyên việt";
							break;
						case R.drawable.tl_quansu_selector:
							SITUATION = "11";
							TITLE = "Nguyên thủy";
							break;
						case R.drawable.tl_linhdi_selector:
							SITUATION = "12";
							TITLE = "Tương lai";
							break;
						// A drawable outside the twelve known ids shows a toast and returns, so no
						// activity is started.
						default:
							Toast.makeText(context,
									"Thể loại của truyện chưa xác định!", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// For example, tl_dothi_selector under prefix "nt-dịch" gives PREFIX "5"
						// and TITLE "HIỆN ĐẠI NT".
						goDetail.putExtra("TITLE", TITLE
								.toUpperCase(Locale.UK) + " NT");
					} else {
						// Same twelve drawables as above, but mapped to underscore-separated text
						// keys instead of numbers.
						switch (history.getImageId()) {
						case R.drawable.tl_tienhiep_selector:
							SITUATION = "tien_hiep";
							TITLE = "Tiên Hiệp";
							break;
						case R.drawable.tl_khoahuyen_selector:
							SITUATION = "khoa_huyen";
							TITLE = "Khoa Huyễn";
							break;
						case R.drawable.tl_kyhuyen_selector:
							SITUATION = "ky_huyen";
							TITLE = "Kỳ Huyễn";
							break;
						case R.drawable.tl_dongnhan_selector:
							SITUATION = "dong_nhan";
							TITLE = "Đồng Nhân";
							break;
						case R.drawable.tl_dothi_selector:
							SITUATION = "do_thi";
							TITLE = "Đô Thị";
							break;
						case R.drawable.tl_huyenhuyen_selector:
							SITUATION = "huyen_huyen";
							TITLE = "Huyền Huyễn";
							break;
						case R.drawable.tl_vohiep_selector:
							SITUATION = "vo_hiep";
							TITLE = "Võ Hiệp";
							break;
						case R.drawable.tl_lichsu_selector:
							SITUATION = "lich_su";
							TITLE = "Lịch Sử";
							break;
						case R.drawable.tl_duhi_selector:
							SITUATION = "du_hi";
							TITLE = "Du Hí";
							break;
						case R.drawable.tl_canhky_selector:
							SITUATION = "canh_ky";
							TITLE = "Canh Kỹ";
							break;
						case R.drawable.tl_quansu_selector:
							SITUATION = "quan_su";
							TITLE = "Quân Sự";
							break;
						case R.drawable.tl_linhdi_selector:
							SITUATION = "linh_di";
							TITLE = "Linh Dị";
							break;
						default:
							Toast.makeText(context,
									"Thể loại của truyện này chưa được xác định!", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// For example, tl_dothi_selector with any other prefix gives PREFIX
						// "do_thi" and TITLE "ĐÔ THỊ", with no suffix.
						goDetail.putExtra("TITLE",
								TITLE.toUpperCase(Locale.UK));
					}
					goDetail.putExtra("URL", history.getLinkSource());
					goDetail.putExtra("PREFIX", SITUATION);
					// The record's own list prefix travels under the DanhMucActivity.PREFIX key,
					// separately from the category key placed under "PREFIX".
					goDetail.putExtra(DanhMucActivity.PREFIX, history
							.getDanhMucPrefix());
					context.startActivity(goDetail);
				}
			});
		}

		return convertView;
	}

	/**
	 * Caches the five child views of one inflated row, so that binding does not repeat the
	 * findViewById calls.
	 */
	static class ViewHolder {
		Button btnCategory;
		TextView tvName;
		TextView tvPreChapterNumber;
		TextView tvPrefix;
		ImageView ivDownload;
	}

}
