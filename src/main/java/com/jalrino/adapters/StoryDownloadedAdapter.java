/*
 * Binds each saved story to a list row and wires three actions per row. getView reuses rows
 * through a ViewHolder tag, fills the texts and genre button from the Story at the given position,
 * and attaches new click listeners that capture that story. The genre button turns the story's
 * image resource and category prefix into a genre code and title, then opens TheLoaiActivity. The
 * delete button asks for confirmation, deletes the story's .ttv database in the background,
 * removes the story from the shared list and calls the OnRefreshListener. The refresh button
 * passes the position and name to the DownloadedFragment, if one was set.
 */
package com.jalrino.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.data.Story;
import com.jalrino.database.DbHandler;
import com.jalrino.tangthuvien.DanhMucActivity;
import com.jalrino.tangthuvien.DownloadedFragment;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.TheLoaiActivity;
import com.jalrino.utils.MyFileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StoryDownloadedAdapter extends ArrayAdapter<Story> {
    /**
     * Used for inflating rows and as the Context for dialogs, toasts and the started activity, so
     * it has to be an Activity.
     */
    Activity context = null;
    /**
     * The same list object is passed to ArrayAdapter's constructor, so removing a story here also
     * changes what the adapter counts and shows.
     */
    ArrayList<Story> stories = null;
    int layoutId;
    String url;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Optional; while it is null the refresh button does nothing.
     */
    DownloadedFragment downloadedFragment;
    /**
     * Optional; called only after a deletion succeeds, once the list has already been updated.
     */
    OnRefreshListener onRefreshListener = null;

    /**
     * Callback the owner registers so it can react after a story has been deleted and removed from
     * this adapter.
     */
    public interface OnRefreshListener {
        void refresh();
    }

    public StoryDownloadedAdapter(Activity context, int layoutResourceId,
                                  ArrayList<Story> objects, String link) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.stories = objects;
        this.layoutId = layoutResourceId;
        this.url = link;
    }

    public void setDownloadedFragment(DownloadedFragment downloadedFragment) {
        this.downloadedFragment = downloadedFragment;
    }

    public void setOnRefreshListener(OnRefreshListener o) {
        onRefreshListener = o;
    }

    /**
     * Kept on the row through setTag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        Button btnCategory;
        TextView tvName;
        TextView tvCount;
        TextView tvPrefix;
        ImageButton ivDelete;
        ImageButton ivRefresh;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // children are looked up once.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(layoutId, null);

            holder = new ViewHolder();

            holder.btnCategory = (Button) convertView.findViewById(R.id.st_button);
            holder.tvName = (TextView) convertView.findViewById(R.id.st_name);
            holder.tvCount = (TextView) convertView.findViewById(R.id.st_count);
            holder.tvPrefix = (TextView) convertView.findViewById(R.id.st_prefix);
            holder.ivDelete = (ImageButton) convertView.findViewById(R.id.st_delete);
            holder.ivRefresh = (ImageButton) convertView.findViewById(R.id.st_refresh);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // If the list is empty or the position is negative, nothing is bound and the row keeps
        // whatever it showed last.
        if (stories.size() > 0 && position >= 0) {
            final Story story = stories.get(position);
            // The locale is fixed so the result does not depend on the device; for example
            // "nt-convert" shows as "NT-CONVERT".
            holder.tvPrefix.setText(story.getDanhMucPrefix().toUpperCase(Locale.US));
            // The count is followed by the literal " Trang "; a story with 120 gives "120 Trang ".
            holder.tvCount.setText(story.getNumOfChapter() + " Trang ");
            holder.tvName.setText(story.getName());
            holder.btnCategory.setBackgroundResource(story.getImageId());
            holder.btnCategory.setText(story.getImageName());
            // setOnClickListener keeps only the last listener, so rebinding on every call stops a
            // recycled row from acting on the story it showed before.
            holder.btnCategory.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title, prefix;
                    Intent intentTL = new Intent(context, TheLoaiActivity.class);
                    // Only the category prefixes "nt-convert" and "nt-dịch" take the numeric-code
                    // branch. Every other prefix uses the slug codes below, and both switches test
                    // the same twelve drawables.
                    if (story.getDanhMucPrefix().equals("nt-convert")
                            || story.getDanhMucPrefix().equals("nt-dịch")) {
                        // Example: image tl_dothi_selector with prefix "nt-dịch" gives PREFIX "5"
                        // and TITLE "HIỆN ĐẠI NT".
                        switch (story.getImageId()) {
                            case R.drawable.tl_tienhiep_selector:
                                prefix = "1";
                                title = "Cổ đại";
                                break;
                            case R.drawable.tl_khoahuyen_selector:
                                prefix = "2";
                                title = "Chủng điền";
                                break;
                            case R.drawable.tl_kyhuyen_selector:
                                prefix = "3";
                                title = "Dị thế";
                                break;
                            case R.drawable.tl_dongnhan_selector:
                                prefix = "4";
                                title = "Đồng nhân";
                                break;
                            case R.drawable.tl_dothi_selector:
                                prefix = "5";
                                title = "Hiện đại";
                                break;
                            case R.drawable.tl_huyenhuyen_selector:
                                prefix = "6";
                                title = "Huyền huyễn";
                                break;
                            case R.drawable.tl_vohiep_selector:
                                prefix = "7";
                                title = "Nữ tôn";
                                break;
                            case R.drawable.tl_lichsu_selector:
                                prefix = "8";
                                title = "Trùng sinh";
                                break;
                            case R.drawable.tl_duhi_selector:
                                prefix = "9";
                                title = "Võng du";
                                break;
                            case R.drawable.tl_canhky_selector:
                                prefix = "10";
                                title = "Xuyên việt";
                                break;
                            case R.drawable.tl_quansu_selector:
                                prefix = "11";
                                title = "Nguyên thủy";
                                break;
                            case R.drawable.tl_linhdi_selector:
                                prefix = "12";
                                title = "Tương lai";
                                break;
                            // An image outside the twelve genre drawables shows a toast and
                            // returns before any extras are set or the activity is started.
                            default:
                                Toast.makeText(context, "Thể loại của truyện chưa xác định!", Toast.LENGTH_SHORT).show();
                                return;
                        }
                        // Locale.UK fixes the uppercasing rules, and the " NT" suffix is added
                        // only on this branch.
                        intentTL.putExtra("TITLE", title.toUpperCase(Locale.UK) + " NT");
                    } else {
                        // Example: tl_lichsu_selector gives PREFIX "lich_su" and TITLE "LỊCH SỬ".
                        switch (story.getImageId()) {
                            case R.drawable.tl_tienhiep_selector:
                                prefix = "tien_hiep";
                                title = "Tiên Hiệp";
                                break;
                            case R.drawable.tl_khoahuyen_selector:
                                prefix = "khoa_huyen";
                                title = "Khoa Huyễn";
                                break;
                            case R.drawable.tl_kyhuyen_selector:
                                prefix = "ky_huyen";
                                title = "Kỳ Huyễn";
                                break;
                            case R.drawable.tl_dongnhan_selector:
                                prefix = "dong_nhan";
                                title = "Đồng Nhân";
                                break;
                            case R.drawable.tl_dothi_selector:
                                prefix = "do_thi";
                                title = "Đô Thị";
                                break;
                            case R.drawable.tl_huyenhuyen_selector:
                                prefix = "huyen_huyen";
                                title = "Huyền Huyễn";
                                break;
                            case R.drawable.tl_vohiep_selector:
                                prefix = "vo_hiep";
                                title = "Võ Hiệp";
                                break;
                            case R.drawable.tl_lichsu_selector:
                                prefix = "lich_su";
                                title = "Lịch Sử";
                                break;
                            case R.drawable.tl_duhi_selector:
                                prefix = "du_hi";
                                title = "Du Hí";
                                break;
                            case R.drawable.tl_canhky_selector:
                                prefix = "canh_ky";
                                title = "Canh Kỹ";
                                break;
                            case R.drawable.tl_quansu_selector:
                                prefix = "quan_su";
                                title = "Quân Sự";
                                break;
                            case R.drawable.tl_linhdi_selector:
                                prefix = "linh_di";
                                title = "Linh Dị";
                                break;
                            default:
                                Toast.makeText(context, "Thể loại của truyện này chưa được xác định!", Toast.LENGTH_SHORT).show();
                                return;
                        }
                        intentTL.putExtra("TITLE", title.toUpperCase(Locale.UK));
                    }

                    // The receiving activity gets the story's source link, the genre code under
                    // "PREFIX" and the category prefix under DanhMucActivity.PREFIX.
                    intentTL.putExtra("URL", story.getLinkSource());
                    intentTL.putExtra("PREFIX", prefix);
                    intentTL.putExtra(DanhMucActivity.PREFIX, story.getDanhMucPrefix());
                    context.startActivity(intentTL);
                }
            });

            holder.ivDelete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage("Xóa truyện [" + story.getName() + "] ?");
                    // The button labelled OK is the negative button and starts the deletion. The
                    // one labelled Cancel is the positive button and only closes the dialog.
                    dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each confirmation creates a new task, because an AsyncTask instance
                            // can be executed only once.
                            new DeleteAsync(story).execute();
                        }
                    });
                    dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.create().show();
                }

                // Deletes the story's file off the UI thread. The story is passed in, so the task
                // keeps acting on this story even if the row is rebound while it runs.
                class DeleteAsync extends AsyncTask<Void, Void, Boolean> {
                    private final Story story;
                    ProgressDialog dialog;

                    DeleteAsync(Story story) {
                        this.story = story;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Indeterminate and not cancelable, so the user cannot close it before
                        // onPostExecute does.
                        this.dialog = ProgressDialog.show(context, null, "Đang xóa...", true, false);

                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        DbHandler dbHandler = new DbHandler();
                        // The path is the saved-file directory, then the story name, then ".ttv".
                        // If opening fails, the task reports failure without trying to delete.
                        if (!dbHandler.openOrCreateDb(context, MyFileUtils.getSavedFileDirectory() + story.getName() + ".ttv"))
                            return false;
                        // The result of deleteDb becomes the success flag that onPostExecute
                        // receives.
                        return dbHandler.deleteDb();

                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Runs on the UI thread, so the dialog, toasts and list can be changed
                        // here.
                        dialog.cancel();
                        if (!result) {
                            Toast.makeText(context, "Xóa không thành công!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Xóa thành công!", Toast.LENGTH_SHORT).show();
                            // Removes the story from the shared list. notifyDataSetChanged has to
                            // follow so the ListView redraws with one row fewer.
                            stories.remove(story);
                            StoryDownloadedAdapter.this.notifyDataSetChanged();

                            // Runs only after the adapter already shows the list without the
                            // removed story.
                            if (onRefreshListener != null)
                                onRefreshListener.refresh();
                        }
                    }
                }
            });
            holder.ivRefresh.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was bound, not read at click
                    // time.
                    if (downloadedFragment != null)
                        downloadedFragment.download(position, story.getName());
                }
            });
            // In a ListView, focusable buttons inside a row stop the row itself from getting item
            // clicks. Turning focus off keeps row clicks working while the buttons still take
            // their own taps.
            holder.ivDelete.setFocusable(false);
            holder.ivRefresh.setFocusable(false);
        }

        // Returned even when nothing was bound to it.
        return convertView;
    }

}
