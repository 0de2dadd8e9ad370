/*
 * Checks a story's web thread for new chapters from inside a Service and saves them in the story's
 * local database, while a foreground progress notification is shown. update() opens the database,
 * posts the notification and starts UpdateStoryAysn on the page expected to hold the last stored
 * chapter; that task also reads the thread's total page count. Each finished task, on the main
 * thread, either starts a DownloadStoryAysn for the next page or ends the run. The tasks share the
 * counters, database handle and notification through fields of the enclosing instance, and each
 * task starts the next only when it finishes. Every ending path posts a result notification,
 * closes the database, clears the static story and stops the service.
 */
package com.jalrino.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.tangthuvien.HomeActivity;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.ShowStoryDownloadedActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.htmlcleaner.CleanerTransformations;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagTransformation;
import org.htmlcleaner.XPatherException;

public class UpdateStory {
	/**
	 * Static, so the story being updated can be read without a reference to this instance; each
	 * constructor call replaces it and every ending path sets it back to null.
	 */
	public static Story story;
	/**
	 * Set true once update() has started the first task, and reset to false on both the finish
	 * path and the failure path.
	 */
	public static boolean isUpdating = false;
	Service context;
	Notification mNotification;
	NotificationManager mNotificationManager;
	String url, mDanhMucPrefix;
	UpdateStoryAysn async = null;
	long storyId;
	/**
	 * newMaxPage stays 0 until a parsed page has a pagination control, so with no such control the
	 * run ends after the first page.
	 */
	int maxChapter, newMaxPage;
	/**
	 * The progress and result notifications use different IDs, so the result stays visible after
	 * stopForeground(true) removes the progress one.
	 */
	public static int NOTIFICATION_ID = 1323, NOTIFICATION_RESULT_ID = 8973;
	RemoteViews contentView;

	public static final String suffixChapter = " Trang";
	/**
	 * Counts chapters inserted by both task types; it drives the progress text and the result
	 * titles.
	 */
	int countNewChapter;

	DbHandler dbHandler;
	public static final int numChaptersOfPage = 5;
	int maxPage;

	/**
	 * Highest chapter number seen so far, starting from the count already saved on the story; it
	 * only grows.
	 */
	int mMaxChapter;

	public UpdateStory(Service context, Story story, int _maxChapter) {
		super();
		this.story = story;
		this.context = context;
		this.url = story.getLink();
		maxChapter = _maxChapter;
		// Page of the thread holding the last stored chapter, at five posts per page: a maxChapter
		// of 12 gives 12 / 5 + 1 = 3, and 0 gives page 1.
		maxPage = maxChapter / numChaptersOfPage + 1;
		storyId = story.getId();
		this.countNewChapter = 0;
		mMaxChapter = story.getNumOfChater();
	}

