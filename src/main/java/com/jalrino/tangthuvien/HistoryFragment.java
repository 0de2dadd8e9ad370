/*
 * Lists the saved reading history, lets the user clear it, and opens a tapped entry in a reader.
 * On every start a background task reads all records from Database, shows a progress layout while
 * it runs, then shows either the list or an empty layout. The options-menu delete action asks for
 * confirmation and then clears the table on a second background task. Both tasks update the shared
 * mHistories list on the UI thread and then notify mAdapter, which draws from that same list.
 * onStop cancels the load task.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.adapters.HistoryDataAdapter;
import com.jalrino.data.HistoryData;
import com.jalrino.database.Database;

import java.util.ArrayList;

public class HistoryFragment extends SherlockFragment{
	
	ArrayList<HistoryData> mHistories;
	HistoryDataAdapter mAdapter;
	ListView mListView;
	
	RelativeLayout mContentEmpty,mContentProBar;
	
	LoadHistoryAsync async;
	
	/**
	 * The list and its adapter are built once per fragment instance, before any view exists. The
	 * tasks later clear and refill this same list instance rather than replacing it, so the
	 * adapter keeps seeing the current data.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		mHistories = new ArrayList<HistoryData>();
		mAdapter = new HistoryDataAdapter(getActivity(), R.layout.item_historydata,mHistories);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history, container, false);
		mListView = (ListView) v.findViewById(R.id.list_historydata);
		mContentEmpty = (RelativeLayout)v.findViewById(R.id.layout_empty);
		mContentProBar = (RelativeLayout)v.findViewById(R.id.layout_probar);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(ltnItemClick);
		return v;
	}
	
	@SuppressLint("NewApi")
	public void onStart() {
		super.onStart();
		// A fresh task is made on each start because an AsyncTask instance can only be executed
		// once.
		async = new LoadHistoryAsync();
		// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor.
		// The thread pool lets this load run alongside other AsyncTasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			async.execute();
	}
	
	public void onStop(){
		super.onStop();
		// After cancel, AsyncTask skips onPostExecute, so a load that finishes after the fragment
		// stops does not touch its views.
		if(async !=null)
			async.cancel(true);
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			// The confirmation appears only when there is something to delete. With an empty list
			// the item does nothing here.
			if(mHistories.size()!=0){
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage("Xóa tất cã lịch sử ?");
			dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			// Only this button's listener starts the deletion. The other button's listener is
			// empty and just closes the dialog.
			dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new deleteHistoryAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new deleteHistoryAsync().execute();
				}
			});
			dialog.create().show();
			}
			break;

		default:
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class LoadHistoryAsync extends AsyncTask<Void, Void, ArrayList<HistoryData>> {
		
		@Override
		protected void onPreExecute() {
			// Until the read finishes, only the progress layout is visible. Both the list and the
			// empty layout are hidden.
			mContentProBar.setVisibility(View.VISIBLE);
			mContentEmpty.setVisibility(View.INVISIBLE);
			hideContent();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HistoryData> doInBackground(Void... params) {
			// This runs off the UI thread and opens and closes its own Database on each run.
			Database dbHistory = new Database(getActivity());
			ArrayList<HistoryData> histories = dbHistory.getAllHistory();
			dbHistory.closeDb();
			return histories;
		}

		@Override
		protected void onPostExecute(ArrayList<HistoryData> result) {
			super.onPostExecute(result);
			mContentProBar.setVisibility(View.INVISIBLE);
			// A null result keeps whatever the list already held and shows an error toast instead.
			if (result != null) {
				mHistories.clear();
				mHistories.addAll(result);
				mAdapter.notifyDataSetChanged();
				// When zero records come back, the list stays hidden from onPreExecute and the
				// empty layout is shown in its place.
				if(result.size() == 0)
					mContentEmpty.setVisibility(View.VISIBLE);
				else
					showContent();
			} else 
				Toast.makeText(getActivity(), "Lỗi truy xuất cơ sở dữ liệu !", Toast.LENGTH_SHORT).show();
		}
	};
	
	private class deleteHistoryAsync extends AsyncTask<Void, Void, Boolean> {
		
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and not cancelable, so it blocks the screen until
			// onPostExecute closes it.
			dialog = ProgressDialog.show(HistoryFragment.this.getActivity(), null, "Đang xóa...", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Database dbHistory = new Database(getActivity());
			long rows = dbHistory.deleteAllHistory();
			dbHistory.closeDb();
			// Returns true only when at least one row was removed. With zero rows removed the
			// displayed list is left as it is.
			return rows!=0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (result) {
				// The database is not read again after deletion. The local list is simply cleared
				// to match the emptied table.
				mHistories.clear();
				mAdapter.notifyDataSetChanged();
				mContentEmpty.setVisibility(View.VISIBLE);
			}	
		}
	};
	
	private AdapterView.OnItemClickListener ltnItemClick  = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// pos indexes mHistories directly, since that list is what the adapter draws.
			HistoryData history = mHistories.get(pos);
			// A value of 1 opens the online reader with the full set of extras. Any other value
			// opens the downloaded-story reader with only the name and last chapter.
			if(history.getIsOnline() == 1){
				Intent i = new Intent(getActivity(), ShowStoryOnlineActivity.class);
				i.putExtra(PageNavigationDialog.MAX_CHAPTERNUMBER,history.getMaxChapter());
				i.putExtra(ShowStoryOnlineActivity.URL,history.getLink());
				i.putExtra(ShowStoryOnlineActivity.NAME,history.getName());
				i.putExtra(ShowStoryOnlineActivity.IMAGE,history.getImage());
				i.putExtra(ShowStoryOnlineActivity.IMAGEID,history.getImageId());
				i.putExtra(ShowStoryOnlineActivity.CURRENTCHAPTER,history.getPreChapterNumber());
				i.putExtra(ShowStoryOnlineActivity.DANHMUCPREFIX,history.getDanhMucPrefix());
				i.putExtra(ShowStoryOnlineActivity.LINKSOURCE,history.getLinkSource());
				startActivity(i);
			}
			else{
				Intent i = new Intent(getActivity(), ShowStoryDownloadedActivity.class);
				i.putExtra(ShowStoryDownloadedActivity.NAME,history.getName());
				i.putExtra(ShowStoryDownloadedActivity.CURRENTCHAPTER,history.getPreChapterNumber());
				startActivity(i);
			}
		}
	};
	
	private void showContent(){
		mListView.setVisibility(View.VISIBLE);
	}
	
	private void hideContent(){
		mListView.setVisibility(View.INVISIBLE);
	}
}
