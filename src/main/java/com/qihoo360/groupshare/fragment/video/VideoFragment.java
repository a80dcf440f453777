/*
 * Shows the device's external videos in a selectable list and records each chosen video as a
 * SendItem in a shared map keyed by the string form of its id. When the activity is created, the
 * fragment registers a content observer and starts a background query. Each query gets a higher
 * sequence number, and its result comes back through a weak handler, which applies it to the
 * adapter only if it carries the latest number. Taps, select-all and cancel-all add or remove map
 * entries and then redraw the list. The adapter works out each row's checked look from the map
 * rather than from stored flags, and the host activity must be a ChooseToShareActivity that
 * supplies the thumbnail fetcher.
 */
package com.qihoo360.groupshare.fragment.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.cache.PictureThumbnailFetcher;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.compat.ViewCompat;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.ShareContentBase;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.DateUtils;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VideoFragment extends Fragment implements ShareContentBase,
        WeakHandler.IHandler {

    /**
     * Message code that handleMessage acts on; a message with any other what value is ignored.
     */
    public static final int MSG_QUERY_VIDEO = 0x65;

    private Context mContext;
    private ListView mVideoListView;
    private VideoAdapter mAdapter;
    private TextView mEmptyView;
    private ProgressBar mProgress;

    /**
     * Registered with descendants enabled, so a change anywhere under the external video URI
     * starts a fresh query and makes any query still running stale.
     */
    private final ContentObserver mVideoContentObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfChange) {
            queryVideo();
        }
    };

    /**
     * Selection state keyed by String.valueOf(video id); the adapter reads it to draw checks and
     * isSelectAllItems compares its size, so each put or remove here is paired with a
     * fragmentItemSelect call, as every selection path below does.
     */
    private final Map<String, SendItem> mSelectedMap = SharedContentUtils
            .getSharedMap(2);
    /**
     * Assigned in onResume and cleared in onPause, so the icon-position callback only fires while
     * the fragment is resumed.
     */
    private ShareContentItemClicked mShareContentItemClickedListener = null;
    private PictureThumbnailFetcher mImageFetcher;
    /**
     * Carries query results from the query thread back to handleMessage.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    /**
     * Sequence number of the newest query, starting at 0 so the first query is 1; if the observer
     * fires twice quickly, queries 2 and 3 both run and only result 3 is applied, even if result 2
     * arrives last.
     */
    private long mQueryVideoId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast throws if the host is not a ChooseToShareActivity; the fetcher may still be
        // null here, in which case onResume fetches it again and hands it to the adapter.
        mImageFetcher = ((ChooseToShareActivity) getActivity())
                .getImageFetcher();
        // Built before any view exists and given the same selection map, so view recreation reuses
        // the adapter and its data.
        mAdapter = new VideoAdapter(getActivity(), mImageFetcher,
                mSelectedMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.qihoo_fc_video_list_fragment, container,
                false);
        mEmptyView = (TextView) v.findViewById(R.id.qihoo_fc_video_empty);
        mProgress = (ProgressBar) v.findViewById(R.id.qihoo_fc_video_share_progress);
        mVideoListView = (ListView) v.findViewById(R.id.qihoo_fc_video_list);
        mVideoListView.setAdapter(mAdapter);
        mVideoListView.setOnScrollListener(new MyOnScrollListener());
        mVideoListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // A tap toggles selection: an unselected video is added to the map, and a
                        // selected one is removed.
                        ThumbnailInfo info = (ThumbnailInfo) mAdapter
                                .getItem(position);
                        String key = String.valueOf(info.getId());
                        if (!mSelectedMap.containsKey(key)) {
                            info.setChecked(true);
                            // The item size comes from the file's length, which File.length
                            // reports as 0 for a path that no longer exists; the thumbnail is
                            // saved onto the item before it enters the map.
                            final File modelFile = new File(info.getPath());
                            SendItem sendItem = new SendItem(modelFile
                                    .getName(), info.getPath(),
                                    304);
                            sendItem.setKey(key);
                            sendItem
                                    .setSize(modelFile != null ? modelFile
                                            .length() : 0);
                            mImageFetcher.saveThumbnailFile(info, sendItem);
                            mSelectedMap.put(key, sendItem);
                            SharedContentUtils.fragmentItemSelect(true);
                            // The icon's window position and size go to the host only when an item
                            // is selected, not when it is deselected.
                            ImageView imageView = (ImageView) view
                                    .findViewById(R.id.qihoo_fc_video_icon);
                            int[] location = new int[2];
                            imageView.getLocationInWindow(location);
                            if (mShareContentItemClickedListener != null) {
                                mShareContentItemClickedListener.onItemClicked(
                                        location[0], location[1],
                                        imageView.getWidth(),
                                        imageView.getHeight(),
                                        imageView.getDrawable());
                            }
                        } else {
                            info.setChecked(false);
                            mSelectedMap.remove(key);
                            SharedContentUtils.fragmentItemSelect(false);
                        }
                        // Both branches end here: the activity refreshes its select-all button,
                        // then the list redraws so the tapped row shows its new check state.
                        refreshSelectAllBtnStatus();
                        mAdapter.notifyDataSetChanged();
                    }
                });

        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext is first set here, and queryVideo and onDestroy use it, so no query may start
        // before this point; the observer is registered before the first query so that no change
        // goes unnoticed.
        mContext = getActivity();
        mContext.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                mVideoContentObserver);
        // Shows the spinner and hides the empty text until the first matching result arrives.
        refreshVisible(false);
        queryVideo();
    }

    /**
     * Each call bumps the counter and starts a new thread; older threads are not stopped, and
     * their results are dropped in handleMessage.
     */
    private void queryVideo() {
        mQueryVideoId++;
        QueryVideoObject queryObject = new QueryVideoObject(mQueryVideoId);
        QueryVideoThread queryImageThread = new QueryVideoThread(
                mContext, mHandler, queryObject);
        queryImageThread.start();
    }

    /**
     * false shows the spinner; true hides it and shows the empty text only when the adapter holds
     * no rows.
     */
    public void refreshVisible(boolean success) {
        if (success) {
            mProgress.setVisibility(View.GONE);
            if (mAdapter.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            mProgress.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void refreshSelectAllBtnStatus() {
        // The instanceof test skips the refresh when the fragment is detached and getActivity
        // returns null.
        Activity activity = getActivity();
        if (activity instanceof ChooseToShareActivity) {
            ((ChooseToShareActivity) activity).refreshFragmentSelectStatus();
        }
    }

    public void onResume() {
        super.onResume();
        // This cast requires the host to implement ShareContentItemClicked.
        mShareContentItemClickedListener = (ShareContentItemClicked) getActivity();
        // The fetcher belongs to the activity, so its loading image is set to the video
        // placeholder again on every resume.
        if (mImageFetcher != null) {
            mImageFetcher.setLoadingImage(R.drawable.qihoo_fc_ems_video);
        } else {
            mImageFetcher = ((ChooseToShareActivity) getActivity())
                    .getImageFetcher();
            if (mImageFetcher != null) {
                mImageFetcher.setLoadingImage(R.drawable.qihoo_fc_ems_video);
                if (mAdapter != null) {
                    mAdapter.setImageFetcher(mImageFetcher);
                }
            }
        }
        // Redraws so that rows match the shared map's current contents after resuming.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        super.onPause();
        mShareContentItemClickedListener = null;
    }

    public void onDestroy() {
        // Recycles the adapter's placeholder bitmap, then unregisters the observer through the
        // context saved in onActivityCreated.
        mAdapter.destoryAdapter();
        mContext.getContentResolver().unregisterContentObserver(
                mVideoContentObserver);
        super.onDestroy();
    }

    /**
     * Binds ThumbnailInfo rows; setDatas replaces the whole list at once, and the check state is
     * read from the shared selection map on every bind.
     */
    public static class VideoAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<ThumbnailInfo> infos;
        private PictureThumbnailFetcher mImageFetcher;
        private Map<String, SendItem> mSelectedMap;
        private Bitmap mLoadingBitmap;
        private Context vContext;

        public VideoAdapter(Context context,
                PictureThumbnailFetcher imageFetcher,
                Map<String, SendItem> selectedMap) {
            this.inflater = LayoutInflater.from(context);
            this.infos = new ArrayList<ThumbnailInfo>();
            mImageFetcher = imageFetcher;
            mSelectedMap = selectedMap;
            // One placeholder bitmap, decoded once, is shared by all rows while thumbnails load
            // and is recycled by destoryAdapter.
            mLoadingBitmap = ImageUtils.decodeBitmap(context.getResources(),
                    R.drawable.qihoo_fc_ems_video, null);
            vContext = context;
        }

        public void setImageFetcher(PictureThumbnailFetcher imageFetcher) {
            mImageFetcher = imageFetcher;
        }

        /**
         * Keeps the caller's list reference and redraws at once; a null list would make getCount
         * throw.
         */
        public void setDatas(List<ThumbnailInfo> infos) {
            this.infos = infos;
            notifyDataSetChanged();
        }

        public void setExitTasksEarly(boolean exitTasksEarly) {
            mImageFetcher.setExitTasksEarly(exitTasksEarly);
        }

        public void destoryAdapter() {
            ImageUtils.recycleBitmap(mLoadingBitmap);
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            // Recycled rows reuse their ViewHolder from the tag, so findViewById runs only for
            // newly inflated rows.
            ThumbnailInfo info = infos.get(position);
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.qihoo_fc_video_list_item,
                        null);
                vh = new ViewHolder();
                vh.container = convertView
                        .findViewById(R.id.qihoo_fc_video_item_container);
                vh.icon = (ImageView) convertView
                        .findViewById(R.id.qihoo_fc_video_icon);
                vh.check = (ImageView) convertView
                        .findViewById(R.id.qihoo_fc_video_is_checked);
                vh.name = (TextView) convertView
                        .findViewById(R.id.qihoo_fc_video_name);
                vh.size = (TextView) convertView
                        .findViewById(R.id.qihoo_fc_video_size);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            String displayName = info.getDisplayName();
            vh.name.setText(displayName);

            // The fetcher can be null until onResume obtains it; the icon is then left as it was.
            if (mImageFetcher != null) {
                mImageFetcher.loadImage(info, vh.icon, mLoadingBitmap);
            }

            // A formatting failure is only logged, and a recycled row then keeps its previous size
            // text.
            try {
                String time = DateUtils.formatDate(new Date(info.getDate()));
                vh.size.setText(FileUtils.formatFileSize(info.getLength()) + "  "
                        + time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The checked flag is recomputed from the map on every bind, so a stale flag on the
            // info object never shows.
            if (mSelectedMap != null
                    && mSelectedMap.containsKey(String.valueOf(info.getId()))) {
                info.setChecked(true);
            } else {
                info.setChecked(false);
            }

            Resources res = vContext.getResources();
            if (info.isChecked()) {
                vh.name.setTextColor(res
                        .getColor(R.color.qihoo_fc_shared_hard_text));
                vh.size.setTextColor(res
                        .getColor(R.color.qihoo_fc_shared_hard_text));
                vh.check.setImageResource(R.drawable.qihoo_fc_list_item_select);
                vh.container
                        .setBackgroundResource(R.drawable.qihoo_fc_share_item_selected_bg);
            } else {
                vh.name.setTextColor(res
                        .getColor(R.color.qihoo_fc_shared_trans_text));
                vh.size.setTextColor(res
                        .getColor(R.color.qihoo_fc_shared_trans_text));
                vh.check.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
                ViewCompat.setBackground(vh.container, null);
            }

            // The first row gets top padding and the last gets bottom padding; other rows are
            // reset to zero because a recycled view may still carry an edge row's padding. With a
            // single row, only the first branch runs.
            if (position == 0) {
                convertView
                        .setPadding(
                                0,
                                res
                                        .getDimensionPixelOffset(R.dimen.qihoo_fc_shared_list_margin_top),
                                0, 0);
            } else if (position == getCount() - 1) {
                convertView
                        .setPadding(
                                0,
                                0,
                                0,
                                res
                                        .getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height));
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views in the row's tag.
     */
    private static class ViewHolder {
        public View container;
        public ImageView icon;
        public ImageView check;
        public TextView name;
        public TextView size;
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // Results whose id differs from mQueryVideoId are dropped, so the spinner stays until the
        // newest query answers.
        switch (msg.what) {
        case MSG_QUERY_VIDEO: {
            QueryVideoObject obj = (QueryVideoObject) msg.obj;
            if (obj.mQueryId == mQueryVideoId) {
                List<ThumbnailInfo> infos = obj.mList;
                mAdapter.setDatas(infos);
                refreshVisible(true);
            }
        }
            break;
        }
    }

    @Override
    public void refreshSelectUI(String id) {
        // The id is not used; the whole list redraws.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSelectAllItems() {
        // Adds every listed video not yet in the map; an empty list returns false without
        // redrawing.
        int size = mAdapter.getCount();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ThumbnailInfo info = (ThumbnailInfo) mAdapter.getItem(i);
                String key = String.valueOf(info.getId());
                if (!mSelectedMap.containsKey(key)) {
                    info.setChecked(true);
                    final File modelFile = new File(info.getPath());
                    SendItem sendItem = new SendItem(modelFile.getName(),
                            info.getPath(), 304);
                    sendItem.setKey(key);
                    sendItem.setSize(modelFile != null ? modelFile.length() : 0);
                    mImageFetcher.saveThumbnailFile(info, sendItem);
                    mSelectedMap.put(key, sendItem);
                    // Called once per newly added item: with 5 rows and 2 already selected, it
                    // runs 3 times.
                    SharedContentUtils.fragmentItemSelect(true);
                }
            }
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCancelSelecteAllItems() {
        // Removes only the entries whose ids appear in the current list and returns true even when
        // the list is empty.
        int size = mAdapter.getCount();

        for (int i = 0; i < size; i++) {
            ThumbnailInfo info = (ThumbnailInfo) mAdapter.getItem(i);
            String key = String.valueOf(info.getId());
            if (mSelectedMap.containsKey(key)) {
                info.setChecked(false);
                mSelectedMap.remove(key);
                SharedContentUtils.fragmentItemSelect(false);
            }
        }
        mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean isSelectAllItems() {
        // Compares sizes only: 10 rows and 10 map entries give true, while an empty list always
        // gives false.
        return (mAdapter != null && mAdapter.getCount() != 0 && mAdapter
                .getCount() == mSelectedMap.size());
    }

}
