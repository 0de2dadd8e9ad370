/*
 * Shows an online story as a swipeable pager of chapter pages, starting from the chapter last
 * recorded in the reading-history database for this story name. The loaded chapters live in the
 * inner adapter as a contiguous run beginning at mHead. Page positions map to chapter numbers by
 * adding mHead, less one more when mHead is above 1, because position 0 is then a page for the
 * chapter before the run. Chapters outside the run are reached through loadChapter, which jumps to
 * a block of five and installs an empty adapter, and the callbacks newAdapter, addChapters and
 * addFirstChapters then fill it. The position is written to history on each pause, loaded chapters
 * are copied into the saved-state bundle, and a bound DownloadService is asked before a download
 * is offered.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.HistoryData;
import com.jalrino.database.Database;
import com.jalrino.ui.CustomMenuDialog;
import com.jalrino.ui.CustomOptionMenuItemSelectedListenter;
import com.jalrino.ui.DepthPageTransformer;
import com.jalrino.ui.ViewChapterActionBarListener;
import com.jalrino.utils.DownloadService;
import com.jalrino.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * ShowStoryOnlineFragment reports loaded chapters through OnStoryLoaded and the chapter action bar
 * buttons through ViewChapterActionBarListener.
 */
public class ShowStoryOnlineActivity extends FragmentActivity implements ShowStoryOnlineFragment.OnStoryLoaded, ViewChapterActionBarListener{
	// variable for PageNavigationDialog
	public static int REQUEST_CODE = 13;
	
	// Variables for saving FragmentAdapter
	public static String URL = "URL";
	/**
	 * CURRENTCHAPTER, HEAD, SIZE and CONTENT are saved-state keys; CONTENT is suffixed with the
	 * chapter index, and SIZE is reused inside each chapter bundle for its content count.
	 */
	public static String CURRENTCHAPTER = "CURRENTCHAPTER";
	/**
	 * NAME through LINKSOURCE, together with URL, are extra keys read from the starting intent;
	 * NAME also keys the history row.
	 */
	public static String NAME = "NAME";
	public static String IMAGE = "IMAGE";
	public static String IMAGEID = "IMAGEID";
	public static String DANHMUCPREFIX = "DANHMUCPREFIX";
	public static String LINKSOURCE = "LINKSOURCE";
	public static String HEAD = "HEAD";
	public static String SIZE = "SIZE";
	public static String CONTENT = "CONTENT";
	
	public static int maxAvaiableChapters = 20;

	/**
	 * Offset of the requested chapter within its block of five, set only by loadChapter and
	 * returned by getCurrentChapter; chapter 13 gives 2.
	 */
	int curVirtualChapter;
	/**
	 * Chapter of the selected page, kept in step by onPageSelected and passed to
	 * PageNavigationDialog.
	 */
	int currentChapter;
	ViewPager mViewPager;
	String mUrl;
	String mImage;
	int mImageId;
	String mName;
	/**
	 * Chapter number of the first chapter in the adapter's run; also written by each adapter
	 * constructor and by addFirstChapters, so creating an adapter resets it.
	 */
	int mHead;
	String mDanhMucPrefix;
	String mLinkSource;
	/**
	 * Highest chapter number, from the intent with a default of 1; getCount may raise it to the
	 * last loaded chapter.
	 */
	int maxChapter;
	mFragmentStatePagerAdapter mAdapter;
	Messenger mMessenger;
	ServiceConnection mConnection;
	/**
	 * True from an accepted bindService until onDestroy unbinds.
	 */
	boolean mBound;
	boolean isCreated = false;

