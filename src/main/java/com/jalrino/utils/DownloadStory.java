/*
 * Downloads a forum thread page by page into a per-story database file and shows progress in a
 * foreground notification. download() cleans the story name, opens the file through DbHandler,
 * stores the story row and starts the first background task for page 1, then posts the
 * notification. Each task fetches one page, parses each post's quote block into a Chapter with
 * HtmlCleaner XPath, and stores the chapters. onPostExecute then chains the next page, or finishes
 * or fails, updating the notifications and stopping the service. The static isDownloading, story
 * and queueStory fields are shared with DownloadService and other callers.
 */
package com.jalrino.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.ShowStoryDownloadedActivity;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.htmlcleaner.CleanerTransformations;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagTransformation;
import org.htmlcleaner.XPatherException;

public class DownloadStory {
	String url, mDanhMucPrefix;
	int progress, maxPage;
	DownloadStoryAysn async = null;
	Service context;
	/**
	 * Set only after the story row is stored and the first task is started. It is cleared on
	 * completion, on failure, and when an exception is thrown while starting.
	 */
	public static boolean isDownloading = false;
	/**
	 * Assigned in the constructor, so it changes as soon as a DownloadStory is built, before
	 * download() runs.
	 */
	public static Story story;
	public static ArrayList<Story> queueStory = new ArrayList<>();
	public static int NOTIFICATION_ID = 11223;
	public static int NOTIFICATION_RESULT_ID = 39324;

	NotificationManager mNotificationManager;
	Notification mNotification;
	RemoteViews contentView;
	/**
	 * Matches by name only. TextUtils.equals also treats two null names as equal.
	 */
	public static boolean inWaitingStoryList(Story story) {
		for (Story s : queueStory) {
			if (TextUtils.equals(s.getName(), story.getName()))
				return true;
		}
		return false;
	}

	/**
	 * A second story with the same name as a queued one is ignored.
	 */
	public static void addWaitingStory(Story story) {
		if (!inWaitingStoryList(story)) {
			queueStory.add(story);
		}
	}

	public static void removeWaitingStory(Story story) {
		queueStory.remove(story);
	}

	public static void clearWaitingStoryList() {
		queueStory.clear();
	}

	DbHandler dbHandler;
	long storyId;
	// Characters stripped from the story name before it is used as a file name
	public static final char[] chars = new char[] { '/', '\\', '?', '%', '*',
			'.', ':', '|', '"', '<', '>' };

	/**
	 * Linear scan of chars. It is called once per character of the story name in download().
	 */
	public boolean isContain(char c) {
		boolean result = false;
		for (char ch : chars)
			if (c == ch) {
				result = true;
				break;
			}
		return result;
	}

