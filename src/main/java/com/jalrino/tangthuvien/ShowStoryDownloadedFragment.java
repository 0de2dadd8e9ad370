/*
 * Shows one stored chapter of a downloaded story as a single pager page. onCreate rebuilds a Story
 * from the arguments, creates a ChapterAdapter over a list that holds at most one chapter and
 * opens the story's ".ttv" file. onCreateView starts LoadChapterAsync, which reads the chapter off
 * the UI thread and then shows either the list or an error layout whose button retries. onDestroy
 * cancels the task and closes the file, so the handle stays open for the fragment's whole life.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalrino.adapters.ChapterAdapter;
import com.jalrino.data.Chapter;
import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.ui.ViewChapterActionBarListener;
import com.jalrino.utils.MyFileUtils;

import java.util.ArrayList;

public class ShowStoryDownloadedFragment extends Fragment {

	static public String CURRENTCHAPTER = "CURRENTCHAPTER";
	static public String MAXCHAPTER = "MAXCHAPTER";
	static public String STORYID = "STORYID";
	static public String STORYNAME = "STORYNAME";
	static public String BUNDLESTORY = "BUNDLESTORY";

	/**
	 * One-based chapter this page shows, taken from the arguments.
	 */
	int currentChapter;
	int maxChapter;
	long storyId;

	ArrayList<Chapter> mArrChapter;

	RelativeLayout mLayoutError;
	RelativeLayout mLayoutProBar;
	Button mButtonError;
	ListView mContent;

	DbHandler dbHandler;
	ChapterAdapter mAdapter;
	LoadChapterAsync async;

	Story story;
	String storyName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		currentChapter = bundle.getInt(CURRENTCHAPTER);
		maxChapter = bundle.getInt(MAXCHAPTER);
		storyId = bundle.getLong(STORYID);
		storyName = bundle.getString(STORYNAME);

		Bundle bundleStory = bundle.getBundle(BUNDLESTORY);
		story = new Story();
		story.setId(bundleStory.getLong("ID"));
		story.setImageId(bundleStory.getInt("IMAGE_ID"));
		story.setImageName(bundleStory.getString("IMAGE_NAME"));
		story.setDanhMucPrefix(bundleStory.getString("DANHMUC_PREFIX"));
		story.setLink(bundleStory.getString("LINK"));
		story.setLinkSource(bundleStory.getString("LINK_SOURCE"));
		// The activity's bundle leaves out IS_NOMINATED and UPDATED_TIME, so these read as false
		// and null.
		story.setNominated(bundleStory.getBoolean("IS_NOMINATED"));
		story.setNumOfChapter(bundleStory.getString("NUM_OF_CHAPTER"));
		story.setName(bundleStory.getString("NAME"));
		story.setUpdatedTime(bundleStory.getString("UPDATED_TIME"));

		mArrChapter = new ArrayList<Chapter>();
		mAdapter = new ChapterAdapter(getActivity(), R.layout.item_chapter,
				mArrChapter, maxChapter, false, story);
		// The cast needs a host activity that implements ViewChapterActionBarListener; any other
		// host throws ClassCastException here.
		mAdapter.setOnActionBarListener((ViewChapterActionBarListener) getActivity());

		dbHandler = new DbHandler();
		// Each page opens its own handle to the same story file and closes it in onDestroy.
		dbHandler.openOrCreateDb(getActivity(), MyFileUtils.getSavedFileDirectory()
				+ storyName + ".ttv");
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_show_story_downloaded,container, false);

		mLayoutError = (RelativeLayout) view.findViewById(R.id.layout_error);
		mLayoutProBar = (RelativeLayout) view.findViewById(R.id.layout_probar);
		mButtonError = (Button) view.findViewById(R.id.btn_error);
		mContent = (ListView) view.findViewById(R.id.content);

		mButtonError.setOnClickListener(ltnError);
		mContent.setAdapter(mAdapter);
		// The background comes from the static ChapterAdapter.background_color, read each time the
		// view is created.
		mContent.setBackgroundResource(ChapterAdapter.background_color);

		async = new LoadChapterAsync();

		// From API 11 on, execute() runs tasks one at a time, so the thread pool lets neighbouring
		// pages load together.
		if (Build.VERSION.SDK_INT >= 11) {
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			async.execute();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		if (async != null) {
			// cancel(true) interrupts the task, and onPostExecute is then skipped, so no views are
			// touched after destruction.
			async.cancel(true);
		}
		dbHandler.closeDb();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	View.OnClickListener ltnError = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLayoutError.setVisibility(RelativeLayout.INVISIBLE);
			// A fresh task is needed because an AsyncTask can be executed only once.
			async = new LoadChapterAsync();
			if (Build.VERSION.SDK_INT >= 11) {
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				async.execute();
			}
		}
	};

	private class LoadChapterAsync extends AsyncTask<Void, Void, Chapter> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLayoutProBar.setVisibility(RelativeLayout.VISIBLE);
			// The list stays hidden while loading; onPostExecute shows it again only when a
			// chapter was found.
			hideContent();
		}

		@Override
		protected Chapter doInBackground(Void... params) {
			return dbHandler.getChapterByStoryIdAndChapterNum(storyId,
					currentChapter);
		}

		@Override
		protected void onPostExecute(Chapter result) {
			super.onPostExecute(result);
			mLayoutProBar.setVisibility(RelativeLayout.INVISIBLE);
			// A null result shows the error layout, whose button starts a new load.
			if (result != null) {
				mArrChapter.clear();
				mArrChapter.add(result);
				mAdapter.notifyDataSetChanged();
				// Moves the list back to its first item, so the chapter opens at its beginning.
				mContent.setSelectionAfterHeaderView();
				showContent();
			} else {
				mLayoutError.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	private void hideContent() {
		mContent.setVisibility(ListView.INVISIBLE);
	}

	private void showContent() {
		mContent.setVisibility(ListView.VISIBLE);
	}
}
