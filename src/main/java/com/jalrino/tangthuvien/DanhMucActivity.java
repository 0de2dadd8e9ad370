/*
 * Hosts a two-tab pager for one forum section: tab 0 holds a genre list and tab 1 holds the story
 * list, which is selected first. onCreate reads the title, URL and section prefix from the
 * launching intent. The pager adapter copies the URL and prefix into each fragment's arguments,
 * and the URL decides which genre-list variant tab 0 gets. The up button closes the activity.
 */
package com.jalrino.tangthuvien;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.jalrino.utils.MyUtils;

import java.util.Locale;

public class DanhMucActivity extends SherlockFragmentActivity
{
    PagerSlidingTabStrip mTabs;
    ViewPager mViewPager;

    String mTitle, mUrl, mPrefix;
    /**
     * These constants are the intent extra keys callers use to launch this activity.
     */
    public static String TITLE = "TITLE";
    public static String TITLETAB = "TITLETAB";
    public static String URL = "URL";
    public static String PREFIX = "DANHMUC PREFIX";
    public static int REQUEST_CODE = 100;

    int mNumPages, mTotalPage = 1;
    /**
     * Tab titles are looked up by page position, so this array must hold one entry per page, in
     * page order.
     */
    String[] mTitleTabs = {"THỂ LOẠI", "DANH SÁCH TRUYỆN"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Calling this before super.onCreate turns off the window animation when the activity
        // opens. onPause does the same when it leaves.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pager);

        mTitle = getIntent().getStringExtra(TITLE);
        mUrl = getIntent().getStringExtra(URL);
        mPrefix = getIntent().getStringExtra(PREFIX);
        // A missing prefix becomes a single space, so the title call and the fragment arguments
        // never get null.
        if (mPrefix == null)
        {
            mPrefix = " ";
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.color.m_green));
        setTitle(mPrefix.toUpperCase(Locale.US));

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new mFragmentPagerAdapter(
                getSupportFragmentManager()));
        // The pager opens on the story list (position 1), not the genre tab.
        mViewPager.setCurrentItem(1);

        mTabs.setViewPager(mViewPager);
        mTabs.setIndicatorColorResource(R.color.m_green);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyUtils.refreshBrightness(this);
    }

    @Override
    protected void onPause()
    {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    private class mFragmentPagerAdapter extends FragmentPagerAdapter
    {
        int PAGE_COUNT = 2;

        public mFragmentPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Both fragments get a Bundle holding the same URL and prefix. For position 0, the
            // exact URLs compared below choose the NgonTinh variant. A position outside 0–1
            // returns null, which PAGE_COUNT of 2 keeps from happening.
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putString(DanhMucFragment.URL, mUrl);
            bundle.putString(DanhMucFragment.PREFIX, mPrefix);
            switch (position)
            {
                case 0:
                    // mUrl is dereferenced here, so a launch without the URL extra throws when the
                    // genre tab is built.
                    if (mUrl.equals("http://www.tangthuvien.vn/forum/forumdisplay.php?f=231")
                            || mUrl.equals("http://www.tangthuvien.vn/forum/forumdisplay.php?f=246")) {
                        fragment = new CategoryListFragment_NgonTinh();
                        fragment.setArguments(bundle);
                    }
                    else {
                        fragment = new CategoryListFragment();
                        fragment.setArguments(bundle);
                    }
                    break;
                case 1:
                    fragment = new DanhMucFragment();
                    fragment.setArguments(bundle);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The position runs 0..PAGE_COUNT-1, which matches the two entries of mTitleTabs.
            return mTitleTabs[position];
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home (up) button just finishes, returning to whatever screen launched this
                // one.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
