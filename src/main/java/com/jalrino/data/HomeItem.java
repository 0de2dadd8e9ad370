/*
 * Carries one home-screen entry: a title, a forum link, a category prefix, a short image label, an
 * image resource and a hot flag, with plain getters and setters. createHomeList builds the fixed
 * list of ten entries, and each link is made by appending a forum number to one shared base
 * address. The prefixes are category keys; "nt-convert" and "nt-dịch" are the two that
 * StoryDownloadedAdapter sends down its numeric genre branch.
 */
package com.jalrino.data;

import com.jalrino.tangthuvien.R;

import java.util.ArrayList;

public class HomeItem {
	private int ImageId;
	private String title;
	private String link;
	private String prefix;
	private String imageName;
	/**
	 * Every entry from createHomeList sets this to false; only the setter or the constructor
	 * changes it.
	 */
	private boolean isHot;
	
	
	public boolean isHot() {
		return isHot;
	}
	public void setHot(boolean isHot) {
		this.isHot = isHot;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public int getImageId() {
		return ImageId;
	}
	public void setImageId(int imageId) {
		ImageId = imageId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Stores the arguments as given, with no checks for null or empty values.
	 */
	public HomeItem(int imageId, String title, String link,
			String prefix, String imageName, boolean isHot) {
		super();
		ImageId = imageId;
		this.title = title;
		this.link = link;
		this.prefix = prefix;
		this.imageName = imageName;
		this.isHot = isHot;
	}
	
	/**
	 * Ten entries in display order. The first three use diamond_hot and the rest use diamond, and
	 * every call builds a new list.
	 */
	public static ArrayList<HomeItem> createHomeList() {
		ArrayList<HomeItem> result = new ArrayList<HomeItem>();
		String baseForum = "http://www.tangthuvien.vn/forum/forumdisplay.php?f=";
		// Reused for each entry. The constructor keeps the current references, so reassigning
		// these afterwards does not change entries already added.
		String name, link, prefix, imageName;
		int imageId;
		
		// The forum number "168" is appended to the base to make the first entry's link, and its
		// image label is "CV".
		link = baseForum + "168";
		name = "Đang Convert";
		prefix = "đang convert";
		imageName = "CV";
		imageId = R.drawable.diamond_hot;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "157";
		name = "Convert Hoàn Thành";
		prefix = "convert ht";
		imageName = "CV";
		imageId = R.drawable.diamond_hot;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "143";
		name = "Đang Dịch";
		prefix = "đang dịch";
		imageName = "DI";
		imageId = R.drawable.diamond_hot;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "142";
		name = "Dịch Hoàn Thành";
		prefix = "dịch ht";
		imageName = "DI";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		// This prefix and "nt-dịch" below must match the strings StoryDownloadedAdapter compares
		// exactly, or such stories take the other genre branch.
		link = baseForum + "231";
		name = "Ngôn Tình - Convert";
		prefix = "nt-convert";
		imageName = "NT";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "246";
		name = "Ngôn Tình - Dịch";
		prefix = "nt-dịch";
		imageName = "NT";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "275";
		name = "Sưu Tầm";
		prefix = "sưu tầm";
		imageName = "ES";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "228";
		name = "Tập Dịch";
		prefix = "tập dịch";
		imageName = "ES";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "163";
		name = "Đang Viết";
		prefix = "đang viết";
		imageName = "ST";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		link = baseForum + "124";
		name = "Viết Hoàn Thành";
		prefix = "viết ht";
		imageName = "ST";
		imageId = R.drawable.diamond;
		result.add(new HomeItem(imageId, name, link, prefix, imageName, false));
		
		return result;
	}
}
