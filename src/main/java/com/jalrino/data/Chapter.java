/*
 * Plain bean for one chapter, tied to its story by storyId and numbered by a text field that
 * getChapter turns into an int when a number is needed.
 */
package com.jalrino.data;

import java.util.ArrayList;

/**
 * One post of a thread, read as a chapter: its number in the thread, the post's HTML as title and
 * the hidden sections that the post's buttons show.
 */
public class Chapter {
	private long id;
	private long storyId;
	private String title;
	private String chapterNumber;
	/**
	 * Starts as an empty list, so a bean made with the no-argument constructor never returns null
	 * from getContent. The three-argument constructor and setContent store the caller's list
	 * itself; they do not copy it.
	 */
	private ArrayList<ChapterContent> content = new ArrayList<ChapterContent>();

	public Chapter() {
	}

	public Chapter(String chapterNumber, String title,
			ArrayList<ChapterContent> content) {
		this.chapterNumber = chapterNumber;
		this.title = title;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getStoryId() {
		return storyId;
	}

	public void setStoryId(long storyId) {
		this.storyId = storyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getChapterNumber() {
		return chapterNumber;
	}

	public void setChapterNumber(String chapterNumber) {
		this.chapterNumber = chapterNumber;
	}

	public ArrayList<ChapterContent> getContent() {
		return content;
	}

	public void setContent(ArrayList<ChapterContent> content) {
		this.content = content;
	}

	// The chapter number as an int; a number that does not parse, such as "", gives 0.
	public int getChapter() {
		// trim lets " 12 " give 12. A null chapterNumber throws NullPointerException, and a value
		// beyond the int range such as "99999999999" throws NumberFormatException; the catch turns
		// both into 0.
		try {
			return Integer.parseInt(chapterNumber.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
