/*
 * Shows the files currently held in DataCenter's selectedList as a list panel over a tappable
 * backdrop, and lets the user remove single entries or clear them all. The adapter keeps the
 * selectedList object itself, not a copy, so the row count and the title count read the same list.
 * Each row picks its title and icon from the item's fileType string. A video thumbnail is built on
 * a background thread and posted back through runOnUiThread, and the icon's tag is checked first
 * so the bitmap only lands on a row that still shows that video. Tapping outside the panel,
 * clearing all, or removing the last entry finishes the screen with the same enter/exit animation
 * pair.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.business.media.model.OtherFileInfo;
import com.qihoo360.feichuan.business.media.model.VideoInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.filebrowser.netdisk.utils.FileType;
import com.qihoo360.qikulog.Log;

import java.util.List;

public class ChoosenFileActivity extends BaseActivity {

    private RelativeLayout rl_main_xml;
    private RelativeLayout rl_top;
    private RelativeLayout rl_back;
    private ListView listview_file;
    private Button btn_clear_all;
    private TextView tv_choosen_file;
    /**
     * Bound to DataCenter's selectedList in onCreate; it is replaced by a new adapter each time
     * refresh re-runs onCreate.
     */
    private ChoosenAdapter choosenAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosen_files);
        setStatusBarTransparent();
        setDarkStatusIcon(false);
        rl_main_xml = (RelativeLayout) findViewById(R.id.rl_main_xml);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        // 拦截顶部区域的点击，避免关闭页面
        rl_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Any tap on the root layout that the top area does not take dismisses the panel; the
        // backdrop colour is set transparent before finish.
        rl_main_xml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_main_xml.setBackgroundColor(getResources().getColor(R.color.transparent));
                ChoosenFileActivity.this.finish();
                overridePendingTransition(R.anim.dialog_down_to_up_enter,
                        R.anim.dialog_down_to_up_exit);
            }
        });

        listview_file = (ListView) findViewById(R.id.listview_file);
        btn_clear_all = (Button) findViewById(R.id.btn_clear_all);
        tv_choosen_file = (TextView) findViewById(R.id.tv_choosen_file);
        btn_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_main_xml.setBackgroundColor(getResources().getColor(R.color.transparent));
                // Asks DataCenter to drop every selection before closing, so the screen that
                // opened this one sees an empty selection.
                DataCenter.getInstance().clearSelectAll();
                ChoosenFileActivity.this.finish();
                overridePendingTransition(R.anim.dialog_down_to_up_enter,
                        R.anim.dialog_down_to_up_exit);
            }
        });

        // The adapter gets the selectedList reference itself, so it sees every change DataCenter
        // makes to that list.
        choosenAdapter = new ChoosenAdapter(this, DataCenter.getInstance().selectedList);
        listview_file.setAdapter(choosenAdapter);

        // At five or more entries the list gets a fixed 352dp height; with fewer it keeps the
        // height the layout gives it.
        if (DataCenter.getInstance().selectedList.size() >= 5) {
            setViewSize();
        }

        tv_choosen_file
                .setText(getString(R.string.choosed) + " (" + DataCenter.getInstance().selectedList.size() + ")");
    }

    private void setViewSize() {

        if (DataCenter.getInstance().selectedList.size() >= 5) {
            setListViewHeightBasedOnChildren(listview_file);
        }
    }

    /**
     * Runs onCreate again with a null bundle, which re-inflates the layout, rebinds every view and
     * builds a new adapter; this puts the list back to its layout height once fewer than five
     * entries remain.
     */
    public void refresh() {
        onCreate(null);
    }

    public void setListViewHeightBasedOnChildren(ListView listView) {
        // The height is the same whatever the children are: 352dp converted to pixels, e.g. 1056
        // px at density 3.0.
        int totalHeight = dip2px(getApplicationContext(), 352.0F);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;

        //将固定高度赋予listview的layoutParams
        listView.setLayoutParams(params);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel; e.g. 10dp at
     * density 1.75 is 17.5 + 0.5 = 18.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private class ChoosenAdapter extends BaseAdapter {

        private List<FileBaseInfo> mList;
        private LayoutInflater mInflater = null;

        public ChoosenAdapter(Context context, List<FileBaseInfo> list) {
            super();
            mList = list;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows instead of throwing.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated once and its views are cached in a ViewHolder stored as the
            // row's tag; recycled rows reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_choosen_item, null);
                viewHolder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
                viewHolder.img_icon_bg = (ImageView) convertView.findViewById(R.id.img_icon_bg);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.tv_size = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.img_clear = (ImageView) convertView.findViewById(R.id.img_clear);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled row's icon is cleared and given to the image loader with no URI, so
                // an image still loading for the row's previous item does not show up here.
                viewHolder.img_icon.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(null, viewHolder.img_icon);
            }

            try {
                final FileBaseInfo fileBaseInfo = mList.get(position);
                // The item is stored on the icon so createImageThumb can compare by identity and
                // skip a row that has since been rebound.
                viewHolder.img_icon.setTag(fileBaseInfo);
                viewHolder.img_icon_bg.setVisibility(View.GONE);
                // fileType is matched against fixed strings; a null fileType or a class that does
                // not match its type makes the cast or call throw, and the catch below leaves the
                // row as bound so far.
                if (fileBaseInfo.fileType.equals("APP")) {
                    final AppInfo appInfo = ((AppInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(appInfo.fileDisplayName);
                    ImageLoader.getInstance().displayImage("file://" + appInfo.thumbnail_path, viewHolder.img_icon);
                } else if (fileBaseInfo.fileType.equals("ALBUM")) {
                    // Only album rows show the extra background layer; it is hidden for every
                    // other row above.
                    viewHolder.img_icon_bg.setVisibility(View.VISIBLE);
                    final AlbumInfo albumInfo = ((AlbumInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(albumInfo.disPlayName);
                    ImageLoader.getInstance().displayImage("file://" + albumInfo.recent, viewHolder.img_icon);
                } else if (fileBaseInfo.fileType.equals("IMAGE")) {
                    final ImageInfo imageInfo = ((ImageInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(imageInfo.fileName);
                    ImageLoader.getInstance().displayImage("file://" + imageInfo.filePath, viewHolder.img_icon);
                } else if (fileBaseInfo.fileType.equals("VIDEO")) {
                    final VideoInfo videoInfo = ((VideoInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(videoInfo.fileName);
                    // A thumbnail cached on the VideoInfo is reused; thumbpath "-1" marks an
                    // earlier failed attempt, so the default video icon is shown without trying
                    // again. Otherwise each bind starts a new thread, so fast scrolling can start
                    // several for one video until one of them stores a thumbnail.
                    if (videoInfo.thumbnail == null) {
                        if (TextUtils.equals(videoInfo.thumbpath, "-1")) {
                            viewHolder.img_icon.setImageResource(R.drawable.fc_recv_vedio_icon);
                        } else {
                            final ViewHolder finalHolder = viewHolder;
                            new Thread() {
                                @Override
                                public void run() {
                                    createImageThumb(finalHolder.img_icon, videoInfo);
                                }
                            }.start();
                        }
                    } else {
                        viewHolder.img_icon.setImageBitmap(videoInfo.thumbnail);
                    }
                } else if (fileBaseInfo.fileType.equals("MUSIC")) {
                    final AudioInfo audioInfo = ((AudioInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(audioInfo.getFileName());
                    viewHolder.img_icon.setImageResource(R.drawable.other_file_icon_music);
                } else if (fileBaseInfo.fileType.equals("OTHER")) {
                    final OtherFileInfo otherFileInfo = ((OtherFileInfo) fileBaseInfo);
                    viewHolder.tv_title.setText(fileBaseInfo.fileName);
                    // resID -1 means no icon has been resolved yet; the lookup by file path runs
                    // once, falls back to the generic icon, and is cached on the item.
                    if (otherFileInfo.resID == -1) {
                        int resID = FileType.getInstance().getDefalutFileDrawableId(getApplicationContext(), false,
                                otherFileInfo.filePath);
                        if (resID == -1) {
                            resID = R.drawable.coolcloud_file_list_other;
                        }
                        viewHolder.img_icon.setImageResource(resID);
                        otherFileInfo.resID = resID;
                    } else {
                        viewHolder.img_icon.setImageResource(otherFileInfo.resID);
                    }
                }

                // The position is read from the tag at click time, so a recycled row removes the
                // item it shows now.
                viewHolder.img_clear.setTag(position);
                viewHolder.img_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        if (mList != null) {
                            // An empty list clears everything and closes instead of indexing into
                            // it.
                            if (mList.size() <= 0) {
                                DataCenter.getInstance().clearSelectAll();
                                rl_main_xml.setBackgroundColor(getResources().getColor(R.color.transparent));
                                ChoosenFileActivity.this.finish();
                                overridePendingTransition(R.anim.dialog_down_to_up_enter,
                                        R.anim.dialog_down_to_up_exit);
                            } else {
                                // Removal goes through DataCenter; the adapter then redraws from
                                // the same shared list and the count in the title is rebuilt from
                                // it.
                                FileBaseInfo tmp = mList.get(pos);
                                if (tmp != null) {
                                    DataCenter.getInstance().removeDataFromCenter(tmp);
                                }
                                ChoosenAdapter.this.notifyDataSetChanged();
                                tv_choosen_file.setText(getString(R.string.choosed) + " ("
                                        + DataCenter.getInstance().selectedList.size() + ")");

                                // E.g. going from 6 to 5 entries keeps the fixed height, while
                                // going from 5 to 4 calls refresh so the list shrinks to the
                                // layout height.
                                if (DataCenter.getInstance().selectedList.size() >= 5) {
                                    setViewSize();
                                } else {
                                    refresh();
                                }

                                // The screen closes once the last entry is gone.
                                if (mList.size() <= 0) {
                                    ChoosenFileActivity.this.finish();
                                }
                            }
                        }
                    }
                });

                // Utils.sizeToString turns the byte count into the text shown in the size field.
                String fileSize = Utils.sizeToString(fileBaseInfo.fileSize);
                viewHolder.tv_size.setText(fileSize);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

    /**
     * Holds one row's views so getView does not look them up again on recycled rows.
     */
    public static class ViewHolder {
        public ImageView img_icon;
        public ImageView img_icon_bg;
        public TextView tv_title;
        public TextView tv_size;
        public ImageView img_clear;
    }

    /**
     * Runs on a worker thread. The cache key is the md5 of path, "_" and the 128x104dp target in
     * pixels; e.g. if Utils.dip2px gives 384 and 312, the hashed text is "/sdcard/a.mp4_384X312".
     */
    private void createImageThumb(final ImageView imgView, final VideoInfo info) {
        int maxWidth = Utils.dip2px(FastTransferApplication.getInstance(), 128.0F);
        int maxHeight = Utils.dip2px(FastTransferApplication.getInstance(), 104.0F);
        final String md5Path = Md5Util.md5(info.filePath + "_" + maxWidth + "X" + maxHeight);
        final Bitmap bitmap = ImageUtils.createVideoBitmap(info.filePath, md5Path);
        // The bitmap is stored on the VideoInfo off the UI thread; thumbpath is updated only
        // inside the posted runnable.
        info.thumbnail = bitmap;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed build sets thumbpath to "-1" so later binds show the default icon
                    // instead of starting another thread.
                    if (info.thumbnail == null) {
                        info.thumbpath = "-1";
                        // Reference comparison with the tag: the icon is changed only if the row
                        // still holds this same VideoInfo.
                        if (imgView.getTag() == info) {
                            imgView.setImageResource(R.drawable.fc_recv_vedio_icon);
                        }
                    } else {
                        info.thumbpath = md5Path;
                        if (imgView.getTag() == info) {
                            imgView.setImageBitmap(info.thumbnail);
                        }
                    }
                } catch (Exception e) {
                    Log.e("ChoosenFileActivity", e.getLocalizedMessage());
                }
            }
        });
    }
}
