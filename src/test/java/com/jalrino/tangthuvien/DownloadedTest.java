/*
 * Robolectric tests for the downloaded-stories tab of HomeActivity, the UpdateStory refresh of a
 * saved story, the offline ShowStoryDownloadedActivity reader, the launch counter behind the ad
 * fragment and the listing of saved .ttv files. Each test first stages thread text with
 * Host.addForumData and saves a story through DownloadTest.download, then builds the activity,
 * because the tab and the reader read what is already on disk. Services started by a click are run
 * through Host.runStartedServices, which returns how many ran. Their work finishes later, so tests
 * poll the static UpdateStory.isUpdating or DownloadStory.isDownloading flag with Host.waitFor
 * before checking chapters, toasts or notifications.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.data.Chapter;
import com.jalrino.data.HistoryData;
import com.jalrino.data.Story;
import com.jalrino.database.Database;
import com.jalrino.ui.CustomMenuDialog;
import com.jalrino.utils.DownloadStory;
import com.jalrino.utils.MyFileUtils;
import com.jalrino.utils.MyUtils;
import com.jalrino.utils.UpdateStory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadedTest extends HostedTest {

	/**
	 * Selects pager item 2, then blocks in Host.waitFor until the list has exactly rows laid-out
	 * children; callers must pass the count they expect, because any other count never satisfies
	 * the wait.
	 */
	static ListView downloadedTab(HomeActivity home, int rows) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		ListView list = (ListView) home.findViewById(R.id.list_story_downloaded);
		Host.waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	/**
	 * Waits until the latest AlertDialog exists and is showing, and checks its message exactly. It
	 * then proceeds through the negative button: in these confirmations the negative button is the
	 * one that carries out the deletion or update, as the steps after each call show.
	 */
	static void confirm(String message) {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void theDownloadedTabListsTheFilesOpensAndDeletesThem() {
		// The page-count argument is one below what the saved story ends up with: "2" here lists
		// as "3 Trang", "6" in the refresh test gives 7 chapters, and "11" gives the offline
		// reader 12 pages.
		DownloadTest.download("1003", "Đô Thị Cực Phẩm Y Thần", "2", R.drawable.tl_dothi_selector);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = downloadedTab(home, 1);
		View row = list.getChildAt(0);
		assertEquals("ĐANG CONVERT", text(row, R.id.st_prefix));
		assertEquals("3 Trang ", text(row, R.id.st_count));
		assertEquals("Đô Thị Cực Phẩm Y Thần", text(row, R.id.st_name));
		assertEquals("ĐT", text(row, R.id.st_button));

		// The genre button opens the genre list for prefix do_thi under forum 168, checked by the
		// shared BrowseTest helper.
		row.findViewById(R.id.st_button).performClick();
		Intent genre = shadowOf(home).getNextStartedActivity();
		BrowseTest.assertOpensGenre(genre, "do_thi", "ĐÔ THỊ", "168");

		// Clicking the row body opens the offline reader, with the story name in its NAME extra.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowStoryDownloadedActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Đô Thị Cực Phẩm Y Thần", open.getStringExtra(ShowStoryDownloadedActivity.NAME));

		// Deleting asks for confirmation first. The empty layout turning visible marks the reload
		// of the list, after which the toast, the empty adapter and the absent file are all
		// checked.
		row.findViewById(R.id.st_delete).performClick();
		confirm("Xóa truyện [Đô Thị Cực Phẩm Y Thần] ?");
		Host.waitFor(() -> home.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals("Xóa thành công!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(DownloadTest.file("Đô Thị Cực Phẩm Y Thần").exists());
	}

	/**
	 * Builds thread text for posts from..to: each post is a paragraph "Bài k", a "== Chương k"
	 * heading line and a content paragraph. Every post with k above 1 is preceded by a "---"
	 * separator line. Because the check is k > 1 and not k > from, posts(8, 12) also starts with
	 * "---" and can follow posts(1, 7) as further posts; posts(1, 2) gives "<p>Bài 1</p>", "==
	 * Chương 1", "<p>Nội dung 1</p>", "---", then post 2.
	 */
	static String posts(int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int k = from; k <= to; k++)
			text.append(k > 1 ? "---\n" : "").append("<p>Bài ").append(k).append("</p>\n== Chương ").append(k)
					.append("\n<p>Nội dung ").append(k).append("</p>\n");
		return text.toString();
	}

	@Test
	public void refreshAsksBothServicesAndTheUpdateStoresOnlyNewerChapters() {
		// Registers forum 905 and a thread file whose header lines give forum, title, prefix and
		// time, followed by a blank line and the posts.
		Host.addForumData("forums.txt", "905 Cập nhật\n");
		Host.addForumData("t9051.txt", "forum: 905\ntitle: Truyện cập nhật\nprefix: lich_su\ntime: Hôm nay, 05:00\n\n"
				+ posts(1, 7));
		DownloadTest.download("9051", "Truyện cập nhật", "6", R.drawable.tl_lichsu_selector);
		assertEquals(7, DownloadTest.chapters("Truyện cập nhật").size());
		// After the download, five more posts are staged for the thread, so the update has
		// chapters 8 to 12 to find.
		Host.addForumData("t9051.txt", posts(8, 12));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = downloadedTab(home, 1);
		list.getChildAt(0).findViewById(R.id.st_refresh).performClick();
		confirm("Cập nhật truyện [Truyện cập nhật] ?");
		// The confirmed refresh starts exactly one service, and its work is still running
		// afterwards, which lets the next click reach the busy check.
		assertEquals(1, Host.runStartedServices());
		assertTrue(UpdateStory.isUpdating);
		// a second update while this one runs is refused
		list.getChildAt(0).findViewById(R.id.st_refresh).performClick();
		Host.waitFor(() -> "Đã có truyện đang cập nhật!".equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> !UpdateStory.isUpdating);

		// The stored chapters must be numbered 1 to 12 in order, with none of the seven already
		// saved repeated. The result notification counts only the new pages: 12 - 7 = 5.
		ArrayList<Chapter> chapters = DownloadTest.chapters("Truyện cập nhật");
		assertEquals(12, chapters.size());
		for (int i = 0; i < 12; i++)
			assertEquals(i + 1, chapters.get(i).getChapter());
		assertEquals("12", MyFileUtils.getStory(home, "Truyện cập nhật").getNumOfChapter());
		assertEquals("Cập nhật được : 5 Trang", DownloadTest.title(DownloadTest.result(UpdateStory.NOTIFICATION_RESULT_ID)));

		// A second refresh with no further posts reports no new chapter and leaves the count at
		// 12.
		list.getChildAt(0).findViewById(R.id.st_refresh).performClick();
		confirm("Cập nhật truyện [Truyện cập nhật] ?");
		Host.runStartedServices();
		Host.waitFor(() -> !UpdateStory.isUpdating);
		assertEquals("Chưa có chương mới!", DownloadTest.title(DownloadTest.result(UpdateStory.NOTIFICATION_RESULT_ID)));
		assertEquals(12, DownloadTest.chapters("Truyện cập nhật").size());
	}

	@Test
	public void anUpdateThatCannotStoreAChapterKeepsTheChaptersBeforeIt() {
		// Same setup as the refresh test under forum 907; the posts appended after the download
		// end in a post 10 that uses the section-button markup.
		Host.addForumData("forums.txt", "907 Lỗi\n");
		Host.addForumData("t9071.txt", "forum: 907\ntitle: Truyện lỗi\nprefix: lich_su\ntime: Hôm nay, 07:00\n\n"
				+ posts(1, 7));
		DownloadTest.download("9071", "Truyện lỗi", "6", R.drawable.tl_lichsu_selector);
		// post 10's section button has no title, so its chapter can't be stored
		Host.addForumData("t9071.txt", posts(8, 9) + "---\n<p>Bài 10</p>\n<div><div><input type=\"button\"></div>"
				+ "<div><div style=\"display: none;\">Nội dung 10</div></div></div>\n");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		downloadedTab(home, 1).getChildAt(0).findViewById(R.id.st_refresh).performClick();
		confirm("Cập nhật truyện [Truyện lỗi] ?");
		assertEquals(1, Host.runStartedServices());
		Host.waitFor(() -> !UpdateStory.isUpdating);
		// Posts 8 and 9 are stored before post 10 fails. The result therefore counts 2 pages, and
		// the story ends at 7 + 2 = 9 chapters, with its file kept and chapter 9 at index 8.
		assertEquals("Cập nhật được : 2 Trang", DownloadTest.title(DownloadTest.result(UpdateStory.NOTIFICATION_RESULT_ID)));
		assertTrue(DownloadTest.file("Truyện lỗi").exists());
		assertEquals("9", MyFileUtils.getStory(home, "Truyện lỗi").getNumOfChapter());
		assertEquals(9, DownloadTest.chapters("Truyện lỗi").get(8).getChapter());
	}

	@Test
	public void refreshOfAStoryStillDownloadingIsRefused() {
		Host.addForumData("forums.txt", "906 Dài\n");
		StringBuilder thread = new StringBuilder("forum: 906\ntitle: Truyện dài\nprefix: du_hi\ntime: Hôm nay, 06:00\n\n");
		// A hundred one-paragraph posts, so the download spans several forum pages and is still
		// running when the tab is opened.
		for (int k = 1; k <= 100; k++)
			thread.append(k > 1 ? "---\n" : "").append("<p>").append(k).append("</p>\n");
		Host.addForumData("t9061.txt", thread.toString());
		// Starting the download from the section screen leaves it running in the background, as
		// the isDownloading check below shows.
		DanhMucActivity section = BrowseTest.section("906", "dài").get();
		DownloadTest.sectionList(section, 1).getChildAt(0).findViewById(R.id.st_download).performClick();
		DownloadTest.confirmDownload("Truyện dài");
		// the file is listed while its twenty pages are still being fetched
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		downloadedTab(home, 1).getChildAt(0).findViewById(R.id.st_refresh).performClick();
		// The refresh is refused with a toast while DownloadStory.isDownloading is set, and the
		// download itself still completes with all 100 chapters.
		Host.waitFor(() -> "Truyện này đang tải xuống!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(DownloadStory.isDownloading);
		Host.waitFor(() -> !DownloadStory.isDownloading);
		assertEquals(100, DownloadTest.chapters("Truyện dài").size());
	}

	/**
	 * Builds the offline reader for a story name and runs setup. It returns the controller so a
	 * test can later pause, stop and destroy it to make the reader save its history.
	 */
	static ActivityController<ShowStoryDownloadedActivity> offline(String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowStoryDownloadedActivity.class);
		intent.putExtra(ShowStoryDownloadedActivity.NAME, name);
		return Robolectric.buildActivity(ShowStoryDownloadedActivity.class, intent).setup();
	}

	static ListView offlinePage(ShowStoryDownloadedActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// instantiateItem for the current position reaches the fragment on screen; the wait then
		// holds until its content list has at least one row.
		Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ListView list = (ListView) fragment.getView().findViewById(R.id.content);
		Host.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	static int offlineShown(ShowStoryDownloadedActivity activity) {
		// Chapter number of the first adapter item, which is the chapter the current page shows.
		return ((Chapter) offlinePage(activity).getAdapter().getItem(0)).getChapter();
	}

	@Test
	public void theOfflineReaderShowsAChapterAPageKeepsHistoryAndGoesToAPage() {
		DownloadTest.download("1002", "Tiên Nghịch", "11", R.drawable.tl_tienhiep_selector);
		ActivityController<ShowStoryDownloadedActivity> first = offline("Tiên Nghịch");
		ShowStoryDownloadedActivity activity = first.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(12, pager.getAdapter().getCount());
		View row = offlinePage(activity).getChildAt(0);
		assertEquals("Trang 1 | 12", text(row, R.id.tv_chapternumber));
		assertEquals(View.GONE, row.findViewById(R.id.btn_download).getVisibility());
		LinearLayout sections = (LinearLayout) row.findViewById(R.id.layout_content);
		assertEquals("CHƯƠNG 1", ((TextView) sections.getChildAt(0)).getText().toString());
		// Pager items are zero-based, so item 4 shows chapter 5.
		pager.setCurrentItem(4);
		assertEquals(5, offlineShown(activity));
		// Destroying the reader stores its position as a history row with isOnline 0, which is the
		// row read back here with chapter 5.
		first.pause().stop().destroy();
		Database db = new Database(RuntimeEnvironment.getApplication());
		HistoryData history = db.getHistoryByNameAndIsOnline("Tiên Nghịch", 0);
		db.closeDb();
		assertEquals(5, history.getPreChapterNumber());

		// A new reader for the same name resumes at the saved chapter 5.
		ShowStoryDownloadedActivity again = offline("Tiên Nghịch").get();
		assertEquals(5, offlineShown(again));
		offlinePage(again).getChildAt(0).findViewById(R.id.btn_dentrang).performClick();
		// The go-to-page dialog is started for a result. The test builds it from that intent,
		// enters 9, and hands its result intent back to the reader through receiveResult, which
		// moves the reader to chapter 9 and shows a toast.
		PageNavigationDialog dialog = Robolectric.buildActivity(PageNavigationDialog.class,
				shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		((EditText) dialog.findViewById(R.id.et_dentrang)).setText("9");
		dialog.findViewById(R.id.btn_dentrang).performClick();
		shadowOf(again).receiveResult(new Intent(again, PageNavigationDialog.class), Activity.RESULT_OK,
				shadowOf(dialog).getResultIntent());
		assertEquals("Đến trang 9", ShadowToast.getTextOfLatestToast());
		assertEquals(9, offlineShown(again));
	}

	@Test
	public void theOfflineRefreshButtonRunsTheUpdateCheckAndAMissingFileCloses() {
		DownloadTest.download("1003", "Đô Thị Cực Phẩm Y Thần", "2", R.drawable.tl_dothi_selector);
		ShowStoryDownloadedActivity activity = offline("Đô Thị Cực Phẩm Y Thần").get();
		View row = offlinePage(activity).getChildAt(0);
		// Offline rows show a refresh button that runs the same confirm-and-update flow as the
		// tab; with no new posts for thread 1003 the result is no new chapter.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_refresh).getVisibility());
		row.findViewById(R.id.btn_refresh).performClick();
		confirm("Cập nhật truyện [Đô Thị Cực Phẩm Y Thần] ?");
		assertEquals(1, Host.runStartedServices());
		Host.waitFor(() -> !UpdateStory.isUpdating);
		assertEquals("Chưa có chương mới!", DownloadTest.title(DownloadTest.result(UpdateStory.NOTIFICATION_RESULT_ID)));

		// A name with no saved file makes the reader show a toast and finish during setup.
		ShowStoryDownloadedActivity missing = offline("Không có truyện này").get();
		assertEquals("Truyện này không tồn tại !", ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());
	}

	static AdFragment ad(FragmentActivity activity) {
		// Returns null while no fragment is attached under R.id.adFragment, which is how these
		// tests tell that the ad is absent.
		return (AdFragment) activity.getSupportFragmentManager().findFragmentById(R.id.adFragment);
	}

	@Test
	public void afterFourLaunchesBothReadersShowTheAdWhoseLineFollowsTheStyle() {
		DownloadTest.download("1003", "Đô Thị Cực Phẩm Y Thần", "2", R.drawable.tl_dothi_selector);
		// After three home launches, neither the offline nor the online reader has the ad
		// fragment; a fourth launch below makes both add it.
		for (int launch = 1; launch <= 3; launch++)
			Robolectric.buildActivity(HomeActivity.class).setup();
		assertNull(ad(offline("Đô Thị Cực Phẩm Y Thần").get()));
		ShowStoryOnlineActivity reader = Robolectric.buildActivity(ShowStoryOnlineActivity.class,
				ReaderTest.readerIntent("1003", "Đô Thị Cực Phẩm Y Thần", 3)).setup().get();
		Host.waitFor(() -> ReaderTest.shown(reader) == 1);
		assertNull(ad(reader));

		Robolectric.buildActivity(HomeActivity.class).setup();
		ShowStoryOnlineActivity online = Robolectric.buildActivity(ShowStoryOnlineActivity.class,
				ReaderTest.readerIntent("1003", "Đô Thị Cực Phẩm Y Thần", 3)).setup().get();
		// The wait covers the shown chapter, the fragment and the fragment's view, so the line
		// lookup below has a view to search.
		Host.waitFor(() -> ReaderTest.shown(online) == 1 && ad(online) != null && ad(online).getView() != null);
		ShowStoryDownloadedActivity activity = offline("Đô Thị Cực Phẩm Y Thần").get();
		Host.waitFor(() -> ad(activity) != null && ad(activity).getView() != null);
		// The ad's top line takes the text colour of the current reading style, first style 1.
		View line = ad(activity).getView().findViewById(R.id.top_line);
		assertEquals(activity.getResources().getColor(R.color.style_text_1),
				((ColorDrawable) line.getBackground()).getColor());

		// Choosing style 4 and pressing OK recolours the already attached line in place, so the
		// same view object is read again.
		offlinePage(activity).getChildAt(0).findViewById(R.id.btn_hienthi).performClick();
		CustomMenuDialog dialog = (CustomMenuDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.style_4).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(activity.getResources().getColor(R.color.style_text_4),
				((ColorDrawable) line.getBackground()).getColor());
		// the offline reader is drawn again in the new style, on the same chapter
		assertTrue(shadowOf((WebView) offlinePage(activity).getChildAt(0).findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data.contains("color:#f4f5f3"));
		assertEquals(1, offlineShown(activity));
	}

	@Test
	public void theAdCounterCountsLaunchesUpToFourAndOnlyCheckingCounts() {
		// A bare Activity is enough because the counter lives in the "config" shared preferences
		// under TO_ADVERTISEMENT. canAdvertise is false before any check. Four checkAdvertise
		// calls each return false while raising the counter to 4; the fifth returns true and the
		// stored value stays 4.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertFalse(MyUtils.canAdvertise(activity));
		for (int i = 0; i < 4; i++)
			assertFalse(MyUtils.checkAdvertise(activity));
		assertTrue(MyUtils.canAdvertise(activity));
		assertTrue(MyUtils.checkAdvertise(activity));
		assertEquals(4, activity.getSharedPreferences("config", 0).getInt(MyUtils.TO_ADVERTISEMENT, 0));
	}

	@Test
	public void storiesAreListedFromTheirTtvFilesUnderTheFileName() throws Exception {
		// A copy of the saved file under another name, a non-.ttv file and a directory ending in
		// .ttv are placed in the save directory to see which entries are listed.
		DownloadTest.download("1003", "Đô Thị Cực Phẩm Y Thần", "2", R.drawable.tl_dothi_selector);
		String dir = MyFileUtils.getSavedFileDirectory();
		Files.copy(new File(dir + "Đô Thị Cực Phẩm Y Thần.ttv").toPath(), new File(dir + "Tên khác.ttv").toPath());
		Files.write(new File(dir + "ghi chú.txt").toPath(), new byte[] { 1 });
		new File(dir + "thư mục.ttv").mkdir();
		// isFileExist is given a bare name with false and a full path with true; the directory is
		// not reported, the copied file is.
		assertFalse(MyFileUtils.isFileExist("thư mục.ttv", false));
		assertTrue(MyFileUtils.isFileExist(dir + "Tên khác.ttv", true));
		// Only the two .ttv files are listed. Each story takes its name from its file and not from
		// the content, so the copy appears as Tên khác.
		ArrayList<Story> stories = MyFileUtils.getListStories(RuntimeEnvironment.getApplication());
		assertEquals(2, stories.size());
		ArrayList<String> names = new ArrayList<>();
		for (Story story : stories)
			names.add(story.getName());
		assertTrue(names.contains("Tên khác"));
		assertTrue(names.contains("Đô Thị Cực Phẩm Y Thần"));
	}
}
