/*
 * Lists the stories saved on the device and, on request, checks with two bound services before
 * offering to update a story. onCreate binds DownloadService and UpdateService and keeps a
 * Messenger for each once it connects. onStart reloads the saved list on a background task, and
 * onStop cancels it. An update runs as a message chain: download() asks DownloadService whether
 * the story is free, a true reply calls update(), and UpdateService's reply leads to a confirm
 * dialog that starts UpdateService with the story's data.
 */
package com.jalrino.tangthuvien;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalrino.adapters.StoryDownloadedAdapter;
import com.jalrino.data.Chapter;
import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.utils.DownloadService;
import com.jalrino.utils.MyFileUtils;
import com.jalrino.utils.UpdateService;

import java.util.ArrayList;

public class DownloadedFragment extends SherlockFragment
{
    boolean isCreated = false;
    RelativeLayout mContentProBar, mContentEmpty;
    ListView mListView;
    StoryDownloadedAdapter mAdapter;
    ArrayList<Story> stories;
    LoadStoryDownloadedAsync async;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter holds this same list instance, so later loads must refill it in place rather
        // than replace it.
        stories = new ArrayList<Story>();
        mAdapter = new StoryDownloadedAdapter(
                getActivity(), R.layout.item_story_downloaded, stories, "");
        mAdapter.setOnRefreshListener(ltnRefresh);
        // The adapter gets a reference to this fragment, which exposes download, update,
        // showContent and hideContent publicly.
        mAdapter.setDownloadedFragment(this);

