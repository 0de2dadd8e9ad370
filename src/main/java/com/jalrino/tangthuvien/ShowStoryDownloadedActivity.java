/*
 * Shows a downloaded story as a ViewPager with one page per chapter, starting at the chapter saved
 * in its offline reading history and saving the current page back on every pause. onCreate reads
 * the story fields from its ".ttv" file, builds the pager adapter whose fragments each load one
 * chapter, and binds to the download and update services. An update runs as a chain of messages:
 * checkDownload asks the download service, a CANUPDATE reply that allows it calls update, the
 * ISUPDATE reply opens a confirmation dialog, and confirming starts UpdateService with the story
 * fields. Chapter numbers are one-based and pager positions zero-based, so the code adds or
 * subtracts one wherever it moves between them.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalrino.data.Chapter;
import com.jalrino.data.HistoryData;
import com.jalrino.data.Story;
import com.jalrino.database.Database;
import com.jalrino.database.DbHandler;
import com.jalrino.ui.CustomMenuDialog;
import com.jalrino.ui.CustomOptionMenuItemSelectedListenter;
import com.jalrino.ui.DepthPageTransformer;
import com.jalrino.ui.ViewChapterActionBarListener;
import com.jalrino.utils.DownloadService;
import com.jalrino.utils.MyFileUtils;
import com.jalrino.utils.MyUtils;
import com.jalrino.utils.UpdateService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShowStoryDownloadedActivity extends SherlockFragmentActivity
		implements ViewChapterActionBarListener {

	// For startActivityResult
	public static int REQUEST_CODE = 123;

	/**
	 * Of these keys only NAME is read in this class; the other story fields come from the story
	 * file.
	 */
	public static String STORYID = "STORYID";
	public static String CURRENTCHAPTER = "CURRENTCHAPTER";
	public static String NAME = "NAME";
	public static String IMAGE = "IMAGE";
	public static String IMAGEID = "IMAGEID";
	public static String DANHMUCPREFIX = "DANHMUCPREFIX";
	public static String LINKSOURCE = "LINKSOURCE";
	public static String LINK = "LINK";

	ViewPager mViewPager;
	String mName;
	/**
	 * Holds a one-based chapter when it comes from history or from the pager, but loadChapter
	 * overwrites it with the zero-based pager index, so check which form a path holds before using
	 * it.
	 */
	int currentChapter;
	/**
	 * Chapter count read from the story file; it is the pager's page count and the upper bound
	 * that loadChapter clamps to.
	 */
	int maxChapter;
	long storyId;
	String mImage;
	int mImageId;
	String mDanhMucPrefix;
	String mLinkSource;
	String mLink;

	/**
	 * Set from the bindService result and again when the service connects; onDestroy unbinds only
	 * while it is true.
	 */
	boolean mBoundUpdate;
	Messenger mMessengerUpdate;

	boolean mBoundDownload;
	Messenger mMessengerDownload;

	ServiceConnection mConnectionUpdate;
	ServiceConnection mConnectionDownload;

	AdFragment adFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mName = getIntent().getStringExtra(NAME);
		// The story file is the story name plus ".ttv", the same file the fragments and the update
		// dialog open.
		if (!MyFileUtils.isFileExist(mName + ".ttv", false)) {
			Toast.makeText(this, "Truyện này không tồn tại !", Toast.LENGTH_SHORT).show();
			finish();
		}
		Story story = MyFileUtils.getStory(this, mName);
		if(story == null){
			finish();
		}
		else {
			maxChapter = story.getNumOfChater();
			storyId = story.getId();
			mImageId = story.getImageId();
			mImage = story.getImageName();
			mDanhMucPrefix = story.getDanhMucPrefix();
			mLink = story.getLink();
			mLinkSource = story.getLinkSource();
		}

		Database db = new Database(this);
		db.openOrCreateDb(this);
		// Flag 0 selects the entry that saveHistory writes for downloaded reading.
		HistoryData history = db.getHistoryByNameAndIsOnline(mName, 0);
		db.closeDb();

		// With no history the reader starts at chapter 1; a saved chapter above maxChapter is
		// clamped later by loadChapter.
		if (history == null) {
			currentChapter = 1;
		} else {
			currentChapter = history.getPreChapterNumber();
		}
		
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mpager);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		
		// The adapter reads maxChapter, storyId and the other fields each time it builds a page,
		// so they must be filled before the pager asks for items.
		mViewPager.setAdapter(new mFragmentStatePagerAdapter(
				getSupportFragmentManager()));

		MyUtils.loadConfig(this);
		
		// Example: a saved chapter 7 with maxChapter 5 is clamped to 5 and the pager opens at
		// index 4.
		loadChapter(currentChapter);

		mConnectionUpdate = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mMessengerUpdate = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mMessengerUpdate = new Messenger(service);
				mBoundUpdate = true;
			}
		};

		mConnectionDownload = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mMessengerDownload = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mMessengerDownload = new Messenger(service);
				mBoundDownload = true;
			}
		};

		// The messengers stay null until the connection callbacks run. Sends made before then are
		// dropped by checkDownload and update.
		mBoundUpdate = bindService(new Intent(this, UpdateService.class), mConnectionUpdate,
				Context.BIND_AUTO_CREATE);
		mBoundDownload = bindService(new Intent(this, DownloadService.class),
				mConnectionDownload, Context.BIND_AUTO_CREATE);

		// adFragment stays null when ads are off, which the display dialog callback checks before
		// using it.
		if (MyUtils.canAdvertise(this) == true) {
			adFragment = new AdFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.adFragment, adFragment).commit();
		}
	}

	@Override
	protected void onPause() {
		// Saving on pause records the page each time the activity leaves the foreground, not only
		// when it finishes.
		saveHistory();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinds each successful bind, whether or not the service has connected.
		if (mBoundUpdate == true) {
			unbindService(mConnectionUpdate);
			mBoundUpdate = false;
		}

		if (mBoundDownload == true) {
			unbindService(mConnectionDownload);
			mBoundDownload = false;
		}

		super.onDestroy();
	}

	@Override
	public void onButtonDenTrangPressed() {
		// Đến trang...
		Intent intent = new Intent(this, PageNavigationDialog.class);
		intent.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, maxChapter);
		// The dialog gets the one-based chapter, so pager position 9 is sent as chapter 10.
		intent.putExtra(PageNavigationDialog.CURRENT_CHAPTER,
				mViewPager.getCurrentItem() + 1);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onButtonHienThiPressed() {
		// Taken as a one-based chapter before the dialog opens, so the same page can be shown
		// again after the adapter is replaced.
		currentChapter = mViewPager.getCurrentItem() + 1;
		CustomMenuDialog dialog = new CustomMenuDialog(this);
		dialog.setCustomOptionMenuItemSelectedListenter(new CustomOptionMenuItemSelectedListenter() {
			@Override
			public void onOKPressed() {
				// A new adapter drops the current page fragments, so each page is rebuilt and runs
				// onCreateView again, picking up current values such as
				// ChapterAdapter.background_color; loadChapter then moves the pager back to the
				// saved chapter.
				mViewPager.setAdapter(new mFragmentStatePagerAdapter(
						getSupportFragmentManager()));
				loadChapter(currentChapter);
				if(adFragment != null) adFragment.setTopLine();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the same display dialog as the action bar button; the event still
			// goes on to the superclass.
			onButtonHienThiPressed();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Takes a one-based chapter, clamps it into 1..maxChapter and shows that page, leaving the
	 * zero-based index in currentChapter; for example 0 opens index 0, and 12 with maxChapter 10
	 * opens index 9.
	 */
	public void loadChapter(int i) {
		if (i <= 0) {
			i = 1;
		} else if (i > maxChapter) {
			// Load chapter cuối cùng
			i = maxChapter;
		}
		currentChapter = i - 1;
		mViewPager.setCurrentItem(currentChapter);
	}

	/**
	 * Builds the offline history entry from the story fields and the current page, then deletes
	 * the entry for this name and flag 0 before inserting, so it replaces the earlier entry
	 * instead of adding a second one.
	 */
	public void saveHistory(){
		HistoryData history = new HistoryData();	
		history.setImage(mImage);
		history.setImageId(mImageId);
		history.setIsOnline(0);
		history.setLink(mLink);
		history.setStoryId(storyId);
		history.setMaxChapter(maxChapter);
		history.setName(mName);
		// Stored one-based; onCreate reads it back as the chapter to start from.
		history.setPreChapterNumber(mViewPager.getCurrentItem() + 1);
		history.setDanhMucPrefix(mDanhMucPrefix);
		history.setLinkSource(mLinkSource);
		Calendar c = Calendar.getInstance();
		// Locale.US keeps the digits independent of the device locale; the pattern gives two-digit
		// day and month, a four-digit year and 24-hour time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		history.setPreTime(dateFormat.format(c.getTime()));

		Database dbHistory = new Database(this);
		dbHistory.deleteHistoryByNameAndIsOnline(history.getName(), 0);
		dbHistory.insertHistory(history);
		dbHistory.closeDb();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE){
			// Only an OK result moves the pager; a cancelled dialog leaves the current page as it
			// is.
			if(resultCode == Activity.RESULT_OK){
				// Đến trang...
				int num = data.getIntExtra(PageNavigationDialog.RESULT, 1);
				loadChapter(num);
				Toast.makeText(this, "Đến trang " + num, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Receives replies to checkDownload (CANUPDATE) and update (ISUPDATE). Handler() attaches to
	 * the looper of the thread that creates it, so each reply runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// False means the download service reports this story as downloading, so no update
			// starts; true moves on to ask the update service.
			case DownloadService.CANUPDATE:
				boolean canUpdate = msg.getData().getBoolean(
						"DATA_CAN_UPDATE");
				if (canUpdate == false) {
					Toast.makeText(
							ShowStoryDownloadedActivity.this,
							"Truyện này đang tải xuống!",
							Toast.LENGTH_SHORT).show();
				} else {
					update();
				}
				break;
			// True means an update is already running; otherwise the story file is opened to find
			// its last stored chapter before asking the user.
			case UpdateService.ISUPDATE:
				boolean isUpdating = msg.getData().getBoolean("DATAUPDATE");
				if (isUpdating == true) {
					Toast.makeText(ShowStoryDownloadedActivity.this,
							"Đã có truyện đang cập nhật!", Toast.LENGTH_SHORT)
							.show();
				} else {
					DbHandler dbHandler = new DbHandler();
					if (dbHandler.openOrCreateDb(
							ShowStoryDownloadedActivity.this, MyFileUtils.getSavedFileDirectory()
									+ mName + ".ttv")) {
						// The last chapter is read and the file closed before the dialog opens, so
						// nothing stays open while the user decides.
						Chapter chapter = dbHandler.getLastChapter();
						dbHandler.closeDb();

						AlertDialog.Builder dialog = new AlertDialog.Builder(ShowStoryDownloadedActivity.this);
						dialog.setMessage("Cập nhật truyện [" + mName +"] ?");
						// The negative button carries the OK label and starts the update; the
						// positive button, labelled Cancel, only closes the dialog.
						dialog.setNegativeButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												ShowStoryDownloadedActivity.this,
												UpdateService.class);
										// These keys match the ones the fragment reads from its
										// story bundle, and the service receives them under
										// "BUNDLESTORY".
										Bundle bundle = new Bundle();
										bundle.putLong("ID", storyId);
										bundle.putInt("IMAGE_ID", mImageId);
										bundle.putString("IMAGE_NAME",mImage);
										bundle.putString("NAME",mName);
										bundle.putString("LINK",mLink);
										bundle.putString("LINK_SOURCE",mLinkSource);
										bundle.putString("NUM_OF_CHAPTER",String.valueOf(maxChapter));
										bundle.putString("DANHMUC_PREFIX",mDanhMucPrefix);
										intent.putExtra("BUNDLESTORY", bundle);

										// MAXCHAPTER carries the number of the last stored
										// chapter, or 0 when getLastChapter finds none.
										if (chapter == null) {
											intent.putExtra("MAXCHAPTER", 0);
											startService(intent);
										} else {
											intent.putExtra("MAXCHAPTER",
													chapter.getChapter());
											startService(intent);
										}
									}
								});
						dialog.setPositiveButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});

						dialog.create().show();
					} else {
						Toast.makeText(ShowStoryDownloadedActivity.this,
								"Lỗi tải cơ sở dữ liệu!", Toast.LENGTH_SHORT)
								.show();
						// The handler is closed on the failed open path as well.
						dbHandler.closeDb();
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * First step of an update: asks the download service whether this story is being downloaded.
	 * The reply arrives as message CANUPDATE.
	 */
	public void checkDownload(String name) {
		Message msg = Message.obtain(null, DownloadService.CANUPDATE);
		// Each request gets a new handler wrapped in a Messenger, so the service's answer comes
		// back to ResponseHandler.
		msg.replyTo = new Messenger(new ResponseHandler());
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("POSITION", 0);
		dataBundle.putString("NAME", name);
		msg.setData(dataBundle);
		if (mMessengerDownload != null) {
			try {
				mMessengerDownload.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the update service whether an update is already running. The reply arrives as message
	 * ISUPDATE.
	 */
	public void update() {
		Message msg = Message.obtain(null, UpdateService.ISUPDATE);
		msg.replyTo = new Messenger(new ResponseHandler());
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("DATAPOSITION", 0);
		msg.setData(dataBundle);
		if (mMessengerUpdate != null) {
			try {
				mMessengerUpdate.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pages are created on demand and FragmentStatePagerAdapter removes fragments that scroll
	 * away, so each fragment must rebuild itself from its arguments alone.
	 */
	private class mFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
		public mFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return maxChapter;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int arg0) {
			Fragment fragment = new ShowStoryDownloadedFragment();
			Bundle bundle = new Bundle();
			// Position 0 maps to chapter 1.
			bundle.putInt(ShowStoryDownloadedFragment.CURRENTCHAPTER, arg0 + 1);
			bundle.putInt(ShowStoryDownloadedFragment.MAXCHAPTER, maxChapter);
			bundle.putLong(ShowStoryDownloadedFragment.STORYID, storyId);
			bundle.putString(ShowStoryDownloadedFragment.STORYNAME, mName);
			
			Bundle bundleStory = new Bundle();
			bundleStory.putLong("ID", storyId);
			bundleStory.putInt("IMAGE_ID", mImageId);
			bundleStory.putString("IMAGE_NAME",mImage);
			bundleStory.putString("DANHMUC_PREFIX",mDanhMucPrefix);
			bundleStory.putString("LINK",mLink);
			bundleStory.putString("LINK_SOURCE",mLinkSource);
			bundleStory.putString("NUM_OF_CHAPTER",String.valueOf(maxChapter));
			bundleStory.putString("NAME",mName);
			// The fragment reads this bundle under its own BUNDLESTORY key, so both constants must
			// hold the same string; IS_NOMINATED and UPDATED_TIME are not put here, so the
			// fragment reads false and null for them.
			bundle.putBundle(ShowStoryOnlineFragment.BUNDLESTORY, bundleStory);
			
			fragment.setArguments(bundle);
			return fragment;
		}
	}
}
