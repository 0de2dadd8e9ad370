/*
 * Stores stories, their chapters and each chapter's content pieces in a local SQLite file, in
 * three tables linked by story_id and chapter_id. openOrCreateDb must run first, because it sets
 * the db, context and path fields that the other methods share; each query, insert, update and
 * delete method returns null, -1 or 0 when db is null or an exception is caught. Reads build
 * Story, Chapter and ChapterContent objects from cursor columns by position, so the column order
 * in the CREATE statements matters. Links between tables are kept by hand: inserting a chapter
 * inserts its content rows, and deleting a story deletes its chapters and their content.
 */
package com.jalrino.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.tangthuvien.R;
import com.jalrino.utils.MyFileUtils;

import java.util.ArrayList;

public class DbHandler
{
	/**
	 * Null until openOrCreateDb opens a file; every query, insert, update and delete method checks
	 * it before touching SQLite.
	 */
	private SQLiteDatabase	db;
	private Context			context;
	private String			fullPathName;

	public static final String	APPNAME			= "Truyen Online";
	public static final String	ISCREATE_DB		= "ISCREATE_DB";

	/**
	 * The file's existence is checked before opening, so the three tables are created only for a
	 * file that is new. An existing file is opened as is, without any table check. Returns true
	 * once the open (and, for a new file, table creation) succeeds, and false on a null handle or
	 * any exception, which is swallowed.
	 */
	public boolean openOrCreateDb(Context context, String dbPathName)
	{

		this.context = context;
		this.fullPathName = dbPathName;
		boolean isCreated = false;
		try
		{
			if (MyFileUtils.isFileExist(fullPathName, true))
			{
				db = SQLiteDatabase.openDatabase(fullPathName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				if (db == null)
					return isCreated;
			}

			else
			{
				db = SQLiteDatabase.openDatabase(fullPathName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				if (db == null)
					return isCreated;
				// Column positions are story_id 0, name 1, imageid 2, imagename 3, numofchapter 4,
				// updatedtime 5, link 6, danhmucprefix 7, linksource 8; getStory reads by these
				// indexes, so adding or reordering columns must keep them in step.
				String sqlStory = "CREATE TABLE tbl_story (story_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name VARCHAR(1024) NOT NULL, imageid INTEGER NOT NULL, imagename VARCHAR(255) NOT NULL, numofchapter INTEGER NOT NULL, updatedtime VARCHAR(50) NOT NULL, link VARCHAR(255) NOT NULL, danhmucprefix VARCHAR(255) NOT NULL, linksource VARCHAR(255) NOT NULL )";
				String sqlChapter = "CREATE TABLE tbl_chapter (chapter_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, story_id	INTEGER NOT NULL, title TEXT NOT NULL, chapternum VARCHAR(10) NOT NULL )";
				String sqlChapterContent = "CREATE TABLE tbl_chaptercontent (chaptercontent_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, chapter_id INTEGER NOT NULL, title VARCHAR(100) NOT NULL, content TEXT NOT NULL)";
				db.execSQL(sqlStory);
				db.execSQL(sqlChapter);
				db.execSQL(sqlChapterContent);
			}
			isCreated = true;
		}
		catch (Exception e)
		{}
		return isCreated;
	}

	public void closeDb()
	{
		if (db != null)
			db.close();
	}

	/**
	 * Closes the handle before deleting the file. It relies on context, which is set only by
	 * openOrCreateDb, so it must not be called before that.
	 */
	public boolean deleteDb()
	{
		this.closeDb();
		return context.deleteDatabase(fullPathName);
	}

	/**
	 * Reads the first row that tbl_story returns, with no ordering, and returns null when the
	 * table is empty or any read fails.
	 */
	public Story getStory()
	{
		if (db == null)
			return null;
		Story st = null;
		int imgId;
		try
		{
			Cursor cursor = db.query("tbl_story", null, null, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				// Column 2 holds a category number, which is turned back into a drawable resource
				// id. For example, a stored Story.Category.TienHiep gives
				// R.drawable.tl_tienhiep_selector, and any number not listed gives
				// tl_unknown_selector.
				switch (cursor.getInt(2))
				{
					case Story.Category.HuyenHuyen:
						imgId = R.drawable.tl_huyenhuyen_selector;
						break;
					case Story.Category.TienHiep:
						imgId = R.drawable.tl_tienhiep_selector;
						break;
					case Story.Category.DoThi:
						imgId = R.drawable.tl_dothi_selector;
						break;
					case Story.Category.KhoaHuyen:
						imgId = R.drawable.tl_khoahuyen_selector;
						break;
					case Story.Category.KyHuyen:
						imgId = R.drawable.tl_kyhuyen_selector;
						break;
					case Story.Category.VoHiep:
						imgId = R.drawable.tl_vohiep_selector;
						break;
					case Story.Category.LichSu:
						imgId = R.drawable.tl_lichsu_selector;
						break;
					case Story.Category.DongNhan:
						imgId = R.drawable.tl_dongnhan_selector;
						break;
					case Story.Category.QuanSu:
						imgId = R.drawable.tl_quansu_selector;
						break;
					case Story.Category.DuHi:
						imgId = R.drawable.tl_duhi_selector;
						break;
					case Story.Category.CanhKy:
						imgId = R.drawable.tl_canhky_selector;
						break;
					case Story.Category.LinhDi:
						imgId = R.drawable.tl_linhdi_selector;
						break;
					default:
						imgId = R.drawable.tl_unknown_selector;
						break;
				}
				st=new Story();
				// The id is read as text and parsed; a parse failure is caught below and makes the
				// whole result null.
				st.setId(Long.parseLong(cursor.getString(0)));
				st.setName(cursor.getString(1));
				st.setImageId(imgId);
				st.setImageName(cursor.getString(3));
				st.setNumOfChapter(cursor.getString(4));
				st.setUpdatedTime(cursor.getString(5));
				st.setLink(cursor.getString(6));
				st.setDanhMucPrefix(cursor.getString(7));
				st.setLinkSource(cursor.getString(8));
				cursor.close();
			}
			else
				cursor.close();
		}
		catch (Exception e)
		{
			st = null;
		}
		return st;
	}
	/**
	 * Returns the row with the highest chapter_id across all stories. Its content list is not
	 * loaded.
	 */
	public Chapter getLastChapter()
	{
		if (db == null)
			return null;
		Chapter ch = null;
		try
		{
			String query = "SELECT * FROM tbl_chapter ORDER BY chapter_id DESC LIMIT 1";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				ch = new Chapter();
				ch.setId(Long.parseLong(cursor.getString(0)));
				ch.setStoryId(Long.parseLong(cursor.getString(1)));
				ch.setTitle(cursor.getString(2));
				ch.setChapterNumber(cursor.getString(3));
				cursor.close();

			}
			else
				cursor.close();
		}
		catch (Exception e)
		{
			ch = null;
		}
		return ch;
	}
	/**
	 * Returns an empty list when the story has no chapters, and null only when db is null or a
	 * read fails. Each chapter's content is fetched with its own query; if that query fails, the
	 * chapter is kept without content.
	 */
	public ArrayList<Chapter> getChapterByStoryId(long storyId)
	{
		if (db == null)
			return null;
		ArrayList<Chapter> arr = null;
		try
		{
			arr = new ArrayList<Chapter>();
			Cursor cursor = db.query("tbl_chapter", null, "story_id=?", new String[] { String.valueOf(storyId) }, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				Chapter ch = new Chapter();
				ch.setId(Long.parseLong(cursor.getString(0)));
				ch.setStoryId(Long.parseLong(cursor.getString(1)));
				ch.setTitle(cursor.getString(2));
				ch.setChapterNumber(cursor.getString(3));

				ArrayList<ChapterContent> chc = this.getChapterContentByChapterId(ch.getId());
				if (chc != null)
					ch.setContent(chc);

				arr.add(ch);
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch (Exception e)
		{
			arr = null;
		}
		return arr;
	}
	/**
	 * Both numbers are placed straight into the where clause. Because chapternum is a VARCHAR
	 * column, SQLite compares it as text, so chapterNum 5 matches a stored "5" but not "05". Only
	 * the first matching row is used. Unlike getChapterByStoryId, a failed content lookup makes
	 * the result null, while a chapter with no content rows is returned with an empty list.
	 */
	public Chapter getChapterByStoryIdAndChapterNum(long storyId, long chapterNum)
	{
		if (db == null)
			return null;
		Chapter ch = null;
		try
		{

			Cursor cursor = db.query("tbl_chapter", null, "chapternum= " + chapterNum + " and story_id= " + storyId, null, null, null, null);
			if(cursor==null|| cursor.getCount()==0)
			{
				if (cursor != null)
					cursor.close();
				return null;
			}
			cursor.moveToFirst();

			ch = new Chapter();
			ch.setId(Long.parseLong(cursor.getString(0)));
			ch.setStoryId(Long.parseLong(cursor.getString(1)));
			ch.setTitle(cursor.getString(2));
			ch.setChapterNumber(cursor.getString(3));
			cursor.close();

			ArrayList<ChapterContent> chc = this.getChapterContentByChapterId(ch.getId());
			if (chc != null)
				ch.setContent(chc);
			else
				ch = null;
		}
		catch (Exception e)
		{
			ch = null;
		}
		return ch;
	}

	/**
	 * Returns an empty list when the chapter has no content rows, and null on error.
	 */
	public ArrayList<ChapterContent> getChapterContentByChapterId(long chapterId)
	{
		if (db == null)
			return null;
		ArrayList<ChapterContent> arr = null;
		try
		{
			arr = new ArrayList<ChapterContent>();
			Cursor cursor = db.query("tbl_chaptercontent", null, "chapter_id=?", new String[] { String.valueOf(chapterId) }, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				ChapterContent cc = new ChapterContent();
				cc.setId(Long.parseLong(cursor.getString(0)));
				cc.setChapter_id(Long.parseLong(cursor.getString(1)));
				cc.setTitle(cursor.getString(2));
				cc.setContent(cursor.getString(3));
				arr.add(cc);
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch (Exception e)
		{
			arr = null;
		}

		return arr;
	}

	/**
	 * Returns the new row id assigned by AUTOINCREMENT, or -1 when db is null or the insert fails.
	 */
	public long insertStory(Story story)
	{
		if (db == null)
			return -1;
		long res = -1;
		int imgIntId;
		// Reverses the mapping in getStory, so that a drawable id is stored as its category
		// number. For example, R.drawable.tl_lichsu_selector is stored as Story.Category.LichSu,
		// and getStory later restores the same drawable. Unrecognized ids are stored as
		// Story.Category.unknown.
		switch (story.getImageId())
		{
		case R.drawable.tl_huyenhuyen_selector:
			imgIntId = Story.Category.HuyenHuyen;
			break;
		case R.drawable.tl_tienhiep_selector:
			imgIntId = Story.Category.TienHiep;
			break;
		case R.drawable.tl_dothi_selector:
			imgIntId = Story.Category.DoThi;
			break;
		case R.drawable.tl_khoahuyen_selector:
			imgIntId = Story.Category.KhoaHuyen;
			break;
		case R.drawable.tl_kyhuyen_selector:
			imgIntId = Story.Category.KyHuyen;
			break;
		case R.drawable.tl_vohiep_selector:
			imgIntId = Story.Category.VoHiep;
			break;
		case R.drawable.tl_lichsu_selector:
			imgIntId = Story.Category.LichSu;
			break;
		case R.drawable.tl_dongnhan_selector:
			imgIntId = Story.Category.DongNhan;
			break;
		case R.drawable.tl_quansu_selector:
			imgIntId = Story.Category.QuanSu;
			break;
		case R.drawable.tl_duhi_selector:
			imgIntId = Story.Category.DuHi;
			break;
		case R.drawable.tl_canhky_selector:
			imgIntId = Story.Category.CanhKy;
			break;
		case R.drawable.tl_linhdi_selector:
			imgIntId = Story.Category.LinhDi;
			break;
		default:
			imgIntId = Story.Category.unknown;
			break;
		}

		try
		{
			ContentValues content = new ContentValues();
			content.put("name", story.getName());
			content.put("imageid", imgIntId);
			content.put("imagename", story.getImageName());
			content.put("updatedtime", story.getUpdatedTime());
			content.put("link", story.getLink());
			content.put("numofchapter", story.getNumOfChapter());
			content.put("danhmucprefix", story.getDanhMucPrefix());
			content.put("linksource", story.getLinkSource());
			res = db.insert("tbl_story", null, content);
		}
		catch (Exception e)
		{
			res = -1;
		}

		return res;
	}

	/**
	 * Inserts the chapter row under storyId, then each of its content pieces under the new chapter
	 * id. Returns that chapter id on success, or -1 at the first failed insert. The inserts are
	 * not in a transaction, so rows written before a failure remain in the tables.
	 */
	public long insertChapter(long storyId, Chapter chapter)
	{
		if (db == null)
			return -1;
		long res = -1;

		try
		{

			ContentValues content = new ContentValues();
			content.put("title", chapter.getTitle());
			content.put("story_id", storyId);
			content.put("chapternum", chapter.getChapterNumber());

			res = db.insert("tbl_chapter", null, content);
			if (res == -1)
				return res;

			// res is reused for each content insert, so the chapter id is kept here to be returned
			// after the loop. A null content list throws, and the catch turns that into -1.
			long chid = res;
			for (ChapterContent cc : chapter.getContent())
			{
				res = this.insertChapterContent(chid, cc);

				if (res == -1)
					return res;
			}
			return chid;

		}
		catch (Exception e)
		{
			res = -1;
		}
		return res;
	}
	/**
	 * Returns the new content row id, or -1.
	 */
	public long insertChapterContent(long chapterId, ChapterContent cc)
	{
		if (db == null)
			return -1;
		long res = -1;

		try
		{
			ContentValues content = new ContentValues();
			content.put("title", cc.getTitle());
			content.put("content", cc.getContent());
			content.put("chapter_id", chapterId);

			res = db.insert("tbl_chaptercontent", null, content);

		}
		catch (Exception e)
		{
			res = -1;
		}

		return res;
	}

	/**
	 * The returned count covers only tbl_story rows. The story's chapters and content are deleted
	 * even when no story row matched.
	 */
	public long deleteStory(long id)
	{
		if (db == null)
			return 0;
		long deletedRows = 0;
		try
		{
			deletedRows = db.delete("tbl_story", "story_id=?", new String[] { String.valueOf(id) });
			this.deleteChapter(id);
		}
		catch (Exception e)
		{
			deletedRows = 0;
		}
		return deletedRows;
	}

	/**
	 * Loads the story's chapters, along with their content, only to learn their ids. It deletes
	 * each chapter's content first, then the chapter rows. If loading fails, nothing is deleted
	 * and 0 is returned; otherwise the count is of chapter rows only.
	 */
	public long deleteChapter(long storyId)
	{
		if (db == null)
			return 0;
		long deletedRows = 0;
		try
		{
			ArrayList<Chapter> arr = this.getChapterByStoryId(storyId);
			if (arr != null)
			{
				for (Chapter ch : arr)
					this.deleteChapterContent(ch.getId());
				deletedRows = db.delete("tbl_chapter", "story_id=?", new String[] { String.valueOf(storyId) });
			}
		}
		catch (Exception e)
		{
			deletedRows = 0;
		}

		return deletedRows;
	}

	/**
	 * id is a chapter id; this removes every content piece of that chapter and returns how many
	 * were removed.
	 */
	public long deleteChapterContent(long id)
	{
		if (db == null)
			return 0;
		long deletedRows = 0;
		try
		{
			deletedRows = db.delete("tbl_chaptercontent", "chapter_id=?", new String[] { String.valueOf(id) });
		}
		catch (Exception e)
		{
			deletedRows = 0;
		}
		return deletedRows;
	}

	/**
	 * Uses the same drawable-to-category mapping as insertStory, then overwrites every column
	 * except story_id in the row whose id is story.getId().
	 */
	public int updateStory(Story story)
	{
		if (db == null)
			return 0;
		int updatedRows = 0;
		int imgIntId;
		switch (story.getImageId())
		{
		case R.drawable.tl_huyenhuyen_selector:
			imgIntId = Story.Category.HuyenHuyen;
			break;
		case R.drawable.tl_tienhiep_selector:
			imgIntId = Story.Category.TienHiep;
			break;
		case R.drawable.tl_dothi_selector:
			imgIntId = Story.Category.DoThi;
			break;
		case R.drawable.tl_khoahuyen_selector:
			imgIntId = Story.Category.KhoaHuyen;
			break;
		case R.drawable.tl_kyhuyen_selector:
			imgIntId = Story.Category.KyHuyen;
			break;
		case R.drawable.tl_vohiep_selector:
			imgIntId = Story.Category.VoHiep;
			break;
		case R.drawable.tl_lichsu_selector:
			imgIntId = Story.Category.LichSu;
			break;
		case R.drawable.tl_dongnhan_selector:
			imgIntId = Story.Category.DongNhan;
			break;
		case R.drawable.tl_quansu_selector:
			imgIntId = Story.Category.QuanSu;
			break;
		case R.drawable.tl_duhi_selector:
			imgIntId = Story.Category.DuHi;
			break;
		case R.drawable.tl_canhky_selector:
			imgIntId = Story.Category.CanhKy;
			break;
		case R.drawable.tl_linhdi_selector:
			imgIntId = Story.Category.LinhDi;
			break;
		default:
			imgIntId = Story.Category.unknown;
			break;
		}

		try
		{
			ContentValues content = new ContentValues();
			content.put("name", story.getName());
			content.put("imageid", imgIntId);
			content.put("imagename", story.getImageName());
			content.put("updatedtime", story.getUpdatedTime());
			content.put("link", story.getLink());
			content.put("numofchapter", story.getNumOfChapter());
			content.put("danhmucprefix", story.getDanhMucPrefix());
			content.put("linksource", story.getLinkSource());

			// Returns 0 when no row has that id; no row is inserted in that case.
			updatedRows = db.update("tbl_story", content, "story_id=?", new String[] { String.valueOf(story.getId()) });

		}
		catch (Exception e)
		{
			updatedRows = 0;
		}
		return updatedRows;
	}
}
