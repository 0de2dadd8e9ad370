/*
 * Binds Story entries into list rows. Each row shows the name, with a red marker for nominated
 * stories, a page count, an update time labelled relative to today, a download icon and a category
 * button. The download icon first checks for a local ".ttv" file named after the story. If none is
 * found, it passes the row position to download() on the hosting TheLoaiActivity when isTheloai is
 * set, or else on a DanhMucFragment supplied through setDanhMucFragment. When isTheloai is false,
 * the category button opens TheLoaiActivity with category extras; it picks numeric or named
 * category keys by whether the adapter's url is one of two fixed forum addresses.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.data.Story;
import com.jalrino.tangthuvien.DanhMucActivity;
import com.jalrino.tangthuvien.DanhMucFragment;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.TheLoaiActivity;
import com.jalrino.utils.MyFileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StoryAdapter extends ArrayAdapter<Story> {

	Activity context = null;
	ArrayList<Story> stories = null;
	int layoutId;
	/**
	 * Produces dates like "05/03/2014", the form that the date part of each story's update time is
	 * compared against.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.US);
	/**
	 * When true, context must be a TheLoaiActivity, because the download click casts it, and the
	 * category button gets no listener.
	 */
	boolean isTheloai;
	/**
	 * One url serves the whole adapter: it chooses the category mapping and is forwarded as the
	 * "URL" extra for every row.
	 */
	String url;
	String danhMucPrefix;
	/**
	 * Stays null until setDanhMucFragment is called; while it is null, download clicks in
	 * non-category mode do nothing.
	 */
	DanhMucFragment danhMucFragment = null;

	public StoryAdapter(Activity context, int layoutId,
			ArrayList<Story> arr, String url, boolean isTheloai, String danhMucPrefix) {
		super(context, layoutId, arr);
		this.context = context;
		this.stories = arr;
		this.layoutId = layoutId;
		this.url = url;
		this.isTheloai = isTheloai;
		this.danhMucPrefix = danhMucPrefix;
	}
	
	/**
	 * Must be called before the user taps a download icon whenever the adapter was built with
	 * isTheloai false.
	 */
	public void setDanhMucFragment(DanhMucFragment danhMucFragment) {
		this.danhMucFragment = danhMucFragment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.btnCategory = (Button) convertView
					.findViewById(R.id.st_button);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.st_name);
			viewHolder.tvCountPage = (TextView) convertView
					.findViewById(R.id.st_count_page);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.st_time);
			viewHolder.ivDownload = (ImageView) convertView.findViewById(R.id.st_download);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (stories.size() > 0 && position >= 0) {
			final Story story = stories.get(position);
			if(story.isNominated()){
				viewHolder.tvName.setText(Html.fromHtml("<font color='red'>[Chú ý] </font>" + story.getName()));
			}else{
				viewHolder.tvName.setText(story.getName());
			}
			viewHolder.tvCountPage
					.setText(String.valueOf(story.getNumOfChater() + 1) + " Trang ");
			// Expects "date time" separated by exactly one space. For example, "05/03/2014 10:20"
			// splits into two parts, while a double space yields three parts and falls to the raw
			// branch.
			String[] tempArr = story.getUpdatedTime().split(" ");
			if(tempArr.length == 2){
				String tempDate = tempArr[0];
				String tempTime = tempArr[1];
				// Calendar.getInstance uses the device's default time zone, so "today" follows the
				// phone's clock.
				Calendar c = Calendar.getInstance();
				String curTime = dateFormat.format(c.getTime()); // current date
				String time;
				if(curTime.equalsIgnoreCase(tempDate)){
					time = "Hôm nay "+tempTime+" ";
					viewHolder.tvTime.setTextColor(context.getResources()
							.getColor(R.color.m_red_dark));
				}else{
					// Calendar rolls over month and year boundaries, so on 01/03/2014 this yields
					// 28/02/2014.
					c.add(Calendar.DATE, -1);
					if(dateFormat.format(c.getTime()).equalsIgnoreCase(tempDate)){
						time = "Hôm qua "+tempTime+" ";
						viewHolder.tvTime.setTextColor(context.getResources()
								.getColor(R.color.m_blue_dark));
					}else{
						// Dates older than yesterday show the whole stored string, trimmed, in
						// black.
						time = story.getUpdatedTime().trim() + " ";
						viewHolder.tvTime.setTextColor(context.getResources()
								.getColor(R.color.m_black));
					}
				}
				viewHolder.tvTime.setText(time);
			}else{
				// Strings without exactly one space are shown as they are; the text color is also
				// reset, so a recycled row does not keep red or blue.
				viewHolder.tvTime.setText(story.getUpdatedTime().trim() + " ");
				viewHolder.tvTime.setTextColor(context.getResources()
						.getColor(R.color.m_black));
			}
			
			// A focusable child inside a ListView row would take focus and stop the row from
			// receiving item clicks; turning it off keeps both the row and the icon clickable.
			viewHolder.ivDownload.setFocusable(false);
			viewHolder.ivDownload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The check runs at click time, so a file saved after the row was bound is
					// still detected.
					if(isExistDownloaded()){
						Toast.makeText(context, "Truyện này đã được tải !", Toast.LENGTH_SHORT).show();
					}else{
						// The position passed on is the adapter position captured when the row was
						// bound.
						if(isTheloai){
							((TheLoaiActivity) context).download(position);
						}else{
							if(danhMucFragment != null){
								danhMucFragment.download(position);
							}							
						}
							
					}
				}
				
				// The file name is the story name followed by ".ttv".
				public boolean isExistDownloaded() {
					return MyFileUtils.isFileExist(story.getName()
							+ ".ttv", false);
				}
			});
			
			// The drawable id is both the button background and the key the category handler
			// switches on.
			viewHolder.btnCategory.setBackgroundResource(story.getImageId());
			viewHolder.btnCategory.setText(story.getImageName());

			// No listener is set here in category mode.
			if (!isTheloai) {
				viewHolder.btnCategory
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent goDetail = new Intent(context,
										TheLoaiActivity.class);
								String SITUATION = "", TITLE = "";
								// Only these two exact addresses select the numeric keys "1" to
								// "12"; any other url uses the named keys.
								if (url.equals("http://www.tangthuvien.vn/forum/forumdisplay.php?f=231")
										|| url.equals("http://www.tangthuvien.vn/forum/forumdisplay.php?f=246")) {
									switch (story.getImageId()) {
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
									// An unrecognised drawable shows a toast and returns before
									// any extras are added or an activity is started.
									default:
										Toast.makeText(
												context,
												"Thể loại của truyện chưa xác định!",
												Toast.LENGTH_SHORT).show();
										return;
									}
									// For example, tl_lichsu_selector under one of the two
									// addresses gives PREFIX "8" and TITLE "TRÙNG SINH NT".
									goDetail.putExtra("TITLE",
											TITLE.toUpperCase(Locale.UK) + " NT");
								} else {
									// Same twelve drawables, mapped to underscore-separated text
									// keys.
									switch (story.getImageId()) {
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
										Toast.makeText(
												context,
												"Thể loại của truyện chưa xác định!",
												Toast.LENGTH_SHORT).show();
										return;
									}
									// For example, tl_lichsu_selector under any other url gives
									// PREFIX "lich_su" and TITLE "LỊCH SỬ".
									goDetail.putExtra("TITLE",
											TITLE.toUpperCase(Locale.UK));
								}
								// The adapter's url is forwarded, not a link taken from the story.
								goDetail.putExtra("URL", url);
								goDetail.putExtra("PREFIX", SITUATION);
								// The adapter-wide list prefix goes under the
								// DanhMucActivity.PREFIX key, apart from the category key under
								// "PREFIX".
								goDetail.putExtra(DanhMucActivity.PREFIX, danhMucPrefix);
								context.startActivity(goDetail);
							}
						});
			}
		}

		return convertView;
	}

	/**
	 * Caches the five child views of one inflated row for reuse when the row is recycled.
	 */
	static class ViewHolder {
		Button btnCategory;
		TextView tvName;
		TextView tvCountPage;
		TextView tvTime;
		ImageView ivDownload;
	}

}
