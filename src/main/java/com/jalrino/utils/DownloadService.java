/*
 * A service that is both started and bound. A start command rebuilds a Story from the intent's
 * bundle and hands it to a new DownloadStory, which does the download. Bound clients query it
 * through a Messenger: CANUPDATE asks whether a named story differs from the one now downloading,
 * and ISDOWNLOAD asks whether any download is running. Both read the static fields of
 * DownloadStory. Each reply echoes the caller's DATA_POSITION so the client can match it to the
 * item it asked about.
 */
package com.jalrino.utils;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalrino.data.Story;

public class DownloadService extends Service {
	public final static String BUNDLE_STORY = "BUNDLE_STORY";
	public static final String DANHMUC_PREFIX = "DANHMUCPREFIX";
	public static final String CATEGORY_URL = "CATEGORYURL";
	public static final String DATA_CAN_UPDATE = "DATA_CAN_UPDATE";
	public static final String DATA_DOWNLOAD = "DOWNLOAD";
	public static final int ISDOWNLOAD = 321;
	public static final int CANUPDATE = 1246;
	public static final String DATA_NAME = "NAME";
	public static final String DATA_POSITION = "POSITION";
	/**
	 * Its binder is handed to clients in onBind, so every bound client talks to the same handler.
	 */
	private Messenger messager = new Messenger(new DownloadHandler());
	String danhMucPrefix, categoryUrl;
	Story story;

	@SuppressLint("HandlerLeak")
	private class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CANUPDATE:
				String tempName = msg.getData().getString(DATA_NAME);
				Message tempMsg = Message.obtain(null, CANUPDATE);
				Bundle bundle = new Bundle();
				bundle.putInt(DATA_POSITION, msg.getData().getInt(DATA_POSITION));
				// The reply is true when nothing is downloading or the names differ, ignoring
				// case. The active name has file-name characters stripped, so a request for "A?B"
				// while "AB" downloads answers true.
				if (DownloadStory.story != null
						&& DownloadStory.story.getName().equalsIgnoreCase(
								tempName))
					bundle.putBoolean(DATA_CAN_UPDATE, false);
				else
					bundle.putBoolean(DATA_CAN_UPDATE, true);
				tempMsg.setData(bundle);
				try {
					// The caller must set msg.replyTo. A null value throws here, and only
					// RemoteException is caught.
					msg.replyTo.send(tempMsg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				break;
			case ISDOWNLOAD:
				Message tempMessage = Message.obtain(null, ISDOWNLOAD);
				Bundle tempBundle = new Bundle();
				tempBundle.putBoolean(DATA_DOWNLOAD,
						DownloadStory.isDownloading);
				tempBundle.putInt(DATA_POSITION, msg.getData().getInt(
						DATA_POSITION));
				tempMessage.setData(tempBundle);
				try {
					msg.replyTo.send(tempMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messager.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		danhMucPrefix = intent.getStringExtra(DANHMUC_PREFIX);
		categoryUrl = intent.getStringExtra(CATEGORY_URL);
		// The keys below must match those the sender used to fill the bundle. A key that is absent
		// leaves the default value (null, 0 or false) in the Story.
		Bundle bundle = intent.getBundleExtra(BUNDLE_STORY);
		story = new Story();
		story.setId(bundle.getLong("ID"));
		story.setImageId(bundle.getInt("IMAGE_ID"));
		story.setImageName(bundle.getString("IMAGE_NAME"));
		story.setName(bundle.getString("NAME"));
		story.setNumOfChapter(bundle.getString("NUM_OF_CHAPTER"));
		story.setLink(bundle.getString("LINK"));
		story.setUpdatedTime(bundle.getString("UPDATED_TIME"));
		story.setLinkSource(bundle.getString("LINK_SOURCE"));
		story.setNominated(bundle.getBoolean("IS_NOMINATED"));
		story.setDanhMucPrefix(bundle.getString("DANHMUC_PREFIX"));
		// Each start replaces DownloadStory's static story, even while an earlier download's tasks
		// are still running.
		new DownloadStory(this, story, categoryUrl, danhMucPrefix).download();
		// Not sticky, so a service killed mid-download is not restarted with a null intent.
		return START_NOT_STICKY;
	}
}
