/*
 * Robolectric tests for ShowStoryOnlineActivity reading forum threads served by Host. They cover
 * chapter rows with section buttons that toggle their text, and swiping that pulls in further
 * forum pages. They also cover history saved on destroy and resumed on reopen, the error screen
 * with retry, PageNavigationDialog input checks, and display settings from CustomMenuDialog that
 * are kept in "config" preferences and in static ChapterAdapter fields. The helpers page, shown,
 * swipeTo and row all look at the current pager item; shown returns 0 until a chapter is really
 * visible, so every wait polls it.
 */
package com.jalrino.tangthuvien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrino.Host;
import com.jalrino.HostedTest;
import com.jalrino.adapters.ChapterAdapter;
import com.jalrino.ui.CustomMenuDialog;
import com.jalrino.utils.MyUtils;
import com.jalrino.data.Chapter;
import com.jalrino.data.HistoryData;
import com.jalrino.database.Database;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends HostedTest {
	/**
	 * Thread URL prefix; readerIntent and history rows append a thread id to it, and the saved
	 * history link is compared against it.
	 */
	static final String THREAD = "http://www.tangthuvien.vn/forum/showthread.php?t=";

	/**
	 * Builds the online reader intent. max goes under PageNavigationDialog.MAX_CHAPTERNUMBER and
	 * is the page total the reader uses: 12 gives "Trang 1 | 12" and makes 13 an invalid
	 * go-to-page entry. The genre extras are fixed to the đang convert prefix and forum 168.
	 */
	static Intent readerIntent(String thread, String name, int max) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowStoryOnlineActivity.class);
		intent.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER, max);
		intent.putExtra(ShowStoryOnlineActivity.URL, THREAD + thread);
		intent.putExtra(ShowStoryOnlineActivity.NAME, name);
		intent.putExtra(ShowStoryOnlineActivity.IMAGE, "TH");
		intent.putExtra(ShowStoryOnlineActivity.IMAGEID, R.drawable.tl_tienhiep_selector);
		intent.putExtra(ShowStoryOnlineActivity.DANHMUCPREFIX, "đang convert");
		intent.putExtra(ShowStoryOnlineActivity.LINKSOURCE, BrowseTest.FORUM + "168");
		return intent;
	}

	static ActivityController<ShowStoryOnlineActivity> reader() {
		// Thread 1002 with 12 pages, taken through setup.
		return Robolectric.buildActivity(ShowStoryOnlineActivity.class, readerIntent("1002", "Tiên Nghịch", 12)).setup();
	}

	/** The list of the page on screen. */
	static ListView page(ShowStoryOnlineActivity activity) {
		// Uses the activity's own adapter to reach the fragment at the current item, and returns
		// null while that fragment has no view yet so callers can poll.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		Fragment fragment = (Fragment) activity.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.content);
	}

	/** The chapter on screen, once it is shown. */
	static int shown(ShowStoryOnlineActivity activity) {
		ListView list = page(activity);
		// Returns 0 while there is no list, the list is empty or it is not VISIBLE, so a wait for
		// a chapter number only passes once that chapter is on screen.
		return list == null || list.getAdapter().getCount() == 0 || list.getVisibility() != View.VISIBLE ? 0
				: ((Chapter) list.getAdapter().getItem(0)).getChapter();
	}

	static void swipeTo(ShowStoryOnlineActivity activity, int item, int chapter) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(item);
		Host.waitFor(() -> shown(activity) == chapter);
	}

	static View row(ShowStoryOnlineActivity activity) {
		ListView list = page(activity);
		// Waits until the current list has a laid-out row and returns it.
		Host.waitFor(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	@Test
	public void readerShowsChaptersWithTheirSectionsAndPagesAcrossForumPages() {
		ShowStoryOnlineActivity activity = reader().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		Host.waitFor(() -> shown(activity) == 1);
		// The first forum page gives chapters 1 to 5 plus one extra item after them: 5 + 1 = 6.
		assertEquals(6, pager.getAdapter().getCount());
		View row = row(activity);
		assertEquals("Trang 1 | 12", text(row, R.id.tv_chapternumber));
		// The WebView HTML carries the post's own text.
		assertTrue(css(activity).contains("Tiên Nghịch - bài 1 của người đăng."));
		LinearLayout sections = (LinearLayout) row.findViewById(R.id.layout_content);
		// A one-section post renders as a heading button and its text; clicking the button
		// switches the text between VISIBLE and GONE.
		assertEquals(2, sections.getChildCount());
		Button button = (Button) sections.getChildAt(0);
		assertEquals("CHƯƠNG 1", button.getText().toString());
		View text = sections.getChildAt(1);
		assertEquals(View.VISIBLE, text.getVisibility());
		button.performClick();
		assertEquals(View.GONE, text.getVisibility());
		button.performClick();
		assertEquals(View.VISIBLE, text.getVisibility());

		// swiping past chapter 5 fetches the next forum page, and so on to the last chapter
		for (int chapter = 2; chapter <= 12; chapter++)
			swipeTo(activity, chapter - 1, chapter);
		// Once the last chapter is loaded there is no extra item, so the count equals the 12
		// chapters.
		assertEquals(12, pager.getAdapter().getCount());
		// chapter 4's post has two sections, the second closed
		activity.loadChapter(4);
		Host.waitFor(() -> shown(activity) == 4);
		LinearLayout four = (LinearLayout) row(activity).findViewById(R.id.layout_content);
		assertEquals(4, four.getChildCount());
		assertEquals(View.GONE, four.getChildAt(3).getVisibility());
	}

	@Test
	public void leavingSavesHistoryAndReopeningResumesThereAndSwipesBackAcrossPages() {
		ActivityController<ShowStoryOnlineActivity> first = reader();
		Host.waitFor(() -> shown(first.get()) == 1);
		for (int chapter = 2; chapter <= 8; chapter++)
			swipeTo(first.get(), chapter - 1, chapter);
		// Destroying saves an online history row (isOnline 1) with the last chapter shown and the
		// thread link.
		first.pause().stop().destroy();
		Database db = new Database(RuntimeEnvironment.getApplication());
		HistoryData saved = db.getHistoryByNameAndIsOnline("Tiên Nghịch", 1);
		db.closeDb();
		assertEquals(8, saved.getPreChapterNumber());
		assertEquals(THREAD + "1002", saved.getLink());

		ShowStoryOnlineActivity again = reader().get();
		// Reopening the same thread resumes at 8 instead of 1.
		Host.waitFor(() -> shown(again) == 8);
		ViewPager pager = (ViewPager) again.findViewById(R.id.pager);
		// chapters 6..10 with a page on each side
		assertEquals(7, pager.getAdapter().getCount());
		for (int chapter = 7; chapter >= 1; chapter--) {
			// Steps back one item at a time, across the earlier forum page, and the walk ends on
			// item 0 showing chapter 1.
			int item = pager.getCurrentItem() - 1;
			pager.setCurrentItem(item);
			// A fresh local copy, because the lambda may only capture effectively final variables.
			int expected = chapter;
			Host.waitFor(() -> shown(again) == expected);
		}
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aThreadTheForumLacksShowsTheErrorAndRetryFetchesAgain() {
		// Thread 9031 has no forum data yet, so the page shows the error layout with str_error.
		ShowStoryOnlineActivity activity = Robolectric.buildActivity(ShowStoryOnlineActivity.class,
				readerIntent("9031", "Truyện mới", 2)).setup().get();
		Host.waitFor(() -> page(activity) != null
				&& ((View) page(activity).getParent()).findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		View screen = (View) page(activity).getParent();
		assertEquals(activity.getString(R.string.str_error),
				text(screen, R.id.tv_error));

		// Adding the thread file before pressing retry makes the same page fetch again and show
		// chapter 1, with the error layout INVISIBLE rather than GONE.
		Host.addForumData("t9031.txt", "forum: 168\ntitle: Truyện mới\ntime: Hôm nay, 03:00\n\n<p>Mở đầu</p>\n---\n<p>Tiếp</p>\n");
		screen.findViewById(R.id.btn_error).performClick();
		Host.waitFor(() -> shown(activity) == 1);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_error).getVisibility());
	}

	static PageNavigationDialog goToPage(ShowStoryOnlineActivity activity) {
		// Opens the go-to-page dialog from the current row. The dialog is then built from the
		// intent that the reader started for a result, since Robolectric only records started
		// activities.
		row(activity).findViewById(R.id.btn_dentrang).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PageNavigationDialog.class, intent).setup().get();
	}

	static void enter(PageNavigationDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.et_dentrang)).setText(text);
		dialog.findViewById(R.id.btn_dentrang).performClick();
	}

	@Test
	public void goToPageReturnsTheNumberAndTheReaderMovesThere() {
		ShowStoryOnlineActivity activity = reader().get();
		Host.waitFor(() -> shown(activity) == 1);
		swipeTo(activity, 1, 2);
		PageNavigationDialog dialog = goToPage(activity);
		// Each invalid entry gives its own toast and leaves the dialog usable: empty input, an
		// 11-digit number larger than an int can hold, 13 above the 12 pages, and 2, the page
		// already shown.
		enter(dialog, "");
		assertEquals("Chưa nhập số trang!", ShadowToast.getTextOfLatestToast());
		enter(dialog, "99999999999");
		assertEquals("Lổi nhập số trang!", ShadowToast.getTextOfLatestToast());
		enter(dialog, "13");
		assertEquals("Nhập sai! Truyện chỉ có 12 trang!", ShadowToast.getTextOfLatestToast());
		enter(dialog, "2");
		assertEquals("Bạn đang ở trang này!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		// A valid page finishes the dialog with RESULT_OK. The test hands that result back to the
		// reader, which shows a toast and moves to chapter 11.
		enter(dialog, "11");
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		shadowOf(activity).receiveResult(new Intent(activity, PageNavigationDialog.class), Activity.RESULT_OK,
				shadowOf(dialog).getResultIntent());
		assertEquals("Đến trang 11", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> shown(activity) == 11);

		// a chapter past either end is clamped
		activity.loadChapter(40);
		Host.waitFor(() -> shown(activity) == 12);
		activity.loadChapter(0);
		Host.waitFor(() -> shown(activity) == 1);
	}

	@Test
	public void historyKeepsOneRowPerStoryNewestFirst() {
		// Reads Tiên Nghịch, then Đô Thị Cực Phẩm Y Thần, then Tiên Nghịch again up to chapter 2.
		// The table must keep a single row for Tiên Nghịch, now first and at chapter 2.
		ActivityController<ShowStoryOnlineActivity> first = reader();
		Host.waitFor(() -> shown(first.get()) == 1);
		first.pause().stop().destroy();
		ActivityController<ShowStoryOnlineActivity> other = Robolectric.buildActivity(ShowStoryOnlineActivity.class,
				readerIntent("1003", "Đô Thị Cực Phẩm Y Thần", 3)).setup();
		Host.waitFor(() -> shown(other.get()) == 1);
		swipeTo(other.get(), 1, 2);
		other.pause().stop().destroy();
		ActivityController<ShowStoryOnlineActivity> again = reader();
		Host.waitFor(() -> shown(again.get()) == 1);
		swipeTo(again.get(), 1, 2);
		again.pause().stop().destroy();

		Database db = new Database(RuntimeEnvironment.getApplication());
		ArrayList<HistoryData> all = db.getAllHistory();
		db.closeDb();
		assertEquals(2, all.size());
		assertEquals("Tiên Nghịch", all.get(0).getName());
		assertEquals(2, all.get(0).getPreChapterNumber());
		assertEquals("Đô Thị Cực Phẩm Y Thần", all.get(1).getName());
	}

	static String css(ShowStoryOnlineActivity activity) {
		// Returns the last HTML loaded into the current row's WebView, where the display settings
		// appear as CSS.
		return shadowOf((WebView) row(activity).findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void displaySettingsAreSavedAndRedrawTheReader() {
		ShowStoryOnlineActivity activity = reader().get();
		Host.waitFor(() -> shown(activity) == 1);
		// The default rendering is justified, in the style-1 colours.
		assertTrue(css(activity).contains("background-color:#ebebeb;color:#02612f;text-align:justify"));
		row(activity).findViewById(R.id.btn_hienthi).performClick();
		CustomMenuDialog dialog = (CustomMenuDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.style_2).performClick();
		dialog.findViewById(R.id.size_Lon).performClick();
		dialog.findViewById(R.id.text_bi).performClick();
		dialog.findViewById(R.id.align_left).performClick();
		((Spinner) dialog.findViewById(R.id.spinner_font)).setSelection(2);
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(100);
		Host.waitFor(() -> true);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());

		// Each choice lands in "config": style_2 as 2, size_Lon as 20, text_bi as text style 3
		// (italic and bold in the CSS), align_left as ISJUSTIFY false, spinner entry 2 as Georgia,
		// and seek bar progress 100 as brightness 0.8, which the window also receives.
		SharedPreferences config = activity.getSharedPreferences("config", 0);
		assertEquals(2, config.getInt(MyUtils.STYLE, 0));
		assertEquals(20, config.getInt(MyUtils.TEXTSIZE, 0));
		assertEquals(3, config.getInt(MyUtils.TEXTSTYLE, 0));
		assertFalse(config.getBoolean(MyUtils.ISJUSTIFY, true));
		assertEquals("Georgia", config.getString(MyUtils.FONT, ""));
		assertEquals(0.8f, config.getFloat(MyUtils.BRIGHTNESS, 0), 0.001f);
		assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// the reader is drawn again, on the same chapter, in the new style
		Host.waitFor(() -> shown(activity) == 1 && css(activity).contains("#252525"));
		assertTrue(css(activity).contains("background-color:#252525;color:#ae7878;text-align:left;"
				+ "font-style:italic;font-weight:bold"));
		assertTrue(css(activity).contains("span{font-family: Georgia}"));
		assertTrue(css(activity).contains("<font size='5'>"));

		// after a restart the saved settings come back
		ChapterAdapter.textColor = R.color.style_text_1;
		ChapterAdapter.textSize = 18;
		ChapterAdapter.font = "x";
		// loadConfig overwrites the scrambled static fields from preferences and sets the
		// background colour and button drawable that belong to the saved style 2.
		MyUtils.loadConfig(activity);
		assertEquals(R.color.style_text_2, ChapterAdapter.textColor);
		assertEquals(R.color.style_bg_2, ChapterAdapter.background_color);
		assertEquals(R.drawable.bg_button_2_selector, ChapterAdapter.background_button);
		assertEquals(20, ChapterAdapter.textSize);
		assertEquals(3, ChapterAdapter.textStyle);
		assertEquals("Georgia", ChapterAdapter.font);
		assertFalse(ChapterAdapter.isJustify);
	}

	@Test
	public void backOrMenuClosesTheSettingsAndDropsTheEdits() {
		ShowStoryOnlineActivity activity = reader().get();
		Host.waitFor(() -> shown(activity) == 1);
		// onKeyUp with MENU opens the display dialog. BACK or MENU on the dialog closes it without
		// applying the style_3 or size_Nho choice, so the statics keep style 1 and size 18 and no
		// STYLE key is written.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		CustomMenuDialog dialog = (CustomMenuDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.style_3).performClick();
		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertFalse(dialog.isShowing());
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		CustomMenuDialog second = (CustomMenuDialog) ShadowDialog.getLatestDialog();
		second.findViewById(R.id.size_Nho).performClick();
		second.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		assertFalse(second.isShowing());
		assertEquals(R.color.style_text_1, ChapterAdapter.textColor);
		assertEquals(18, ChapterAdapter.textSize);
		assertFalse(activity.getSharedPreferences("config", 0).contains(MyUtils.STYLE));
	}

	@Test
	public void eachStyleSurvivesSaveAndLoadAndAMixedPairSavesAsStyleOne() {
		// Per style: text colour, background colour, and the button drawable that loadConfig
		// should derive.
		int[][] styles = { { R.color.style_text_1, R.color.style_bg_1, R.drawable.bg_button_1_selector },
				{ R.color.style_text_2, R.color.style_bg_2, R.drawable.bg_button_2_selector },
				{ R.color.style_text_3, R.color.style_bg_3, R.drawable.bg_button_3_selector },
				{ R.color.style_text_4, R.color.style_bg_4, R.drawable.bg_button_4_selector } };
		Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int[] style : styles) {
			ChapterAdapter.textColor = style[0];
			ChapterAdapter.background_color = style[1];
			// saveConfig stores the pair and the fields are zeroed; loadConfig must then restore
			// both and set the matching button drawable.
			MyUtils.saveConfig(activity);
			ChapterAdapter.textColor = 0;
			ChapterAdapter.background_color = 0;
			MyUtils.loadConfig(activity);
			assertEquals(style[0], ChapterAdapter.textColor);
			assertEquals(style[1], ChapterAdapter.background_color);
			assertEquals(style[2], ChapterAdapter.background_button);
		}
		// Text colour 4 with background 2 matches no style and is saved as style 1.
		ChapterAdapter.textColor = R.color.style_text_4;
		ChapterAdapter.background_color = R.color.style_bg_2;
		MyUtils.saveConfig(activity);
		assertEquals(1, activity.getSharedPreferences("config", 0).getInt(MyUtils.STYLE, 0));
	}
}
