/*
 * A category screen that lists the stories of one forum section. It restores the list from a
 * per-section SharedPreferences cache, or else scrapes the first page of the section with
 * HtmlCleaner on a background AsyncTask. The loader appends each parsed page to mStories and
 * fetches the next page when the scroll view nears its bottom, until mCurrentPage reaches
 * mTotalPage. Because the ListView sits inside a scroll view, a second task gives it an explicit
 * height after each change. onStop writes the list back to the cache. Download requests go to a
 * bound DownloadService through Messengers, and its reply opens a confirmation dialog.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.adapters.StoryAdapter;
import com.jalrino.data.Story;
import com.jalrino.ui.ScrollViewExt;
import com.jalrino.ui.ScrollViewListener;
import com.jalrino.utils.DownloadService;
import com.jalrino.utils.MyUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Implements ScrollViewListener so that the ScrollViewExt wrapping the list reports each scroll,
 * which onScrollChanged uses to trigger paging.
 */
public class TheLoaiActivity extends SherlockActivity implements
		ScrollViewListener {

	/**
	 * Keys shared with callers for the intent extras, and also used as keys inside the per-section
	 * preferences cache. The ISAVAILBLE constant holds the string "ISLOADFIRST".
	 */
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";
	public static final String PREFIX = "PREFIX";
	public static final String STORYBUNDLE = "STORYBUNDLE";
	public static final String SIZE = "SIZE";
	public static final String ISAVAILBLE = "ISLOADFIRST";
	public static final String CURRENTPAGE = "CURRENTPAGE";
	public static final String TOTALPAGE = "TOTALPAGE";

	ListView mListView;
	StoryAdapter mAdapter;
	ArrayList<Story> mStories;
	RelativeLayout mLayoutBottom;
	Button mBtnError;
	ScrollViewExt mContent;
	LinearLayout mContentProgBar;
	RelativeLayout mContentEmpty;
	RelativeLayout mLayoutError;
	ProgressBar mProgBar;
	TextView mTvTitle;

	/**
	 * mCurrentPage counts the pages already appended, so the next request asks for page
	 * mCurrentPage + 1. mTotalPage is taken from the last page that returned at least one story.
	 */
	int mCurrentPage = 0;
	int mTotalPage = 1;
	/**
	 * True from a loader's onPreExecute until its onPostExecute, on the main thread; it keeps
	 * scroll events from starting a second page load at the same time.
	 */
	boolean isRunning = false;
	/**
	 * Set once the list has shown content or has been found empty. It decides whether onStop saves
	 * the cache and whether a failed load shows the full-screen error.
	 */
	boolean isLoadFirst = false;
	boolean isDownload = false;

	/**
	 * True once bindService has succeeded; onDestroy reads it to decide whether to unbind.
	 */
	Boolean mBound = false;
	Messenger mMessenger;
	ServiceConnection mConnection;
	LoadListStory async;

	String mUrl, mTitle, mPrefix, mDanhMucPrefix;

	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_the_loai);

		// mUrl and mPrefix are combined into the request URL as mUrl + "&prefixid=" + mPrefix, so
		// mUrl is expected to already carry a query string.
		mUrl = getIntent().getStringExtra(URL);
		mTitle = getIntent().getStringExtra(TITLE);
		mPrefix = getIntent().getStringExtra(PREFIX);
		mDanhMucPrefix = getIntent().getStringExtra(DanhMucActivity.PREFIX);
		// The section prefix is part of the cache file name and is passed on to the adapter and to
		// child screens, so it gets a non-null default here.
		if (mDanhMucPrefix == null)
			mDanhMucPrefix = " ";

		mStories = new ArrayList<Story>();
		mAdapter = new StoryAdapter(this, R.layout.item_story, mStories, mUrl,
				true, mDanhMucPrefix);

		// The action bar shows the upper-cased section prefix, while tv_title shows the category
		// title from the intent.
		setTitle(mDanhMucPrefix.toUpperCase(Locale.US));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.m_green));

		// Init View
		mListView = (ListView) findViewById(R.id.list_threads);
		mProgBar = (ProgressBar) findViewById(R.id.progbar);
		mLayoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		mLayoutError = (RelativeLayout) findViewById(R.id.layout_error);
		mBtnError = (Button) findViewById(R.id.btn_error);
		mContent = (ScrollViewExt) findViewById(R.id.content);
		mContentProgBar = (LinearLayout) findViewById(R.id.content_progbar);
		mContentEmpty = (RelativeLayout) findViewById(R.id.layout_empty);
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		mTvTitle.setText(mTitle);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(ltnListView);
		mContent.setScrollViewListener(this);
		mBtnError.setOnClickListener(ltnBtnError);

		// Setting preference
		SharedPreferences pre = getSharedPreferences(mDanhMucPrefix + " "
				+ mTitle.toLowerCase(Locale.UK), Context.MODE_MULTI_PROCESS);
		// The cache file is named from the section prefix, a space and the lower-cased title.
		// Story fields are stored under indexed keys such as "NAME0", "NAME1", up to SIZE - 1, and
		// onStop writes them in the same layout.
		if (pre.getBoolean(ISAVAILBLE, false)) {
			int size = pre.getInt(SIZE, 0);
			mCurrentPage = pre.getInt(CURRENTPAGE, 0);
			mTotalPage = pre.getInt(TOTALPAGE, 1);
			if (mCurrentPage >= mTotalPage)
				mLayoutBottom.setVisibility(View.INVISIBLE);

			for (int i = 0; i < size; i++) {
				// The cache holds a Story.Category code rather than a drawable id. This switch
				// maps it back, and it must stay the inverse of the switch in onStop; unmatched
				// codes fall back to the unknown icon.
				int imageId, imageType = pre.getInt("IMAGE_ID" + i, 0);
				switch (imageType) {
				case Story.Category.HuyenHuyen:
					imageId = R.drawable.tl_huyenhuyen_selector;
					break;
				case Story.Category.TienHiep:
					imageId = R.drawable.tl_tienhiep_selector;
					break;
				case Story.Category.DoThi:
					imageId = R.drawable.tl_dothi_selector;
					break;
				case Story.Category.KhoaHuyen:
					imageId = R.drawable.tl_khoahuyen_selector;
					break;
				case Story.Category.KyHuyen:
					imageId = R.drawable.tl_kyhuyen_selector;
					break;
				case Story.Category.VoHiep:
					imageId = R.drawable.tl_vohiep_selector;
					break;
				case Story.Category.LichSu:
					imageId = R.drawable.tl_lichsu_selector;
					break;
				case Story.Category.DongNhan:
					imageId = R.drawable.tl_dongnhan_selector;
					break;
				case Story.Category.QuanSu:
					imageId = R.drawable.tl_quansu_selector;
					break;
				case Story.Category.DuHi:
					imageId = R.drawable.tl_duhi_selector;
					break;
				case Story.Category.CanhKy:
					imageId = R.drawable.tl_canhky_selector;
					break;
				case Story.Category.LinhDi:
					imageId = R.drawable.tl_linhdi_selector;
					break;
				default:
					imageId = R.drawable.tl_unknown_selector;
					break;
				}
				Story st = new Story();
				st.setId(pre.getLong("ID" + i, 0));
				st.setName(pre.getString("NAME" + i, ""));
				st.setImageId(imageId);
				st.setImageName(pre.getString("IMAGE_NAME" + i, ""));
				st.setNumOfChapter(pre.getString("NUM_OF_CHAPTER" + i, ""));
				st.setUpdatedTime(pre.getString("UPDATED_TIME" + i, ""));
				st.setLink(pre.getString("LINK" + i, ""));
				st.setNominated(pre.getBoolean("IS_NOMINATED" + i, false));
				mStories.add(st);
			}
			// A restored non-empty list still needs its height set explicitly, because the
			// ListView is nested in a scroll view. An empty cached list shows the empty layout
			// instead of the content.
			if (mStories.size() > 0) {
				mAdapter.notifyDataSetChanged();
				// From API 11 a plain execute() runs AsyncTasks one at a time, so the thread pool
				// executor is used to let this task run beside a page load.
				if (Build.VERSION.SDK_INT >= 11) {
					new setListViewHeightAsync().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							(ListView) mListView);
				} else {
					new setListViewHeightAsync().execute((ListView) mListView);
				}
			} else {
				mContent.setVisibility(View.INVISIBLE);
				mContentEmpty.setVisibility(View.VISIBLE);
			}
			// A restored list counts as a first load, so onStop saves it again and later failures
			// do not show the error layout.
			isLoadFirst = true;
		} else {
			// With no cache, the content is hidden behind the progress layout until the first page
			// arrives.
			mContent.setVisibility(View.INVISIBLE);
			mContentProgBar.setVisibility(View.VISIBLE);
			mProgBar.setProgress(0);

			async = new LoadListStory();
			if (Build.VERSION.SDK_INT >= 11) {
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl
						+ "&prefixid=" + mPrefix);
			} else {
				async.execute(mUrl + "&prefixid=" + mPrefix);
			}
		}

		// Connection to DownloadService. mMessenger stays null until the service connects, and
		// download() drops its request while it is null.
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mMessenger = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mMessenger = new Messenger(service);
				mBound = true;
			}
		};

		// BIND_AUTO_CREATE starts the service if needed. The returned flag records whether binding
		// was accepted, which is separate from whether the service has connected.
		mBound = bindService(new Intent(TheLoaiActivity.this, DownloadService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.refreshBrightness(this);
	}

	@Override
	protected void onPause() {
		// Passing 0, 0 turns off the transition animation, as onCreate does when the screen opens.
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped until a first load has finished, so an aborted or failed initial load
		// leaves the previous cache untouched.
		if (isLoadFirst) {
			SharedPreferences pre = getSharedPreferences(mDanhMucPrefix + " "
					+ mTitle.toLowerCase(Locale.UK),
					Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pre.edit();
			// Clearing first removes indexed entries left by an older, longer list. Otherwise they
			// would linger past the new SIZE.
			editor.clear();
			editor.putBoolean(ISAVAILBLE, true);
			editor.putInt(SIZE, mStories.size());
			editor.putInt(CURRENTPAGE, mCurrentPage);
			editor.putInt(TOTALPAGE, mTotalPage);
			for (int i = 0; i < mStories.size(); i++) {
				int imageType;
				// Turns each drawable id back into a Story.Category code; it must mirror the
				// switch in onCreate. Ids not listed here are saved as unknown.
				switch (mStories.get(i).getImageId()) {
				case R.drawable.tl_huyenhuyen_selector:
					imageType = Story.Category.HuyenHuyen;
					break;
				case R.drawable.tl_tienhiep_selector:
					imageType = Story.Category.TienHiep;
					break;
				case R.drawable.tl_dothi_selector:
					imageType = Story.Category.DoThi;
					break;
				case R.drawable.tl_khoahuyen_selector:
					imageType = Story.Category.KhoaHuyen;
					break;
				case R.drawable.tl_kyhuyen_selector:
					imageType = Story.Category.KyHuyen;
					break;
				case R.drawable.tl_vohiep_selector:
					imageType = Story.Category.VoHiep;
					break;
				case R.drawable.tl_lichsu_selector:
					imageType = Story.Category.LichSu;
					break;
				case R.drawable.tl_dongnhan_selector:
					imageType = Story.Category.DongNhan;
					break;
				case R.drawable.tl_quansu_selector:
					imageType = Story.Category.QuanSu;
					break;
				case R.drawable.tl_duhi_selector:
					imageType = Story.Category.DuHi;
					break;
				case R.drawable.tl_canhky_selector:
					imageType = Story.Category.CanhKy;
					break;
				case R.drawable.tl_linhdi_selector:
					imageType = Story.Category.LinhDi;
					break;
				default:
					imageType = Story.Category.unknown;
					break;
				}
				editor.putLong("ID" + i, mStories.get(i).getId());
				editor.putString("NAME" + i, mStories.get(i).getName());
				editor.putInt("IMAGE_ID" + i, imageType);
				editor.putString("IMAGE_NAME" + i, mStories.get(i)
						.getImageName());
				editor.putString("NUM_OF_CHAPTER" + i, mStories.get(i)
						.getNumOfChapter());
				editor.putString("UPDATED_TIME" + i, mStories.get(i)
						.getUpdatedTime());
				editor.putString("LINK" + i, mStories.get(i).getLink());
				editor.putBoolean("IS_NOMINATED" + i, mStories.get(i)
						.isNominated());
			}
			// commit() writes synchronously before onStop returns, so the next onCreate of this
			// section reads the saved list.
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// A successful bind is undone whether or not the service has connected.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		if (async != null)
			async.cancel(true);
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener ltnListView = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position indexes mStories directly, which holds because the adapter was
			// built over this same list.
			Story story = mStories.get(position);
			int num = story.getNumOfChater();
			Intent intent = new Intent(TheLoaiActivity.this,
					ShowStoryOnlineActivity.class);
			// The chapter count from the story plus one is passed as the maximum chapter number
			// for the page navigation in the reader screen.
			intent.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, num + 1);
			intent.putExtra(ShowStoryOnlineActivity.URL, story.getLink());
			intent.putExtra(ShowStoryOnlineActivity.NAME, story.getName());
			intent.putExtra(ShowStoryOnlineActivity.IMAGE, story.getImageName());
			intent.putExtra(ShowStoryOnlineActivity.IMAGEID, story.getImageId());
			intent.putExtra(ShowStoryOnlineActivity.DANHMUCPREFIX,
					mDanhMucPrefix);
			intent.putExtra(ShowStoryOnlineActivity.LINKSOURCE, mUrl);
			TheLoaiActivity.this.startActivity(intent);
		}
	};

	@SuppressLint("NewApi")
	private View.OnClickListener ltnBtnError = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The retry button restarts the first-page request, without a page parameter, and
			// swaps the error layout for the progress layout.
			async = new LoadListStory();
			if (Build.VERSION.SDK_INT >= 11) {
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl
						+ "&prefixid=" + mPrefix);
			} else {
				async.execute(mUrl + "&prefixid=" + mPrefix);
			}
			mContentProgBar.setVisibility(View.VISIBLE);
			mLayoutError.setVisibility(View.INVISIBLE);
		}
	};

	/***********************************************************************************************
	 * Follows Action Bar
	 **********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_theloai, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			// Refresh empties the list and resets paging and view state, then loads page one
			// again. The new content is not cached until a first load succeeds.
			mStories.clear();
			mAdapter.notifyDataSetChanged();
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			// The list carries an explicit height from setListViewHeightAsync, so clearing the
			// adapter alone would leave an empty block of the old height; shrinking it to 1
			// collapses it.
			params.height = 1;
			mListView.setLayoutParams(params);
			mListView.requestLayout();

			isLoadFirst = false;
			mCurrentPage = 0;
			mTotalPage = 1;
			mContent.setVisibility(View.INVISIBLE);
			mContentEmpty.setVisibility(View.INVISIBLE);
			mLayoutError.setVisibility(View.INVISIBLE);
			mLayoutBottom.setVisibility(View.VISIBLE);
			mContentProgBar.setVisibility(View.VISIBLE);
			mProgBar.setProgress(0);

			// Cancelling the running task makes its doInBackground return null at the isCancelled
			// check if it has not got that far yet. A cancelled task does not run onPostExecute.
			if (async != null)
				async.cancel(true);
			async = new LoadListStory();
			if (Build.VERSION.SDK_INT >= 11) {
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl
						+ "&prefixid=" + mPrefix);
			} else {
				async.execute(mUrl + "&prefixid=" + mPrefix);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void download(int position) {
		// ISDOWNLOAD has to match the reply code handled in ResponseHandler. The reply is routed
		// back through replyTo.
		Message msg = Message.obtain(null, DownloadService.ISDOWNLOAD);
		// ResponseHandler uses the looper of the thread that calls download(), and the service's
		// reply is sent to this Messenger.
		msg.replyTo = new Messenger(new ResponseHandler());

		Bundle dataBundle = new Bundle();
		// The position travels to the service and comes back in the reply, where it is used to
		// look up the story in mStories.
		dataBundle.putInt("POSITION", position);
		msg.setData(dataBundle);

		// Before the service has connected the request is dropped without any feedback.
		if (mMessenger != null) {
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
			int oldx, int oldy) {
		// The last child of the scroll view is its content container; its bottom edge is compared
		// with the bottom of the visible area.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		// For example, a content bottom of 5000, a view height of 800 and a scroll of 3300 give
		// 5000 - 5100 = -100, so the next page loads whenever the user is within 1000 px of the
		// end.
		int diff = (view.getBottom() - (scrollView.getHeight() + 1000 + scrollView
				.getScrollY()));
		if (diff <= 0) {
			// No request is made after the last page, and none while another load is running.
			if (mCurrentPage < mTotalPage && !isRunning) {
				async = new LoadListStory();
				if (Build.VERSION.SDK_INT >= 11) {
					// Later pages add "&page=" with the 1-based number of the next page; the first
					// load omits it.
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							mUrl + "&prefixid=" + mPrefix + "&page="
									+ (mCurrentPage + 1));
				} else {
					async.execute(mUrl + "&prefixid=" + mPrefix + "&page="
							+ (mCurrentPage + 1));
				}
			}
		}
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private class LoadListStory extends AsyncTask<String, Integer, ArrayList<Story>> {
		// This load's own page count, so that loads running at once do not mix their counts.
		int totalPage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background work starts, so a scroll event that
			// comes right after execute() already sees the task as running.
			isRunning = true;
		}

		@Override
		protected ArrayList<Story> doInBackground(String... params) {
			// Returns null for any failure of the page as a whole, a possibly empty list
			// otherwise; onPostExecute tells these cases apart.
			ArrayList<Story> threads = new ArrayList<Story>();
			try {
				publishProgress(10);
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				// Downloads and parses the page in one call on the background thread; network and
				// parse errors surface as the IOException caught below.
				TagNode root = htmlCleaner.clean(new URL(params[0]));
				publishProgress(60);
				// Checked after the slowest step, so a refresh or onDestroy that cancels the task
				// skips the parsing.
				if (isCancelled())
					return null;
				TagNode node, content;
				String sImage, sName, sCount, sTime, sLink;
				int sImageId;
				boolean isNgonTinh;
				// A page without the content div, for example an error page, yields null and thus
				// the error layout on a first load.
				Object objRoot[] = root
						.evaluateXPath("//div[@id='content']");
				if (objRoot.length > 0) {
					// Get Content
					content = (TagNode) objRoot[0];
					// Get page number
					Object objNumOfPage[] = content
							.evaluateXPath("/div[@id='below_threadlist']//a[@class='popupctrl']");
					// The page count is taken from the text after the first "của" in the
					// page-control link; text ending in "của 12" gives 12. Without that control
					// the section has one page.
					if (objNumOfPage.length > 0) {
						try {
							String numofPage = ((TagNode) objNumOfPage[0])
									.getText().toString().split("của")[1]
									.trim();
							// onPostExecute copies the total into mTotalPage only when the result
							// is non-empty.
							totalPage = Integer.parseInt(numofPage);
						} catch (Exception e) {
							// A page control whose text cannot be parsed fails the whole page, not
							// just the count.
							return null;
						}
					} else
						totalPage = 1;
					// Get Stickies threads in Content
					Object objStickies[] = content
							.evaluateXPath("//ol[@id='stickies']/li");
					// Sticky threads come first, in their page order, followed by the normal
					// thread list.
					if (objStickies.length > 0) {
						for (int i = 0; i < objStickies.length; i++) {
							isNgonTinh = false;
							sName = "";
							sCount = "0";
							sTime = "";
							sLink = "";
							node = (TagNode) objStickies[i];
							Object objPrefix[] = node
									.evaluateXPath("//span[@class='prefix understate']/a");
							// The prefix label chooses the icon. A label missing from this list
							// skips the entry through continue, and a sticky with no prefix link
							// is never added at all.
							if (objPrefix.length > 0) {
								sImage = ((TagNode) objPrefix[0]).getText()
										.toString().trim();
								if (sImage.equals("[Tiên Hiệp]")) {
									sImageId = R.drawable.tl_tienhiep_selector;
								} else if (sImage.equals("[Huyền Huyễn]")) {
									sImageId = R.drawable.tl_huyenhuyen_selector;
								} else if (sImage.equals("[Đô Thị]")) {
									sImageId = R.drawable.tl_dothi_selector;
								} else if (sImage.equals("[Khoa Huyễn]")) {
									sImageId = R.drawable.tl_khoahuyen_selector;
								} else if (sImage.equals("[Kỳ Huyễn]")) {
									sImageId = R.drawable.tl_kyhuyen_selector;
								} else if (sImage.equals("[Võ Hiệp]")) {
									sImageId = R.drawable.tl_vohiep_selector;
								} else if (sImage.equals("[Lịch Sử]")) {
									sImageId = R.drawable.tl_lichsu_selector;
								} else if (sImage.equals("[Đồng Nhân]")) {
									sImageId = R.drawable.tl_dongnhan_selector;
								} else if (sImage.equals("[Quân Sự]")) {
									sImageId = R.drawable.tl_quansu_selector;
								} else if (sImage.equals("[Du Hí]")) {
									sImageId = R.drawable.tl_duhi_selector;
								} else if (sImage.equals("[Cạnh Kỹ]")) {
									sImageId = R.drawable.tl_canhky_selector;
								} else if (sImage.equals("[Linh Dị]")) {
									sImageId = R.drawable.tl_linhdi_selector;
								} else if (sImage.equals("♥ Cổ đại ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_tienhiep_selector;
								} else if (sImage.equals("♥ Huyền huyễn ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_huyenhuyen_selector;
								} else if (sImage.equals("♥ Hiện đại ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_dothi_selector;
								} else if (sImage.equals("♥ Chủng điền ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_khoahuyen_selector;
								} else if (sImage.equals("♥ Dị thế ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_kyhuyen_selector;
								} else if (sImage.equals("♥ Nữ tôn ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_vohiep_selector;
								} else if (sImage.equals("♥ Trùng sinh ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_lichsu_selector;
								} else if (sImage.equals("♥ Đồng nhân ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_dongnhan_selector;
								} else if (sImage.equals("♥ Nguyên thủy ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_quansu_selector;
								} else if (sImage.equals("♥ Võng du ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_duhi_selector;
								} else if (sImage.equals("♥ Xuyên việt ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_canhky_selector;
								} else if (sImage.equals("♥ Tương lai ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_linhdi_selector;
								} else
									continue;
								Object objLink[] = node
										.evaluateXPath("//h3[@class='threadtitle']/a");
								if (objLink.length > 0) {
									sName = ((TagNode) objLink[0]).getText()
											.toString();
									// The site's href is relative, so the forum base is prepended
									// to build a link the reader screen can open.
									sLink = "http://www.tangthuvien.vn/forum/"
											+ ((TagNode) objLink[0]).getAttributeByName(
													"href").toString();
								}
								Object objCount[] = node
										.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
								if (objCount.length > 0) {
									sCount = ((TagNode) objCount[0]).getText()
											.toString();
								}
								Object objTime[] = node
										.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
								if (objTime.length > 0) {
									sTime = ((TagNode) objTime[0]).getText()
											.toString();

									// Newlines are cut out of the last-post text first, so the
									// comma split below sees the date and the time on a single
									// line.
									for (int k = 0; k < sTime.length(); k++) {
										if (sTime.charAt(k) == '\n') {
											sTime = sTime.substring(0, k)
													+ sTime.substring(k + 1,
															sTime.length());
										}
									}
									// Text such as "hôm qua, 10:15" turns into yesterday's date as
									// dd/MM/yyyy followed by " 10:15". A date given as dd-MM-yyyy
									// is rewritten with slashes. If parsing fails, the text keeps
									// its original form without newlines.
									String[] tempArr = sTime.split(",");
									if (tempArr.length == 2) {
										String tempDate = tempArr[0].trim();
										String tempTime = tempArr[1].trim();

										SimpleDateFormat dateFormat = new SimpleDateFormat(
												"dd/MM/yyyy", Locale.US);
										Calendar c = Calendar.getInstance();

										if (tempDate.equalsIgnoreCase("hôm nay")) {
											sTime = dateFormat.format(c
													.getTime())
													+ " " + tempTime;
										} else if (tempDate
												.equalsIgnoreCase("hôm qua")) {
											c.add(Calendar.DATE, -1);
											sTime = dateFormat.format(c
													.getTime())
													+ " " + tempTime;
										} else {
											SimpleDateFormat tempFormat = new SimpleDateFormat(
													"dd-MM-yyyy", Locale.US);

											try {
												sTime = dateFormat
														.format(tempFormat
																.parse(tempDate))
														+ " " + tempTime;
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// The final argument is true for sticky entries here and false for
								// the normal threads below.
								if (isNgonTinh) {
									Story temp = new Story();
									temp.Story_NgonTinh(sImageId, sName, sCount,
											sTime, sLink, true);
									threads.add(temp);
								} else
									threads.add(new Story(sImageId, sName,
											sCount, sTime, sLink, true));
								// Stickies move progress from 60 up to 80. With 4 stickies, 20 / 4
								// = 5 gives 65, 70, 75, 80; skipped entries do not publish.
								publishProgress((20 / objStickies.length)
										* (i + 1) + 60);
							}
						}
					} else
						publishProgress(80);
					// Get Normal threads
					Object objThreads[] = content
							.evaluateXPath("//ol[@id='threads']/li");
					// Unlike the stickies, a normal thread without a prefix link is still added,
					// with the unknown icon; only an unrecognised label is skipped.
					if (objThreads.length > 0) {
						for (int i = 0; i < objThreads.length; i++) {
							isNgonTinh = false;
							sName = "";
							sCount = "0";
							sTime = "";
							sLink = "";
							node = (TagNode) objThreads[i];
							Object objPrefix[] = node
									.evaluateXPath("//span[@class='prefix understate']/a");
							if (objPrefix.length > 0) {
								sImage = ((TagNode) objPrefix[0]).getText()
										.toString().trim();
								if (sImage.equals("[Tiên Hiệp]")) {
									sImageId = R.drawable.tl_tienhiep_selector;
								} else if (sImage.equals("[Huyền Huyễn]")) {
									sImageId = R.drawable.tl_huyenhuyen_selector;
								} else if (sImage.equals("[Đô Thị]")) {
									sImageId = R.drawable.tl_dothi_selector;
								} else if (sImage.equals("[Khoa Huyễn]")) {
									sImageId = R.drawable.tl_khoahuyen_selector;
								} else if (sImage.equals("[Kỳ Huyễn]")) {
									sImageId = R.drawable.tl_kyhuyen_selector;
								} else if (sImage.equals("[Võ Hiệp]")) {
									sImageId = R.drawable.tl_vohiep_selector;
								} else if (sImage.equals("[Lịch Sử]")) {
									sImageId = R.drawable.tl_lichsu_selector;
								} else if (sImage.equals("[Đồng Nhân]")) {
									sImageId = R.drawable.tl_dongnhan_selector;
								} else if (sImage.equals("[Quân Sự]")) {
									sImageId = R.drawable.tl_quansu_selector;
								} else if (sImage.equals("[Du Hí]")) {
									sImageId = R.drawable.tl_duhi_selector;
								} else if (sImage.equals("[Cạnh Kỹ]")) {
									sImageId = R.drawable.tl_canhky_selector;
								} else if (sImage.equals("[Linh Dị]")) {
									sImageId = R.drawable.tl_linhdi_selector;
								} else if (sImage.equals("♥ Cổ đại ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_tienhiep_selector;
								} else if (sImage.equals("♥ Huyền huyễn ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_huyenhuyen_selector;
								} else if (sImage.equals("♥ Hiện đại ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_dothi_selector;
								} else if (sImage.equals("♥ Chủng điền ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_khoahuyen_selector;
								} else if (sImage.equals("♥ Dị thế ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_kyhuyen_selector;
								} else if (sImage.equals("♥ Nữ tôn ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_vohiep_selector;
								} else if (sImage.equals("♥ Trùng sinh ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_lichsu_selector;
								} else if (sImage.equals("♥ Đồng nhân ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_dongnhan_selector;
								} else if (sImage.equals("♥ Nguyên thủy ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_quansu_selector;
								} else if (sImage.equals("♥ Võng du ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_duhi_selector;
								} else if (sImage.equals("♥ Xuyên việt ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_canhky_selector;
								} else if (sImage.equals("♥ Tương lai ♥")) {
									isNgonTinh = true;
									sImageId = R.drawable.tl_linhdi_selector;
								} else
									continue;
							} else
								sImageId = R.drawable.tl_unknown_selector;
							Object objLink[] = node
									.evaluateXPath("//h3[@class='threadtitle']/a");
							if (objLink.length > 0) {
								sName = ((TagNode) objLink[0]).getText()
										.toString();
								sLink = "http://www.tangthuvien.vn/forum/"
										+ ((TagNode) objLink[0]).getAttributeByName(
												"href").toString();
							}
							Object objCount[] = node
									.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
							if (objCount.length > 0) {
								sCount = ((TagNode) objCount[0]).getText().toString();
							}
							Object objTime[] = node.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
							if (objTime.length > 0) {
								sTime = ((TagNode) objTime[0]).getText()
										.toString();
								for (int k = 0; k < sTime.length(); k++) {
									if (sTime.charAt(k) == '\n') {
										sTime = sTime.substring(0, k)
												+ sTime.substring(k + 1,
														sTime.length());
									}
								}
								
								String[] tempArr = sTime.split(",");
								if (tempArr.length == 2) {
									String tempDate = tempArr[0].trim();
									String tempTime = tempArr[1].trim();

									SimpleDateFormat dateFormat = new SimpleDateFormat(
											"dd/MM/yyyy", Locale.US);
									Calendar c = Calendar.getInstance();

									if (tempDate.equalsIgnoreCase("hôm nay")) {
										sTime = dateFormat.format(c.getTime())+ " "
												+ tempTime;
									} else if (tempDate.equalsIgnoreCase("hôm qua")) {
										c.add(Calendar.DATE, -1);
										sTime = dateFormat.format(c.getTime())+ " "
												+ tempTime;
									} else {
										SimpleDateFormat tempFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.US);

										try {
											sTime = dateFormat.format(tempFormat.parse(tempDate)) + " " + tempTime;
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							}
							if (isNgonTinh) {
								Story temp = new Story();
								temp.Story_NgonTinh(sImageId, sName, sCount, sTime, sLink, false);
								threads.add(temp);
							} else
								threads.add(new Story(sImageId, sName, sCount, sTime, sLink, false));
							// Normal threads move progress from 80 up to 100 in equal integer
							// steps, as the stickies do.
							publishProgress((20 / objThreads.length) * (i + 1) + 80);
						}
					} else
						publishProgress(100);
				} else {
					// A null result means the page failed. An empty list means the page parsed but
					// held no usable threads.
					threads = null;
				}
			} catch (MalformedURLException e) {
				// Each checked failure maps to null, so onPostExecute only has to handle one error
				// value.
				threads = null;
			} catch (IOException e) {
				threads = null;
			} catch (XPatherException e) {
				threads = null;
			}
			return threads;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread; the values are the percentages published above, from 10 to
			// 100.
			mProgBar.setProgress(values[0]);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ArrayList<Story> result) {
			super.onPostExecute(result);
			// A failed first load shows the error layout with its retry button. A failed later
			// page changes no view, and because isRunning is cleared below, the next scroll tries
			// the same page again.
			if (result == null) {
				if (!isLoadFirst) {
					mLayoutError.setVisibility(View.VISIBLE);
					mContentProgBar.setVisibility(View.INVISIBLE);
				}
			} else {
				if (result.size() > 0) {
					// The total is updated only from a page that produced stories, so an empty or
					// failed page keeps the previous count.
					mTotalPage = totalPage;
					mStories.addAll(result);
					mAdapter.notifyDataSetChanged();
					if (Build.VERSION.SDK_INT >= 11) {
						new setListViewHeightAsync().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								(ListView) mListView);
					} else {
						new setListViewHeightAsync()
								.execute((ListView) mListView);
					}
					// Counts a page only when it added stories; an empty later page leaves
					// mCurrentPage unchanged.
					mCurrentPage++;
					if (!isLoadFirst) {
						isLoadFirst = true;
						mContentProgBar.setVisibility(View.INVISIBLE);
						mContent.setVisibility(View.VISIBLE);
					}
					// Once every page is loaded, the bottom layout below the list is hidden.
					if (mCurrentPage >= mTotalPage) {
						mLayoutBottom.setVisibility(View.INVISIBLE);
					}
				} else if (!isLoadFirst) {
					// An empty first page shows the empty layout and still counts as loaded, so
					// onStop caches the empty list.
					isLoadFirst = true;
					mContentEmpty.setVisibility(View.VISIBLE);
					mContentProgBar.setVisibility(View.INVISIBLE);
				}
			}
			// Cleared on every completed load, success or failure, which re-enables
			// scroll-triggered loads.
			isRunning = false;
		}
	}

	private class setListViewHeightAsync extends
			AsyncTask<ListView, Void, Integer> {
		/**
		 * Set in doInBackground and read later on the main thread by the posted Runnable.
		 */
		ListView listView;

		@Override
		protected Integer doInBackground(ListView... params) {
			listView = params[0];
			// Rows are views, so they are measured on the main thread, in onPostExecute.
			return null;
		}

		/**
		 * Returns the sum of the row heights plus the dividers between them, or 1 when there is no
		 * adapter or no rows, so the list never gets a height of 0.
		 */
		private int measure() {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return 1;
			}
			if (listAdapter.getCount() == 0) {
				return 1;
			}
			// Rows are measured at most as wide as the list's current width and with unbounded
			// height, so wrapped text adds to the height.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
					View.MeasureSpec.AT_MOST);
			int totalHeight = 0;
			View view = null;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// The previous row view is passed back as the convertView, so the adapter may
				// reuse one view for measuring instead of inflating one per row.
				view = listAdapter.getView(i, view, listView);
				view.measure(desiredWidth,
						View.MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}
			// For example, 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364.
			return totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Posted, so that the list has been laid out and has its width when it is measured.
			listView.post(new Runnable() {
				@Override
				public void run() {
					// Writing the height into the layout params turns the list into a fixed-height
					// child, so the outer scroll view scrolls over every row.
					ViewGroup.LayoutParams params = listView.getLayoutParams();
					params.height = measure();
					listView.setLayoutParams(params);
					listView.requestLayout();
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadService.ISDOWNLOAD:
				boolean isDownloading = msg.getData().getBoolean("DOWNLOAD");
				int pos = msg.getData().getInt("POSITION");
				if (isDownloading) {
					// While the service reports a running download, only a short toast is shown
					// and no dialog opens.
					Toast.makeText(TheLoaiActivity.this, "Đã có truyện đang tải!", Toast.LENGTH_SHORT).show();
				} else {
					// The position comes back from the service unchanged and indexes mStories as
					// it is when the reply arrives.
					final Story story = mStories.get(pos);
					AlertDialog.Builder dialog = new AlertDialog.Builder(TheLoaiActivity.this);
					dialog.setMessage("Bạn muốn tải truyện ["+story.getName()+"] ?");
					// The negative button, labelled "OK", starts the download; the positive
					// button, labelled "Cancel", only closes the dialog.
					dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The story is sent to the service as a Bundle under "BUNDLE_STORY",
							// with field keys matching the ones used in the cache, next to the
							// category URL and section prefix.
							Intent intent = new Intent(TheLoaiActivity.this,DownloadService.class);
							intent.putExtra("CATEGORYURL", mUrl);
							intent.putExtra("DANHMUCPREFIX", mDanhMucPrefix);
							Bundle bundle = new Bundle();
							bundle.putLong("ID", story.getId());
							bundle.putInt("IMAGE_ID", story.getImageId());
							bundle.putString("IMAGE_NAME", story.getImageName());
							bundle.putString("NAME", story.getName());
							bundle.putString("LINK", story.getLink());
							bundle.putString("LINK_SOURCE", story.getLinkSource());
							bundle.putString("NUM_OF_CHAPTER",story.getNumOfChapter());
							bundle.putString("UPDATED_TIME", story.getUpdatedTime());
							bundle.putBoolean("IS_NOMINATED", story.isNominated());
							bundle.putString("DANHMUC_PREFIX", story.getDanhMucPrefix());
							
							intent.putExtra("BUNDLE_STORY", bundle);
							startService(intent);
						}
					});
					// The empty listener closes the dialog and does nothing else.
					dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.create().show();
				}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