        mConnectionUpdate = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Losing the connection only clears the Messenger; the bound flag stays set, so
                // onDestroy still unbinds.
                mMessengerUpdate = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mMessengerUpdate = new Messenger(service);
                mBoundUpdate = true;
            }
        };

        mConnectionDownload = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mMessengerDownload = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mMessengerDownload = new Messenger(service);
                mBoundDownload = true;
            }
        };

        // bind services
        mBoundUpdate = getActivity()
            .bindService(
                    new Intent(getActivity(), UpdateService.class),
                    mConnectionUpdate,
                    Context.BIND_AUTO_CREATE);
        // bindService returns whether the bind started, and that result is what onDestroy checks.
        // The Messenger fields stay null until onServiceConnected runs later, so requests sent
        // before then are dropped.
        mBoundDownload = getActivity().bindService(
                new Intent(getActivity(), DownloadService.class),
                mConnectionDownload,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_downloaded,
                container, false);
        mListView = (ListView) view.findViewById(R.id.list_story_downloaded);
        mContentEmpty = (RelativeLayout) view.findViewById(R.id.layout_empty);
        mContentProBar = (RelativeLayout) view.findViewById(R.id.layout_probar);

        // The list is wired to the adapter while still empty; onStart's load fills it.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(ltnListView);

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart()
    {
        super.onStart();
        async = new LoadStoryDownloadedAsync();
        // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool lets this
        // load run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            async.execute();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (async != null)
        {
            // A cancelled task skips onPostExecute, so the next onStart's fresh task is what puts
            // the list on screen.
            async.cancel(true);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unbind each successful bind, whether or not the service has connected
        if (mBoundUpdate) {
            getActivity().unbindService(mConnectionUpdate);
            mBoundUpdate = false;
        }
        if (mBoundDownload) {
            getActivity().unbindService(mConnectionDownload);
            mBoundDownload = false;
        }
        super.onDestroy();
    }

    /**
     * The bound flags, connections and Messengers are shared among the service connections,
     * download, update and onDestroy.
     */
    boolean mBoundDownload, mBoundUpdate;
    ServiceConnection mConnectionDownload, mConnectionUpdate;
    Messenger mMessengerDownload, mMessengerUpdate;
    /**
     * Asks DownloadService, under CANUPDATE, whether this story is free. The reply is handled in
     * ResponseHandler under the same code, which reads POSITION and DATA_CAN_UPDATE. A true reply
     * chains into update(position).
     */
    public void download(int position, String name) {
        Message msg = Message.obtain(null, DownloadService.CANUPDATE);
        // The reply handler is built on the calling thread's looper, the main thread when a list
        // row calls this, so replies can touch views and show toasts.
        msg.replyTo = new Messenger(new ResponseHandler());
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("POSITION", position);
        dataBundle.putString("NAME", name);
        msg.setData(dataBundle);
        // With no connected service, the request is dropped without any message to the user.
        if (mMessengerDownload != null) {
            try {
                mMessengerDownload.send(msg);
            } catch (RemoteException e) {e.printStackTrace();}
        }
    }

    public void showContent() {
        mListView.setVisibility(View.VISIBLE);
    }
    public void hideContent() {
        // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
        mListView.setVisibility(View.INVISIBLE);
    }
    /**
     * Same pattern for UpdateService under ISUPDATE. The reply is read back with DATAUPDATE and
     * DATAPOSITION.
     */
    public void update(int position) {
        Message msg = Message.obtain(null, UpdateService.ISUPDATE);
        // Reply handling for both services lives in ResponseHandler and is chosen by msg.what.
        msg.replyTo = new Messenger(new ResponseHandler());
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("DATAPOSITION", position);
        msg.setData(dataBundle);
        if (mMessengerUpdate != null) {
            try {
                mMessengerUpdate.send(msg);
            } catch (RemoteException e) {e.printStackTrace();}
        }
    }
    //*************************************
    // Async
    //*************************************

    private class LoadStoryDownloadedAsync
        extends AsyncTask<Void, Void, ArrayList<Story>>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The spinner shows while the empty view and the list are hidden, so only one state is
            // on screen at a time.
            mContentProBar.setVisibility(View.VISIBLE);
            mContentEmpty.setVisibility(View.INVISIBLE);
            hideContent();
        }

        @Override
        protected ArrayList<Story> doInBackground(Void... params)
        {
            // This runs off the main thread and reads the saved stories from the device.
            ArrayList<Story> downloadedList = MyFileUtils
                    .getListStories(getActivity());
            return downloadedList;
        }

        @Override
        protected void onPostExecute(ArrayList<Story> result)
        {
            super.onPostExecute(result);
            mContentProBar.setVisibility(View.INVISIBLE);
            if (result != null)
            {
                // The shared list is refilled in place and the adapter is notified, because the
                // adapter keeps the original list reference.
                stories.clear();
                stories.addAll(result);
                mAdapter.notifyDataSetChanged();

                // An empty result shows the empty-state layout and leaves the list hidden. One or
                // more stories shows the list instead.
                if (result.size() == 0)
                {
                    mContentEmpty.setVisibility(View.VISIBLE);
                }
                else
                {
                    showContent();
                }
            }
            else
            {
                // A null result is treated as a read failure: only a toast appears, and the
                // spinner, empty view and list all stay hidden.
                Toast.makeText(getActivity(),
                        "Lỗi truy xuất cơ sở dữ liệu !",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    //*************************************
    // Listeners
    //*************************************

    private StoryDownloadedAdapter.OnRefreshListener ltnRefresh
        = new StoryDownloadedAdapter.OnRefreshListener()
    {

        @Override
        public void refresh()
        {
            // The empty view is only ever shown here, never hidden, so it appears once the
            // adapter's list has become empty.
            if (stories.size() == 0)
            {
                mContentEmpty.setVisibility(View.VISIBLE);
            }
        }
    };

    private AdapterView.OnItemClickListener ltnListView = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3)
        {
            // The click position indexes the shared stories list, and the story is opened by name
            // alone.
            Story story = stories.get(position);
            Intent intent = new Intent(getActivity(),
                    ShowStoryDownloadedActivity.class);
            intent.putExtra(ShowStoryDownloadedActivity.NAME, story.getName());
            startActivity(intent);
        }
    };

    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies arrive here from both services. ISUPDATE carries UpdateService's busy flag,
            // and CANUPDATE carries DownloadService's answer that precedes it.
            switch (msg.what)
            {
            // if this story can update?
            case UpdateService.ISUPDATE:
            {
                boolean isUpdating = msg.getData().getBoolean("DATAUPDATE");
                int pos = msg.getData().getInt("DATAPOSITION");
                // Only one update may run at a time. If the service reports one in progress, the
                // user just sees a toast.
                if (isUpdating)
                {
                    Toast.makeText(getActivity(),
                            "Đã có truyện đang cập nhật!",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    final Story story = stories.get(pos);
                    DbHandler dbHandler = new DbHandler();
                    // Each story lives in its own database file named after the story. For
                    // example, a story named Abc opens the saved directory plus "Abc.ttv".
                    if (dbHandler.openOrCreateDb(
                            getActivity(),
                            MyFileUtils.getSavedFileDirectory()
                                    + story.getName() + ".ttv"))
                    {
                        final Chapter chapter = dbHandler.getLastChapter();
                        // The database is closed before the dialog appears, so it is not held open
                        // while the user decides. The last chapter is read first and kept in a
                        // final local for the button handler.
                        dbHandler.closeDb();

                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                getActivity());
                        dialog.setMessage("Cập nhật truyện ["
                                + story.getName() + "] ?");
                        // The confirming action sits on the negative slot labelled OK, and the
                        // positive slot labelled Cancel only dismisses.
                        dialog.setNegativeButton("OK",
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                UpdateService.class);
                                        Bundle bundle = new Bundle();
                                        // Every story field is copied into a nested bundle under
                                        // BUNDLESTORY, so the service receives the whole story in
                                        // the intent.
                                        bundle.putLong("ID", story.getId());
                                        bundle.putInt("IMAGE_ID",
                                                story.getImageId());
                                        bundle.putString("IMAGE_NAME",
                                                story.getImageName());
                                        bundle.putString("NAME",
                                                story.getName());
                                        bundle.putString("LINK",
                                                story.getLink());
                                        bundle.putString("LINK_SOURCE",
                                                story.getLinkSource());
                                        bundle.putString("NUM_OF_CHAPTER",
                                                story.getNumOfChapter());
                                        bundle.putString("UPDATED_TIME",
                                                story.getUpdatedTime());
                                        bundle.putBoolean("IS_NOMINATED",
                                                story.isNominated());
                                        bundle.putString("DANHMUC_PREFIX",
                                                story.getDanhMucPrefix());

                                        intent.putExtra("BUNDLESTORY", bundle);

                                        // MAXCHAPTER is 0 when the database has no chapter;
                                        // otherwise it is the last stored chapter's number.
                                        if (chapter == null)
                                        {
                                            intent.putExtra("MAXCHAPTER", 0);
                                            getActivity().startService(intent);
                                        }
                                        else
                                        {
                                            intent.putExtra("MAXCHAPTER",
                                                    chapter.getChapter());
                                            getActivity().startService(intent);
                                        }
                                    }
                                });
                        dialog.setPositiveButton("Cancel",
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {

                                    }
                                });
                        dialog.create().show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(),
                                "Lỗi tải cơ sở dữ liệu!",
                                Toast.LENGTH_SHORT).show();
                        // The handler is closed on the failure path too, matching the success
                        // path.
                        dbHandler.closeDb();
                    }
                }
            }
                break;
            // if this story can download?
            case DownloadService.CANUPDATE:
            {
                boolean canUpdate = msg.getData().getBoolean("DATA_CAN_UPDATE");
                int position = msg.getData().getInt("POSITION");
                // A false reply means the story is downloading, so the user gets a toast. A true
                // reply passes the same position on to the UpdateService check.
                if (!canUpdate)
                {
                    Toast.makeText(getActivity(),
                            "Truyện này đang tải xuống!",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    update(position);
                }
            }
                break;
            default:
                // Any other message code goes to the default Handler behaviour.
                super.handleMessage(msg);
                break;
            }
        }
    }
}
