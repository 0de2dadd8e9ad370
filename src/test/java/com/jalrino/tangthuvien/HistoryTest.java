/*
 * Robolectric test of the history tab of HomeActivity, fed by rows written straight into Database.
 * It checks how a row renders depending on isOnline. It also checks that item clicks route an
 * offline row to ShowStoryDownloadedActivity and an online one to ShowStoryOnlineActivity, and
 * that the delete-all menu empties both the list and the table.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.data.HistoryData;
import com.jalrino.database.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends HostedTest {

	/**
	 * Writes one history row with the given name, chapter, isOnline flag, prefix and forum link.
	 * Link, image, max chapter 3 and time are fixed, so every row points at thread 1003. A
	 * Database is opened and closed on each call.
	 */
	static void insert(String name, int chapter, int isOnline, String prefix, String linkSource) {
		HistoryData history = new HistoryData();
		history.setName(name);
		history.setPreChapterNumber(chapter);
		history.setIsOnline(isOnline);
		history.setDanhMucPrefix(prefix);
		history.setLinkSource(linkSource);
		history.setLink(ReaderTest.THREAD + "1003");
		history.setImage("ĐT");
		history.setImageId(R.drawable.tl_dothi_selector);
		history.setMaxChapter(3);
		history.setPreTime("01/01/2014 10:00");
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.insertHistory(history);
		db.closeDb();
	}

	@Test
	public void historyTabListsRowsNewestFirstReopensThemAndDeletesAll() {
		// The online row is inserted first and the offline one second; the list shows the last
		// inserted at the top.
		insert("Đô Thị Cực Phẩm Y Thần", 3, 1, "đang convert", BrowseTest.FORUM + "168");
		insert("Hào Môn Kinh Mộng", 2, 0, "nt-convert", BrowseTest.FORUM + "231");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		ListView list = (ListView) home.findViewById(R.id.list_historydata);
		Host.waitFor(() -> list.getChildCount() == 2);
		View offline = list.getChildAt(0);
		assertEquals("Hào Môn Kinh Mộng", text(offline, R.id.st_name));
		assertEquals("NT-CONVERT", text(offline, R.id.st_prefix));
		assertEquals("Trang: 2 ", text(offline, R.id.st_prechapternumber));
		// The downloaded marker is VISIBLE for the isOnline 0 row and INVISIBLE, not GONE, for the
		// online one.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.image_isdownloaded).getVisibility());
		View online = list.getChildAt(1);
		assertEquals("ĐANG CONVERT", text(online, R.id.st_prefix));
		assertEquals(View.INVISIBLE, online.findViewById(R.id.image_isdownloaded).getVisibility());

		// the genre button of a ngôn tình row opens its numeric genre
		offline.findViewById(R.id.st_button).performClick();
		Intent genre = shadowOf(home).getNextStartedActivity();
		// Prefix nt-convert with forum 231 opens the numeric genre "5" titled HIỆN ĐẠI NT.
		BrowseTest.assertOpensGenre(genre, "5", "HIỆN ĐẠI NT", "231");

		shadowOf(list).performItemClick(0);
		Intent downloaded = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowStoryDownloadedActivity.class.getName(), downloaded.getComponent().getClassName());
		assertEquals("Hào Môn Kinh Mộng", downloaded.getStringExtra(ShowStoryDownloadedActivity.NAME));
		// The offline row opens the offline reader at its saved chapter 2 through the
		// CURRENTCHAPTER extra.
		assertEquals(2, downloaded.getIntExtra(ShowStoryDownloadedActivity.CURRENTCHAPTER, 0));

		shadowOf(list).performItemClick(1);
		// The online row opens the online reader, which resumes at the saved chapter 3 of thread
		// 1003.
		ShowStoryOnlineActivity reader = Host.startNext(home, ShowStoryOnlineActivity.class);
		Host.waitFor(() -> ReaderTest.shown(reader) == 3);

		shadowOf(home).clickMenuItem(R.id.action_delete);
		// As in the other confirmations, the negative button carries out the delete. The empty
		// layout becoming visible marks the reload, and the table is checked to be empty too.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> home.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		Database db = new Database(home);
		assertEquals(0, db.getAllHistory().size());
		db.closeDb();
	}
}
