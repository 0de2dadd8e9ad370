/*
 * Robolectric tests of TheLoaiActivity, which lists a forum's threads filtered by a genre key and
 * gives each thread a short genre label. Each test builds the screen through genre() with a URL,
 * key and title, waits for the list to fill, and reads rows through button(). They cover paging on
 * scroll, the cache kept across a rebuilt screen, refresh and up, the empty and error views with
 * retry, the mapping of genre labels to drawables and short labels, and a page count that cannot
 * be read. The last two load a local HTML file built by page().
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.data.Story;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TheLoaiTest extends HostedTest {

	/**
	 * Puts the URL, genre key and title as extras, plus a DanhMucActivity prefix, then runs the
	 * activity through Robolectric's setup (create, start, post-create, resume, visible). The
	 * controller is returned so a test can later pause, stop and destroy it.
	 */
	static ActivityController<TheLoaiActivity> genre(String url, String key, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TheLoaiActivity.class);
		intent.putExtra(TheLoaiActivity.URL, url);
		intent.putExtra(TheLoaiActivity.PREFIX, key);
		intent.putExtra(TheLoaiActivity.TITLE, title);
		intent.putExtra(DanhMucActivity.PREFIX, "convert ht");
		return Robolectric.buildActivity(TheLoaiActivity.class, intent).setup();
	}

	/**
	 * Inflates the row with no view to recycle, so rows that are not on screen, such as the
	 * twelfth after paging, can still be read; returns the text of its st_button.
	 */
	static String button(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.st_button);
	}

	@Test
	public void genreScreenShowsThatGenrePagesOnScrollAndKeepsItsCache() {
		ActivityController<TheLoaiActivity> controller = genre(BrowseTest.FORUM + "157", "tien_hiep", "TIÊN HIỆP");
		TheLoaiActivity activity = controller.get();
		assertEquals("TIÊN HIỆP", text(activity.getWindow().getDecorView(), R.id.tv_title));
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		// Page 1 gives ten rows, all carrying the TH label of the tien_hiep key.
		Host.waitFor(() -> list.getAdapter().getCount() == 10);
		for (int i = 0; i < 10; i++)
			assertEquals("TH", button(list, i));
		// The scroll below takes effect only once the list has a real height, so the test waits
		// for that first.
		Host.waitFor(() -> list.getLayoutParams().height > 1);
		// Scrolling the content 200 pixels loads the next page; the count moving from 10 to 12
		// shows that page added two threads, and the bottom loading layout is hidden again
		// afterwards.
		activity.findViewById(R.id.content).scrollTo(0, 200);
		Host.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());

		shadowOf(list).performItemClick(0);
		// Tapping the first thread must open the online reader with its name and a chapter maximum
		// of 5.
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowStoryOnlineActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("Phàm Nhân Tu Tiên", reader.getStringExtra(ShowStoryOnlineActivity.NAME));
		assertEquals(5, reader.getIntExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, 0));

		controller.pause().stop().destroy();
		// The screen is rebuilt with the same extras and checked at once, with no wait, so the 12
		// rows must come from the cache rather than a new load, including the second page's last
		// row.
		ListView cached = (ListView) genre(BrowseTest.FORUM + "157", "tien_hiep", "TIÊN HIỆP").get()
				.findViewById(R.id.list_threads);
		assertEquals(12, cached.getAdapter().getCount());
		assertEquals("TH", button(cached, 11));
	}

	@Test
	public void refreshReloadsTheGenreAndUpClosesIt() {
		TheLoaiActivity activity = genre(BrowseTest.FORUM + "168", "tien_hiep", "TIÊN HIỆP").get();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// Refresh empties the adapter before reloading, so 0 is seen at once and the same three
		// threads return later.
		assertEquals(0, list.getAdapter().getCount());
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Tiên Nghịch", ((Story) list.getAdapter().getItem(0)).getName());

		// android.R.id.home is the action bar's up item; it must finish the screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aGenreWithNoThreadsShowsTheEmptyView() {
		// With no canh_ky threads, the forum page answers 200 with only an empty content div. That
		// must show the empty layout while the error layout stays hidden.
		TheLoaiActivity activity = genre(BrowseTest.FORUM + "168", "canh_ky", "CẠNH KỸ").get();
		Host.waitFor(() -> activity.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
	}

	@Test
	public void aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
		// Forum 902 is not yet listed in the forum data, so its page answers 404 and the error
		// layout must show the str_error text.
		TheLoaiActivity activity = genre(BrowseTest.FORUM + "902", "vo_hiep", "VÕ HIỆP").get();
		View error = activity.findViewById(R.id.layout_error);
		Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.str_error),
				((TextView) activity.findViewById(R.id.tv_error)).getText().toString());

		// In the forum data format, these lines add forum 902 and a thread 9021 in it with the
		// vo_hiep prefix, a time and one post, so the retry gets a one-thread page.
		Host.addForumData("forums.txt", "902 Mới\n");
		Host.addForumData("t9021.txt", "forum: 902\ntitle: Kiếm Khách\nprefix: vo_hiep\ntime: Hôm nay, 02:00\n\n<p>Bài 1</p>\n");
		activity.findViewById(R.id.btn_error).performClick();
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("VH", button(list, 0));
		assertEquals(View.INVISIBLE, error.getVisibility());
	}

	/**
	 * Writes a minimal list page: a page control with the given text and one thread item per
	 * label, each label used both as the prefix link text and as the title.
	 */
	static String page(String pageControl, String... labels) throws Exception {
		StringBuilder html = new StringBuilder("<html><body><div id=\"content\"><div id=\"below_threadlist\">"
				+ "<a class=\"popupctrl\">" + pageControl + "</a></div><ol id=\"threads\">");
		for (String label : labels)
			html.append("<li><h3 class=\"threadtitle\"><span class=\"prefix understate\">"
					+ "<a title=\"Click to Filter Forum by this Prefixid\">").append(label)
					.append("</a></span><a href=\"showthread.php?t=1\">").append(label).append("</a></h3></li>");
		// The file name ends in "&prefixid=x" and the returned URL drops that suffix. The page is
		// therefore found only when "&prefixid=x" is added back, which is why tests using page()
		// pass "x" as the key.
		File file = new File(Files.createTempDirectory("page").toFile(), "list.html&prefixid=x");
		Files.write(file.toPath(), html.append("</ol></div></body></html>").toString()
				.getBytes(StandardCharsets.UTF_8));
		// Any %26 escape is turned back into "&" before the suffix is cut, so the match on the
		// plain file name still holds.
		return file.toURI().toString().replace("%26", "&").replace("list.html&prefixid=x", "list.html");
	}

	@Test
	public void bothGenreFamiliesMapToTheirDrawablesAndLabels() throws Exception {
		// Twelve bracketed genres, twelve heart-marked genres and one unknown label, all on a
		// single page ("Trang 1 của 1").
		String url = page("Trang 1 của 1", "[Tiên Hiệp]", "[Huyền Huyễn]", "[Đô Thị]", "[Khoa Huyễn]",
				"[Kỳ Huyễn]", "[Võ Hiệp]", "[Lịch Sử]", "[Đồng Nhân]", "[Quân Sự]", "[Du Hí]", "[Cạnh Kỹ]",
				"[Linh Dị]", "♥ Cổ đại ♥", "♥ Huyền huyễn ♥", "♥ Hiện đại ♥", "♥ Chủng điền ♥", "♥ Dị thế ♥",
				"♥ Nữ tôn ♥", "♥ Trùng sinh ♥", "♥ Đồng nhân ♥", "♥ Nguyên thủy ♥", "♥ Võng du ♥",
				"♥ Xuyên việt ♥", "♥ Tương lai ♥", "[Khác]");
		ListView list = (ListView) genre(url, "x", "ALL").get().findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		int[] drawables = { R.drawable.tl_tienhiep_selector, R.drawable.tl_huyenhuyen_selector,
				R.drawable.tl_dothi_selector, R.drawable.tl_khoahuyen_selector, R.drawable.tl_kyhuyen_selector,
				R.drawable.tl_vohiep_selector, R.drawable.tl_lichsu_selector, R.drawable.tl_dongnhan_selector,
				R.drawable.tl_quansu_selector, R.drawable.tl_duhi_selector, R.drawable.tl_canhky_selector,
				R.drawable.tl_linhdi_selector };
		String[] labels = { "TH", "HH", "ĐT", "KH", "KH", "VH", "LS", "DN", "QS", "DH", "CK", "LD",
				"CĐ", "HH", "HĐ", "CĐ", "DT", "NT", "TS", "DN", "NT", "VD", "XV", "TL" };
		// the unknown label "[Khác]" is left out
		assertEquals(24, list.getAdapter().getCount());
		// Both families share the twelve drawables in order, so i % 12 picks them: row 13, "♥
		// Huyền huyễn ♥", expects drawables[1], tl_huyenhuyen_selector, as row 1 does. Short
		// labels may repeat, as KH does for both Khoa Huyễn and Kỳ Huyễn.
		for (int i = 0; i < 24; i++) {
			assertEquals(drawables[i % 12], ((Story) list.getAdapter().getItem(i)).getImageId());
			assertEquals(labels[i], button(list, i));
		}
	}

	@Test
	public void aPageCountThatDoesNotParseFailsTheLoad() throws Exception {
		// "Trang 1" lacks the "của <total>" part of a normal page control, so the page count
		// cannot be read. The load must then fail, showing the error view and no rows, even though
		// a thread item is present.
		TheLoaiActivity activity = genre(page("Trang 1", "[Tiên Hiệp]"), "x", "TIÊN HIỆP").get();
		Host.waitFor(() -> activity.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) activity.findViewById(R.id.list_threads)).getAdapter().getCount());
	}
}
