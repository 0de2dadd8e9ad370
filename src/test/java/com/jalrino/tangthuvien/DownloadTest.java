/*
 * Tests downloading a story from the section row, the genre screen and the reader. Each download
 * goes through the confirm dialog and DownloadService, and the test then reads the .ttv file back
 * with the app's own DbHandler. download starts the service directly with the extras a row sends,
 * for tests that only need a file. The last test drives DbHandler alone, inserting, reading and
 * deleting for every genre image.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.utils.DownloadService;
import com.jalrino.utils.DownloadStory;
import com.jalrino.utils.MyFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends HostedTest {

	static File file(String name) {
		// The same path the app writes to: the save directory plus the story name and .ttv.
		return new File(MyFileUtils.getSavedFileDirectory() + name + ".ttv");
	}

	/** The app's story file, read with its own DbHandler: the story and its chapters. */
	static ArrayList<Chapter> chapters(String name) {
		// Opens the file, reads the one story it holds, then reads the chapters by that story's
		// id, and closes the database before returning the list.
		DbHandler db = new DbHandler();
		db.openOrCreateDb(RuntimeEnvironment.getApplication(), file(name).getPath());
		ArrayList<Chapter> chapters = db.getChapterByStoryId(db.getStory().getId());
		db.closeDb();
		return chapters;
	}

	static Notification result(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification last posted under that id, or null if none has been posted.
		return shadowOf(manager).getNotification(id);
	}

	static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Answers the app's "download this story?" question with OK and runs the started service. */
	static void confirmDownload(String name) {
		// The dialog is found by its exact message. Confirming starts the service once, so exactly
		// one intent must be delivered.
		DownloadedTest.confirm("Bạn muốn tải truyện [" + name + "] ?");
		assertEquals(1, Host.runStartedServices());
	}

	static ListView sectionList(DanhMucActivity activity, int rows) {
		ListView list = (ListView) activity.findViewById(R.id.list_threads);
		// Callers press buttons through getChildAt, so this waits for at least that many laid-out
		// rows.
		Host.waitFor(() -> list.getChildCount() >= rows);
		return list;
	}

	/** Downloads a thread as the section list's download icon does, for tests that need a file. */
	static void download(String thread, String name, String replies, int imageId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		intent.putExtra("CATEGORYURL", BrowseTest.FORUM + "168");
		intent.putExtra("DANHMUCPREFIX", "đang convert");
		// The section link and prefix travel as top-level extras and the story's fields in a
		// Bundle under BUNDLE_STORY, as the row sends them.
		Bundle bundle = new Bundle();
		bundle.putInt("IMAGE_ID", imageId);
		// Taken from a throwaway Story with the same image id, so the name matches what the app
		// derives for that id.
		bundle.putString("IMAGE_NAME", new Story(imageId, name, replies, "", "", false).getImageName());
		bundle.putString("NAME", name);
		bundle.putString("LINK", ReaderTest.THREAD + thread);
		bundle.putString("NUM_OF_CHAPTER", replies);
		intent.putExtra("BUNDLE_STORY", bundle);
		RuntimeEnvironment.getApplication().startService(intent);
		Host.runStartedServices();
		// The download runs on a pool thread; once the static flag is false again, the file is
		// complete.
		Host.waitFor(() -> !DownloadStory.isDownloading);
	}

	@Test
	public void theSectionRowDownloadsEveryPageIntoTheStoryFile() {
		DanhMucActivity activity = BrowseTest.section("168", "đang convert").get();
		ListView list = sectionList(activity, 3);
		list.getChildAt(1).findViewById(R.id.st_download).performClick();
		confirmDownload("Tiên Nghịch");
		// Still true right after the start command, because the download runs in the background.
		assertTrue(DownloadStory.isDownloading);
		DownloadService service = (DownloadService) Host.service(DownloadService.class);
		// While it works, the service runs in the foreground with the progress notification.
		assertEquals(DownloadStory.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

		// a second download while this one runs is refused
		list.getChildAt(2).findViewById(R.id.st_download).performClick();
		// The refusal shows as a toast; the wait ends when that toast appears.
		Host.waitFor(() -> "Đã có truyện đang tải!".equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> !DownloadStory.isDownloading);
		// Once the download is done, the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());

		// twelve posts are three forum pages; every post is a chapter, every section a content row
		ArrayList<Chapter> chapters = chapters("Tiên Nghịch");
		assertEquals(12, chapters.size());
		// Chapter numbers are stored as text, from "1" to "12" in post order.
		assertEquals("12", chapters.get(11).getChapterNumber());
		assertEquals(1, chapters.get(0).getContent().size());
		assertEquals("Chương 1", chapters.get(0).getContent().get(0).getTitle());
		assertTrue(chapters.get(0).getContent().get(0).getContent().contains("Nội dung chương 1"));
		// Post 4 has two hidden sections, so chapter 4 holds two content rows.
		assertEquals(2, chapters.get(3).getContent().size());
		assertTrue(chapters.get(0).getTitle().contains("Tiên Nghịch - bài 1"));
		// The hidden section's text is stored only in the content rows, not in the title.
		assertFalse(chapters.get(0).getTitle().contains("Nội dung chương 1"));
		Story story = MyFileUtils.getStory(activity, "Tiên Nghịch");
		// The story row keeps the reply count as text, the genre drawable, and the prefix and
		// source link of the section it came from.
		assertEquals("12", story.getNumOfChapter());
		assertEquals(R.drawable.tl_tienhiep_selector, story.getImageId());
		assertEquals("đang convert", story.getDanhMucPrefix());
		assertEquals(BrowseTest.FORUM + "168", story.getLinkSource());

		Notification done = result(DownloadStory.NOTIFICATION_RESULT_ID);
		assertEquals("Tải xuống thành công !", title(done));
		// Tapping the success notification opens the downloaded-story reader for this story.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(ShowStoryDownloadedActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Tiên Nghịch", open.getStringExtra(ShowStoryDownloadedActivity.NAME));

		// the row now refuses a second download of the same story
		list.getChildAt(1).findViewById(R.id.st_download).performClick();
		// Checked with no wait: for a story already saved, the row answers at once with a toast
		// instead of a dialog.
		assertEquals("Truyện này đã được tải !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNameIsCleanedOfCharactersAFileNameCannotHold() {
		DanhMucActivity activity = BrowseTest.section("168", "đang convert").get();
		// Row 0 is the sticky thread. The dialog names it without the bracketed tag the row shows,
		// and the file name also drops the colon.
		sectionList(activity, 1).getChildAt(0).findViewById(R.id.st_download).performClick();
		confirmDownload("Thông báo: truyện convert hay trong tháng");
		Host.waitFor(() -> !DownloadStory.isDownloading);
		assertTrue(file("Thông báo truyện convert hay trong tháng").isFile());
		assertEquals(1, chapters("Thông báo truyện convert hay trong tháng").size());
	}

	@Test
	public void aThreadThatFailsOnItsFirstPageLeavesNoFile() {
		// Section 904 and its thread exist only for this test. The list loads while the thread is
		// there, then the thread file is removed before the download, so the download's first page
		// fetch fails.
		Host.addForumData("forums.txt", "904 Lỗi\n");
		Host.addForumData("t9041.txt", "forum: 904\ntitle: Truyện bị xóa\nprefix: do_thi\ntime: Hôm nay, 04:00\n\n<p>Bài 1</p>\n");
		DanhMucActivity activity = BrowseTest.section("904", "lỗi").get();
		ListView list = sectionList(activity, 1);
		Host.removeForumData("t9041.txt");
		list.getChildAt(0).findViewById(R.id.st_download).performClick();
		confirmDownload("Truyện bị xóa");
		Host.waitFor(() -> !DownloadStory.isDownloading);
		// No partial file is left, and the result notification reports the failure.
		assertFalse(file("Truyện bị xóa").exists());
		assertEquals("Tải xuống thất bại!", title(result(DownloadStory.NOTIFICATION_RESULT_ID)));
	}

	@Test
	public void theGenreScreenAndTheReaderDownloadToo() {
		TheLoaiActivity genre = TheLoaiTest.genre(BrowseTest.FORUM + "168", "do_thi", "ĐÔ THỊ").get();
		ListView list = (ListView) genre.findViewById(R.id.list_threads);
		Host.waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.st_download).performClick();
		confirmDownload("Đô Thị Cực Phẩm Y Thần");
		Host.waitFor(() -> !DownloadStory.isDownloading);
		assertEquals(3, chapters("Đô Thị Cực Phẩm Y Thần").size());
		assertEquals("convert ht", MyFileUtils.getStory(genre, "Đô Thị Cực Phẩm Y Thần").getDanhMucPrefix());

		ShowStoryOnlineActivity reader = Robolectric.buildActivity(ShowStoryOnlineActivity.class,
				ReaderTest.readerIntent("1006", "Tuyết Trung Hãn Đao Hành", 4)).setup().get();
		Host.waitFor(() -> ReaderTest.shown(reader) == 1);
		ReaderTest.row(reader).findViewById(R.id.btn_download).performClick();
		confirmDownload("Tuyết Trung Hãn Đao Hành");
		Host.waitFor(() -> !DownloadStory.isDownloading);
		assertEquals(4, chapters("Tuyết Trung Hãn Đao Hành").size());
		// The chapter count the reader was given becomes the stored count.
		assertEquals("4", MyFileUtils.getStory(reader, "Tuyết Trung Hãn Đao Hành").getNumOfChapter());
	}

	@Test
	public void aStoryFileKeepsItsGenreAndDeletesWithItsChapters() {
		// Twelve genre drawables, then tl_unknown_selector and diamond, which is no genre: 14 ids,
		// one file for each.
		int[] genres = { R.drawable.tl_huyenhuyen_selector, R.drawable.tl_tienhiep_selector,
				R.drawable.tl_dothi_selector, R.drawable.tl_khoahuyen_selector, R.drawable.tl_kyhuyen_selector,
				R.drawable.tl_vohiep_selector, R.drawable.tl_lichsu_selector, R.drawable.tl_dongnhan_selector,
				R.drawable.tl_quansu_selector, R.drawable.tl_duhi_selector, R.drawable.tl_canhky_selector,
				R.drawable.tl_linhdi_selector, R.drawable.tl_unknown_selector, R.drawable.diamond };
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < genres.length; i++) {
			DbHandler db = new DbHandler();
			// Each pass creates its own file, g0.ttv, g1.ttv and so on, and deletes it at the end,
			// so the final check finds none.
			assertTrue(db.openOrCreateDb(context, MyFileUtils.getSavedFileDirectory() + "g" + i + ".ttv"));
			Story story = new Story(genres[i], "g" + i, "1", "01/01/2014 10:00", "l", false);
			story.setImageName("x");
			story.setDanhMucPrefix("p");
			story.setLinkSource("s");
			long id = db.insertStory(story);
			ArrayList<ChapterContent> content = new ArrayList<>();
			content.add(new ChapterContent("t", "c"));
			db.insertChapter(id, new Chapter("1", "title", content));
			Story read = db.getStory();
			// Indexes 0 to 11 read back as stored, while 12 and 13 read back as
			// tl_unknown_selector; so diamond, which is not a genre image, comes back as unknown.
			assertEquals(i < 12 ? genres[i] : R.drawable.tl_unknown_selector, read.getImageId());
			assertEquals(1, db.getChapterByStoryIdAndChapterNum(id, 1).getContent().size());
			// Asking for chapter 2 of a one-chapter story gives null, not an empty chapter.
			assertNull(db.getChapterByStoryIdAndChapterNum(id, 2));
			// deleteStory returns the number of rows deleted, 1, and as the next three checks
			// show, it also removes the story's chapters and their content.
			assertEquals(1, db.deleteStory(id));
			assertNull(db.getStory());
			assertEquals(0, db.getChapterByStoryId(id).size());
			// 1 is the id of the only chapter in each new file, the first id a new SQLite table
			// gives.
			assertEquals(0, db.getChapterContentByChapterId(1).size());
			assertTrue(db.deleteDb());
		}
		// After every deleteDb, getListFiles finds none of the g files.
		assertEquals(0, MyFileUtils.getListFiles().size());
	}
}
