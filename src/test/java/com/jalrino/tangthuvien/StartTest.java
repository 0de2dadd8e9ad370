/*
 * Robolectric tests of the home screen. The first checks that the brightness saved beforehand is
 * applied, that the three tab titles appear and that tapping a section row opens DanhMucActivity
 * with its title, URL and prefix. The second checks the press-back-twice exit and its time window.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.utils.MyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends HostedTest {

	@Test
	public void homeComesUpWithItsTabsAndSectionsAndOpensASection() {
		// Brightness is written to the "config" preferences before the activity is built, so that
		// its start-up reads it; the window is then expected to hold 0.5, within 0.001.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putFloat(MyUtils.BRIGHTNESS, 0.5f).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0.5f, home.getWindow().getAttributes().screenBrightness, 0.001f);
		// The default of 0 passed here would show the value was never written; 1 is expected after
		// this single launch.
		assertEquals(1, home.getSharedPreferences("config", 0).getInt(MyUtils.TO_ADVERTISEMENT, 0));
		assertEquals("TRANG CHỦ", pager.getAdapter().getPageTitle(0).toString().trim());
		assertEquals("LỊCH SỬ", pager.getAdapter().getPageTitle(1).toString().trim());
		assertEquals("TẢI XUỐNG", pager.getAdapter().getPageTitle(2).toString().trim());

		ListView list = (ListView) home.findViewById(R.id.list_home);
		// The section list fills after setup returns, so the test waits for rows before counting
		// the ten entries.
		Host.waitFor(() -> list.getChildCount() > 0);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("ĐANG DỊCH", text(list.getChildAt(2), R.id.tv_name));

		// Clicking row 2 must open the section screen. Its title extra is in mixed case, while the
		// list row and the started screen's title are upper case.
		shadowOf(list).performItemClick(2);
		DanhMucActivity section = Host.startNext(home, DanhMucActivity.class);
		assertEquals("Đang Dịch", section.getIntent().getStringExtra(DanhMucActivity.TITLE));
		assertEquals("http://www.tangthuvien.vn/forum/forumdisplay.php?f=143",
				section.getIntent().getStringExtra(DanhMucActivity.URL));
		assertEquals("đang dịch", section.getIntent().getStringExtra(DanhMucActivity.PREFIX));
		assertEquals("ĐANG DỊCH", section.getTitle().toString());
		assertEquals(1, ((ViewPager) section.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void backTwiceWithinOneAndAHalfSecondsExits() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onBackPressed();
		assertEquals("Nhấn Back thêm một lần để thoát !", ShadowToast.getTextOfLatestToast());
		// 1600 ms is past the 1.5 s window, so the next press only shows the prompt again. The
		// press after it comes at once and finishes the activity.
		Thread.sleep(1600);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
