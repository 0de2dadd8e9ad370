/*
 * Stores reading history in an SQLite file named history.db, in the directory MyFileUtils reports,
 * through one connection kept in a static field and so shared by every instance. The constructor
 * opens the file and creates the table on first use. Each later query, insert or delete checks
 * that connection and returns null, -1 or 0 when it is null. Rows keep a Story.Category number in
 * imageid: insertHistory converts the HistoryData drawable id to that number, and both readers
 * convert it back. Readers select all columns and read them by position, so their indexes depend
 * on the CREATE TABLE column order.
 */
package com.jalrino.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrino.data.HistoryData;
import com.jalrino.data.Story;
import com.jalrino.tangthuvien.R;
import com.jalrino.utils.MyFileUtils;

import java.util.ArrayList;

public class Database 
{
	/**
	 * Static, so opening through a new instance replaces the connection the others use, and
	 * closeDb on any instance closes it for all of them.
	 */
	private static SQLiteDatabase db;
	/**
	 * With all columns selected, reader indexes follow the CREATE TABLE order: 0 history_id, 1
	 * name, 2 time, 3 chapter, 4 image, 5 imageid, 6 maxchapter, 7 link, 8 isonline, 9
	 * danhmucprefix, 10 linksource, 11 story_id.
	 */
	private static String TABLE_HISTORY 		= "tbl_history";
	private static String COL_HISTORY_ID		= "history_id";
	private static String COL_HISTORY_NAME		= "name";
	private static String COL_HISTORY_TIME		= "time";
	private static String COL_HISTORY_CHAPTER	= "chapter";
	private static String COL_HISTORY_ISONLINE 	= "isonline";
	private static String COL_HISTORY_IMAGEID	= "imageid";
	private static String COL_HISTORY_IMAGE		= "image";
	private static String COL_HISTORY_LINK		= "link";
	private static String COL_HISTORY_MAXCHAPTER= "maxchapter";
	private static String COL_HISTORY_LINK_SOURCE = "linksource";
	private static String COL_HISTORY_DANHMUCPREFIX = "danhmucprefix";
	private static String COL_HISTORY_STORYID	= "story_id";
	
	public static String DB_NAME = "history.db";
	
	/**
	 * Set by openOrCreateDb and read only by deleteDb.
	 */
	Context context;
	
	public Database(Context context)
	{
		this.openOrCreateDb(context);
	}
	
