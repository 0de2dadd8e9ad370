/*
 * Plain bean for one reading-history entry with no logic of its own: each setter stores its value
 * unchanged and the matching getter returns it.
 */
package com.jalrino.data;

/**
 * One row of the reading history: the story, the chapter last read and whether it was read online
 * (isOnline 1) or from the downloaded file (0).
 */
public class HistoryData {
	private int id;
	private String name;
	private String preTime;
	/**
	 * Kept as an int, while Chapter keeps its number as text; Chapter.getChapter gives the
	 * matching int, with 0 for text that does not parse.
	 */
	private int preChapterNumber;
	/**
	 * The image is kept two ways, as text here and as an int resource id in imageId. Each has its
	 * own setter, and nothing in this class keeps the two in step.
	 */
	private String image;
	private int imageId;
	private int maxChapter;
	private String link;
	/**
	 * Only 1 and 0 carry the meanings given above; the setter stores any int unchanged, so other
	 * values are not rejected.
	 */
	private int isOnline;
	private String danhMucPrefix;
	private String linkSource;
	/**
	 * A long, like Chapter's storyId, while id is an int.
	 */
	private long storyId;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPreTime() {
		return preTime;
	}

	public void setPreTime(String preTime) {
		this.preTime = preTime;
	}

	public int getPreChapterNumber() {
		return preChapterNumber;
	}

	public void setPreChapterNumber(int preChapterNumber) {
		this.preChapterNumber = preChapterNumber;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getMaxChapter() {
		return maxChapter;
	}

	public void setMaxChapter(int maxChapter) {
		this.maxChapter = maxChapter;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public String getDanhMucPrefix() {
		return danhMucPrefix;
	}

	public void setDanhMucPrefix(String danhMucPrefix) {
		this.danhMucPrefix = danhMucPrefix;
	}

	public String getLinkSource() {
		return linkSource;
	}

	public void setLinkSource(String linkSource) {
		this.linkSource = linkSource;
	}

	public long getStoryId() {
		return storyId;
	}

	public void setStoryId(long storyId) {
		this.storyId = storyId;
	}
}