	/**
	 * Returns false only when the database cannot be opened, and then posts nothing and starts no
	 * task; otherwise it returns at once while the download runs on the task.
	 */
	public boolean update() {
		dbHandler = new DbHandler();
		// The database file is named after the story, with the ".ttv" extension, in the
		// saved-files directory.
		if (!dbHandler.openOrCreateDb(context, MyFileUtils
				.getSavedFileDirectory()
				+ this.story.getName()
				+ ".ttv"))
			return false;
		mNotificationManager = (NotificationManager) context
				.getSystemService(context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.icon_refresh,
				story.getName(), System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_NO_CLEAR; // Do not clear
															// the
															// notification
		contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		contentView.setImageViewResource(R.id.image, R.drawable.icon_refresh);
		contentView.setTextViewText(R.id.title, story.getName());
		contentView.setTextViewText(R.id.tv_progress,
				countNewChapter + suffixChapter);
		// Indeterminate bar whose maximum is the starting page, since the total page count is not
		// known until the first page is parsed.
		contentView.setProgressBar(R.id.progbar, maxPage, 1,
				true);

		// Tapping the delete button opens HomeActivity with a do_action extra of "destroy".
		Intent buttonIntent = new Intent(context, HomeActivity.class);
		buttonIntent.putExtra("do_action", "destroy");
		contentView.setOnClickPendingIntent(R.id.btn_delete,
				PendingIntent.getActivity(context, 0, buttonIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		mNotification.contentView = contentView;
		/* Set destination class */
		Intent notificationIntent = new Intent(context,
				ShowStoryDownloadedActivity.class);
		notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
				story.getName());
		// Tapping the notification opens the downloaded-story screen at the chapter count the
		// update started from.
		notificationIntent.putExtra(ShowStoryDownloadedActivity.CURRENTCHAPTER,
				maxChapter);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		// Foreground status keeps the service running during the download; the same ID is reused
		// later to refresh the progress.
		context.startForeground(NOTIFICATION_ID, mNotification);
		isUpdating = true;
		async = new UpdateStoryAysn();
		async.execute(maxPage);
		return true;
	}

	public class UpdateStoryAysn extends
			AsyncTask<Integer, Void, ArrayList<Chapter>> {
		int page;

		@Override
		protected ArrayList<Chapter> doInBackground(Integer... params) {
			// A wrong argument count returns null, which onPostExecute handles as a failure.
			if (params.length != 1)
				return null;
			page = params[0];
			ArrayList<Chapter> result = new ArrayList<Chapter>();
			try {
				// Create a parser
				HtmlCleaner cleaner = new HtmlCleaner();
				// Create transformations to remove <font>, <b> and <i> tags
				// and strip the attributes of <span>
				CleanerTransformations trans = new CleanerTransformations();
				TagTransformation tabFont = new TagTransformation("font");
				TagTransformation tabSpan = new TagTransformation("span", "span",
						false);
				TagTransformation tabB = new TagTransformation("b");
				TagTransformation tabI = new TagTransformation("i");
				trans.addTransformation(tabFont);
				trans.addTransformation(tabSpan);
				trans.addTransformation(tabB);
				trans.addTransformation(tabI);
				cleaner.getProperties().setCleanerTransformations(trans);
				// Fetches and parses the requested page; network and XPath errors reach the catch
				// blocks below, which return null.
				TagNode node = cleaner.clean(new URL(url + "&page=" + page));
				// Post counters and content blocks are matched by index in the loop below, so the
				// j-th counter is taken as the number of the j-th block.
				Object[] arrNumPage = node
						.evaluateXPath("//ol[@id='posts']/li/div/div/span/a[@class='postcounter']");
				Object[] contentBlocks = node
						.evaluateXPath("//ol[@id='posts']/li/div/div/div[@class='content']/div/blockquote");
				// Read the total page count from the pagination control
				Object[] getPage = node
						.evaluateXPath("//div[@id='pagination_top']/form/span/a[@class='popupctrl']");
				// The pagination text is split on the word "của" and the trimmed part after it is
				// parsed as the total, so "Trang 3 của 12" gives 12; any other number of parts
				// ends the task with null.
				if (getPage.length != 0) {
					String[] tempArr = ((TagNode) getPage[0]).getText()
							.toString().split("của");
					if (tempArr.length != 2)
						return null;
					newMaxPage = Integer.parseInt(tempArr[1].trim());
				}
				// A page with no content blocks yields an empty list, which counts as success and
				// inserts nothing.
				if (contentBlocks.length == 0)
					return result;
				for (int j = 0; j < contentBlocks.length; j++) {
					String chapterNumber = "";
					ArrayList<ChapterContent> chapterContent = new ArrayList<ChapterContent>();
					// A counter text such as "#15" splits into two parts and gives "15"; text
					// without exactly one '#' leaves the chapter number empty.
					String[] arrTemp = ((TagNode) arrNumPage[j]).getText()
							.toString().split("#");
					if (arrTemp.length == 2)
						chapterNumber = arrTemp[1];
					TagNode subNode = (TagNode) contentBlocks[j];
					TagNode[] tmpButtonNode = subNode.getElementsByName(
							"input", true);
					TagNode[] tmpContentNode = subNode.getElementsByAttValue(
							"style", "display: none;", true, true);
					// Hidden sections are paired with input buttons by position, and only when
					// both counts match and are not zero; otherwise the block is stored without
					// separate sections.
					if (tmpButtonNode.length != 0
							&& tmpContentNode.length == tmpButtonNode.length) {
						for (int i = 0; i < tmpButtonNode.length; i++) {
							String button = tmpButtonNode[i]
									.getAttributeByName("value");
							// The button's grandparent is detached from the tree, so that markup
							// is left out of the rawChapter taken below.
							tmpButtonNode[i].getParent().getParent()
									.removeFromTree();
							String content = cleaner
									.getInnerHtml(tmpContentNode[i]);
							ChapterContent chapterContentTmp = new ChapterContent(
									button, content);
							chapterContent.add(chapterContentTmp);
						}
					}
					// Read after the removals above, so it holds the block without the detached
					// button wrappers.
					String rawChapter = cleaner.getInnerHtml(subNode);

					Chapter chapter = new Chapter(chapterNumber, rawChapter,
							chapterContent);
					result.add(chapter);
				}
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (XPatherException e) {
				return null;
			}
			for (Chapter chapter : result) {
				// Chapters at or below the count the update started from are already stored and
				// are skipped, so re-reading the last known page does not insert them again.
				if (chapter.getChapter() <= maxChapter)
					continue;
				// A failed insert reports failure and keeps the chapters stored before it.
				if (dbHandler.insertChapter(storyId, chapter) == -1)
					return null;
				countNewChapter++;
				if (chapter.getChapter() > mMaxChapter)
					mMaxChapter = chapter.getChapter();
			}
			// Writing the new count here, on the background thread, keeps it saved even if a later
			// page fails.
			if (story.getNumOfChater() < mMaxChapter) {
				story.setNumOfChapter(String.valueOf(mMaxChapter));
				dbHandler.updateStory(story);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Chapter> result) {
			super.onPostExecute(result);
			if (result != null) {
				// While the current page is below the total read from the first page, the next
				// page goes to a DownloadStoryAysn and the progress is refreshed by calling
				// startForeground again with the same ID.
				if (maxPage < newMaxPage) {
					maxPage++;
					new DownloadStoryAysn().execute(maxPage);
					contentView.setProgressBar(R.id.progbar, maxPage, maxPage,
							true);
					contentView.setTextViewText(R.id.tv_progress,
							countNewChapter + suffixChapter);
					mNotification.contentView = contentView;
					context.startForeground(NOTIFICATION_ID, mNotification);
				} else {
					// The result notification reads story, so it has to be posted before story is
					// set to null below.
					showFinishNotification();
					// Repeats the background check; it writes only when the story is still behind
					// mMaxChapter.
					if (story.getNumOfChater() < mMaxChapter) {
						story.setNumOfChapter(String.valueOf(mMaxChapter));
						dbHandler.updateStory(story);
					}
					dbHandler.closeDb();
					story = null;
					isUpdating = false;
					// stopForeground(true) removes the progress notification, then stopSelf ends
					// the service.
					context.stopForeground(true);
					context.stopSelf();
				}
			} else {
				// Chapters inserted before the failure stay in the database; the failure notice
				// reports their count when it is not zero.
				showFailNotification();
				if (story.getNumOfChater() < mMaxChapter) {
					story.setNumOfChapter(String.valueOf(mMaxChapter));
					dbHandler.updateStory(story);
				}
				dbHandler.closeDb();
				story = null;
				isUpdating = false;
				context.stopForeground(true);
				context.stopSelf();
			}
		}
	}

	/**
	 * Handles every page after the first: it parses the page the same way but does not read the
	 * pagination, so the total page count stays as the first page reported, and it inserts each
	 * chapter found without comparing against maxChapter.
	 */
	public class DownloadStoryAysn extends
			AsyncTask<Integer, Void, ArrayList<Chapter>> {
		int page;

		@Override
		protected ArrayList<Chapter> doInBackground(Integer... params) {
			if (params.length != 1)
				return null;
			page = params[0];
			ArrayList<Chapter> result = new ArrayList<Chapter>();
			try {
				// Create a parser
				HtmlCleaner cleaner = new HtmlCleaner();
				// Create transformations to remove <font>, <b> and <i> tags
				// and strip the attributes of <span>
				CleanerTransformations trans = new CleanerTransformations();
				TagTransformation tabFont = new TagTransformation("font");
				TagTransformation tabSpan = new TagTransformation("span", "span",
						false);
				TagTransformation tabB = new TagTransformation("b");
				TagTransformation tabI = new TagTransformation("i");
				trans.addTransformation(tabFont);
				trans.addTransformation(tabSpan);
				trans.addTransformation(tabB);
				trans.addTransformation(tabI);
				cleaner.getProperties().setCleanerTransformations(trans);
				TagNode node = cleaner.clean(new URL(url + "&page=" + page));
				Object[] arrNumPage = node
						.evaluateXPath("//ol[@id='posts']/li/div/div/span/a[@class='postcounter']");
				Object[] contentBlocks = node
						.evaluateXPath("//ol[@id='posts']/li/div/div/div[@class='content']/div/blockquote");
				if (contentBlocks.length == 0)
					return result;
				for (int j = 0; j < contentBlocks.length; j++) {
					String chapterNumber = "";
					ArrayList<ChapterContent> chapterContent = new ArrayList<ChapterContent>();
					String[] arrTemp = ((TagNode) arrNumPage[j]).getText()
							.toString().split("#");
					if (arrTemp.length == 2)
						chapterNumber = arrTemp[1];
					TagNode subNode = (TagNode) contentBlocks[j];
					TagNode[] tmpButtonNode = subNode.getElementsByName(
							"input", true);
					TagNode[] tmpContentNode = subNode.getElementsByAttValue(
							"style", "display: none;", true, true);
					if (tmpButtonNode.length != 0
							&& tmpContentNode.length == tmpButtonNode.length) {
						for (int i = 0; i < tmpButtonNode.length; i++) {
							String button = tmpButtonNode[i]
									.getAttributeByName("value");
							tmpButtonNode[i].getParent().getParent()
									.removeFromTree();
							String content = cleaner
									.getInnerHtml(tmpContentNode[i]);
							ChapterContent chapterContentTmp = new ChapterContent(
									button, content);
							chapterContent.add(chapterContentTmp);
						}
					}
					String rawChapter = cleaner.getInnerHtml(subNode);

					Chapter chapter = new Chapter(chapterNumber, rawChapter,
							chapterContent);
					result.add(chapter);
				}
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (XPatherException e) {
				return null;
			}
			// Each chapter on the page is inserted; a -1 from the database ends the chain through
			// the failure path.
			for (Chapter chapter : result) {
				if (dbHandler.insertChapter(storyId, chapter) == -1)
					return null;
				countNewChapter++;
				if (chapter.getChapter() > mMaxChapter)
					mMaxChapter = chapter.getChapter();
			}
			if (story.getNumOfChater() < mMaxChapter) {
				story.setNumOfChapter(String.valueOf(mMaxChapter));
				dbHandler.updateStory(story);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Chapter> result) {
			super.onPostExecute(result);
			if (result != null) {
				// Chains itself: each finished page starts the next until maxPage reaches
				// newMaxPage, so pages are fetched one after another.
				if (maxPage < newMaxPage) {
					maxPage++;
					new DownloadStoryAysn().execute(maxPage);
					contentView.setProgressBar(R.id.progbar, maxPage, maxPage,
							true);
					contentView.setTextViewText(R.id.tv_progress,
							countNewChapter + suffixChapter);
					mNotification.contentView = contentView;
					context.startForeground(NOTIFICATION_ID, mNotification);
				} else {
					showFinishNotification();
					if (story.getNumOfChater() < mMaxChapter) {
						story.setNumOfChapter(String.valueOf(mMaxChapter));
						dbHandler.updateStory(story);
					}
					dbHandler.closeDb();
					story = null;
					isUpdating = false;
					context.stopForeground(true);
					context.stopSelf();
				}
			} else {
				showFailNotification();
				if (story.getNumOfChater() < mMaxChapter) {
					story.setNumOfChapter(String.valueOf(mMaxChapter));
					dbHandler.updateStory(story);
				}
				dbHandler.closeDb();
				story = null;
				isUpdating = false;
				context.stopForeground(true);
				context.stopSelf();
			}
		}
	}

	/**
	 * Posts an auto-cancelling result notice after a completed run, titled with the number of new
	 * chapters or, when there are none, a no-new-chapters message; tapping it opens the
	 * downloaded-story screen.
	 */
	private void showFinishNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		if (countNewChapter == 0)
			mBuilder.setContentTitle("Chưa có chương mới!");
		else
			mBuilder.setContentTitle("Cập nhật được : " + countNewChapter
					+ suffixChapter);
		mBuilder.setContentText(story.getName());
		mBuilder.setSmallIcon(R.drawable.ic_action_refresh_light_finish);
		Intent notificationIntent = new Intent(context,
				ShowStoryDownloadedActivity.class);
		notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
				story.getName());
		notificationIntent.putExtra(ShowStoryDownloadedActivity.CURRENTCHAPTER,
				maxChapter);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		Notification notification = mBuilder.build();
		// Lights and vibration are added on top of the defaults the builder set.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotificationManager.notify(NOTIFICATION_RESULT_ID, notification);
	}

	/**
	 * Works like showFinishNotification but with an error icon, and uses a failure title only when
	 * nothing was stored; when chapters were stored before the error, the title reports their
	 * count.
	 */
	private void showFailNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		if (countNewChapter == 0)
			mBuilder.setContentTitle("Cập nhật thất bại!");
		else
			mBuilder.setContentTitle("Cập nhật được : " + countNewChapter
					+ suffixChapter);
		mBuilder.setContentText(story.getName());
		mBuilder.setSmallIcon(R.drawable.ic_action_refresh_light_error);
		Intent notificationIntent = new Intent(context,
				ShowStoryDownloadedActivity.class);
		notificationIntent.putExtra(ShowStoryDownloadedActivity.NAME,
				story.getName());
		notificationIntent.putExtra(ShowStoryDownloadedActivity.CURRENTCHAPTER,
				maxChapter);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		Notification notification = mBuilder.build();
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotificationManager.notify(NOTIFICATION_RESULT_ID, notification);
	}
}