	public boolean openOrCreateDb(Context context)
	{
		this.context = context;
		
		// check file existed
		if(MyFileUtils.isFileExist(DB_NAME, false))
		{
			// An existing file is opened as is and the CREATE TABLE below is skipped, so the table
			// must already be in that file.
			db = SQLiteDatabase.openDatabase(MyFileUtils.getSavedFileDirectory() + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			if(db == null)
			{
				return false;
			}
		}
		// file is not exist
		else
		{
			// On first run, opening the same path with CREATE_IF_NECESSARY creates the file, and
			// the table is then added.
			db = SQLiteDatabase.openDatabase(MyFileUtils.getSavedFileDirectory() + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			if(db == null)
			{
				return false;
			}
			
			// create table history
			String sqlHistory = "CREATE TABLE " + TABLE_HISTORY + " ("
								+ COL_HISTORY_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
								+ COL_HISTORY_NAME + " VARCHAR(1024) NOT NULL, "
								+ COL_HISTORY_TIME + " VARCHAR(50) NOT NULL, "
								+ COL_HISTORY_CHAPTER + " INTEGER NOT NULL, "
								+ COL_HISTORY_IMAGE + " VARCHAR(5) NOT NULL, " // image ten the loai
								+ COL_HISTORY_IMAGEID + " INTEGER NOT NULL, "
								+ COL_HISTORY_MAXCHAPTER + " INTEGER NOT NULL, "
								+ COL_HISTORY_LINK + " VARCHAR(255) NOT NULL, "
								+ COL_HISTORY_ISONLINE + " INTEGER NOT NULL, "
								+ COL_HISTORY_DANHMUCPREFIX + " VARCHAR(255) NOT NULL, "
								+ COL_HISTORY_LINK_SOURCE + " VARCHAR(255) NOT NULL, "
								+ COL_HISTORY_STORYID + " INTEGER NOT NULL "
								+ ")";
			
			// Every column is NOT NULL, so insertHistory gets -1 when any string field it passes
			// is null; AUTOINCREMENT keeps history_id rising, which getAllHistory's descending
			// order depends on.
			db.execSQL(sqlHistory);
		}
		
		return true;
	}
	public void closeDb()
	{
		if(db != null)
			db.close();
	}
	
	public boolean deleteDb()
	{
		// Returns whatever Context.deleteDatabase reports for the path built the same way as when
		// opening.
		return this.context.deleteDatabase(MyFileUtils.getSavedFileDirectory() + DB_NAME);
	}
	
	// get lich su trong table histories
	public HistoryData getHistoryByNameAndIsOnline(String name, int isOnline)
	{
		HistoryData history = null;
		if(db != null)
		{
			// The name is bound as a ? argument while the int isOnline is concatenated into the
			// SQL. String.valueOf turns a null name into the text "null", which then matches only
			// rows with that text as their name.
			Cursor c = db.query(TABLE_HISTORY, null, COL_HISTORY_NAME + "= ? and " 
													 + COL_HISTORY_ISONLINE + "= " + isOnline, new String[] { String.valueOf(name) }, null, null, null);
			c.moveToFirst();
			// Only the first matching row is used when several share the name and isOnline; no
			// match leaves the result null.
			if(!c.isAfterLast())
			{
				// get resoure ID
				int imgId = c.getInt(5);
				int id = 0;
				switch (imgId) 
				{
					case Story.Category.HuyenHuyen:
						id = R.drawable.tl_huyenhuyen_selector;
						break;
					case Story.Category.TienHiep:
						id = R.drawable.tl_tienhiep_selector;
						break;
					case Story.Category.DoThi:
						id = R.drawable.tl_dothi_selector;
						break;
					case Story.Category.KhoaHuyen:
						id = R.drawable.tl_khoahuyen_selector;
						break;
					case Story.Category.KyHuyen:
						id = R.drawable.tl_kyhuyen_selector;
						break;
					case Story.Category.VoHiep:
						id = R.drawable.tl_vohiep_selector;
						break;
					case Story.Category.LichSu:
						id = R.drawable.tl_lichsu_selector;
						break;
					case Story.Category.DongNhan:
						id = R.drawable.tl_dongnhan_selector;
						break;
					case Story.Category.QuanSu:
						id = R.drawable.tl_quansu_selector;
						break;
					case Story.Category.DuHi:
						id = R.drawable.tl_duhi_selector;
						break;
					case Story.Category.CanhKy:
						id = R.drawable.tl_canhky_selector;
						break;
					case Story.Category.LinhDi:
						id = R.drawable.tl_linhdi_selector;
						break;
					default:
						id = R.drawable.tl_unknown_selector;
						
				}
				
				// Image, column 4, is the stored text label, while imageId receives the drawable
				// chosen by the switch.
				history = new HistoryData();
				history.setId(c.getInt(0));
				history.setName(c.getString(1));
				history.setPreTime(c.getString(2));
				history.setPreChapterNumber(c.getInt(3));
				history.setImage(c.getString(4));
				history.setImageId(id);
				history.setMaxChapter(c.getInt(6));
				history.setLink(c.getString(7));
				history.setIsOnline(c.getInt(8));
				history.setDanhMucPrefix(c.getString(9));
				history.setLinkSource(c.getString(10));
				history.setStoryId(c.getLong(11));
			}
			
			c.close();
		}
		return history;
	}
	
	public ArrayList<HistoryData> getAllHistory()
	{
		ArrayList<HistoryData> histories = null;
		if(db != null)
		{
			histories = new ArrayList<HistoryData>();
			// Ordered by history_id descending, so the most recent insert comes first; an empty
			// table gives an empty list, and null comes back only without a connection.
			Cursor c = db.query(TABLE_HISTORY, null, null, null, null, null, COL_HISTORY_ID + " DESC");
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				// get resoure ID
				int imgId = c.getInt(5);
				int id = 0;
				switch (imgId) 
				{
					case Story.Category.HuyenHuyen:
						id = R.drawable.tl_huyenhuyen_selector;
						break;
					case Story.Category.TienHiep:
						id = R.drawable.tl_tienhiep_selector;
						break;
					case Story.Category.DoThi:
						id = R.drawable.tl_dothi_selector;
						break;
					case Story.Category.KhoaHuyen:
						id = R.drawable.tl_khoahuyen_selector;
						break;
					case Story.Category.KyHuyen:
						id = R.drawable.tl_kyhuyen_selector;
						break;
					case Story.Category.VoHiep:
						id = R.drawable.tl_vohiep_selector;
						break;
					case Story.Category.LichSu:
						id = R.drawable.tl_lichsu_selector;
						break;
					case Story.Category.DongNhan:
						id = R.drawable.tl_dongnhan_selector;
						break;
					case Story.Category.QuanSu:
						id = R.drawable.tl_quansu_selector;
						break;
					case Story.Category.DuHi:
						id = R.drawable.tl_duhi_selector;
						break;
					case Story.Category.CanhKy:
						id = R.drawable.tl_canhky_selector;
						break;
					case Story.Category.LinhDi:
						id = R.drawable.tl_linhdi_selector;
						break;
					default:
						id = R.drawable.tl_unknown_selector;
				}
				
				HistoryData history = new HistoryData();
				history.setId(c.getInt(0));
				history.setName(c.getString(1));
				history.setPreTime(c.getString(2));
				history.setPreChapterNumber(c.getInt(3));
				history.setImage(c.getString(4));
				history.setImageId(id);
				history.setMaxChapter(c.getInt(6));
				history.setLink(c.getString(7));
				history.setIsOnline(c.getInt(8));
				history.setDanhMucPrefix(c.getString(9));
				history.setLinkSource(c.getString(10));
				history.setStoryId(c.getLong(11));
				
				histories.add(history);
				
				// Advancing before the next isAfterLast check is what ends the loop after the last
				// row.
				c.moveToNext();
			}
			
			c.close();
		}
		
		return histories;
	}
	
	public long insertHistory(HistoryData history)
	{
		long result = -1;
		if(db != null)
		{
			// revert imageId -> category id
			int categoryId = 0;
			// Reverses the read mapping: tl_lichsu_selector becomes 7, and any drawable outside
			// the list is stored as unknown, 13.
			int imageId = history.getImageId();
			switch (imageId) 
			{
				case R.drawable.tl_huyenhuyen_selector:
					categoryId = Story.Category.HuyenHuyen;
					break;
				case R.drawable.tl_tienhiep_selector:
					categoryId = Story.Category.TienHiep;
					break;
				case R.drawable.tl_dothi_selector:
					categoryId = Story.Category.DoThi;
					break;
				case R.drawable.tl_khoahuyen_selector:
					categoryId = Story.Category.KhoaHuyen;
					break;
				case R.drawable.tl_kyhuyen_selector:
					categoryId = Story.Category.KyHuyen;
					break;
				case R.drawable.tl_vohiep_selector:
					categoryId = Story.Category.VoHiep;
					break;
				case R.drawable.tl_lichsu_selector:
					categoryId = Story.Category.LichSu;
					break;
				case R.drawable.tl_dongnhan_selector:
					categoryId = Story.Category.DongNhan;
					break;
				case R.drawable.tl_quansu_selector:
					categoryId = Story.Category.QuanSu;
					break;
				case R.drawable.tl_duhi_selector:
					categoryId = Story.Category.DuHi;
					break;
				case R.drawable.tl_canhky_selector:
					categoryId = Story.Category.CanhKy;
					break;
				case R.drawable.tl_linhdi_selector:
					categoryId = Story.Category.LinhDi;
					break;
				default:
					categoryId = Story.Category.unknown;
			}
			// Nothing checks for an existing row, so inserting the same name and isOnline twice
			// keeps both, and the lookup then returns only the first.
			ContentValues content = new ContentValues();
			content.put(COL_HISTORY_NAME, history.getName());
			content.put(COL_HISTORY_TIME, history.getPreTime());
			content.put(COL_HISTORY_LINK, history.getLink());
			content.put(COL_HISTORY_IMAGE, history.getImage());
			content.put(COL_HISTORY_IMAGEID, categoryId);
			content.put(COL_HISTORY_MAXCHAPTER, history.getMaxChapter());
			content.put(COL_HISTORY_ISONLINE, history.getIsOnline());
			content.put(COL_HISTORY_CHAPTER, history.getPreChapterNumber());
			content.put(COL_HISTORY_DANHMUCPREFIX, history.getDanhMucPrefix());
			content.put(COL_HISTORY_LINK_SOURCE, history.getLinkSource());
			content.put(COL_HISTORY_STORYID, history.getStoryId());
			
			// Gives the new row id, or -1 when insert rejects the row, and -1 also without a
			// connection.
			result = db.insert(TABLE_HISTORY, null, content);
		}
		return result;
	}
	
	public long deleteAllHistory()
	{
		long result = 0;
		if(db != null)
		{
			// A null where clause deletes every row; without a connection nothing is removed and 0
			// is returned.
			result = db.delete(TABLE_HISTORY, null, null);
		}
		return result;
	}
	
	public long deleteHistoryByNameAndIsOnline(String name, int isOnline)
	{
		long result = 0;
		if(db != null)
		{
			// Same filter as getHistoryByNameAndIsOnline, but every matching row is removed,
			// duplicates included; the result is the deleted count, or 0 when nothing matches or
			// there is no connection.
			result = db.delete(TABLE_HISTORY, COL_HISTORY_NAME + "= ? and " 
												+ COL_HISTORY_ISONLINE + "= " + isOnline, new String[] { String.valueOf(name) });
		}
		return result;
	}
	
}
