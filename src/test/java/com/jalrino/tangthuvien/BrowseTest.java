/*
 * Tests browsing one forum section in DanhMucActivity against the forum data served during the
 * run: loading the thread list and its next page, the cache, refresh, errors and retry, the genre
 * buttons and the genre tab. section builds the same Intent that HomeFragment sends and sets the
 * activity up. row asks the adapter for a fresh view, so rows that are off screen can still be
 * read. day formats today's date shifted by a number of days.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jalrino.Host;
import com.jalrino.HostedTest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;

public class BrowseTest extends HostedTest {
	/**
	 * A section's link is this prefix plus its forum id; tests compare it with the URL and
	 * LINKSOURCE extras.
	 */
	static final String FORUM = "http://www.tangthuvien.vn/forum/forumdisplay.php?f=";

	/**
	 * setup() runs the activity through resume, so its first fetch has started by the time this
	 * returns; callers wait for rows with Host.waitFor. The prefix also serves as the title.
	 */
	static ActivityController<DanhMucActivity> section(String forum, String prefix) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanhMucActivity.class);
		intent.putExtra(DanhMucActivity.TITLE, prefix);
		intent.putExtra(DanhMucActivity.URL, FORUM + forum);
		intent.putExtra(DanhMucActivity.PREFIX, prefix);
		return Robolectric.buildActivity(DanhMucActivity.class, intent).setup();
	}

	static View row(ListView list, int position) {
		// With a null convertView, getView inflates a new row for any position, including rows
		// that getChildAt cannot reach because they are off screen.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Gives the date in the dd/MM/yyyy form the app stores; day(0) is today. Locale.US keeps the
	 * digits ASCII.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
	}

	@Test
	public void sectionListLoadsPagesOnScrollAndComesBackFromItsCache() {
		ActivityController<DanhMucActivity> controller = section("168", "đang convert");
		DanhMucActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		// Once rows exist, the loading bar and the content have switched, so their visibility is
		// checked without a further wait.
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_progbar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
		// the sticky, then page 1's threads less the one whose genre the app does not know
		assertEquals(10, list.getAdapter().getCount());
		View sticky = row(list, 0);
		assertEquals("[Chú ý] Thông báo: truyện convert hay trong tháng", text(sticky, R.id.st_name));
		assertEquals("HH", text(sticky, R.id.st_button));
		View today = row(list, 1);
		assertEquals("Tiên Nghịch", text(today, R.id.st_name));
		assertEquals("TH", text(today, R.id.st_button));
		// The trailing spaces are part of the text the row shows.
		assertEquals("12 Trang ", text(today, R.id.st_count_page));
		// A post from today or yesterday is shown with the forum's relative words, followed by its
		// time.
		assertEquals("Hôm nay 10:20 ", text(today, R.id.st_time));
		assertEquals("Hôm qua 21:30 ", text(row(list, 2), R.id.st_time));
		assertEquals("ĐT", text(row(list, 2), R.id.st_button));
		View unknown = row(list, 3);
		assertEquals("Un", text(unknown, R.id.st_button));
		// An older thread keeps its full date and time.
		assertEquals("05/03/2014 08:15 ", text(unknown, R.id.st_time));
		assertEquals("Tuyết Trung Hãn Đao Hành", text(row(list, 4), R.id.st_name));

		// scrolling near the end loads page 2, the last
		Host.waitFor(() -> list.getLayoutParams().height > 1);
		activity.findViewById(R.id.content).scrollTo(0, 200);
		// 13 is the 10 rows already shown plus the threads that page 2 added.
		Host.waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("Binh Lâm Thiên Hạ", text(row(list, 12), R.id.st_name));
		// The loading footer hides because page 2 is the last page, so no further load is offered.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());

		// the list is saved on stop and shown from the cache, with no fetch, next time
		controller.pause().stop().destroy();
		DanhMucActivity again = section("168", "đang convert").get();
		ListView cached = (ListView) again.findViewById(R.id.list_threads);
		// Checked with no wait: the rows must already be there when setup returns, which only the
		// saved list can give.
		assertEquals(13, cached.getAdapter().getCount());
		assertEquals("HH", text(row(cached, 0), R.id.st_button));
		assertEquals("[Chú ý] Thông báo: truyện convert hay trong tháng", text(row(cached, 0), R.id.st_name));
		assertEquals("Un", text(row(cached, 3), R.id.st_button));
		// The relative time comes back as an absolute date, so today's row reads back as today's
		// date followed by its time; getItem returns the Story itself.
		assertEquals(day(0) + " 10:20", ((com.jalrino.data.Story) cached.getAdapter().getItem(1)).getUpdatedTime());
		// The list read from the cache comes back with its footer hidden, as it was when saved
		// after the last page.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void refreshReloadsTheSectionFromItsFirstPage() {
		DanhMucActivity activity = section("168", "đang convert").get();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 10);
		Host.waitFor(() -> list.getLayoutParams().height > 1);
		activity.findViewById(R.id.content).scrollTo(0, 200);
		Host.waitFor(() -> list.getAdapter().getCount() == 13);

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// Refresh empties the adapter at once, before any fetch returns, and then loads page 1
		// again.
		assertEquals(0, list.getAdapter().getCount());
		Host.waitFor(() -> list.getAdapter().getCount() == 10);
		// With only page 1 loaded again the footer shows, because page 2 remains to be loaded.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void aSectionTheForumLacksShowsTheErrorAndRetryLoadsItAgain() {
		// Forum 901 is not in the data when the test starts, so the first fetch fails.
		DanhMucActivity activity = section("901", "mới").get();
		View error = activity.findViewById(R.id.layout_error);
		Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
		// Read from the decor view so that tv_error is found anywhere in the window.
		assertEquals(activity.getString(R.string.str_error), text(activity.getWindow().getDecorView(), R.id.tv_error));

		// forums.txt gains the section's line, and a thread file is added with header lines, a
		// blank line and then the post's HTML. Retry has to fetch again, since a failed load
		// leaves nothing cached.
		Host.addForumData("forums.txt", "901 Mới\n");
		Host.addForumData("t9011.txt", "forum: 901\ntitle: Truyện mới\nprefix: do_thi\ntime: Hôm nay, 01:00\n\n<p>Bài 1</p>\n");
		activity.findViewById(R.id.btn_error).performClick();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.INVISIBLE, error.getVisibility());
		assertEquals("Truyện mới", text(row(list, 0), R.id.st_name));
		// its one page is all there is, so no loading footer stays
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void sectionsLoadingAtOnceKeepTheirOwnPageCounts() {
		// Both loads wait until runAll, so both activities exist before either result arrives;
		// each must still end with its own footer state.
		PausedExecutorService tasks = Host.holdTasks();
		DanhMucActivity twoPages = section("168", "đang convert").get();
		DanhMucActivity onePage = section("231", "nt-convert").get();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, ((ListView) twoPages.findViewById(R.id.list_threads)).getAdapter().getCount());
		// Section 168 has a second page, so its footer stays; section 231 has one page and hides
		// its footer.
		assertEquals(View.VISIBLE, twoPages.findViewById(R.id.layout_bottom).getVisibility());
		assertEquals(View.INVISIBLE, onePage.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void leavingASectionWhileItsFirstLoadRunsEndsThatLoad() {
		PausedExecutorService tasks = Host.holdTasks();
		ActivityController<DanhMucActivity> controller = section("903", "cũ");
		// Destroyed before runAll, so the single held task runs only after the activity is gone.
		controller.pause().stop().destroy();
		// the section is gone when the load fails; its result no longer reaches it
		assertEquals(1, tasks.runAll());
		// Delivers what the task posted; the test passes if that raises nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSectionWithNoThreadsShowsTheMaintenanceMessage() {
		// Forum 228 is served but lists no threads, which shows the maintenance text instead of
		// the generic error.
		DanhMucActivity activity = section("228", "tập dịch").get();
		Host.waitFor(() -> activity.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.str_baotri), text(activity.getWindow().getDecorView(), R.id.tv_error));
	}

	@Test
	public void aStoryRowOpensTheReaderAndItsGenreButtonTheGenreScreen() {
		DanhMucActivity activity = section("168", "đang convert").get();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 10);
		// Row 1 is the first story after the sticky thread. Its intent carries the thread's link,
		// name, page count, genre label, section prefix and section link to the reader.
		shadowOf(list).performItemClick(1);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowStoryOnlineActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("http://www.tangthuvien.vn/forum/showthread.php?t=1002", reader.getStringExtra(ShowStoryOnlineActivity.URL));
		assertEquals("Tiên Nghịch", reader.getStringExtra(ShowStoryOnlineActivity.NAME));
		assertEquals(12, reader.getIntExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, 0));
		assertEquals("TH", reader.getStringExtra(ShowStoryOnlineActivity.IMAGE));
		assertEquals("đang convert", reader.getStringExtra(ShowStoryOnlineActivity.DANHMUCPREFIX));
		assertEquals(FORUM + "168", reader.getStringExtra(ShowStoryOnlineActivity.LINKSOURCE));

		// getChildAt needs laid-out rows, so the test waits until at least three are on screen.
		Host.waitFor(() -> list.getChildCount() > 2);

		// The genre button sends the genre key, the upper-case genre name and the section's link,
		// and also passes the section prefix on.
		list.getChildAt(2).findViewById(R.id.st_button).performClick();
		Intent genre = shadowOf(activity).getNextStartedActivity();
		assertOpensGenre(genre, "do_thi", "ĐÔ THỊ", "168");
		assertEquals("đang convert", genre.getStringExtra(DanhMucActivity.PREFIX));
	}

	@Test
	public void ngonTinhSectionsUseTheirOwnLabelsAndNumericGenreKeys() {
		DanhMucActivity activity = section("231", "nt-convert").get();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("HĐ", text(row(list, 0), R.id.st_button));
		// The labels come from the ngôn tình genre set, which differs from the one in section 168.
		assertEquals("CĐ", text(row(list, 1), R.id.st_button));
		Host.waitFor(() -> list.getChildCount() == 2);
		list.getChildAt(0).findViewById(R.id.st_button).performClick();
		Intent genre = shadowOf(activity).getNextStartedActivity();
		// The genre key is "5", a number, where section 168 sends word keys such as "do_thi".
		assertOpensGenre(genre, "5", "HIỆN ĐẠI NT", "231");

		// its genre tab is the ngôn tình list, with the same numeric keys
		ListView genres = (ListView) activity.findViewById(R.id.list_categories);
		assertEquals(12, genres.getAdapter().getCount());
		Host.waitFor(() -> genres.getChildCount() > 2);
		// Position 2 of the tab is the genre that row 0's button opened, so both paths must give
		// the same extras.
		assertEquals("HĐ", text(genres.getChildAt(2), R.id.c_icon));
		shadowOf(genres).performItemClick(2);
		Intent fromTab = shadowOf(activity).getNextStartedActivity();
		assertOpensGenre(fromTab, "5", "HIỆN ĐẠI NT", "231");
	}

	@Test
	public void theGenreTabListsTwelveGenresAndOpensTheGenreScreen() {
		DanhMucActivity activity = section("168", "đang convert").get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 0 is the genre tab and page 1 the thread list.
		assertEquals("THỂ LOẠI", pager.getAdapter().getPageTitle(0));
		assertEquals("DANH SÁCH TRUYỆN", pager.getAdapter().getPageTitle(1));
		ListView genres = (ListView) activity.findViewById(R.id.list_categories);
		Host.waitFor(() -> genres.getChildCount() > 0);
		assertEquals(12, genres.getAdapter().getCount());
		assertEquals("TIÊN HIỆP", text(genres.getChildAt(0), R.id.c_name));
		shadowOf(genres).performItemClick(0);
		Intent genre = shadowOf(activity).getNextStartedActivity();
		assertOpensGenre(genre, "tien_hiep", "TIÊN HIỆP", "168");
		assertEquals("đang convert", genre.getStringExtra(DanhMucActivity.PREFIX));
	}

	/** Checks that the intent opens the genre screen of that genre in that forum. */
	static void assertOpensGenre(Intent genre, String prefix, String title, String forumId) {
		assertEquals(TheLoaiActivity.class.getName(), genre.getComponent().getClassName());
		assertEquals(prefix, genre.getStringExtra(TheLoaiActivity.PREFIX));
		assertEquals(title, genre.getStringExtra(TheLoaiActivity.TITLE));
		assertEquals(FORUM + forumId, genre.getStringExtra(TheLoaiActivity.URL));
	}
}