	public DownloadStory(Service context, Story st, String categoryUrl,
			String danhMucPrefix) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",
				Locale.US);
		Calendar c = Calendar.getInstance();
		this.context = context;
		// The stored story is a copy of st, and its update time is set to now in dd/MM/yyyy HH:mm
		// format.
		story = new Story(st);
		story.setUpdatedTime(dateFormat.format(c.getTime()));
		story.setDanhMucPrefix(danhMucPrefix);
		story.setLinkSource(categoryUrl);
		// The chapter count is stored plus one, and the page count below uses that value. Given
		// 12, the stored count is 13, so maxPage is 13 / 5 = 2, raised to 3 by the remainder 3.
		this.story.setNumOfChapter(String.valueOf(story.getNumOfChater() + 1));
		// The base thread URL. Page numbers are appended to it in each task.
		url = story.getLink();
		// Each page holds 5 chapters
		maxPage = story.getNumOfChater() / 5;
		if (story.getNumOfChater() % 5 != 0)
			maxPage++;
	}

	public boolean download() {
		String tempName = story.getName();
		boolean result = false;
		// After a removal, i is stepped back so the character that moved into slot i is checked
		// too. "A?.B" loses '?' at index 1, leaving "A.B"; index 1 is checked again and '.' is
		// removed, giving "AB".
		for (int i = 0; i < tempName.length(); i++) {
			if (isContain(tempName.charAt(i))) {
				tempName = tempName.substring(0, i)
						+ tempName.substring(i + 1, tempName.length());
				i--;
			}
		}
		this.story.setName(tempName);
		dbHandler = new DbHandler();
		// The file path is the saved directory plus the cleaned name plus ".ttv". If the directory
		// lookup returns an empty string, the path is relative.
		if (!dbHandler.openOrCreateDb(context, MyFileUtils
				.getSavedFileDirectory() + story.getName() + MyFileUtils.SUFFIX)) {
			return result;
		}

		try {
			storyId = dbHandler.insertStory(story);
			// -1 marks a failed insert. The file is closed and the service stops before any task
			// or notification exists.
			if (storyId == -1) {
				dbHandler.closeDb();
				context.stopSelf();
				return result;
			}

			isDownloading = true;
			// progress tracks the page being fetched, starting at page 1.
			progress = 1;

			async = new DownloadStoryAysn();
			// The task runs on a background thread. The notification below is built right after,
			// so it exists before onPostExecute can update it.
			async.execute(progress);
			result = true;
		} catch (Exception e) {
			isDownloading = false;
			story = null;
			dbHandler.closeDb();
			context.stopSelf();
			return result;
		}
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotification = new Notification(R.drawable.ic_download,
				story.getName(), System.currentTimeMillis());
		// The user cannot swipe away the progress notification while the download runs.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		// Tạo đối tượng contentView, với R.layout
		contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);

		// Vì chúng ta không update giao diện mỗi lần như update tốc độ tải
		// nên có thể setImageViewResource ở đây
		contentView.setImageViewResource(R.id.image, R.drawable.ic_download);
		contentView.setTextViewText(R.id.title, story.getName());
		// The first page shows as "1/maxPage", the same text onPostExecute writes for later pages.
		contentView.setTextViewText(R.id.tv_progress, 1 + "/" + maxPage);
		contentView.setProgressBar(R.id.progbar, maxPage, 1, false);

		// Gắn group đối tượng contentView vào notification

		mNotification.contentView = contentView;
		Intent notificationIntent = new Intent(context,
				ShowStoryDownloadedActivity.class);
		notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
				story.getName());
		// Request code 0 with FLAG_UPDATE_CURRENT, as in the finish and fail notifications, so
		// each new PendingIntent replaces the name extra of the earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		context.startForeground(NOTIFICATION_ID, mNotification);
		return result;
	}

	public int getProgress() {
		return progress;
	}

	public int getMaxPage() {
		return maxPage;
	}

	public class DownloadStoryAysn extends
			AsyncTask<Integer, Void, ArrayList<Chapter>> {
		/**
		 * The page this task fetched. onPostExecute compares it with maxPage to decide whether to
		 * continue.
		 */
		int page;

		@Override
		protected ArrayList<Chapter> doInBackground(Integer... params) {
			// Exactly one page number is expected. Anything else returns null, which onPostExecute
			// treats as a failure.
			if (params.length != 1) {
				return null;
			}
			page = params[0];
			ArrayList<Chapter> result = new ArrayList<Chapter>();
			try {
				HtmlCleaner cleaner = new HtmlCleaner();
				CleanerTransformations trans = new CleanerTransformations();
				TagTransformation tabFont = new TagTransformation("font");
				// font, b and i tags are dropped. span tags are kept but lose their attributes,
				// since preserveSourceAttributes is false.
				TagTransformation tabSpan = new TagTransformation("span",
						"span", false);
				TagTransformation tabB = new TagTransformation("b");
				TagTransformation tabI = new TagTransformation("i");
				trans.addTransformation(tabFont);
				trans.addTransformation(tabSpan);
				trans.addTransformation(tabB);
				trans.addTransformation(tabI);
				cleaner.getProperties().setCleanerTransformations(trans);
				// "&page=" is appended directly, so url must already carry a query string.
				TagNode root = cleaner.clean(new URL(DownloadStory.this.url
						+ "&page=" + page));
				// Post counters and quote blocks are paired by index, so arrNumPage needs at least
				// as many entries as blockquotes. The chapter number is the text after '#', or empty
				// when the text does not split into exactly two parts.
				Object[] arrNumPage = root
						.evaluateXPath("//ol[@id='posts']/li/div/div/span/a[@class='postcounter']");
				Object[] blockquotes = root
						.evaluateXPath("//ol[@id='posts']/li/div/div/div[@class='content']/div/blockquote");

				if (blockquotes.length != 0)
					for (int j = 0; j < blockquotes.length; j++) {
						String chapterNumber = "";
						ArrayList<ChapterContent> chapterContent = new ArrayList<ChapterContent>();
						String[] arrTemp = (((TagNode) arrNumPage[j])
								.getText().toString()).split("#");
						if (arrTemp.length == 2)
							chapterNumber = arrTemp[1];

						TagNode tempNode = (TagNode) blockquotes[j];
						// Input elements and hidden blocks are paired by index. They are used only
						// when there is at least one input and the two counts are equal.
						TagNode[] buttonNode = tempNode.getElementsByName(
								"input", true);
						TagNode[] contentNode = tempNode
								.getElementsByAttValue("style",
										"display: none;", true, true);

						if (buttonNode.length != 0
								&& contentNode.length == buttonNode.length) {

							for (int i = 0; i < buttonNode.length; i++) {

								String buttonValue = buttonNode[i]
										.getAttributeByName("value");
								// Removes the input's grandparent from the tree so it does not
								// appear in the title HTML read after the loop.
								buttonNode[i].getParent().getParent()
										.removeFromTree();
								String content = cleaner
										.getInnerHtml(contentNode[i]);
								chapterContent.add(new ChapterContent(buttonValue,
										content));
							}

						}

						// Whatever remains in the blockquote after those removals becomes the
						// chapter title.
						String title = cleaner.getInnerHtml(tempNode);
						result.add(new Chapter(chapterNumber, title,
								chapterContent));

					}
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (XPatherException e) {
				return null;
			}

			for (Chapter chapter : result) {
				// A failed chapter insert fails the page; onPostExecute keeps the pages stored
				// earlier.
				if (dbHandler.insertChapter(storyId, chapter) == -1)
					return null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Chapter> result) {
			super.onPostExecute(result);
			if (result != null) {
				// progress and page move together. With maxPage 3, page 1 starts page 2 and page 2
				// starts page 3. Page 3 then takes the finish branch, where progress becomes 4.
				if (page < maxPage) {
					progress++;
					async = new DownloadStoryAysn();
					async.execute(++page);
					// The same RemoteViews is updated and re-posted under NOTIFICATION_ID, which
					// refreshes the shown progress.
					contentView.setProgressBar(R.id.progbar, maxPage, progress,
							false);
					contentView.setTextViewText(R.id.tv_progress, progress
							+ "/" + maxPage);
					mNotification.contentView = contentView;
					context.startForeground(NOTIFICATION_ID, mNotification);
				} else if (page == maxPage) {
					progress++;
					dbHandler.closeDb();
					// This must run before story is cleared, because the notification reads
					// story.getName().
					showFinishNotification();
					isDownloading = false;
					story = null;
					context.stopForeground(true);
					context.stopSelf();
				}

			} else {
				// progress - 1 pages were stored in full before the failure, at five chapters
				// each. A failure on page 3 gives 10. If nothing was stored, the database file is
				// deleted instead of kept.
				int numPage = (progress - 1) * 5;
				if (numPage == 0) {
					dbHandler.deleteDb();

				} else {

					dbHandler.closeDb();
				}
				// Called before story is set to null, since it reads the story name.
				showFailNotification();

				isDownloading = false;
				story = null;
				context.stopForeground(true);
				context.stopSelf();
			}
		}

		private void showFinishNotification() {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);
			mBuilder.setContentTitle("T\u1ea3i xu\u1ed1ng th\u00e0nh c\u00f4ng !");
			mBuilder.setContentText(story.getName());
			mBuilder.setSmallIcon(R.drawable.ic_download_finish);
			Intent notificationIntent = new Intent(context,
					ShowStoryDownloadedActivity.class);
			notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
					story.getName());

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);

			Notification notifi = mBuilder.build();
			notifi.defaults |= Notification.DEFAULT_LIGHTS;
			notifi.defaults |= Notification.DEFAULT_VIBRATE;

			// Finish and failure notifications share one ID, so a later result replaces the
			// earlier one. Auto-cancel removes it when tapped.
			mNotificationManager.notify(NOTIFICATION_RESULT_ID, notifi);
		}

		private void showFailNotification() {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);
			// The same count as in onPostExecute. Zero selects one title, and any other value
			// selects a second title that includes the count.
			int numPage = (progress - 1) * 5;
			if (numPage == 0)
				mBuilder.setContentTitle("T\u1ea3i xu\u1ed1ng th\u1ea5t b\u1ea1i!");

			else
				mBuilder.setContentTitle("T\u1ea3i \u0111\u01b0\u1ee3c: "
						+ numPage + " Trang");
			mBuilder.setContentText(story.getName());
			mBuilder.setSmallIcon(R.drawable.ic_download_error);
			Intent notificationIntent = new Intent(context,
					ShowStoryDownloadedActivity.class);
			notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
					story.getName());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			Notification notifi = mBuilder.build();
			notifi.defaults |= Notification.DEFAULT_LIGHTS;
			notifi.defaults |= Notification.DEFAULT_VIBRATE;

			mNotificationManager.notify(NOTIFICATION_RESULT_ID, notifi);

		}

	}

}
