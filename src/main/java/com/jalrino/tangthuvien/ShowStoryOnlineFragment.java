/*
 * Shows one chapter of an online story inside a pager page. onCreate rebuilds the Story from the
 * argument bundle, and onCreateView then calls loadChapter. loadChapter first looks for the
 * chapter among those already held by the hosting activity's pager adapter. If it is not there,
 * LoadChapterAsync downloads the forum page that should contain it and parses each post into a
 * Chapter. The results go to the activity to be merged into its adapter, and the lookup runs
 * again. Failures show an error layout whose button retries, and mCallBack must be set in onAttach
 * before any lookup runs.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrino.adapters.ChapterAdapter;
import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.ui.ViewChapterActionBarListener;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.CleanerTransformations;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagTransformation;
import org.htmlcleaner.XPatherException;

public class ShowStoryOnlineFragment extends Fragment {
	TextView mTvError;
	ProgressBar mProgBar;
	ListView mContent;
	ArrayList<Chapter> mArrChapter;
	ChapterAdapter mAdapter;
	Story story;
	RelativeLayout mLayoutError;
	LinearLayout mContentProgBar;
	Button mButtonError;
	ShowStoryOnlineActivity mCallBack;
	/**
	 * Chapters per forum page, used to pick the page to fetch: chapter 12 gives (12 - 1) / 5 = 2,
	 * so page 3 is requested.
	 */
	public static int numChaptersOfPage = 5;
	/**
	 * mCurrentChapter is compared with Chapter.getChapter() to find this fragment's chapter;
	 * mMaxChapter is only handed to the ChapterAdapter.
	 */
	int mCurrentChapter, mMaxChapter;
	String mUrl;
	/**
	 * Kept so onDestroy can cancel a download still in flight.
	 */
	LoadChapterAsync async;
	/**
	 * Operations the pager side offers: getAdapter exposes the chapters already loaded, and the
	 * add and newAdapter methods insert downloaded chapters relative to a pager position.
	 */
	public interface OnStoryLoaded{
		ShowStoryOnlineActivity.mFragmentStatePagerAdapter getAdapter();
		void newAdapter(ArrayList<Chapter> arrChapter, int firtChapter, int startChapter);
		void addChapters(ArrayList<Chapter> arr, int pos);
		void addFirstChapters(ArrayList<Chapter> arr, int pos);
		int getCurrentItem();
		int getCurrentChapter();
	}
	/**
	 * Keys for the argument bundle read in onCreate; the story fields sit in a nested bundle under
	 * BUNDLESTORY.
	 */
	public static String CURRENTCHAPTER = "CURRENTCHAPTER";
	public static String MAXCHAPTER = "MAXCHAPTER";
	public static String URL = "URL";
	public static String BUNDLESTORY = "BUNDLESTORY";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must carry a nested story bundle; otherwise bundleStory is null and the
		// first getter on it throws.
		Bundle bundle = getArguments();
		
		mCurrentChapter = bundle.getInt(CURRENTCHAPTER);
		mMaxChapter = bundle.getInt(MAXCHAPTER);
		mUrl = bundle.getString(URL);
		Bundle bundleStory = bundle.getBundle(BUNDLESTORY);
		
		story = new Story();
		story.setId(bundleStory.getLong("ID"));
		story.setImageId(bundleStory.getInt("IMAGE_ID"));
		story.setImageName(bundleStory.getString("IMAGE_NAME"));
		story.setDanhMucPrefix(bundleStory.getString("DANHMUC_PREFIX"));
		story.setLink(bundleStory.getString("LINK"));
		story.setLinkSource(bundleStory.getString("LINK_SOURCE"));
		story.setNominated(bundleStory.getBoolean("IS_NOMINATED"));
		story.setNumOfChapter(bundleStory.getString("NUM_OF_CHAPTER"));
		story.setName(bundleStory.getString("NAME"));
		story.setUpdatedTime(bundleStory.getString("UPDATED_TIME"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_show_story_online, container, false);
		mLayoutError = (RelativeLayout) view.findViewById(R.id.layout_error);
		mButtonError = (Button) view.findViewById(R.id.btn_error);
		mContent = (ListView) view.findViewById(R.id.content);
		mProgBar = (ProgressBar) view.findViewById(R.id.progbar);
		mContentProgBar = (LinearLayout) view.findViewById(R.id.content_progbar);
		mTvError = (TextView) view.findViewById(R.id.tv_error);
		mArrChapter = new ArrayList<Chapter>();
		// The adapter is backed by mArrChapter, which loadChapter fills with at most one chapter.
		// The host activity must also be a ViewChapterActionBarListener, or the cast on the next
		// line throws.
		mAdapter = new ChapterAdapter(this.getActivity(), R.layout.item_chapter, mArrChapter, mMaxChapter, true, this.story);
		mAdapter.setOnActionBarListener((ViewChapterActionBarListener)getActivity());
		mButtonError.setOnClickListener(ltnError);
		mContent.setAdapter(mAdapter);
		mContent.setBackgroundResource(ChapterAdapter.background_color);
		// The load starts each time the view is created, so it relies on mCallBack already being
		// set by onAttach.
		loadChapter();
		
		return view;
	}	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host other than ShowStoryOnlineActivity is rejected here with a ClassCastException.
		try {
            mCallBack = (ShowStoryOnlineActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
	}

	@Override
	public void onDestroy() {
		// Once cancelled, the task gets onCancelled instead of onPostExecute, so no views are
		// touched after destruction.
		if(async != null)
			async.cancel(true);
		super.onDestroy();
	}
	private void hideContent() {
		mContent.setVisibility(View.INVISIBLE);
		
	}
	private void showContent() {
		mContent.setVisibility(View.VISIBLE);
	}
	/**
	 * Retry: hides the error layout and repeats the whole lookup-then-download sequence.
	 */
	View.OnClickListener ltnError = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLayoutError.setVisibility(View.INVISIBLE);;
			loadChapter();
		}
	};
	@SuppressLint("NewApi")
	private void loadChapter() {
		hideContent();
		for (Chapter chapter : mCallBack.getAdapter().getChapters()) {
			if(chapter.getChapter() != mCurrentChapter)
				continue;
			mArrChapter.clear();
			mArrChapter.add(chapter);
			mAdapter.notifyDataSetChanged();
			showContent();
			return;
		}
		async = new LoadChapterAsync();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			async.execute();
	}

	private class LoadChapterAsync extends AsyncTask<Void, Integer, ArrayList<Chapter>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContentProgBar.setVisibility(View.VISIBLE);
			mProgBar.setProgress(0);
		}
		@Override
		protected ArrayList<Chapter> doInBackground(Void... arg0) {
			// Page numbers are 1-based, so chapters 1 to 5 map to page 1.
			int pageIndex = (mCurrentChapter - 1) / numChaptersOfPage;
			try {
				int page = pageIndex + 1;
				publishProgress(10);
				ArrayList<Chapter> list = new ArrayList<Chapter>();
				HtmlCleaner cleaner = new HtmlCleaner();
				CleanerTransformations trans = new CleanerTransformations();
				
				// Single-argument transformations drop the font, b and i tags but keep their
				// children; span tags are kept without their attributes.
				TagTransformation tabFont = new TagTransformation("font");
				TagTransformation tabSpan = new TagTransformation("span", "span", false);
				TagTransformation tabB = new TagTransformation("b");
				TagTransformation tabI = new TagTransformation("i");
				trans.addTransformation(tabFont);
				trans.addTransformation(tabSpan);
				trans.addTransformation(tabB);
				trans.addTransformation(tabI);
				cleaner.getProperties().setCleanerTransformations(trans);
				
				// mUrl must already contain a query string, because the page parameter is appended
				// with '&'.
				TagNode node = cleaner.clean(new URL(mUrl + "&page=" + page));
				// Progress is 10 before the download and 70 after it; the last 30 is spread across
				// the parsed posts.
				publishProgress(70);
				Object[] arrNumPage, blockquotes;
				if(!isCancelled()){
					// Post counters and blockquotes are read as parallel arrays, both indexed by j
					// below.
					arrNumPage = node.evaluateXPath("//ol[@id='posts']/li/div/div/span/a[@class='postcounter']");
					blockquotes = node.evaluateXPath("//ol[@id='posts']/li/div/div/div[@class='content']/div/blockquote");
					if(blockquotes.length == 0)
						return list;
					for(int j = 0; j < blockquotes.length; j++){
						String chapterNumber = "";
						ArrayList<ChapterContent> chapterContent = new ArrayList<ChapterContent>();
						// A counter text like "#12" splits into "" and "12", giving "12"; any
						// other shape leaves the chapter number empty.
						String[] arrTemp =((TagNode) arrNumPage[j]).getText().toString().split("#");
						if(arrTemp.length == 2)
							chapterNumber = arrTemp[1];
						TagNode tempNode = (TagNode) blockquotes[j];
						TagNode[] buttonNode = tempNode.getElementsByName("input", true);
						TagNode[] contentNode = tempNode.getElementsByAttValue("style", "display: none;", true, true);
						// Hidden sections are paired with input buttons by index, only when the
						// counts match. Each button's grandparent is removed from the tree before
						// the title is read, so that HTML leaves it out.
						if(buttonNode.length != 0 && contentNode.length == buttonNode.length) {
							for(int i = 0; i < buttonNode.length; i++) {
								String buttonValue = buttonNode[i].getAttributeByName("value");
								buttonNode[i].getParent().getParent().removeFromTree();
								String content = cleaner.getInnerHtml(contentNode[i]);
								
								chapterContent.add(new ChapterContent(buttonValue, content));
							}
						}
						String title = cleaner.getInnerHtml(tempNode);
						list.add(new Chapter(chapterNumber, title, chapterContent));
						// Integer division: 3 posts give steps of 10 (80, 90, 100), while 7 posts
						// give steps of 4 and stop at 98.
						publishProgress(30 / blockquotes.length * (j + 1) + 70);
					}
				}
				else
					return null;
				// An empty list means the page had no posts and shows the maintenance message;
				// null means an error or cancellation.
				return list;
			} catch (XPatherException | IOException e) {
				return null;
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgBar.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(ArrayList<Chapter> result) {
			super.onPostExecute(result);
			mContentProgBar.setVisibility(View.INVISIBLE);
			if (result != null) {
				if(result.size() != 0){
					// If the adapter is empty, a page that starts at chapter 1 is appended, and
					// any other page starts a new adapter. If it is not empty, a page whose first
					// chapter is already present is ignored. Otherwise the page is added before
					// the head chapter or after the rest.
					int firstLoadedValue = result.get(0).getChapter();
					if(mCallBack.getAdapter().getSize() > 0){
						if(isExist(firstLoadedValue))
							return;
						int size = result.size();
						int head = mCallBack.getAdapter().getChapters().get(0).getChapter();
						if(head > firstLoadedValue){//them chuong o vi tri dau
							// Offsetting the current item by the number of prepended chapters
							// keeps the same page in view.
							mCallBack.addFirstChapters(result, mCallBack.getCurrentItem() + size);
						}
						else {//them chuong o vi tri cuoi
							mCallBack.addChapters(result, mCallBack.getCurrentItem());
						}
					}
					else{
						if(firstLoadedValue == 1)
							mCallBack.addChapters(result, mCallBack.getCurrentChapter());
						else
							mCallBack.newAdapter(result, firstLoadedValue, mCallBack.getCurrentChapter() + 1);
					}
					
					// Runs the lookup again, now expecting to find this fragment's chapter among
					// the merged chapters.
					loadChapter();
				}
				else{
					mLayoutError.setVisibility(View.VISIBLE);
					mTvError.setText(getActivity().getResources().getString(R.string.str_baotri));
				}
			} 
			else{
				mLayoutError.setVisibility(View.VISIBLE);
				mTvError.setText(getActivity().getResources().getString(R.string.str_error));
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/**
		 * Linear scan of the activity adapter's chapters by chapter number.
		 */
		private boolean isExist(int value){
			for (Chapter chapter : mCallBack.getAdapter().getChapters()) {
				if(chapter.getChapter() == value)
					return true;
			}
			return false;
		}
	}
}
