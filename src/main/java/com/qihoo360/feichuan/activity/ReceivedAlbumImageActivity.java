/*
 * Shows a grid of the received images that belong to one album, whose title and parent md5 arrive
 * as the "album" and "md5" extras of the launching intent. The file list is queried synchronously
 * in onCreate and stored in DataCenter's shared fileInfos field. The adapter then reads that field
 * for its count, its items and each cell's file path. Tapping a cell starts
 * BasePhotoPreviewActivity with only the cell's position, so the preview depends on that same
 * shared list still holding this album. scanFile and generateThumbPath are standalone helpers that
 * request a media scan of one file and resolve a thumbnail path for an image id.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewActivity;
import com.qihoo360.feichuan.business.media.model.cache.ImageCache;
import com.qihoo360.feichuan.business.media.model.cache.Utils;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.util.ImageUtil;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.Random;

public class ReceivedAlbumImageActivity extends BaseActivity {
    final Handler handler = new Handler();
    private RelativeLayout backButton = null;
    private GridView recvImageGridListView;
    private RecvImageGridViewAdapter adapter;
    /**
     * Set in onCreate and used by the adapter's click listener to build the preview intent. It is
     * assigned after the adapter is created, but clicks can only arrive once onCreate has
     * returned.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_image);

        setStatusBarTransparent();
        setDarkStatusIcon(true);
        recvImageGridListView = (GridView) findViewById(R.id.recv_image_gridlist);
        TextView menu_title = (TextView) findViewById(R.id.menu_title);

        // The adapter is attached before any query runs. While DataCenter.fileInfos is null the
        // grid is simply empty.
        adapter = new RecvImageGridViewAdapter(this);
        recvImageGridListView.setAdapter(adapter);
        recvImageGridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {

            }
        });
        backButton = (RelativeLayout) findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mContext = ReceivedAlbumImageActivity.this;
        Intent mIntent = getIntent();
        String album = mIntent.getStringExtra("album");
        String md5 = mIntent.getStringExtra("md5");
        menu_title.setText(album);
        // This runs on the main thread before onCreate returns, so the grid is filled on its first
        // layout.
        adapter.updateList(md5);// 获取数据库中相同 md5下所有文件信息
    }

    public class RecvImageGridViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public RecvImageGridViewAdapter(final Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The result replaces the list held in DataCenter rather than a list inside the adapter.
         * Any screen reading fileInfos afterwards, such as the preview, sees this album's files.
         */
        private void updateList(String parentMd5) {
            DataCenter.getInstance().fileInfos = DataCenter.getInstance().getDbOperator()
                    .getFileInfosByParentMd5(parentMd5);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list means nothing has been loaded yet, and it counts as zero cells instead
            // of failing.
            return DataCenter.getInstance().fileInfos == null ? 0 : DataCenter.getInstance().fileInfos.size();
        }

        @Override
        public Object getItem(final int position) {
            // Only null is handled here. The position is passed straight to the list, with no
            // range check.
            return DataCenter.getInstance().fileInfos == null ? null
                    : DataCenter.getInstance().fileInfos.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Standard holder pattern: a new view is inflated only when no recycled one is
            // offered. Its holder is kept in the view's tag so later binds skip findViewById.
            RecvImageHolder holder = null;
            if (convertView == null) {
                holder = new RecvImageHolder();
                convertView = mInflater.inflate(R.layout.recv_image_griditem, null);
                holder.image = (ImageView) convertView.findViewById(R.id.recv_image_icon);
                convertView.setTag(holder);
            } else {
                holder = (ReceivedAlbumImageActivity.RecvImageGridViewAdapter.RecvImageHolder) convertView.getTag();
            }
            // The path is read from the shared list at bind time. If that list changes between
            // getCount and this call, the position may no longer match.
            final String file_path = DataCenter.getInstance().fileInfos.get(position).savePath;
            if (holder.image != null) {
                final RecvImageHolder finalHolder = holder;
                // The ImageView's tag holds the path it was last requested with. A recycled view that
                // already shows this path is left alone, so scrolling does not reset it to the
                // placeholder or load it again.
                if (file_path != null && holder.image.getTag() != null && holder.image.getTag().equals(file_path)) {
                } else {
                    // The placeholder is shown at once, so a recycled cell never keeps showing the
                    // previous image while the delayed load is pending.
                    holder.image.setImageResource(R.drawable.ic_picture_loading);
                    // The load is posted with a random delay of 0–9 ms. The tag is set before the
                    // post, and the post loads only if the view still holds this path, so a
                    // recycled view does not show an older position's image.
                    holder.image.setTag(file_path);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (finalHolder.image.getTag() != file_path) {
                                return;
                            }
                            ImageLoader.getInstance().displayImage("file://" + file_path, finalHolder.image);
                        }
                    }, new Random().nextInt(10));

                }

                // The listener is replaced on every bind so that it captures this bind's position.
                // For example, a recycled cell that moved from position 3 to 12 opens the preview
                // at 12.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        Intent intent = new Intent(mContext, BasePhotoPreviewActivity.class);
                        intent.putExtras(bundle);
                        intent.addFlags(0x00010000);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the cell's ImageView, so getView looks it up once per inflated view.
         */
        private class RecvImageHolder {
            ImageView image;
        }
    }

    /**
     * Broadcasts a media scanner request for the single given file, so the system media index can
     * pick it up.
     */
    public void scanFile(Context context, File filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(filePath));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Returns the value given back by saveThumbnailFileFromMiniCache whenever the system thumbnail
     * is missing. That value is not necessarily the cache path built just before it.
     */
    public String generateThumbPath(Context context, long id) {
        String mThumbPath = ImageUtil.getImageThumbnailPath(context, id);// 从系统中获取的缩略图地址
        if (AppEnv.bAppdebug)
            Log.d("thumbnailInfo", "set thumbnail filePath:" + mThumbPath);
        // The system thumbnail path is used only when it is non-empty and the file exists.
        // Otherwise a thumbnail is generated into the "thumbs" disk cache, under a name hashed
        // from that system path value, or from the image id when that path is empty.
        if (TextUtils.isEmpty(mThumbPath) || (!new File(mThumbPath).exists())) {
            // For example, with id 42 and an empty system path, the name is the disk hash of "42"
            // plus ".0", inside the "thumbs" cache directory.
            mThumbPath = ImageCache.getDiskCacheDir(context, "thumbs") + "/"
                    + Utils.hashKeyForDisk(TextUtils.isEmpty(mThumbPath) ? String.valueOf(id) : mThumbPath) + ".0";
            Bitmap mThumbBitmap = ImageUtil.getImageThumbnail(context, id, mThumbPath);
            mThumbPath = ImageUtil.saveThumbnailFileFromMiniCache(new File(mThumbPath), mThumbBitmap);
        }
        return mThumbPath;
    }
}
