/*
 * Lists videos from the shared DataCenter.sVideoInfoList and lets the user select them for
 * sharing, one at a time or all at once. A VideoInfoLoadTask fills the list, and DataCenter
 * load-end and selection-change callbacks redraw it; both callbacks are registered in onCreateView
 * and removed in onDestroyView. Every selection change passes through listenSelectItem, which
 * syncs the select-all header and then calls DataCenter.changeSelectedFile. Thumbnails take one of
 * three paths, chosen by the thumbpath field: a default icon, a background thread that builds the
 * bitmap, or a cached file loaded by ImageLoader.
 */
package com.qihoo360.feichuan.activity.fragment;

import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.VideoInfo;
import com.qihoo360.feichuan.business.task.VideoInfoLoadTask;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.SDCardUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.List;

public class VideoFragment extends Fragment implements
        DataCenter.DataCenterChangedCallBack, DataCenter.DataLoadTaskEndCallBack {
    /**
     * ll_bar_loading is hidden once loading ends; nodata is shown only when the loaded list is
     * empty.
     */
    private LinearLayout selectAllView,ll_bar_loading,nodata;
    private TextView selectAllText,selectedCountText;
    private VideoListAdapter videoListAdapter;
    private ListView videoListView;
    private ImageView video_selectedall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_listview, container, false);
        
        selectAllView = (LinearLayout) v.findViewById(R.id.video_selectall);
        selectAllText = (TextView) v.findViewById(R.id.video_selectall_txt);
        selectedCountText = (TextView) v.findViewById(R.id.video_selectcount);
        video_selectedall = (ImageView) v.findViewById(R.id.video_selectedall);
        // The header icon's selected state decides the direction: if it is not selected, every
        // item is selected; otherwise every item is cleared.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!video_selectedall.isSelected()){
                    for(VideoInfo video:DataCenter.getInstance().sVideoInfoList){
                        video.selected = true;
                    }
                    video_selectedall.setSelected(true);
                    selectAllText.setText(getString(R.string.disSelectedAll));
                }else{
                    for(VideoInfo video:DataCenter.getInstance().sVideoInfoList){
                        video.selected = false;
                    }
                    video_selectedall.setSelected(false);
                    selectAllText.setText(getString(R.string.selectedAll));
                    
                }
                // The rows are redrawn first, and then DataCenter is told that the selection
                // changed.
                videoListAdapter.updateList();
                DataCenter.getInstance().changeSelectedFile();
            }
        });

        videoListView = (ListView) v.findViewById(R.id.video_list);
        videoListAdapter = new VideoListAdapter(getActivity());
        videoListView.setAdapter(videoListAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A row tap flips that item's flag, updates only that row's check icon, and then
                // re-syncs the header.
                if (videoListAdapter != null) {
                    VideoInfo info = videoListAdapter.getItem(position);
                    info.setSelected(!info.isSelected());
                    videoListAdapter.updateItem(position, info);
                    listenSelectItem();
                }
            }
        });
        // The host activity must implement ShareContentItemClicked, or this cast throws.
        videoListAdapter
                .setShareContentItemClickedListener((ShareContentItemClicked)getActivity());
        ll_bar_loading = (LinearLayout) v.findViewById(R.id.video_ll_bar_loading);
        nodata= (LinearLayout) v.findViewById(R.id.nodata);
        VideoInfoLoadTask task = new VideoInfoLoadTask(getActivity());
        // Runs when the task finishes: it redraws the list, shows the total as the "all" string
        // followed by the count in full-width brackets, and hides the spinner. Any exception is
        // printed instead of being passed on.
        task.addLoadedCallback(new VideoInfoLoadTask.LoadedCallback() {
            
            @Override
            public void onVideoLoaded() {
                try {
                    videoListAdapter.updateList();
                    selectedCountText.setText(getString(R.string.all)+"（"+DataCenter.getInstance().sVideoInfoList.size()+"）");
                    ll_bar_loading.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    if(DataCenter.getInstance().sVideoInfoList.size()<=0){
                        nodata.setVisibility(View.VISIBLE);  
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }); 
        task.execute();
        // Registration makes this fragment receive onSelectedDataChanged and onDataLoad*End until
        // onDestroyView removes it.
        DataCenter.getInstance().addDataCenterChangedCallBack(this);
        DataCenter.getInstance().addDataLoadTaskEndCallBack(this);
        return v;
    }
    /**
     * Returns true only for a non-empty list in which every item is selected. A null or empty list
     * returns false. Example: for [selected, unselected, selected], the loop stops at the second
     * item and returns false.
     */
    private boolean checkAllIsSelected(){
        boolean isSelected =false;
        if(DataCenter.getInstance().sVideoInfoList!=null&&DataCenter.getInstance().sVideoInfoList.size()>0){
            for(VideoInfo video:DataCenter.getInstance().sVideoInfoList){
                if(!video.isSelected()){
                    isSelected =false;
                    break;
                }else{
                    isSelected =true;
                }
            }
        }
        return isSelected;
    }
    /**
     * Exceptions from the header update, such as getString failing while the fragment is detached,
     * are swallowed, so changeSelectedFile is still called in every case.
     */
    private void listenSelectItem() {
        try{
        if (checkAllIsSelected()) {
            selectAllText.setText(getString(R.string.disSelectedAll));
            video_selectedall.setSelected(true);
        } else {
            selectAllText.setText(getString(R.string.selectedAll));
            video_selectedall.setSelected(false);
            
        }
        }catch(Exception e){}
        DataCenter.getInstance().changeSelectedFile();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the views are torn down, so DataCenter stops calling into a fragment
        // that has no views.
        DataCenter.getInstance().removeDataCenterChangedCallBack(this);
        DataCenter.getInstance().removeDataLoadTaskEndCallBack(this);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class VideoHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public ImageView selectIcon;
    }

    /**
     * Keeps a reference to DataCenter's shared list rather than a copy, so selection flags set
     * here are the same objects DataCenter sees.
     */
    public class VideoListAdapter extends BaseAdapter {
        List<VideoInfo> videoInfoList = DataCenter.getInstance().sVideoInfoList;
        private ShareContentItemClicked mShareContentItemClickedListener = null;
        private LayoutInflater mInflater = null;

        public VideoListAdapter(Context context) {
            mInflater = (LayoutInflater) context
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public void setShareContentItemClickedListener(
                ShareContentItemClicked listener) {
            mShareContentItemClickedListener = listener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }
        /**
         * Re-reads the list reference in case DataCenter has replaced the list object, then
         * redraws.
         */
        private void updateList() {
            try{
                videoInfoList = DataCenter.getInstance().sVideoInfoList;
                notifyDataSetChanged();
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }

        @Override
        public int getCount() {
            return (videoInfoList == null) ? 0 : videoInfoList.size();
        }

        @Override
        public VideoInfo getItem(int position) {
            // Returns null for a null list or an out-of-range position, instead of throwing.
            return (videoInfoList != null && position >= 0 && position < videoInfoList
                    .size()) ? videoInfoList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Changes only the visible row's check icon, with no full redraw. The adapter position
         * becomes a child index by subtracting the first visible position: with first visible 10
         * and position 12, the code reads child 2. When the item is now selected, it passes the
         * icon's on-screen position, size and drawable to the listener.
         */
        public void updateItem(int position, VideoInfo info) {
            int visiblePosition = videoListView.getFirstVisiblePosition();
            if (position - visiblePosition >= 0) {
                View view = videoListView.getChildAt(position - visiblePosition);
                VideoHolder holder = (VideoHolder) view.getTag();
                holder.selectIcon.setSelected(info.isSelected());
                if (holder.selectIcon.isSelected()) {
                    int[] xy = new int[2];
                    holder.icon.getLocationInWindow(xy);
                    if (mShareContentItemClickedListener != null) {
                        mShareContentItemClickedListener.onItemClicked(xy[0], xy[1],holder.icon.getWidth(),holder.icon.getHeight(),holder.icon.getDrawable());
                    }
                }
            }
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            VideoHolder holder = null;

            // Reuses a recycled row's holder when there is one; otherwise it inflates the row and
            // caches its child views in a new holder.
            if (convertView == null) {
                holder = new VideoHolder();

                convertView = mInflater.inflate(R.layout.video_item, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.video_icon);
                holder.name = (TextView) convertView
                        .findViewById(R.id.video_name);
                holder.size = (TextView) convertView
                        .findViewById(R.id.video_size);
                holder.selectIcon = (ImageView) convertView
                        .findViewById(R.id.video_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (VideoHolder) convertView.getTag();
            }

            final VideoInfo videoInfo = videoInfoList.get(position);
            // Tags the icon with its item so the background thumbnail code can check that a
            // recycled row still shows the same video before setting the bitmap.
            holder.icon.setTag(videoInfo);
            // "-1" is set by createImageThumb when no bitmap could be made, so the default icon is
            // shown. An empty path means no thumbnail has been made yet, so a loading icon is
            // shown and a worker thread builds one.
            if (TextUtils.equals(videoInfo.thumbpath, "-1")) {
                holder.icon.setImageResource(R.drawable.fc_recv_vedio_icon);
            } else if(TextUtils.isEmpty(videoInfo.thumbpath)){
                final ImageView imgView = holder.icon;
                holder.icon.setImageResource(R.drawable.ic_picture_loading);
                new Thread() {
                    @Override
                    public void run() {
                        createImageThumb(imgView, videoInfo);
                    }
                }.start();
            }else{
                File savefile = new File(
                        SDCardUtils.getSDCardRootDir()
                        + File.separator + ".dir_com.qihoo360.feichuan", "dir_thumbnail");
                String uri = "file://" + savefile.getAbsolutePath()
                        + File.separator + videoInfo.thumbpath;
                ImageLoader.getInstance().displayImage(uri,
                        holder.icon);
            }

            // Tapping the thumbnail plays the video, while tapping the row or the check icon
            // changes the selection.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(videoInfoList.get(position).filePath);
                }
            });

            holder.name.setText(videoInfo.fileName);
            holder.size.setText(Utils.sizeToString(videoInfo.fileSize));
            holder.selectIcon
                    .setSelected(videoInfoList.get(position).isSelected());

            final VideoHolder finalHolder = holder;
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's flag is set from the view's current state before the view flips,
                    // so both end up with the same value.
                    videoInfoList.get(position).setSelected(!v.isSelected());
                    v.setSelected(!v.isSelected());
                    listenSelectItem();
                    if (v.isSelected()) {
                        int[] xy = new int[2];
                        finalHolder.icon.getLocationInWindow(xy);
                        if (mShareContentItemClickedListener != null) {
                            mShareContentItemClickedListener.onItemClicked(xy[0], xy[1],finalHolder.icon.getWidth(),finalHolder.icon.getHeight(),finalHolder.icon.getDrawable());
                        }
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void onSelectedDataChanged() {
        listenSelectItem();
        videoListAdapter.updateList();
    }

    private void play(String path) {
        try{
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        }catch(Exception e){
            Log.e(VideoFragment.class.getSimpleName(),"播放视频出错 "+e.getLocalizedMessage());
        }
        
    }

    @Override
    public void onDataLoadVideoEnd() {
        try {
            DataCenter.getInstance().reSelectedVideo();
            videoListAdapter.updateList();
            selectedCountText.setText(getString(R.string.all)+"（"+DataCenter.getInstance().sVideoInfoList.size()+"）");
            ll_bar_loading.setVisibility(View.GONE);
            nodata.setVisibility(View.GONE);
            if(DataCenter.getInstance().sVideoInfoList.size()<=0){
                nodata.setVisibility(View.VISIBLE);  
            }
            Log.i("Load","Video loadEnd size= "+ DataCenter.getInstance().sVideoInfoList.size());
        } catch (Exception e) {
            Log.e(VideoFragment.class.getSimpleName(),e.getLocalizedMessage());
        }
        
    }
    /**
     * Load ends for other media types have no effect on this list.
     */
    @Override
    public void onDataLoadMusicEnd() {
    }
    @Override
    public void onDataLoadAppEnd() {
    }
    @Override
    public void onDataLoadImageEnd() {
    }
    /**
     * Runs on a worker thread. The cache key is the MD5 of the file path, "_", and the pixel size
     * of 128x104 dp; at density 2 that is path + "_256X208". The thumbpath update and the image
     * update happen on the UI thread.
     */
    private void createImageThumb(final ImageView imgView,
            final VideoInfo info) {

        int thumbWidth = Utils.dip2px(
                FastTransferApplication.getInstance(), 128);
        int thumbHeight = Utils.dip2px(
                FastTransferApplication.getInstance(), 104);
        final String md5Path = Md5Util.md5(info.filePath + "_"
                + thumbWidth + "X" + thumbHeight);
        Bitmap bmp = ImageUtils.createVideoBitmap(info.filePath, md5Path);
        info.thumbnail = bmp;
        final Activity activity = getActivity();
        // If the fragment is detached, the bitmap is kept but thumbpath stays empty, so the next
        // bind of this item starts a new thumbnail build.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (info.thumbnail == null) {
                        info.thumbpath="-1";
                        // The bitmap or icon is applied only if the ImageView's tag is still this
                        // item, so a row recycled for another video is left alone.
                        if (imgView.getTag() == info) {
                            imgView.setImageResource(R.drawable.fc_recv_vedio_icon);
                        }
                    } else {
                        info.thumbpath=md5Path;
                        if (imgView.getTag() == info) {
                            imgView.setImageBitmap(info.thumbnail);
                        }
                    }
                }catch(Exception e){
                    Log.e(VideoFragment.class.getSimpleName(),e.getLocalizedMessage());
                }
            }
        });
    }
}
