/*
 * Shows one story category as a list scraped from the category's HTML pages, with more pages added
 * as the user scrolls near the end. On first show, onCreateView either rebuilds the list that
 * onStop saved in SharedPreferences under the category prefix, or runs LoadListStoryFirst, which
 * drives the progress bar and then reveals the list or an error panel. LoadListStory then appends
 * later pages; isRunning allows one such load at a time and mTotalPage bounds how many are
 * fetched. After every change setListViewHeightAsync resizes the list to its full row height.
 * download asks the bound DownloadService over a Messenger whether a download is running, and
 * ResponseHandler then confirms and starts one.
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
import android.view.LayoutInflater;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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
 * Implements ScrollViewListener so that the ScrollViewExt container reports scrolling to
 * onScrollChanged, which starts page loads. The background halves of the AsyncTasks build their
 * own lists and leave the fragment's fields alone, while the list, the page counters and the views
 * are changed in main-thread callbacks.
 */
public class DanhMucFragment extends SherlockFragment implements
		ScrollViewListener {
	/**
	 * Keys in the SharedPreferences file named by mPrefix. ISLOADFIRST marks that a list was
	 * saved, SIZE is how many stories follow under index-suffixed keys, and the two page keys keep
	 * the paging position.
	 */
	public static String ISLOADFIRST = "ISLOADFIRST";
	public static String SIZE = "SIZE";
	public static String TOTALPAGE = "TOTALPAGE";
	public static String CURRENTPAGE = "CURRENTPAGE";
	/**
	 * Argument keys read in onCreate. URL is the category page address. PREFIX names the
	 * preferences file and is also passed to the adapter, the story screen and the download
	 * service.
	 */
	public static String URL = "DANHMUC URL";
	public static String PREFIX = "DANHMUC PREFIX";
	/**
	 * The adapter wraps mStoriesThreads itself, so each change to the list is followed by
	 * notifyDataSetChanged and a height remeasure of the list view.
	 */
	StoryAdapter mAdapterThreads;
	ArrayList<Story> mStoriesThreads;
	/**
	 * Number of pages already in the list. The next request is for mCurrentPage + 1, and the
	 * bottom loader is hidden once this reaches mTotalPage.
	 */
	int mCurrentPage = 1;
	/**
	 * Page count, taken from the first page in LoadListStoryFirst.onPostExecute. It stays 0 until
	 * then, and 0 stops onScrollChanged from starting any page load, because 1 < 0 is false.
	 */
	int mTotalPage;
	String mUrl;
	String mPrefix;
	/**
	 * True once a list is showing, either from a first load that succeeded or from a restore.
	 * onStop saves only then, so a refresh that is still loading leaves the previously saved list
	 * in place.
	 */
	boolean isLoadFirst = false;
	/**
	 * Set in LoadListStory.onPreExecute and cleared in its onPostExecute, so at most one next-page
	 * load runs at a time.
	 */
	boolean isRunning = false;
	/**
	 * Both tasks are kept so that onDestroy and refresh can cancel them.
	 */
	LoadListStory async;
	LoadListStoryFirst asyncFirst;

	ListView mListViewThreads;
	ScrollViewExt mContent;
	/**
	 * mContentProgBar holds mProgBar and is visible during a first load. mLayoutBottom is hidden
	 * once no further page is left. mLayoutError holds mTvError and the retry button.
	 */
	LinearLayout mContentProgBar;
	ProgressBar mProgBar;
	RelativeLayout mLayoutBottom;
	RelativeLayout mLayoutError;
	Button mButtonError;
	TextView mTvError;

	/**
	 * mBound takes bindService's result and is set again on connect. mMessenger is non-null only
	 * between onServiceConnected and onServiceDisconnected.
	 */
	boolean mBound;
	Messenger mMessenger;
	ServiceConnection mConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// getArguments must carry URL and PREFIX. A fragment created with no arguments bundle
		// throws a NullPointerException here.
		mUrl = getArguments().getString(URL);
		mPrefix = getArguments().getString(PREFIX);

		// ServiceConnection callbacks arrive on the main thread. A disconnect clears the messenger
		// but leaves mBound set, so onDestroy still unbinds.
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
		Intent intent = new Intent(getActivity(), DownloadService.class);
		// BIND_AUTO_CREATE creates the service for this binding if it is not running. A false
		// result means there is no binding, so onDestroy has nothing to undo.
		mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each time the view is created, a fresh list and adapter are made. They are then filled
		// either from the saved copy or by a first network load.
		View view = inflater.inflate(R.layout.list_stories, container, false);
		mStoriesThreads = new ArrayList<Story>();
		mAdapterThreads = new StoryAdapter(getActivity(),
				R.layout.item_story, mStoriesThreads, mUrl, false, mPrefix);
		mAdapterThreads.setDanhMucFragment(this);

		mListViewThreads = (ListView) view.findViewById(R.id.list_threads);
		mListViewThreads.setAdapter(mAdapterThreads);
		mListViewThreads.setOnItemClickListener(ltnListView);

		mContent = (ScrollViewExt) view.findViewById(R.id.content);
		mLayoutBottom = (RelativeLayout) view.findViewById(R.id.layout_bottom);

		mProgBar = (ProgressBar) view.findViewById(R.id.progbar);

		mLayoutError = (RelativeLayout) view.findViewById(R.id.layout_error);

		mButtonError = (Button) view.findViewById(R.id.btn_error);

		mContentProgBar = (LinearLayout) view.findViewById(R.id.content_progbar);

		mTvError = (TextView) view.findViewById(R.id.tv_error);

		mButtonError.setOnClickListener(ltnButtonError);

		// Scroll callbacks from the container drive paging through onScrollChanged.
		mContent.setScrollViewListener(this);

		// The file is named by the category prefix, so each category keeps its own saved list and
		// page position.
		SharedPreferences pre = getActivity().getSharedPreferences(mPrefix,
				Context.MODE_MULTI_PROCESS);
		if (pre.getBoolean(ISLOADFIRST, false)) {
			// These are fallbacks used only if a page key is missing. With current 0 and total 1
			// the bottom loader stays visible and scrolling can still fetch page 1.
			int size = pre.getInt(SIZE, 0);
			mCurrentPage = pre.getInt(CURRENTPAGE, 0);
			mTotalPage = pre.getInt(TOTALPAGE, 1);
			if (mCurrentPage >= mTotalPage)
				mLayoutBottom.setVisibility(View.INVISIBLE);
			// Each story is rebuilt from keys that end in its index. A saved list of two reads
			// NAME0 and NAME1, LINK0 and LINK1, and so on.
			for (int i = 0; i < size; i++) {
				int imageIdTemp = pre.getInt("IMAGE_ID" + i, 0);
				int imageId;
				// The saved value is a Story.Category code, which is turned back into a selector
				// drawable here. A code that matches no case gets the unknown drawable.
				switch (imageIdTemp) {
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
				mStoriesThreads.add(st);
			}
			mAdapterThreads.notifyDataSetChanged();
			// The list sits inside a scrolling container, so its height is set to the sum of its
			// rows once the adapter holds them.
			new setListViewHeightAsync().execute(mListViewThreads);
			// Marks the list as present, so the next onStop saves it again.
			isLoadFirst = true;
		} else {
			// Nothing is saved, so the first page is fetched. From Honeycomb on, the thread pool
			// executor is used so that this load does not queue behind other AsyncTasks on the
			// default serial executor.
			asyncFirst = new LoadListStoryFirst();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncFirst
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
			else
				asyncFirst.execute(mUrl);
		}
		return view;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onStop() {
		super.onStop();
		// The list is written only while one is showing, so a failed or unfinished load never
		// replaces the list that was saved earlier.
		if (isLoadFirst) {
			SharedPreferences pre = getActivity().getSharedPreferences(mPrefix,
					Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pre.edit();
			// Clearing first removes keys left from a longer list saved before. For example, NAME7
			// from an eight-story list is gone when only five stories are now written.
			editor.clear();
			editor.putBoolean(ISLOADFIRST, true);
			editor.putInt(SIZE, mStoriesThreads.size());
			editor.putInt(CURRENTPAGE, mCurrentPage);
			editor.putInt(TOTALPAGE, mTotalPage);
			// Drawable ids are stored as Story.Category codes, because R.drawable values are
			// generated at build time. onCreateView maps the codes back to drawables.
			for (int i = 0; i < mStoriesThreads.size(); i++) {
				int imageId;
				// Any drawable not in this table, tl_unknown_selector among them, is saved as
				// Story.Category.unknown.
				switch (mStoriesThreads.get(i).getImageId()) {
				case R.drawable.tl_huyenhuyen_selector:
					imageId = Story.Category.HuyenHuyen;
					break;
				case R.drawable.tl_tienhiep_selector:
					imageId = Story.Category.TienHiep;
					break;
				case R.drawable.tl_dothi_selector:
					imageId = Story.Category.DoThi;
					break;
				case R.drawable.tl_khoahuyen_selector:
					imageId = Story.Category.KhoaHuyen;
					break;
				case R.drawable.tl_kyhuyen_selector:
					imageId = Story.Category.KyHuyen;
					break;
				case R.drawable.tl_vohiep_selector:
					imageId = Story.Category.VoHiep;
					break;
				case R.drawable.tl_lichsu_selector:
					imageId = Story.Category.LichSu;
					break;
				case R.drawable.tl_dongnhan_selector:
					imageId = Story.Category.DongNhan;
					break;
				case R.drawable.tl_quansu_selector:
					imageId = Story.Category.QuanSu;
					break;
				case R.drawable.tl_duhi_selector:
					imageId = Story.Category.DuHi;
					break;
				case R.drawable.tl_canhky_selector:
					imageId = Story.Category.CanhKy;
					break;
				case R.drawable.tl_linhdi_selector:
					imageId = Story.Category.LinhDi;
					break;
				default:
					imageId = Story.Category.unknown;
					break;
				}
				editor.putLong("ID" + i, mStoriesThreads.get(i).getId());
				editor.putString("NAME" + i, mStoriesThreads.get(i).getName());
				editor.putInt("IMAGE_ID" + i, imageId);
				editor.putString("IMAGE_NAME" + i, mStoriesThreads.get(i)
						.getImageName());
				editor.putString("NUM_OF_CHAPTER" + i, mStoriesThreads.get(i)
						.getNumOfChapter());
				editor.putString("UPDATED_TIME" + i, mStoriesThreads.get(i)
						.getUpdatedTime());
				editor.putString("LINK" + i, mStoriesThreads.get(i).getLink());
				editor.putBoolean("IS_NOMINATED" + i, mStoriesThreads.get(i)
						.isNominated());
			}
			// commit writes synchronously before onStop returns, so the saved list is complete
			// when the fragment stops.
			editor.commit();
		}
	}

	@Override
	public void onDestroy() {
		// Loads still running are cancelled, since their results need the activity.
		if (async != null)
			async.cancel(true);
		if (asyncFirst != null)
			asyncFirst.cancel(true);
		// A successful bind is undone whether or not the service has connected.
		if (mBound) {
			getActivity().unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the refresh action from menu_theloai to the options menu.
		inflater.inflate(R.menu.menu_theloai, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// action reload list of threads
		case R.id.action_refresh:
			// Refresh empties the list and shrinks the list view to 1 pixel. Otherwise the empty
			// container would keep the old height until the new load measures it.
			mStoriesThreads.clear();
			mAdapterThreads.notifyDataSetChanged();
			ViewGroup.LayoutParams params = mListViewThreads.getLayoutParams();
			params.height = 1;
			mListViewThreads.setLayoutParams(params);
			mListViewThreads.requestLayout();
			// Cancelled tasks never reach onPostExecute, so their flags are reset here.
			// isLoadFirst false keeps onStop from saving an empty list meanwhile, and mTotalPage 0
			// blocks scroll paging until the new first page sets it.
			isRunning = false;
			isLoadFirst = false;
			mCurrentPage = 1;
			mTotalPage = 0;
			hideContent();
			mLayoutError.setVisibility(View.INVISIBLE);
			mLayoutBottom.setVisibility(View.VISIBLE);
			mContentProgBar.setVisibility(View.VISIBLE);
			mProgBar.setProgress(0);
			// Both tasks are cancelled so that a late page from the old list is not appended to
			// the new one.
			if (async != null)
				async.cancel(true);
			if (asyncFirst != null)
				asyncFirst.cancel(true);
			asyncFirst = new LoadListStoryFirst();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncFirst
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
			else
				asyncFirst.execute(mUrl);
			break;
		}
		// Every item, refresh included, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private AdapterView.OnItemClickListener ltnListView = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped row's story supplies the extras for the online reader. num + 1 is sent as
			// the maximum chapter number, so a story with 120 chapters sends 121.
			Story story = mStoriesThreads.get(position);
			int num = story.getNumOfChater();
			Intent intent = new Intent(getActivity(),
					ShowStoryOnlineActivity.class);
			intent.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, num + 1);
			intent.putExtra(ShowStoryOnlineActivity.URL, story.getLink());
			intent.putExtra(ShowStoryOnlineActivity.NAME, story.getName());
			intent.putExtra(ShowStoryOnlineActivity.IMAGE,
					story.getImageName());
			intent.putExtra(ShowStoryOnlineActivity.IMAGEID,
					story.getImageId());
			intent.putExtra(ShowStoryOnlineActivity.DANHMUCPREFIX, mPrefix);
			intent.putExtra(ShowStoryOnlineActivity.LINKSOURCE, mUrl);
			startActivity(intent);
		}
	};

	@SuppressLint("NewApi")
	View.OnClickListener ltnButtonError = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Retry starts a new first load. Its onPreExecute shows the progress bar and keeps the
			// content hidden until the result arrives.
			asyncFirst = new LoadListStoryFirst();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncFirst
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
			else
				asyncFirst.execute(mUrl);
			mLayoutError.setVisibility(View.INVISIBLE);
		}
	};

	private void hideContent() {
		mContent.setVisibility(View.INVISIBLE);
	}

	private void showContent() {
		mContent.setVisibility(View.VISIBLE);
	}

	@SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadService.ISDOWNLOAD:
				boolean isDownloading = msg.getData().getBoolean("DOWNLOAD");
				// pos is looked up in the list as it is when the reply arrives, not as it was when
				// the request was sent.
				int pos = msg.getData().getInt("POSITION");
				if (isDownloading) {
					// While a download is running a second one is refused, and only a toast is
					// shown.
					Toast.makeText(getActivity(), "Đã có truyện đang tải!", Toast.LENGTH_SHORT).show();
				} else {
					final Story story = mStoriesThreads.get(pos);
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							getActivity());
					dialog.setMessage("Bạn muốn tải truyện [" + story.getName()
							+ "] ?");
					// The confirm action sits on the negative button and the empty handler on the
					// positive one. Only the button labelled OK starts the service.
					dialog.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The story's fields go in a Bundle under BUNDLE_STORY, and
									// the category URL and prefix go as plain extras. startService
									// uses the service's start path, which is separate from the
									// bound Messenger.
									Intent intent = new Intent(getActivity(),
											DownloadService.class);
									intent.putExtra("CATEGORYURL", mUrl);
									intent.putExtra(
											"DANHMUCPREFIX", mPrefix);
									Bundle bundle = new Bundle();
									bundle.putLong("ID", story.getId());
									bundle.putInt("IMAGE_ID",
											story.getImageId());
									bundle.putString("IMAGE_NAME",
											story.getImageName());
									bundle.putString("NAME", story.getName());
									bundle.putString("LINK", story.getLink());
									bundle.putString("LINK_SOURCE",
											story.getLinkSource());
									bundle.putString("NUM_OF_CHAPTER",
											story.getNumOfChapter());
									bundle.putString("UPDATED_TIME",
											story.getUpdatedTime());
									bundle.putBoolean("IS_NOMINATED",
											story.isNominated());
									bundle.putString("DANHMUC_PREFIX", story.getDanhMucPrefix());

									intent.putExtra("BUNDLE_STORY", bundle);
									getActivity().startService(intent);
								}
							});
					dialog.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					dialog.create().show();
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * This asks DownloadService, with message ISDOWNLOAD and the row position, whether a download
	 * is already running. The answer comes back to ResponseHandler. Until the service is
	 * connected, mMessenger is null and the request is dropped without any notice.
	 */
	public void download(int position) {
		Message msg = Message.obtain(null, DownloadService.ISDOWNLOAD);
		// The Handler constructor with no arguments takes the calling thread's Looper. download
		// must therefore run on a thread that has one, such as the main thread.
		msg.replyTo = new Messenger(new ResponseHandler());
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("POSITION", position);
		msg.setData(dataBundle);
		// A RemoteException from send, for example when the service process has died, is only
		// printed and the request is lost.
		if (mMessenger != null)
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx,
			int oldy) {
		// The container's last child holds the content, and its bottom edge is compared with the
		// bottom of the visible area plus a 1000-pixel margin.
		View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);

		// diff <= 0 means the content ends less than 1000 pixels below the viewport. For example,
		// child bottom 5000, height 1800 and scroll 2300 give 5000 - 5100 = -100, so the next page
		// is requested.
		int diff = (view.getBottom() - (scrollView.getHeight() + 1000 + scrollView
				.getScrollY()));

		if (diff <= 0) {
			// isRunning is set synchronously in onPreExecute during the execute call, so later
			// scroll events during the load start no second task. The page number is appended to
			// mUrl as &page=N, for example &page=3 after two pages.
			if (mCurrentPage < mTotalPage && !isRunning) {
				async = new LoadListStory();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							mUrl + "&page=" + (mCurrentPage + 1));
				else
					async.execute(mUrl + "&page=" + (mCurrentPage + 1));
			}
		}
	}

	/**
	 * Sets the list view's height to the full height of all its rows, so the container scrolls the
	 * list as a whole. The background step only stores the list view, and the measuring runs on
	 * the main thread.
	 */
	private class setListViewHeightAsync extends
			AsyncTask<ListView, Void, Integer> {
		ListView listView;

		@Override
		protected Integer doInBackground(ListView... params) {
			listView = params[0];
			// Rows are views, so they are measured on the main thread, in onPostExecute.
			return null;
		}

		/**
		 * Adds each row's measured height at the list's width, plus one divider between each pair
		 * of rows. For example, three rows of 100 pixels with 2-pixel dividers give 300 + 2 * 2 =
		 * 304. With no adapter or no rows the result is 1.
		 */
		private int measure() {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return 1;
			}

			if (listAdapter.getCount() == 0)
				return 1;
			int totalHeight = 0;
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
					View.MeasureSpec.AT_MOST);
			View listItem = null;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// The previous row view is passed back as convertView, so the adapter can reuse
				// one view for every position.
				listItem = listAdapter.getView(i, listItem, listView);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			}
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
					ViewGroup.LayoutParams params = listView.getLayoutParams();
					params.height = measure();
					listView.setLayoutParams(params);
					listView.requestLayout();
				}
			});
		}

	}

	/**
	 * Loads one further page and appends it. A failed fetch, a missing content block, an
	 * unreadable page count or a cancel gives null, which leaves the list and mCurrentPage
	 * unchanged.
	 */
	@SuppressLint("NewApi")
	private class LoadListStory extends
			AsyncTask<String, Void, ArrayList<Story>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRunning = true;
		}

		@Override
		protected ArrayList<Story> doInBackground(String... params) {
			ArrayList<Story> threads = new ArrayList<Story>();
			try {
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				URL url = new URL(params[0]);
				// clean(URL) both fetches and parses the page, and it blocks this background
				// thread until the page is read.
				TagNode root = htmlCleaner.clean(url);

				// A cancel that arrived during the fetch discards the page.
				if (isCancelled()) {
					threads = null;
				} else {

					Object[] content = root
							.evaluateXPath("//div[@id='content']");

					if (content.length > 0) {
						TagNode node = (TagNode) content[0];
						Object[] totalPageObj = node
								.evaluateXPath("/div[@id='below_threadlist']//a[@class='popupctrl']");
						if (totalPageObj.length > 0) {
							try {
								// The page count is the text after của in the pager link, so text
								// ending in "của 12" gives 12. The value goes to
								// MyUtils.totalPage. Any parse error, including text without that
								// word, fails the whole page.
								MyUtils.totalPage = Integer
										.parseInt(((TagNode) totalPageObj[0])
												.getText().toString()
												.split("của")[1].trim());
							} catch (Exception e) {
								return null;
							}
						} else {
							// No pager link is taken to mean a single page.
							MyUtils.totalPage = 1;
						}
						// get list of important stories
						Object[] stickyNodes = node
								.evaluateXPath("//ol[@id='stickies']/li");
						// A sticky row is kept only if it has a prefix label found in the table
						// below. Rows with no label or with an unknown label are skipped.
						if (stickyNodes.length > 0) {
							for (int i = 0; i < stickyNodes.length; i++) {
								TagNode theLoaiNode = (TagNode) stickyNodes[i];
								Object[] nameTheLoaiObj = theLoaiNode
										.evaluateXPath("//a[@title='Click to Filter Forum by this Prefixid']");
								if (nameTheLoaiObj.length > 0) {
									String nameTheLoai = ((TagNode) nameTheLoaiObj[0])
											.getText().toString().trim();
									boolean isNgonTinh = false;
									int imageId;
									// The twelve bracketed labels each select a drawable directly.
									// The twelve labels between hearts reuse the same drawables in
									// the same order and flag the story so that it is built with
									// Story_NgonTinh.
									if (nameTheLoai.equals("[Tiên Hiệp]"))
										imageId = R.drawable.tl_tienhiep_selector;
									else if (nameTheLoai
											.equals("[Huyền Huyễn]"))
										imageId = R.drawable.tl_huyenhuyen_selector;
									else if (nameTheLoai.equals("[Đô Thị]"))
										imageId = R.drawable.tl_dothi_selector;
									else if (nameTheLoai.equals("[Khoa Huyễn]"))
										imageId = R.drawable.tl_khoahuyen_selector;
									else if (nameTheLoai.equals("[Kỳ Huyễn]"))
										imageId = R.drawable.tl_kyhuyen_selector;
									else if (nameTheLoai.equals("[Võ Hiệp]"))
										imageId = R.drawable.tl_vohiep_selector;
									else if (nameTheLoai.equals("[Lịch Sử]"))
										imageId = R.drawable.tl_lichsu_selector;
									else if (nameTheLoai.equals("[Đồng Nhân]"))
										imageId = R.drawable.tl_dongnhan_selector;
									else if (nameTheLoai.equals("[Quân Sự]"))
										imageId = R.drawable.tl_quansu_selector;
									else if (nameTheLoai.equals("[Du Hí]"))
										imageId = R.drawable.tl_duhi_selector;
									else if (nameTheLoai.equals("[Cạnh Kỹ]"))
										imageId = R.drawable.tl_canhky_selector;
									else if (nameTheLoai.equals("[Linh Dị]"))
										imageId = R.drawable.tl_linhdi_selector;
									else if (nameTheLoai
											.equals("♥ Cổ đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_tienhiep_selector;
									} else if (nameTheLoai
											.equals("♥ Huyền huyễn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_huyenhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Hiện đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dothi_selector;
									} else if (nameTheLoai
											.equals("♥ Chủng điền ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_khoahuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Dị thế ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_kyhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Nữ tôn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_vohiep_selector;
									} else if (nameTheLoai
											.equals("♥ Trùng sinh ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_lichsu_selector;
									} else if (nameTheLoai
											.equals("♥ Đồng nhân ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dongnhan_selector;
									} else if (nameTheLoai
											.equals("♥ Nguyên thủy ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_quansu_selector;
									} else if (nameTheLoai
											.equals("♥ Võng du ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_duhi_selector;
									} else if (nameTheLoai
											.equals("♥ Xuyên việt ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_canhky_selector;
									} else if (nameTheLoai
											.equals("♥ Tương lai ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_linhdi_selector;
									} else {
										continue;
									}
									Object[] nameBookObj = theLoaiNode
											.evaluateXPath("//h3[@class='threadtitle']/a");
									String name = "";
									String link = "";
									if (nameBookObj.length > 0) {
										name = ((TagNode) nameBookObj[0])
												.getText().toString();
										// The href is relative and is joined to the fixed forum
										// base. With no title link, both the name and the link
										// stay empty.
										link = "http://www.tangthuvien.vn/forum/"
												+ ((TagNode) nameBookObj[0])
														.getAttributeByName(
																"href")
														.toString();
									}

									Object[] numOfChapterObj = theLoaiNode
											.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
									// The chapter count is the text of the first stats entry, kept
									// as a string, and it defaults to "0".
									String numOfChapter = "0";
									if (numOfChapterObj.length > 0) {
										numOfChapter = ((TagNode) numOfChapterObj[0])
												.getText().toString();
									}
									Object[] updatedTimeObj = theLoaiNode
											.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
									String updatedTime = "";
									if (updatedTimeObj.length > 0) {
										updatedTime = ((TagNode) updatedTimeObj[0])
												.getText().toString();
										// Newline characters are cut out of the text, so the date
										// and time read as one line before it is split on the
										// comma.
										for (int j = 0; j < updatedTime
												.length(); j++) {
											if (updatedTime.charAt(j) == '\n') {
												updatedTime = updatedTime
														.substring(0, j)
														+ updatedTime
																.substring(
																		j + 1,
																		updatedTime
																				.length());
											}
										}
										// Only text with exactly one comma is rewritten. Anything
										// else is kept exactly as read.
										String[] tempArr = updatedTime
												.split(",");
										if (tempArr.length == 2) {
											String tempDate = tempArr[0].trim();
											String tempTime = tempArr[1].trim();
											SimpleDateFormat dateFormat = new SimpleDateFormat(
													"dd/MM/yyyy", Locale.US);
											Calendar c = Calendar.getInstance();
											// The first label stands for the current date and the
											// second for the day before. Both become a dd/MM/yyyy
											// date followed by a space and the time.
											if (tempDate
													.equalsIgnoreCase("hôm nay"))
												updatedTime = dateFormat
														.format(c.getTime())
														+ " " + tempTime;
											else if (tempDate
													.equalsIgnoreCase("hôm qua")) {
												c.add(Calendar.DATE, -1);
												updatedTime = dateFormat
														.format(c.getTime())
														+ " " + tempTime;
											} else {
												// Other dates are read as dd-MM-yyyy and rewritten
												// with slashes, plus the time. A date that fails to
												// parse leaves the joined text as it is.
												SimpleDateFormat tempFormat = new SimpleDateFormat(
														"dd-MM-yyyy", Locale.US);
												try {
													updatedTime = dateFormat
															.format(tempFormat
																	.parse(tempDate))
															+ " " + tempTime;
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										}
									}
									// The last argument is true for sticky rows here and false for
									// the ordinary rows below.
									if (isNgonTinh) {
										Story temp = new Story();
										temp.Story_NgonTinh(imageId, name,
												numOfChapter, updatedTime, link, true);
										threads.add(temp);
									} else {
										threads.add(new Story(imageId, name,
												numOfChapter, updatedTime, link, true));
									}
								}
							}
						}
						// get list of other stories
						Object[] stories = node
								.evaluateXPath("//ol[@id='threads']/li");

						// Ordinary rows follow the same label table with one difference: a row
						// with no label is kept with the unknown drawable, while a row with an
						// unknown label is still dropped.
						if (stories.length > 0) {
							for (int i = 0; i < stories.length; i++) {
								TagNode theLoaiNode = (TagNode) stories[i];
								Object[] nameTheLoaiObj = theLoaiNode
										.evaluateXPath("//a[@title='Click to Filter Forum by this Prefixid']");
								int imageId;
								boolean isNgonTinh = false;
								if (nameTheLoaiObj.length > 0) {

									String nameTheLoai = ((TagNode) nameTheLoaiObj[0])
											.getText().toString().trim();
									if (nameTheLoai.equals("[Tiên Hiệp]"))
										imageId = R.drawable.tl_tienhiep_selector;
									else if (nameTheLoai
											.equals("[Huyền Huyễn]"))
										imageId = R.drawable.tl_huyenhuyen_selector;
									else if (nameTheLoai.equals("[Đô Thị]"))
										imageId = R.drawable.tl_dothi_selector;
									else if (nameTheLoai.equals("[Khoa Huyễn]"))
										imageId = R.drawable.tl_khoahuyen_selector;
									else if (nameTheLoai.equals("[Kỳ Huyễn]"))
										imageId = R.drawable.tl_kyhuyen_selector;
									else if (nameTheLoai.equals("[Võ Hiệp]"))
										imageId = R.drawable.tl_vohiep_selector;
									else if (nameTheLoai.equals("[Lịch Sử]"))
										imageId = R.drawable.tl_lichsu_selector;
									else if (nameTheLoai.equals("[Đồng Nhân]"))
										imageId = R.drawable.tl_dongnhan_selector;
									else if (nameTheLoai.equals("[Quân Sự]"))
										imageId = R.drawable.tl_quansu_selector;
									else if (nameTheLoai.equals("[Du Hí]"))
										imageId = R.drawable.tl_duhi_selector;
									else if (nameTheLoai.equals("[Cạnh Kỹ]"))
										imageId = R.drawable.tl_canhky_selector;
									else if (nameTheLoai.equals("[Linh Dị]"))
										imageId = R.drawable.tl_linhdi_selector;
									else if (nameTheLoai
											.equals("♥ Cổ đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_tienhiep_selector;
									} else if (nameTheLoai
											.equals("♥ Huyền huyễn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_huyenhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Hiện đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dothi_selector;
									} else if (nameTheLoai
											.equals("♥ Chủng điền ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_khoahuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Dị thế ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_kyhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Nữ tôn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_vohiep_selector;
									} else if (nameTheLoai
											.equals("♥ Trùng sinh ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_lichsu_selector;
									} else if (nameTheLoai
											.equals("♥ Đồng nhân ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dongnhan_selector;
									} else if (nameTheLoai
											.equals("♥ Nguyên thủy ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_quansu_selector;
									} else if (nameTheLoai
											.equals("♥ Võng du ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_duhi_selector;
									} else if (nameTheLoai
											.equals("♥ Xuyên việt ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_canhky_selector;
									} else if (nameTheLoai
											.equals("♥ Tương lai ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_linhdi_selector;
									} else {
										continue;
									}
								} else {
									imageId = R.drawable.tl_unknown_selector;
								}
								Object[] nameBookObj = theLoaiNode
										.evaluateXPath("//h3[@class='threadtitle']/a");
								String name = "";
								String link = "";
								if (nameBookObj.length > 0) {
									name = ((TagNode) nameBookObj[0]).getText()
											.toString();
									link = "http://www.tangthuvien.vn/forum/"
											+ ((TagNode) nameBookObj[0])
													.getAttributeByName("href")
													.toString();

								}

								Object[] numOfChapterObj = theLoaiNode
										.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
								String numOfChapter = "0";
								if (numOfChapterObj.length > 0) {
									numOfChapter = ((TagNode) numOfChapterObj[0])
											.getText().toString();
								}
								Object[] updatedTimeObj = theLoaiNode
										.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
								String updatedTime = "";
								if (updatedTimeObj.length > 0) {
									updatedTime = ((TagNode) updatedTimeObj[0])
											.getText().toString();
									for (int j = 0; j < updatedTime.length(); j++) {
										if (updatedTime.charAt(j) == '\n') {
											updatedTime = updatedTime.substring(
													0, j)
													+ updatedTime.substring(
															j + 1,
															updatedTime
																	.length());
										}
									}
									String[] tempArr = updatedTime.split(",");
									if (tempArr.length == 2) {
										String tempDate = tempArr[0].trim();
										String tempTime = tempArr[1].trim();
										SimpleDateFormat dateFormat = new SimpleDateFormat(
												"dd/MM/yyyy", Locale.US);
										Calendar c = Calendar.getInstance();
										if (tempDate.equalsIgnoreCase("hôm nay"))
											updatedTime = dateFormat.format(c
													.getTime()) + " " + tempTime;
										else if (tempDate
												.equalsIgnoreCase("hôm qua")) {
											c.add(Calendar.DATE, -1);
											updatedTime = dateFormat.format(c
													.getTime()) + " " + tempTime;
										} else {
											SimpleDateFormat tempFormat = new SimpleDateFormat(
													"dd-MM-yyyy", Locale.US);
											try {
												updatedTime = dateFormat
														.format(tempFormat
																.parse(tempDate))
														+ " " + tempTime;
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
								}
								if (isNgonTinh) {
									Story temp = new Story();
									temp.Story_NgonTinh(imageId, name,
											numOfChapter, updatedTime, link, false);
									threads.add(temp);
								} else {
									threads.add(new Story(imageId, name,
											numOfChapter, updatedTime, link, false));
								}
							}
						}
					} else {
						// A page without the content block counts as failed.
						threads = null;
					}
				}
			} catch (MalformedURLException e) {
				// Fetch, URL and XPath errors all turn into a null result.
				threads = null;
			} catch (IOException e) {
				threads = null;
			} catch (XPatherException e) {
				threads = null;
			}
			return threads;
		}

		@Override
		protected void onPostExecute(ArrayList<Story> result) {
			super.onPostExecute(result);

			// Only a successful page is appended and advances mCurrentPage. A failure keeps the
			// counter, so the next scroll near the end asks for the same page again.
			if (result != null) {
				mStoriesThreads.addAll(result);
				mAdapterThreads.notifyDataSetChanged();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new setListViewHeightAsync().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, mListViewThreads);
				else
					new setListViewHeightAsync().execute(mListViewThreads);
				// With mTotalPage 3, for example, once page 3 lands mCurrentPage is 3 and the
				// bottom loader is hidden, and onScrollChanged starts no more loads.
				mCurrentPage++;
				if (mCurrentPage >= mTotalPage) {
					mLayoutBottom.setVisibility(View.INVISIBLE);
				}
			}
			// Cleared on both success and failure, so a failed page can be retried by scrolling.
			isRunning = false;
		}

	}

	/**
	 * Loads the first page with a progress bar and then shows either the list or the error panel.
	 * Progress is 10 before the fetch and 60 after it, climbs toward 80 through the sticky rows,
	 * and toward 100 through the ordinary rows.
	 */
	private class LoadListStoryFirst extends
			AsyncTask<String, Integer, ArrayList<Story>> {
		// This load's own page count, so that loads running at once do not mix their counts.
		int totalPage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar is shown and the content hidden before the fetch starts. onPostExecute hides
			// the bar again on every outcome.
			mContentProgBar.setVisibility(View.VISIBLE);
			mProgBar.setProgress(0);
			hideContent();
		}

		@Override
		protected ArrayList<Story> doInBackground(String... params) {
			ArrayList<Story> threads = new ArrayList<Story>();
			try {
				publishProgress(10);
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				URL url = new URL(params[0]);
				TagNode root = htmlCleaner.clean(url);
				publishProgress(60);
				if (isCancelled()) {
					threads = null;
				} else {

					Object[] content = root
							.evaluateXPath("//div[@id='content']");

					if (content.length > 0) {
						TagNode node = (TagNode) content[0];
						Object[] totalPageObj = node
								.evaluateXPath("/div[@id='below_threadlist']//a[@class='popupctrl']");
						if (totalPageObj.length > 0) {
							try {
								// The count goes into this task's totalPage. mTotalPage takes the
								// value only in onPostExecute, on the main thread.
								totalPage = Integer
										.parseInt(((TagNode) totalPageObj[0])
												.getText().toString()
												.split("của")[1].trim());
							} catch (Exception e) {
								// An unreadable page count returns the list while it is still
								// empty. onPostExecute reports that with the str_baotri text, not
								// str_error.
								return threads;
							}
						} else {
							// No pager link means a single page.
							totalPage = 1;
						}
						// get list of important stories
						Object[] stickyNodes = node
								.evaluateXPath("//ol[@id='stickies']/li");
						if (stickyNodes.length > 0) {
							for (int i = 0; i < stickyNodes.length; i++) {
								TagNode theLoaiNode = (TagNode) stickyNodes[i];
								Object[] nameTheLoaiObj = theLoaiNode
										.evaluateXPath("//a[@title='Click to Filter Forum by this Prefixid']");
								if (nameTheLoaiObj.length > 0) {
									String nameTheLoai = ((TagNode) nameTheLoaiObj[0])
											.getText().toString().trim();
									boolean isNgonTinh = false;
									int imageId;
									if (nameTheLoai.equals("[Tiên Hiệp]"))
										imageId = R.drawable.tl_tienhiep_selector;
									else if (nameTheLoai
											.equals("[Huyền Huyễn]"))
										imageId = R.drawable.tl_huyenhuyen_selector;
									else if (nameTheLoai.equals("[Đô Thị]"))
										imageId = R.drawable.tl_dothi_selector;
									else if (nameTheLoai.equals("[Khoa Huyễn]"))
										imageId = R.drawable.tl_khoahuyen_selector;
									else if (nameTheLoai.equals("[Kỳ Huyễn]"))
										imageId = R.drawable.tl_kyhuyen_selector;
									else if (nameTheLoai.equals("[Võ Hiệp]"))
										imageId = R.drawable.tl_vohiep_selector;
									else if (nameTheLoai.equals("[Lịch Sử]"))
										imageId = R.drawable.tl_lichsu_selector;
									else if (nameTheLoai.equals("[Đồng Nhân]"))
										imageId = R.drawable.tl_dongnhan_selector;
									else if (nameTheLoai.equals("[Quân Sự]"))
										imageId = R.drawable.tl_quansu_selector;
									else if (nameTheLoai.equals("[Du Hí]"))
										imageId = R.drawable.tl_duhi_selector;
									else if (nameTheLoai.equals("[Cạnh Kỹ]"))
										imageId = R.drawable.tl_canhky_selector;
									else if (nameTheLoai.equals("[Linh Dị]"))
										imageId = R.drawable.tl_linhdi_selector;
									else if (nameTheLoai
											.equals("♥ Cổ đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_tienhiep_selector;
									} else if (nameTheLoai
											.equals("♥ Huyền huyễn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_huyenhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Hiện đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dothi_selector;
									} else if (nameTheLoai
											.equals("♥ Chủng điền ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_khoahuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Dị thế ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_kyhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Nữ tôn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_vohiep_selector;
									} else if (nameTheLoai
											.equals("♥ Trùng sinh ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_lichsu_selector;
									} else if (nameTheLoai
											.equals("♥ Đồng nhân ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dongnhan_selector;
									} else if (nameTheLoai
											.equals("♥ Nguyên thủy ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_quansu_selector;
									} else if (nameTheLoai
											.equals("♥ Võng du ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_duhi_selector;
									} else if (nameTheLoai
											.equals("♥ Xuyên việt ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_canhky_selector;
									} else if (nameTheLoai
											.equals("♥ Tương lai ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_linhdi_selector;
									} else {
										continue;
									}
									Object[] nameBookObj = theLoaiNode
											.evaluateXPath("//h3[@class='threadtitle']/a");
									String name = "";
									String link = "";
									if (nameBookObj.length > 0) {
										name = ((TagNode) nameBookObj[0])
												.getText().toString();
										link = "http://www.tangthuvien.vn/forum/"
												+ ((TagNode) nameBookObj[0])
														.getAttributeByName(
																"href")
														.toString();
									}

									Object[] numOfChapterObj = theLoaiNode
											.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
									String numOfChapter = "0";
									if (numOfChapterObj.length > 0) {
										numOfChapter = ((TagNode) numOfChapterObj[0])
												.getText().toString();
									}
									Object[] updatedTimeObj = theLoaiNode
											.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
									String updatedTime = "";
									if (updatedTimeObj.length > 0) {
										updatedTime = ((TagNode) updatedTimeObj[0])
												.getText().toString();
										for (int j = 0; j < updatedTime
												.length(); j++) {
											if (updatedTime.charAt(j) == '\n') {
												updatedTime = updatedTime
														.substring(0, j)
														+ updatedTime
																.substring(
																		j + 1,
																		updatedTime
																				.length());
											}
										}
										String[] tempArr = updatedTime
												.split(",");
										if (tempArr.length == 2) {
											String tempDate = tempArr[0].trim();
											String tempTime = tempArr[1].trim();
											SimpleDateFormat dateFormat = new SimpleDateFormat(
													"dd/MM/yyyy", Locale.US);
											Calendar c = Calendar.getInstance();
											if (tempDate
													.equalsIgnoreCase("hôm nay"))
												updatedTime = dateFormat
														.format(c.getTime())
														+ " " + tempTime;
											else if (tempDate
													.equalsIgnoreCase("hôm qua")) {
												c.add(Calendar.DATE, -1);
												updatedTime = dateFormat
														.format(c.getTime())
														+ " " + tempTime;
											} else {
												SimpleDateFormat tempFormat = new SimpleDateFormat(
														"dd-MM-yyyy", Locale.US);
												try {
													updatedTime = dateFormat
															.format(tempFormat
																	.parse(tempDate))
															+ " " + tempTime;
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										}
									}
									if (isNgonTinh) {
										Story temp = new Story();
										temp.Story_NgonTinh(imageId, name,
												numOfChapter, updatedTime, link, true);
										threads.add(temp);
									} else {
										threads.add(new Story(imageId, name,
												numOfChapter, updatedTime, link, true));
									}
									// Progress moves in integer steps from 60 to 80. Four stickies
									// give 20 / 4 = 5, so 65, 70, 75, 80. With more than 20
									// stickies, 20 / n is 0 and the bar stays at 60. Skipped rows
									// publish nothing.
									publishProgress(20 / stickyNodes.length
											* (i + 1) + 60);
								}
							}
						} else {
							// With no sticky rows the bar goes straight to 80.
							publishProgress(80);
						}
						// get list of other stories
						Object[] stories = node
								.evaluateXPath("//ol[@id='threads']/li");
						// Ordinary rows use the same rules as in the next-page task: a row with no
						// label is kept with the unknown drawable, and a row with an unknown label
						// is skipped along with its progress step.
						if (stories.length > 0) {
							for (int i = 0; i < stories.length; i++) {
								TagNode theLoaiNode = (TagNode) stories[i];
								Object[] nameTheLoaiObj = theLoaiNode
										.evaluateXPath("//a[@title='Click to Filter Forum by this Prefixid']");
								int imageId;
								boolean isNgonTinh = false;
								if (nameTheLoaiObj.length > 0) {

									String nameTheLoai = ((TagNode) nameTheLoaiObj[0])
											.getText().toString().trim();
									if (nameTheLoai.equals("[Tiên Hiệp]"))
										imageId = R.drawable.tl_tienhiep_selector;
									else if (nameTheLoai
											.equals("[Huyền Huyễn]"))
										imageId = R.drawable.tl_huyenhuyen_selector;
									else if (nameTheLoai.equals("[Đô Thị]"))
										imageId = R.drawable.tl_dothi_selector;
									else if (nameTheLoai.equals("[Khoa Huyễn]"))
										imageId = R.drawable.tl_khoahuyen_selector;
									else if (nameTheLoai.equals("[Kỳ Huyễn]"))
										imageId = R.drawable.tl_kyhuyen_selector;
									else if (nameTheLoai.equals("[Võ Hiệp]"))
										imageId = R.drawable.tl_vohiep_selector;
									else if (nameTheLoai.equals("[Lịch Sử]"))
										imageId = R.drawable.tl_lichsu_selector;
									else if (nameTheLoai.equals("[Đồng Nhân]"))
										imageId = R.drawable.tl_dongnhan_selector;
									else if (nameTheLoai.equals("[Quân Sự]"))
										imageId = R.drawable.tl_quansu_selector;
									else if (nameTheLoai.equals("[Du Hí]"))
										imageId = R.drawable.tl_duhi_selector;
									else if (nameTheLoai.equals("[Cạnh Kỹ]"))
										imageId = R.drawable.tl_canhky_selector;
									else if (nameTheLoai.equals("[Linh Dị]"))
										imageId = R.drawable.tl_linhdi_selector;
									else if (nameTheLoai
											.equals("♥ Cổ đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_tienhiep_selector;
									} else if (nameTheLoai
											.equals("♥ Huyền huyễn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_huyenhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Hiện đại ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dothi_selector;
									} else if (nameTheLoai
											.equals("♥ Chủng điền ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_khoahuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Dị thế ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_kyhuyen_selector;
									} else if (nameTheLoai
											.equals("♥ Nữ tôn ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_vohiep_selector;
									} else if (nameTheLoai
											.equals("♥ Trùng sinh ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_lichsu_selector;
									} else if (nameTheLoai
											.equals("♥ Đồng nhân ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_dongnhan_selector;
									} else if (nameTheLoai
											.equals("♥ Nguyên thủy ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_quansu_selector;
									} else if (nameTheLoai
											.equals("♥ Võng du ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_duhi_selector;
									} else if (nameTheLoai
											.equals("♥ Xuyên việt ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_canhky_selector;
									} else if (nameTheLoai
											.equals("♥ Tương lai ♥")) {
										isNgonTinh = true;
										imageId = R.drawable.tl_linhdi_selector;
									} else {
										continue;
									}
								} else {
									imageId = R.drawable.tl_unknown_selector;
								}
								Object[] nameBookObj = theLoaiNode
										.evaluateXPath("//h3[@class='threadtitle']/a");
								String name = "";
								String link = "";
								if (nameBookObj.length > 0) {
									name = ((TagNode) nameBookObj[0]).getText()
											.toString();
									link = "http://www.tangthuvien.vn/forum/"
											+ ((TagNode) nameBookObj[0])
													.getAttributeByName("href")
													.toString();

								}

								Object[] numOfChapterObj = theLoaiNode
										.evaluateXPath("//ul[@class='threadstats td alt']/li[position() = 1]/a");
								String numOfChapter = "0";
								if (numOfChapterObj.length > 0) {
									numOfChapter = ((TagNode) numOfChapterObj[0])
											.getText().toString();
								}
								Object[] updatedTimeObj = theLoaiNode
										.evaluateXPath("//dl[@class='threadlastpost td']/dd[position() = 2]");
								String updatedTime = "";
								if (updatedTimeObj.length > 0) {
									updatedTime = ((TagNode) updatedTimeObj[0])
											.getText().toString();
									for (int j = 0; j < updatedTime.length(); j++) {
										if (updatedTime.charAt(j) == '\n') {
											updatedTime = updatedTime.substring(
													0, j)
													+ updatedTime.substring(
															j + 1,
															updatedTime
																	.length());
										}
									}
									String[] tempArr = updatedTime.split(",");
									if (tempArr.length == 2) {
										String tempDate = tempArr[0].trim();
										String tempTime = tempArr[1].trim();
										SimpleDateFormat dateFormat = new SimpleDateFormat(
												"dd/MM/yyyy", Locale.US);
										Calendar c = Calendar.getInstance();
										if (tempDate.equalsIgnoreCase("hôm nay"))
											updatedTime = dateFormat.format(c
													.getTime()) + " " + tempTime;
										else if (tempDate
												.equalsIgnoreCase("hôm qua")) {
											c.add(Calendar.DATE, -1);
											updatedTime = dateFormat.format(c
													.getTime()) + " " + tempTime;
										} else {
											SimpleDateFormat tempFormat = new SimpleDateFormat(
													"dd-MM-yyyy", Locale.US);
											try {
												updatedTime = dateFormat
														.format(tempFormat
																.parse(tempDate))
														+ " " + tempTime;
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
									}
								}
								if (isNgonTinh) {
									Story temp = new Story();
									temp.Story_NgonTinh(imageId, name,
											numOfChapter, updatedTime, link, false);
									threads.add(temp);
								} else {
									threads.add(new Story(imageId, name,
											numOfChapter, updatedTime, link, false));
								}
								// Progress moves in steps from 80 to 100. Ten rows give 20 / 10 =
								// 2, so 82, 84 and on up to 100. A skipped row publishes no step.
								publishProgress(20 / stories.length
										* (i + 1) + 80);
							}
						} else {
							// With no ordinary rows the bar goes straight to 100.
							publishProgress(100);
						}
					}
				}
			} catch (MalformedURLException e) {
				// A null result marks a fetch, URL or XPath failure, and onPostExecute answers it
				// with the str_error text.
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
			// Runs on the main thread. values[0] is the percentage published by doInBackground.
			mProgBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Story> result) {
			super.onPostExecute(result);
			// The bar is hidden on every outcome. The content stays hidden after an error, so only
			// the error panel and its retry button are visible.
			mContentProgBar.setVisibility(View.INVISIBLE);
			if (result != null) {
				if (result.size() > 0) {
					// A non-empty result marks the list as loaded, so onStop will save it from now
					// on.
					isLoadFirst = true;
					mStoriesThreads.addAll(result);
					mAdapterThreads.notifyDataSetChanged();
					new setListViewHeightAsync().execute(mListViewThreads);
					// Only the first load sets mTotalPage. Later pages write MyUtils.totalPage but
					// do not change mTotalPage.
					mTotalPage = totalPage;
					// mCurrentPage is 1 at this point after a fresh start or a refresh. A category
					// with a single page therefore hides the bottom loader at once.
					if (mCurrentPage >= mTotalPage)
						mLayoutBottom.setVisibility(View.INVISIBLE);
					showContent();
				} else {
					// An empty list comes from a page with no usable rows or from an unreadable
					// page count, and it gets the str_baotri text.
					mLayoutError.setVisibility(View.VISIBLE);
					mTvError.setText(getActivity().getResources().getString(R.string.str_baotri));
				}
			} else {
				// A null result gets the str_error text. The retry button then starts a new first
				// load.
				mLayoutError.setVisibility(View.VISIBLE);
				mTvError.setText(getActivity().getResources().getString(R.string.str_error));
			}
		}
	}
}
