/*
 * Holds an image resource and a title for one genre entry, and builds the two fixed genre lists.
 * Both factories add twelve items with the same background drawables in the same order, so index i
 * in either list shares an image and only the titles differ. Each call returns a new ArrayList
 * that callers may change freely.
 */
package com.jalrino.data;

import com.jalrino.tangthuvien.R;

import java.util.ArrayList;

public class CategoryItem {
    private int imageId;
    private String title;

    public CategoryItem(int imageId, String title) {
	this.imageId = imageId;
	this.title = title;
    }

    public int getImageId() {
	return imageId;
    }

    public void setImageId(int imageId) {
	this.imageId = imageId;
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    /**
     * Twelve items in display order; for example, index 2 is tl_dothi_bg_normal with "Đô Thị".
     */
    public static ArrayList<CategoryItem> CreateGategoryList() {
	ArrayList<CategoryItem> arr = new ArrayList<CategoryItem>();
	arr.add(new CategoryItem(R.drawable.tl_tienhiep_bg_normal, "Tiên Hiệp"));
	arr.add(new CategoryItem(R.drawable.tl_huyenhuyen_bg_normal, "Huyền Huyễn"));
	arr.add(new CategoryItem(R.drawable.tl_dothi_bg_normal, "Đô Thị"));
	arr.add(new CategoryItem(R.drawable.tl_khoahuyen_bg_normal, "Khoa Huyễn"));
	arr.add(new CategoryItem(R.drawable.tl_kyhuyen_bg_normal, "Kỳ Huyễn"));
	arr.add(new CategoryItem(R.drawable.tl_vohiep_bg_normal, "Võ Hiệp"));
	arr.add(new CategoryItem(R.drawable.tl_lichsu_bg_normal, "Lịch Sử"));
	arr.add(new CategoryItem(R.drawable.tl_dongnhan_bg_normal, "Đồng Nhân"));
	arr.add(new CategoryItem(R.drawable.tl_quansu_bg_normal, "Quân Sự"));
	arr.add(new CategoryItem(R.drawable.tl_duhi_bg_normal, "Du Hí"));
	arr.add(new CategoryItem(R.drawable.tl_canhky_bg_normal, "Cạnh Kỹ"));
	arr.add(new CategoryItem(R.drawable.tl_linhdi_bg_normal, "Linh Dị"));
	return arr;
    }
    
    /**
     * Same drawable order as CreateGategoryList with the other set of titles. Index 2 is
     * tl_dothi_bg_normal with "Hiện đại", the same title the adapter's numeric branch gives for
     * tl_dothi_selector.
     */
    public static ArrayList<CategoryItem> CreateGategoryList_NgonTinh() {
	ArrayList<CategoryItem> arr = new ArrayList<CategoryItem>();
	arr.add(new CategoryItem(R.drawable.tl_tienhiep_bg_normal, "Cổ đại"));
	arr.add(new CategoryItem(R.drawable.tl_huyenhuyen_bg_normal, "Huyền huyễn"));
	arr.add(new CategoryItem(R.drawable.tl_dothi_bg_normal, "Hiện đại"));
	arr.add(new CategoryItem(R.drawable.tl_khoahuyen_bg_normal, "Chủng điền"));
	arr.add(new CategoryItem(R.drawable.tl_kyhuyen_bg_normal, "Dị thế"));
	arr.add(new CategoryItem(R.drawable.tl_vohiep_bg_normal, "Nữ tôn"));
	arr.add(new CategoryItem(R.drawable.tl_lichsu_bg_normal, "Trùng sinh"));
	arr.add(new CategoryItem(R.drawable.tl_dongnhan_bg_normal, "Đồng nhân"));
	arr.add(new CategoryItem(R.drawable.tl_quansu_bg_normal, "Nguyên thủy"));
	arr.add(new CategoryItem(R.drawable.tl_duhi_bg_normal, "Võng du"));
	arr.add(new CategoryItem(R.drawable.tl_canhky_bg_normal, "Xuyên việt"));
	arr.add(new CategoryItem(R.drawable.tl_linhdi_bg_normal, "Tương lai"));
	return arr;
    }
}
