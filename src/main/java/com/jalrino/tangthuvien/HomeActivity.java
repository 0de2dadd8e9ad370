/*
 * Hosts the main screen as a three-page ViewPager with a sliding tab strip above it. Each page is
 * built on demand by the inner adapter. Config is loaded on every create, while the advertisement
 * check runs only on a fresh launch. Brightness is refreshed on each resume, and Back needs a
 * second press to exit.
 */
package com.jalrino.tangthuvien;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.jalrino.utils.MyUtils;

public class HomeActivity extends SherlockFragmentActivity {

	/**
	 * Time window, in milliseconds, in which the second Back press must come.
	 */
	private static int TIME_EXIT = 1500;
	private long timeCount = 0;
	private boolean isBackPressed = false;
	
	ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.m_green));
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setIndicatorColorResource(R.color.m_green);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new HomeFragmentPagerAdapter());
		tabs.setViewPager(mPager);
		mPager.setCurrentItem(0);

		MyUtils.loadConfig(HomeActivity.this);
		
		// savedInstanceState is non-null when the activity is recreated, for example after
		// rotation, so the check is skipped then.
		if(savedInstanceState == null){
			MyUtils.checkAdvertise(HomeActivity.this);
		}
	}
	
	protected void onResume() {
		super.onResume();
		MyUtils.refreshBrightness(HomeActivity.this);
		
	}

	// A second Back press within TIME_EXIT ms exits the activity.
	@Override
	public void onBackPressed() {
		// Traced example: a press at t=0 sets the flag and shows the toast. A press at 1000 ms is
		// within 1500, so it exits. A press at 2000 ms instead clears the flag here and counts as
		// a new first press.
		if((System.currentTimeMillis() - timeCount) > TIME_EXIT){
			isBackPressed = false;
		}
		
		if (isBackPressed) {
			if((System.currentTimeMillis() - timeCount)<=TIME_EXIT)
				super.onBackPressed();
		} else {
			isBackPressed = true;
			timeCount = System.currentTimeMillis();
			Toast.makeText(this, "Nhấn Back thêm một lần để thoát !", Toast.LENGTH_SHORT).show();
		}
	}


	
	private class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * getCount returns this value, so getItem and getPageTitle are only asked for positions 0
		 * to 2. Adding a page needs a new case in both methods.
		 */
		public int PAGE_COUNT = 3;
		public HomeFragmentPagerAdapter() {
			super(getSupportFragmentManager());
		}
		
		

		@Override
		public SherlockFragment getItem(int position) {
			SherlockFragment f = null;
			switch (position) {
			case 0:
				f = new HomeFragment();
				break;
			case 1:
				f = new HistoryFragment();
				break;
			case 2:
				f = new DownloadedFragment();
				break;
			default:
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
		
		public CharSequence getPageTitle(int position) {
			String title="";
			switch (position) {
			case 0:
				title = "  TRANG CHỦ  ";
				break;
			case 1:
				title = "  LỊCH SỬ  ";
				break;
			case 2:
				title = "  TẢI XUỐNG  ";
				break;
			default:
				break;
			}
			return title;
		}
	}

	
}
