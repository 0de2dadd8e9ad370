/*
 * Plain bean for one section of a chapter, with its own id and the chapter_id of its Chapter; the
 * two-argument constructor leaves both ids at 0 until they are set.
 */
package com.jalrino.data;

/**
 * One section of a chapter: the title of the button that shows it and its hidden HTML.
 */
public class ChapterContent {
	private long id;
	private long chapter_id;
	private String title;
	private String content;

	public ChapterContent() {
	}

	public ChapterContent(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getChapter_id() {
		return chapter_id;
	}

	public void setChapter_id(long chapter_id) {
		this.chapter_id = chapter_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