	/**
	 * Banner fragment, added at most once per activity the first time chapters are added while
	 * advertising is allowed.
	 */
	AdFragment adFragment = null;
	/**
	 * Reads story details from the intent, picks the starting chapter from history, builds the
	 * pager, restores any saved chapters, then binds DownloadService so download() can reach it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpager);
		
		MyUtils.loadConfig(this);
		
		maxChapter = getIntent().getIntExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, 1);
		
		mUrl = getIntent().getStringExtra(URL);
		mName = getIntent().getStringExtra(NAME);
		mImage = getIntent().getStringExtra(IMAGE);
		mImageId = getIntent().getIntExtra(IMAGEID, 0);
		mDanhMucPrefix = getIntent().getStringExtra(DANHMUCPREFIX);
		mLinkSource = getIntent().getStringExtra(LINKSOURCE);
		
		// The lookup uses the story name with online flag 1, the same pair saveHistory deletes and
		// reinserts.
		Database db = new Database(this);
		db.openOrCreateDb(this);
		HistoryData history = db.getHistoryByNameAndIsOnline(mName,1);
		db.closeDb();
		
		if (history == null) {
			currentChapter = 1;
		} else {
			currentChapter = history.getPreChapterNumber();
		}

		mHead = 1;
		// The constructor sets mHead to 1 here; a restored head overwrites it below.
		mAdapter = new mFragmentStatePagerAdapter(getSupportFragmentManager(),mHead);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// With mHead 1, position p is chapter p+1; otherwise position 0 stands for
				// mHead-1, so with mHead 11 position 3 is chapter 13.
				if (mHead == 1) {
					currentChapter = mViewPager.getCurrentItem() + mHead;
				} else {
					currentChapter = mViewPager.getCurrentItem() + mHead - 1;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		if (savedInstanceState != null) {
			mHead = savedInstanceState.getInt(HEAD);
			currentChapter = savedInstanceState.getInt(CURRENTCHAPTER);
			// SIZE 0 means no chapters were saved, leaving the adapter empty so loadChapter
			// rebuilds from the block of five.
			int size = savedInstanceState.getInt(SIZE);
			if (size != 0) {
				ArrayList<Chapter> tempArr = new ArrayList<Chapter>();
				for (int i = 0; i < size; i++) {
					// Chapters and their content entries are read back with the keys
					// onSaveInstanceState wrote, in index order, so the run keeps its order.
					Bundle bundle = savedInstanceState.getBundle(CONTENT+i);
					Chapter chapter = new Chapter();
					chapter.setId(bundle.getLong("ID"));
					chapter.setStoryId(bundle.getLong("STORYID"));
					chapter.setTitle(bundle.getString("TITLE"));
					chapter.setChapterNumber(bundle.getString("CHAPTERNUMBER"));
					int contentSize = bundle.getInt(SIZE);
					ArrayList<ChapterContent> content = new ArrayList<ChapterContent>();
					for (int j = 0; j < contentSize; j++) {
						Bundle contentBudle = bundle.getBundle("CONTENT"+j);
						ChapterContent cc = new ChapterContent();
						cc.setId(contentBudle.getLong("ID"));
						cc.setChapter_id(contentBudle.getLong("CHAPTERID"));
						cc.setTitle(contentBudle.getString("TITLE"));
						cc.setContent(contentBudle.getString("CONTENT"));
						content.add(cc);
					}
					chapter.setContent(content);
					tempArr.add(chapter);
				}
				// Now add to fragmentpageradapter
				mAdapter.addChapters(tempArr);
			}
			loadChapter(currentChapter);
		} else {
			// Get current Chapter from history
			loadChapter(currentChapter);
		}
		
		// Attached after loadChapter, which may already have swapped in a fresh adapter; mAdapter
		// is read here so the newest one is used.
		mViewPager.setAdapter(mAdapter);
		
		mConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mMessenger = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// download() sends through this Messenger, which stays null until the connection
				// arrives.
				mMessenger = new Messenger(service);
				mBound = true;
			}
		};
			
		// Bind service
		Intent intent = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE starts the service if needed; mBound records whether the bind was
		// accepted, apart from the later connection.
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		// Saving on each pause keeps the last viewed chapter after the screen is left.
		saveHistory();
	}
	
	@Override
	protected void onDestroy() {
		// A successful bind is undone whether or not the service has connected.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the head, the run size, the chapter to return to and a full copy of each loaded
	 * chapter with its content, from which onCreate rebuilds the adapter.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		int size = mAdapter.getSize();
		int curChapter;
		// Placeholder pages are not loaded chapters, so the nearest real one is saved: with mHead
		// 1 and five chapters the trailing page is chapter 6 and 5 is saved; with mHead 11 the
		// leading page is 10 and 11 is saved.
		if (mHead == 1) {
			if (currentChapter == mHead + size) {
				curChapter = currentChapter - 1;
			} else {
				curChapter = currentChapter;
			}
		} else {
			if (currentChapter == mHead - 1) {
				curChapter = mHead;
			} else {
				curChapter = currentChapter;
			}
		}
		outState.putInt(HEAD, mHead);
		outState.putInt(SIZE, size);
		outState.putInt(CURRENTCHAPTER, curChapter);
		Bundle bundle;
		int i = 0;
		for (i=0; i < size; i++) {
			bundle = new Bundle();
			bundle.putLong("ID", mAdapter.getChapters().get(i).getId());
			bundle.putLong("STORYID", mAdapter.getChapters().get(i).getStoryId());
			bundle.putString("TITLE", mAdapter.getChapters().get(i).getTitle());
			bundle.putString("CHAPTERNUMBER", mAdapter.getChapters().get(i).getChapterNumber());
			int j = 0;
			for (ChapterContent cc : mAdapter.getChapters().get(i).getContent()) {
				Bundle contentBundle = new Bundle();
				contentBundle.putLong("ID",cc.getId());
				contentBundle.putLong("CHAPTERID",cc.getChapter_id());
				contentBundle.putString("TITLE",cc.getTitle());
				contentBundle.putString("CONTENT",cc.getContent());
				bundle.putBundle("CONTENT"+j, contentBundle);
				j++;	
			}
			// j counts the content entries written, which onCreate uses to read them back.
			bundle.putInt(SIZE, j);
			outState.putBundle(CONTENT+i, bundle);
		}
		
		super.onSaveInstanceState(outState);
		
		
	}

	/**
	 * Pager adapter over the run of loaded chapters, with a leading page when mHead is above 1 and
	 * a trailing page until the last chapter reaches maxChapter; each page is a new
	 * ShowStoryOnlineFragment given its chapter number.
	 */
	public class mFragmentStatePagerAdapter extends FragmentStatePagerAdapter{
		ArrayList<Chapter> chapters;
			int size;
		
