/*
 * Runs a story update in the background and lets bound clients ask whether an update is in
 * progress. Starting the service rebuilds a Story from the intent's bundle and passes it, together
 * with the maximum chapter number, to UpdateStory. Binding returns a Messenger, and each ISUPDATE
 * message is answered with UpdateStory's updating flag.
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

public class UpdateService extends Service{
	public static final int ISUPDATE = 123;
	private Messenger mMessenger = new Messenger(new UpdateHandler());
	public static final String MAXCHAPTER = "MAXCHAPTER";
	public static final String BUNDLE_STORY = "BUNDLESTORY";
	public static final String DATA_UPDATE = "DATAUPDATE";
	public static final String DATA_POSITION = "DATAPOSITION";
	int maxChapter;
	Story story;
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	/**
	 * Replies through msg.replyTo, so a client must set it to get an answer.
	 */
	@SuppressLint("HandlerLeak")
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ISUPDATE:
				Message tempMsg = Message.obtain(null, ISUPDATE);
				Bundle dataBundle = new Bundle();
				dataBundle.putBoolean(DATA_UPDATE, UpdateStory.isUpdating);
				// Sends the caller's list position back unchanged, so the client can match the
				// reply to its own request; the literal key equals DATA_POSITION.
				dataBundle.putInt(DATA_POSITION, msg.getData().getInt("DATAPOSITION"));
				tempMsg.setData(dataBundle);
				try {
					msg.replyTo.send(tempMsg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Falls back to 0 when the extra is missing.
		maxChapter = intent.getIntExtra(MAXCHAPTER, 0);
		// The bundle keys read below must match the ones the starting component puts into
		// BUNDLE_STORY.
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
		
		new UpdateStory(this, story, maxChapter).update();
		// The system will not restart the service on its own if it is killed after this returns.
		return START_NOT_STICKY;
	}

}
