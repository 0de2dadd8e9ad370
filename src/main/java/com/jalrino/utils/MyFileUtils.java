/*
 * Finds the app's folder on external storage, creating it if needed, and reads saved stories from
 * the .ttv database files in it. getListFiles collects the files, and getStory and getListStories
 * open each one through DbHandler to read its Story record and then close it.
 */
package com.jalrino.utils;

import android.content.Context;
import android.os.Environment;

import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;

import java.io.File;
import java.util.ArrayList;

public class MyFileUtils {
	public static final String DIR = "/Truyen Online";
	public static final String SUFFIX = ".ttv";

	/**
	 * The result ends with "/", for example "<root>/Truyen Online/". It is an empty string when
	 * the storage root is missing or the folder cannot be created, which makes callers'
	 * concatenated paths relative.
	 */
	public static String getSavedFileDirectory() {
		File sdcardDir = new File(Environment.getExternalStorageDirectory()
				+ "");
		String dir = "";

		if (!sdcardDir.exists())
			return dir;

		sdcardDir = new File(Environment.getExternalStorageDirectory() + DIR);

		if (sdcardDir.exists() && sdcardDir.isDirectory()) {
			dir = sdcardDir.getAbsolutePath() + "/";
			return dir;
		}

		else {
			// mkdir creates only the last folder level, which is enough because the root was
			// checked to exist above.
			if (sdcardDir.mkdir()) {
				dir = sdcardDir.getAbsolutePath() + "/";
				return dir;
			}
			return dir;
		}
	}

	/**
	 * With isObsolute true, name is a full path. Otherwise it is resolved inside the saved
	 * directory. Directories never count as existing.
	 */
	public static boolean isFileExist(String name, boolean isObsolute) {

		File file;
		if (isObsolute) {
			file = new File(name);
		} else {
			file = new File(getSavedFileDirectory() + name);
		}

		if (file.exists() && file.isFile())
			return true;

		return false;

	}

	public static Story getStory(Context context, String storyName) {
		Story story = null;
		DbHandler dbHandler;
		// A missing file returns null before any database is opened at that path.
		if (!MyFileUtils.isFileExist(storyName + MyFileUtils.SUFFIX, false))
			return null;
		File f = new File(MyFileUtils.getSavedFileDirectory() + storyName
				+ MyFileUtils.SUFFIX);
		dbHandler = new DbHandler();
		if (dbHandler.openOrCreateDb(context, f.getAbsolutePath())) {
			story = dbHandler.getStory();
			dbHandler.closeDb();
		}

		else {
			// closeDb is called even when opening failed.
			dbHandler.closeDb();
		}

		return story;
	}

	public static ArrayList<Story> getListStories(Context context) {
		ArrayList<File> listFiles = getListFiles();
		ArrayList<Story> result = new ArrayList<Story>();
		for (File f : listFiles) {
			DbHandler dbHandle = new DbHandler();
			if (dbHandle.openOrCreateDb(context, f.getAbsolutePath())) {
				Story story = dbHandle.getStory();
				if (story != null) {
					String name = f.getName();
					// The file name up to the last dot replaces the stored story name. Names with
					// no dot, or a dot only at position 0, are skipped.
					int pos = name.lastIndexOf('.');
					// The file name takes precedence. "My Story.ttv" yields a story named "My
					// Story" whatever name the record holds.
					if (pos > 0) {

						name = name.substring(0, pos);
						if (!story.getName().equals(name))
							story.setName(name);
						result.add(story);
					}
				}
			}
			// Every handler is closed, whether or not opening or reading succeeded.
			dbHandle.closeDb();

		}
		return result;
	}

	public static ArrayList<File> getListFiles() {
		ArrayList<File> result = new ArrayList<File>();
		File file = new File(getSavedFileDirectory());
		File[] files = file.listFiles();
		// listFiles returns null when the path is not a readable directory, for example when the
		// saved directory is an empty string. That case gives an empty list.
		if (files == null)
			return result;
		for (File f : files) {
			// Only regular files whose names end in ".ttv" are kept. The match is case-sensitive.
			if (f.isFile())
				if (f.getName().endsWith(SUFFIX))
					result.add(f);
		}
		return result;
	}
}
