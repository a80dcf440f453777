/*
 * Lists received albums and standalone images from the transfer history database, letting the user
 * open an entry or select several and delete them. onCreate binds the views, asks the media
 * scanner to index every file under the app's picture folder, then calls initList to fill the
 * shared fileInfos list that the inner adapter reads directly. The editMode flag is shared between
 * the click handlers and getView: the clean action sets it, cancel and delete clear it, and each
 * change is followed by notifyDataSetChanged so rows switch between checkbox and action button.
 * Selection is stored on each History_FileInfo, and checkSelected recounts it to refresh the
 * counter and the select-all label.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewActivity;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceivedImageActivity extends BaseActivity {

    private ListView recvImageGridListView;
    final Handler handler = new Handler();
    private TextView cleanAction;
    private TextView cleanNumAction;
    private TextView recv_image_selectAction;
    private TextView cancelAction;
    private RecvImageListAdapter adapter;
    private RelativeLayout recv_image_tool;
    private LinearLayout nodata;
    private Context mContext;
    private RelativeLayout backButton = null;
    private RelativeLayout recv_image_delete_bar;
    private Button recv_image_deletebutton;
    /**
     * When true, rows show a checkbox instead of the open/view button; getView reads this on every
     * bind.
     */
    private boolean editMode = false;
    /**
     * Backing data for the adapter, which holds no copy, so any change here must be followed by
     * adapter.notifyDataSetChanged to reach the screen.
     */
    private List<History_FileInfo> fileInfos = new ArrayList<History_FileInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_album_image);
        setStatusBarTransparent();
        setDarkStatusIcon(true);
        recvImageGridListView = (ListView) findViewById(R.id.recv_image_list);
        adapter = new RecvImageListAdapter(this);
        recvImageGridListView.setAdapter(adapter);
        recvImageGridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e(" onScroll", "firstVisibleItem " + firstVisibleItem + " ,visibleItemCount " + visibleItemCount + " ,totalItemCount" + totalItemCount);
            }
        });

        nodata = (LinearLayout) findViewById(R.id.nodata);
        backButton = (RelativeLayout) findViewById(R.id.menu_back);
        TextView menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.image));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mContext = this;

        // Runs the whole recursive scan synchronously before the list is loaded, sending one
        // broadcast per file found.
        scanDirectory(new File(Environment.getExternalStorageDirectory(), "Feichuan/Pictures"));

        recv_image_delete_bar = (RelativeLayout) findViewById(R.id.recv_image_delete_bar);
        recv_image_deletebutton = (Button) findViewById(R.id.recv_image_deletebutton);
        recv_image_deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album rows also record their md5 as a parent key, so that child image records
                // belonging to the album are removed from the database along with the album row.
                List<String> rmFileMd5s = new ArrayList<String>();
                List<String> rmParentFileMd5s = new ArrayList<String>();
                List<History_FileInfo> rmInfos = new ArrayList<History_FileInfo>();
                // Selected entries are gathered into rmInfos and removed after the loop, because
                // removing from fileInfos while iterating it with for-each would throw
                // ConcurrentModificationException.
                for (History_FileInfo info : ReceivedImageActivity.this.fileInfos) {
                    if (info.selected) {
                        if (!info.fileType.equals("IMAGE")) {
                            rmParentFileMd5s.add(info.md5);
                        }
                        Utils.deleteFolder(info.savePath);
                        rmFileMd5s.add(info.md5);
                        rmInfos.add(info);
                    }
                }
                if (rmInfos.size() > 0) {
                    ReceivedImageActivity.this.fileInfos.removeAll(rmInfos);
                    if (rmFileMd5s.size() > 0) DataCenter.getInstance().getDbOperator().deleteFileByMd5s(rmFileMd5s);
                    if (rmParentFileMd5s.size() > 0) DataCenter.getInstance().getDbOperator().deleteFileByParentMd5s(rmParentFileMd5s);
                    // Reloads the shared history cache from the database so other screens stop
                    // showing the deleted records.
                    DataCenter.getInstance().refreshAllHistoryItemFromDB();
                    if (ReceivedImageActivity.this.fileInfos.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        cleanAction.setVisibility(View.GONE);
                    }
                }
                // Leaves edit mode whether or not anything was deleted, so pressing delete with
                // nothing selected acts like cancel.
                ReceivedImageActivity.this.editMode = false;
                cleanAction.setText(getString(R.string.clean));
                recv_image_delete_bar.setVisibility(View.GONE);
                recv_image_tool.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });

        recv_image_tool = (RelativeLayout) findViewById(R.id.recv_image_tool);
        cleanAction = (TextView) findViewById(R.id.recv_image_clean);
        cleanNumAction = (TextView) findViewById(R.id.recv_image_cleannum);
        recv_image_selectAction = ((TextView) findViewById(R.id.recv_image_select));
        recv_image_selectAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                // The label text itself decides the direction: if it currently reads select-all,
                // every item is selected and the label flips, otherwise every item is cleared.
                if (textView.getText().equals(getString(R.string.selectedAll))) {
                    for (History_FileInfo fileInfo : fileInfos) {
                        fileInfo.selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.disSelectedAll));
                } else if (textView.getText().equals(getString(R.string.disSelectedAll))) {
                    for (History_FileInfo fileInfo : fileInfos) {
                        fileInfo.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.selectedAll));
                }
            }
        });
        cancelAction = (TextView) findViewById(R.id.recv_image_cancel);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceivedImageActivity.this.editMode = false;
                recv_image_tool.setVisibility(View.GONE);
                recv_image_delete_bar.setVisibility(View.GONE);
                // Clears every selection, not only visible rows, so re-entering edit mode starts
                // with no checked items.
                for (History_FileInfo fileInfo : fileInfos) {
                    fileInfo.selected = false;
                }
                checkSelected();
                adapter.notifyDataSetChanged();
                cleanAction.setText(getString(R.string.clean));
            }
        });

        // This lookup and hide must happen before initList, which reads cleanAction and would
        // otherwise hit a null field.
        cleanAction.setVisibility(View.GONE);
        initList();

    }


    /**
     * Counts selected items and stores the count both as the delete button's tag and as the
     * counter text; for example 5 items with 2 selected give tag 2, text "2" and a select-all
     * label, while 5 of 5 selected switch the label to deselect-all. With no selection the counter
     * text is empty rather than "0".
     */
    private void checkSelected() {
        int delCount = 0;
        for (History_FileInfo fileInfo : fileInfos) {
            if (fileInfo.selected) {
                delCount = delCount + 1;
            }
        }
        if (delCount > 0) {
            recv_image_deletebutton.setTag(delCount);
            cleanNumAction.setText(delCount + "");
        } else {
            recv_image_deletebutton.setTag(0);
            cleanNumAction.setText("");
        }
        // The delCount > 0 check keeps an empty list from counting as fully selected, since 0 == 0
        // would otherwise switch the label to deselect-all.
        if (delCount > 0 && delCount == fileInfos.size()) {
            recv_image_selectAction.setText(getString(R.string.disSelectedAll));
        } else {
            recv_image_selectAction.setText(getString(R.string.selectedAll));
        }
    }

    private void initList() {
        // Clearing first lets initList be called again without duplicating entries.
        if (fileInfos != null) {
            fileInfos.clear();
        }
        List<String> args = new ArrayList<String>();
        args.add("DIR_ALBUM");
        args.add("ALBUM");
        // Albums are added before standalone images, so album rows always appear at the top of the
        // list; images that belong to an album are excluded by the without-parent query and are
        // only reached through the album screen.
        List<History_FileInfo> albumFiles = DataCenter.getInstance().getDbOperator().getFileInfosByFileTypes(args, "recv");
        List<History_FileInfo> imageFiles = DataCenter.getInstance().getDbOperator().getFileInfosByFileTypeWithoutParent("IMAGE", "recv");
        if (albumFiles != null) {
            fileInfos.addAll(albumFiles);
        }
        if (imageFiles != null) {
            fileInfos.addAll(imageFiles);
        }
        // Only ever shows the empty-state view; nothing in this method hides it again if data
        // appears on a later call.
        if (fileInfos == null || fileInfos.size() <= 0) nodata.setVisibility(View.VISIBLE);

        if (fileInfos != null && fileInfos.size() > 0) {
            cleanAction.setVisibility(View.VISIBLE);
        } else {
            cleanAction.setVisibility(View.GONE);
        }
        // The clean action is what enters edit mode: it shows the toolbar and delete bar and
        // resets the counter, and the rebind makes every row show its checkbox.
        cleanAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recv_image_tool.setVisibility(View.VISIBLE);
                ReceivedImageActivity.this.editMode = true;
                adapter.notifyDataSetChanged();
                recv_image_tool.setVisibility(View.VISIBLE);
                recv_image_delete_bar.setVisibility(View.VISIBLE);
                cleanNumAction.setText("");
            }
        });
    }


    public class RecvImageListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public RecvImageListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the outer activity's list directly, so the count always matches fileInfos at
            // the moment the ListView asks.
            return fileInfos == null ? 0 : fileInfos.size();
        }

        @Override
        public History_FileInfo getItem(int position) {
            // Out-of-range or negative positions return null instead of throwing.
            return fileInfos == null || position < 0 || position >= fileInfos.size() ? null : fileInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecvImageHolder holder = null;
            // Click listeners are attached once per inflated row and find their item through the
            // view tag, because a recycled row is re-bound to different positions over time.
            if (convertView == null) {
                holder = new RecvImageHolder();
                convertView = mInflater.inflate(R.layout.recv_image_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.recv_image_icon);
                holder.name = (TextView) convertView.findViewById(R.id.recv_image_name);
                holder.size = (TextView) convertView.findViewById(R.id.recv_image_size);
                holder.action = (Button) convertView.findViewById(R.id.recv_image_action);
                holder.iconbg = (ImageView) convertView.findViewById(R.id.recv_image_icon_bg);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.recv_image_check);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag was set to the current position in getView, so this resolves the
                        // item the row shows now, not the one it was created for.
                        int pos = (Integer) v.getTag();
                        History_FileInfo fileInfo = fileInfos.get(pos);
                        // Entries whose file is marked deleted cannot be opened; a toast is shown
                        // and nothing is launched.
                        if (fileInfo.isDel) {
                            Toast.makeText(getApplicationContext(), getString(R.string.open_file_is_del), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (fileInfo.fileType.equals("ALBUM") || fileInfo.fileType.equals("DIR_ALBUM")) {
                            Intent intent = new Intent(ReceivedImageActivity.this, ReceivedAlbumImageActivity.class);
                            intent.putExtra("album", fileInfo.fileName);
                            intent.putExtra("md5", fileInfo.md5);
                            startActivity(intent);
                        } else if (fileInfo.fileType.equals("IMAGE")) {
                            // The preview screen reads its images from DataCenter's shared list,
                            // so that list is replaced with just this image and position 0 points
                            // at it.
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", 0);
                            DataCenter.getInstance().fileInfos.clear();
                            DataCenter.getInstance().fileInfos.add(fileInfo);
                            Intent intent = new Intent(ReceivedImageActivity.this, BasePhotoPreviewActivity.class);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }


                    }
                });
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the checkbox view and copies the new state into the model, so
                        // the choice survives row recycling; getView restores it from
                        // fileInfo.selected on the next bind.
                        v.setSelected(!v.isSelected());
                        int pos = (Integer) v.getTag();
                        History_FileInfo appInfo = fileInfos.get(pos);
                        appInfo.selected = v.isSelected();
                        checkSelected();
                    }
                });
                holder.delText = (TextView) convertView.findViewById(R.id.recv_del);
                convertView.setTag(holder);
            } else {
                holder = (RecvImageHolder) convertView.getTag();
                // A recycled row may still show the deleted marker from its previous item, so it
                // is hidden here and shown again below only if this item is deleted.
                holder.delText.setVisibility(View.GONE);
            }
            // Tags must be refreshed on every bind, including recycled rows, because the shared
            // click listeners read the position from them.
            holder.checkbox.setTag(position);
            holder.action.setTag(position);
            History_FileInfo fileInfo = fileInfos.get(position);
            // In normal mode the checkbox's selected state is not reset, but the checkbox is
            // hidden so the stale state is not visible.
            if (editMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setSelected(fileInfo.selected);
                holder.action.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.action.setVisibility(View.VISIBLE);
            }
            if (fileInfo.fileType.equals("ALBUM") || fileInfo.fileType.equals("DIR_ALBUM")) {
                holder.action.setText(getString(R.string.open));
                holder.iconbg.setVisibility(View.VISIBLE);
                // Album names get the downloaded and total counts appended in small grey text; for
                // example "Trip" with 3 of 10 received renders as "Trip  (3/10)".
                String subStr = "&nbsp;&nbsp;(" + fileInfo.subDownCount + "/" + fileInfo.subTotalCount + ")";
                // The file name is HTML-encoded before being mixed into markup, so characters like
                // < or & in a name appear literally instead of being parsed by Html.fromHtml.
                String str = TextUtils.htmlEncode(fileInfo.fileName) + "<font color='#808080'><small>" + subStr + "</small></font>";
                holder.name.setText(Html.fromHtml(str));
                // For albums the second line shows the creation date; for single images it shows
                // the file size.
                holder.size.setText(Utils.formatDate(fileInfo.createTime));
            } else {
                holder.name.setText(fileInfo.fileName);
                holder.action.setText(getString(R.string.view));
                holder.iconbg.setVisibility(View.GONE);
                holder.size.setText(Utils.sizeToString(fileInfo.fileSize));

            }
            if (fileInfo.isDel) {
                holder.delText.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().displayImage("file://" + fileInfo.fileThumbUrl, holder.icon);
            return convertView;
        }
    }

    public static class RecvImageHolder {
        public ImageView icon;
        public ImageView iconbg;
        public TextView name;
        public TextView size;
        public Button action;
        public ImageView checkbox;
        public TextView delText;
    }

    /**
     * Broadcasts a media-scanner request for one file so the system media index picks it up.
     */
    public void scanFile(Context context, File filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(filePath));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Walks the tree depth-first, recursing into subfolders and requesting a scan for each regular
     * file.
     */
    private void scanDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist, is not a directory or cannot be
        // read, so a missing picture folder simply ends the scan.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scanDirectory(f);
            } else {
                scanFile(this, f);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