		/**
		 * Writes head into the activity's mHead, so building an adapter also sets where page
		 * numbering starts.
		 */
		public mFragmentStatePagerAdapter(FragmentManager fm, int head) {
			super(fm);
			chapters = new ArrayList<Chapter>();
			size = 0;
			mHead = head;
		}

		/**
		 * Appends to the end of the run and refreshes the pager, attaching the banner fragment on
		 * first use.
		 */
		public void addChapters(ArrayList<Chapter> chaps) {
			if (MyUtils.canAdvertise(ShowStoryOnlineActivity.this) && adFragment == null) {
				adFragment = new AdFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.adFragment, adFragment).commit();
			}
			this.chapters.addAll(chaps);
			size = this.chapters.size();
			notifyDataSetChanged();
		}
		
		public void addFirstChapters(ArrayList<Chapter> chaps) {
			if (MyUtils.canAdvertise(ShowStoryOnlineActivity.this) && adFragment == null) {
				adFragment = new AdFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.adFragment, adFragment).commit();
			}
			// Prepending moves the run's start, so mHead becomes the first new chapter's number.
			this.chapters.addAll(0,chaps);
			mHead = chaps.get(0).getChapter();
			size = this.chapters.size();
			notifyDataSetChanged();
		}
		
		public ArrayList<Chapter> getChapters() {
			return this.chapters;
		}
		
		public int getSize() {
			return size;
		}
		
		/*
		 * Return the Fragment associated with a specified position.
		 */	
		@Override
		public Fragment getItem(int position) {
			// Each page gets the story details in a nested bundle plus the chapter number for its
			// position, by the same mapping as onPageSelected.
			Bundle bundle = new Bundle();
			
			Bundle bundleStory = new Bundle();
			bundleStory.putInt("IMAGE_ID", mImageId);
			bundleStory.putString("IMAGE_NAME", mImage);
			bundleStory.putString("DANHMUC_PREFIX", mDanhMucPrefix);
			bundleStory.putString("LINK", mUrl);
			bundleStory.putString("LINK_SOURCE", mLinkSource);
			bundleStory.putString("NUM_OF_CHAPTER", String.valueOf(maxChapter - 1));
			bundleStory.putString("NAME", mName);
			
			bundle.putBundle(ShowStoryOnlineFragment.BUNDLESTORY, bundleStory);
		
			// An empty adapter has only page 0, which stands for chapter mHead itself.
			if (size == 0 || mHead == 1) {
				bundle.putInt(ShowStoryOnlineFragment.CURRENTCHAPTER,mHead + position);
				bundle.putInt(ShowStoryOnlineFragment.MAXCHAPTER,maxChapter);
				bundle.putString(ShowStoryOnlineFragment.URL, mUrl);
			} else {
				bundle.putInt(ShowStoryOnlineFragment.CURRENTCHAPTER,mHead + position - 1);
				bundle.putInt(ShowStoryOnlineFragment.MAXCHAPTER,maxChapter);
				bundle.putString(ShowStoryOnlineFragment.URL, mUrl);
			}
			
			Fragment fragment = new ShowStoryOnlineFragment();
			fragment.setArguments(bundle);
			return fragment;
		}

		// Prepending chapters shifts every page, so the pages on screen are made again.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/*
		 * Return number of pages
		 */
		@Override
		public int getCount() {
			// The run plus a leading and a trailing page, less the leading one when mHead is 1 and
			// less the trailing one once the last loaded chapter reaches maxChapter; mHead 6 with
			// chapters 6 to 10 and maxChapter 20 gives 7 pages.
			int count;
			if (size == 0) {
				count = 1;
			} else {
				count = size + 2;
				if (mHead == 1) {					
					count--;
				} 
				// When the last chapter is at or past maxChapter, maxChapter is raised to it so
				// later clamping and counts use that end.
				int tail = chapters.get(size - 1).getChapter();
				if (tail >= maxChapter) {
					maxChapter = tail;
					count--;
				}
			}
			return count;
		}
	}
	
	/**
	 * The menu key prepares a fresh adapter holding the same chapters, installed only if the
	 * dialog is confirmed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: {
			if (mAdapter.getSize() != 0) {
				// Its constructor sets mHead to the current head, so numbering is unchanged.
				mFragmentStatePagerAdapter newAdapter = new mFragmentStatePagerAdapter(getSupportFragmentManager(), mHead);
				newAdapter.addChapters(mAdapter.getChapters());
				int currentChapter;
				if (mHead == 1) {
					currentChapter = mViewPager.getCurrentItem() + mHead;
				} else {
					currentChapter = mViewPager.getCurrentItem() + mHead - 1;
				}
				
				// The chapter shown when the menu opened is kept so OK can return to it in the new
				// adapter.
				final int i = currentChapter;
				// Đổi ViewPage sang 1 Pager mới
				CustomMenuDialog dialog = new CustomMenuDialog(ShowStoryOnlineActivity.this);
				dialog.setCustomOptionMenuItemSelectedListenter(new CustomOptionMenuItemSelectedListenter() {
					
					@Override
					public void onOKPressed() {
						mAdapter = newAdapter;
						mViewPager.setAdapter(mAdapter);
						// That chapter lies within the copied run, so loadChapter only moves to
						// its page.
						loadChapter(i);
						if (adFragment != null) {
							adFragment.setTopLine();
						}
					}
				});
				dialog.show();
			}
			break;
		}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The service's answer decides between a toast and a confirmation dialog.
	 */
	public void download() {
		// ISDOWNLOAD is also the reply code handled in ResponseHandler. With no bound service the
		// message is dropped and nothing is shown.
		Message msg = Message.obtain(null, DownloadService.ISDOWNLOAD);
		msg.replyTo = new Messenger(new ResponseHandler());
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("POSITION", 0);
		msg.setData(dataBundle);
		if (mMessenger != null) {
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * DOWNLOAD true shows a toast that a story is already downloading; false asks for confirmation
	 * before starting DownloadService for this story.
	 */
	@SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadService.ISDOWNLOAD:
				boolean isDownloading = msg.getData().getBoolean("DOWNLOAD");
				
				if (isDownloading) {
					Toast.makeText(ShowStoryOnlineActivity.this, "Đã có truyện đang tải!", Toast.LENGTH_SHORT).show();
				}
				else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ShowStoryOnlineActivity.this);
					dialog.setMessage("Bạn muốn tải truyện ["+mName+"] ?");
					// The negative slot holds the confirming OK, which starts the service with the
					// story's links and details; the positive Cancel does nothing.
					dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ShowStoryOnlineActivity.this, DownloadService.class);
							intent.putExtra("CATEGORYURL", mLinkSource);
							intent.putExtra("DANHMUCPREFIX", mDanhMucPrefix);
							Bundle bundle = new Bundle();
							bundle.putInt("IMAGE_ID", mImageId);
							bundle.putString("IMAGE_NAME", mImage);
							bundle.putString("NAME", mName);
							bundle.putString("LINK", mUrl);
							bundle.putString("LINK_SOURCE", mLinkSource);
							bundle.putString("NUM_OF_CHAPTER", String.valueOf(maxChapter - 1));
							bundle.putString("DANHMUC_PREFIX", mDanhMucPrefix);
							intent.putExtra("BUNDLE_STORY",bundle);
							ShowStoryOnlineActivity.this.startService(intent);
						}
					});
					dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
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
	/*
	 * Load chapter by chapter number
	 */
	public void loadChapter(int i) {
		// clamp the chapter number to the range 1..maxChapter
		if (i <= 0) {
			i = 1;
		} else if (i > maxChapter) {
			i = maxChapter;
		}
		
		// A chapter outside the loaded run, or any chapter when nothing is loaded, causes a jump
		// to its block of five with an empty adapter; a chapter inside the run just selects its
		// page.
		int size = mAdapter.getSize();
		if (size == 0 || i < mHead || i > mHead + size - 1) {
			// not contains i in current ArrayList Chapter
			curVirtualChapter = (i - 1) % 5;
			// For chapter 13 the offset is (13-1)%5 = 2 and the head is (12/5)*5+1 = 11, so the
			// new single page shows chapter 11.
			mHead = (i - 1) / 5 * 5 + 1;
			mAdapter = new mFragmentStatePagerAdapter(getSupportFragmentManager(),mHead);
			mViewPager.setAdapter(mAdapter);
		} else {
			if (size == 0 || mHead == 1) {
				// not concern with mHead
				mViewPager.setCurrentItem(i - mHead);
			} else {
				// One page is added for the leading placeholder, so with mHead 11 chapter 13 is
				// page 3.
				mViewPager.setCurrentItem(i - mHead + 1);
			}
		}
	}
	
	/**
	 * Stores the story and the chapter on the current page as its history row, replacing an
	 * earlier row with the same name and online flag.
	 */
	public void saveHistory() {
		HistoryData history = new HistoryData();
		history.setImage(mImage);
		history.setImageId(mImageId);
		history.setIsOnline(1);
		history.setLink(mUrl);
		history.setMaxChapter(maxChapter);
		history.setName(mName);
		history.setDanhMucPrefix(mDanhMucPrefix);
		history.setLinkSource(mLinkSource);
		// Same mapping as onPageSelected; a placeholder page is stored as the chapter number it
		// stands for.
		if (mHead == 1) {
			history.setPreChapterNumber(mHead + mViewPager.getCurrentItem());
		} else {
			history.setPreChapterNumber(mHead + mViewPager.getCurrentItem() - 1);
		}
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US);
		history.setPreTime(dateFormat.format(c.getTime()));
		
		Database dbHistory = new Database(ShowStoryOnlineActivity.this);
		dbHistory.deleteHistoryByNameAndIsOnline(history.getName(), 1);
		dbHistory.insertHistory(history);
		dbHistory.closeDb();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Defaults to 1 when no result is given; loadChapter clamps the number.
				int num = data.getIntExtra(PageNavigationDialog.RESULT, 1);
				loadChapter(num);
				Toast.makeText(ShowStoryOnlineActivity.this, "Đến trang " + num, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void newAdapter(ArrayList<Chapter> chapters, int head, int curChapter) {
		// Replaces the adapter with one starting at head and holding the given chapters;
		// curChapter is a page position, not a chapter number.
		mHead = head;
		mAdapter = new mFragmentStatePagerAdapter(getSupportFragmentManager(),mHead);
		mViewPager.setAdapter(mAdapter);
		mAdapter.addChapters(chapters);
		// Selected after the chapters are added so the position exists in the count.
		mViewPager.setCurrentItem(curChapter);
	}

	@Override
	public void addChapters(ArrayList<Chapter> chapters, int curChapter) {
		mAdapter.addChapters(chapters);
		mViewPager.setCurrentItem(curChapter);
	}

	@Override
	public void addFirstChapters(ArrayList<Chapter> chapters, int curChapter) {
		mAdapter.addFirstChapters(chapters);
		// Once the head is chapter 1 there is no leading placeholder page, one page fewer.
		mViewPager.setCurrentItem(mHead == 1 ? curChapter - 1 : curChapter);
	}

	@Override
	public void onButtonDenTrangPressed() {
		Intent intent = new Intent(this,PageNavigationDialog.class);
		intent.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER,maxChapter);
		// The dialog is given the chapter of the selected page.
		intent.putExtra(PageNavigationDialog.CURRENT_CHAPTER,currentChapter);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onButtonHienThiPressed() {
		// Reuses the menu-key path with a null event.
		this.onKeyUp(KeyEvent.KEYCODE_MENU, null);
	}

	@Override
	public int getCurrentItem() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * Returns the block offset from the last jump, not a chapter number.
	 */
	@Override
	public int getCurrentChapter() {
		return curVirtualChapter;
	}

	/**
	 * The live adapter, which changes whenever loadChapter, newAdapter or the menu dialog installs
	 * a new one.
	 */
	@Override
	public mFragmentStatePagerAdapter getAdapter() {
		return mAdapter;
	}

}
