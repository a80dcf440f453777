/*
 * Lists audio files from the external MediaStore through a CursorLoader. Each row shows a type
 * icon, the file size and date, and a selected or unselected style. Selections are kept as
 * SendItem entries in the map from SharedContentUtils.getSharedMap(1), keyed by row id as a
 * string. Every change is reported through SharedContentUtils.fragmentItemSelect. Clicks and
 * cursor changes make ChooseToShareActivity refresh its select-all status. Checking an item also
 * sends the icon's window position, size and drawable to the ShareContentItemClicked listener,
 * which is attached in onResume and cleared in onPause.
 */
package com.qihoo360.groupshare.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.compat.ListViewCompat;
import com.qihoo360.groupshare.compat.ViewCompat;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.DateUtils;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;
import com.qihoo360.groupshare.utils.UIUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class MusicFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ShareContentBase {
    
    private MusicCursorAdapter mAdapter;
    
    /**
     * DATA gives the file path, SIZE is read as a string and parsed, and DATE_ADDED is in seconds.
     */
    private static String[] MUSIC_SUMMARY_PRPJECTION = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.DATE_MODIFIED,

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished gives it one.
        mAdapter = new MusicCursorAdapter(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.qihoo_fc_empty_music));
        getListView().setDivider(getResources().getDrawable(R.drawable.qihoo_fc_list_divider));
        setListAdapter(mAdapter);
        getListView().setFooterDividersEnabled(false);
        getListView().setCacheColorHint(getResources().getColor(R.color.qihoo_fc_transparent));
        ListViewCompat.setOverscrollFooter(getListView(), null);
        // Shows the progress state until onLoadFinished calls setListShown(true).
        setListShown(false);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setSelector(R.drawable.qihoo_fc_transparent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mAdapter.clickedItem(v, position, id);
        // Toggling changes how many rows are checked, so the host updates its select-all state.
        refreshSelectAllBtnStatus();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The trailing "group by" is smuggled into the selection to drop duplicate paths
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " is not null and "
                + MediaStore.Audio.Media.SIZE + ">5 and "
                + MediaStore.Audio.Media.DISPLAY_NAME + "!='') group by (" + MediaStore.Audio.Media.DATA;
        // Rows are sorted by display name in ascending order; files of 5 bytes or less and rows
        // with empty names are left out.
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC_SUMMARY_PRPJECTION,
                selection, null, MediaStore.Audio.Media.DISPLAY_NAME
                + " asc");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host activity unchecked; a host that does not implement
        // ShareContentItemClicked throws ClassCastException here.
        mAdapter.setShareContentItemClickedListener((ShareContentItemClicked)getActivity());
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.removeListener();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // A new cursor can change the row count, so the host recomputes its select-all state.
        refreshSelectAllBtnStatus();
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        mAdapter.changeCursor(null);
        // With no cursor the row count is 0, so isSelectAllItems will report false.
        refreshSelectAllBtnStatus();
    }
    
    private void refreshSelectAllBtnStatus() {
        Activity activity = getActivity();
        if (activity instanceof ChooseToShareActivity) {
            ((ChooseToShareActivity) activity).refreshFragmentSelectStatus();
        }
    }

    private static class MusicCursorAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;
        /**
         * Presence of a key means the row is checked; the SendItem holds the name, path and size
         * used for sending.
         */
        private Map<String, SendItem> mCheckedMap;
        private ShareContentItemClicked mShareContentItemClickedListener = null;

        public MusicCursorAdapter(Context context, Cursor c) {
            super(context, c, true);
            mCheckedMap = SharedContentUtils.getSharedMap(1);
            mInflater = LayoutInflater.from(context);
        }
        
        public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
            mShareContentItemClickedListener = listener;
        }
        public void removeListener() {
            mShareContentItemClickedListener = null;
        }
        
        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            final View rootView = mInflater.inflate(R.layout.qihoo_fc_music_list_item, parent, false);
            return rootView;
        }

        @Override
        public void bindView(View view, Context ctx, Cursor cursor) {
            ImageView iconImageView = (ImageView) view.findViewById(R.id.qihoo_fc_music_icon);
            TextView nameTextView = (TextView) view.findViewById(R.id.qihoo_fc_music_name);
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            nameTextView.setText(displayName);
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            iconImageView.setImageResource(MimeTypeUtils.getIcon(FileUtils
                    .getExtensionName(filePath)));

            TextView artistTextView = (TextView) view.findViewById(R.id.qihoo_fc_music_artist);
            // Any exception while reading the size or date, such as a non-numeric size, leaves the
            // subtitle text unchanged.
            String file_size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            try {
                long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                File file = new File(filePath);
                String displayDate;
                // Prefers the file's own modification time in milliseconds and falls back to
                // DATE_ADDED, which is in seconds. Example: DATE_ADDED 1000000 becomes 1000000000
                // ms.
                if (file.exists()) {
                    displayDate = DateUtils.formatDate(new Date(file.lastModified()));
                } else {
                    displayDate = DateUtils.formatDate(new Date(lastModified * 1000L));
                }

                long size = Long.parseLong(file_size);
                artistTextView.setText(FileUtils.formatFileSize(size) + "  " + displayDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Item background
            View itemContainer = view.findViewById(R.id.qihoo_fc_music_item_container);
            Resources r = mContext.getResources();

            ImageView checkImageView = (ImageView) view.findViewById(R.id.qihoo_fc_music_is_checked);
            long rowId = cursor.getLong(mRowIDColumn);
            // Uses the same decimal string key that toggleChecked stores, so both look up the same
            // entry.
            String key = String.valueOf(rowId);
            boolean isCheck = isChecked(key);
            // Both branches set the icon alpha, the text colours, the check image and the
            // background, so a reused view does not keep the previous row's look.
            if (isCheck) {
                // Set item state
                UIUtils.setImageBigAlpha(iconImageView);
                nameTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_hard_text));
                artistTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_hard_text));
                checkImageView.setImageResource(R.drawable.qihoo_fc_list_item_select);
                // Item background
                itemContainer.setBackgroundResource(R.drawable.qihoo_fc_share_item_selected_bg);
            } else {
                // Set item state
                UIUtils.setImageSmallAlpha(iconImageView);
                nameTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_trans_text));
                artistTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_trans_text));
                checkImageView.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
                // Item background
                ViewCompat.setBackground(itemContainer, null);
            }

            // The first row gets top padding, the last row gets bottom padding, and all other rows
            // get none. A one-row list takes the first branch, so it gets only the top padding.
            int position = cursor.getPosition();
            if (position == 0) {
                view.setPadding(0, r.getDimensionPixelOffset(R.dimen.qihoo_fc_shared_list_margin_top), 0, 0);
            } else if (position == getCount() - 1) {
                view.setPadding(0, 0, 0, r.getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height));
            } else {
                view.setPadding(0, 0, 0, 0);
            }

        }

        @Override
        public void changeCursor(Cursor cursor) {
            // swapCursor returns the old cursor without closing it, so it is closed here to
            // release it.
            final Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * isSelectAllItems compares this count with the row count.
         */
        public int getCheckedMapSize() {
            return mCheckedMap.size();
        }

        public void clickedItem(View view, int position, long id) {
            // Updates the shared map first, then restyles only the clicked view instead of
            // rebinding the list.
            boolean ischecked = toggleChecked(position, id);
            // Set item checked state
            ImageView iconImageView = (ImageView) view.findViewById(R.id.qihoo_fc_music_icon);
            ImageView checkImageView = (ImageView) view.findViewById(R.id.qihoo_fc_music_is_checked);
            TextView nameTextView = (TextView) view.findViewById(R.id.qihoo_fc_music_name);
            TextView artistTextView = (TextView) view.findViewById(R.id.qihoo_fc_music_artist);
            View itemContainer = view.findViewById(R.id.qihoo_fc_music_item_container);
            Resources r = mContext.getResources();

            if (ischecked) {
                // Set item state
                UIUtils.setImageBigAlpha(iconImageView);
                checkImageView.setImageResource(R.drawable.qihoo_fc_list_item_select);
                nameTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_hard_text));
                artistTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_hard_text));
                // Item background
                itemContainer.setBackgroundResource(R.drawable.qihoo_fc_share_item_selected_bg);

                // Runs only when the row became checked; the position is reported only while a
                // listener is attached, that is between onResume and onPause.
                int[] location = new int[2];
                iconImageView.getLocationInWindow(location);
                if (mShareContentItemClickedListener != null) {
                    mShareContentItemClickedListener.onItemClicked(location[0], location[1], iconImageView.getWidth(), iconImageView.getHeight(),
                            iconImageView.getDrawable());
                }
                
            } else {
                // Set item state
                UIUtils.setImageSmallAlpha(iconImageView);
                nameTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_trans_text));
                artistTextView.setTextColor(r.getColor(R.color.qihoo_fc_shared_trans_text));
                checkImageView.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
                // Item background
                ViewCompat.setBackground(itemContainer, null);
            }
            // Reports both checking and unchecking.
            SharedContentUtils.fragmentItemSelect(ischecked);
        }

        public boolean isChecked(String key) {
            return mCheckedMap.containsKey(key);
        }
        
        public boolean toggleChecked(int position, long idInt) {
            String id = String.valueOf(idInt);
            // Checking adds a new SendItem and unchecking removes the key, so the map size always
            // equals the number of checked ids.
            boolean ischecked = !isChecked(id);

            if (ischecked) {
                // Put value
                Cursor cursor = (Cursor) getItem(position);
                SendItem sendItem = new SendItem(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), 
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), 303);
                String sizeString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                // A null or non-numeric size throws NumberFormatException here, before the put, so
                // the item stays unchecked.
                sendItem.setSize(Long.parseLong(sizeString));
                sendItem.setKey(id);
                mCheckedMap.put(id, sendItem);
            } else {
                // Remove value
                mCheckedMap.remove(id);
            }
            
            return ischecked;
        }
    }
    
    @Override
    public void refreshSelectUI(String key) {
        // The key is not read; every visible row is rebound from the shared map.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSelectAllItems() {
        // Only unchecked rows are toggled, so each newly selected row is reported once. Example: 5
        // rows with 2 already checked cause 3 toggles and 3 reports.
        boolean isFragment = true;
        int count = mAdapter.getCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                long id = mAdapter.getItemId(i);
                if (!mAdapter.isChecked(String.valueOf(id))) {
                    mAdapter.toggleChecked(i, id);
                    SharedContentUtils.fragmentItemSelect(true);
                }
            }
            mAdapter.notifyDataSetChanged();
            return isFragment;
        }
        // An empty list returns false.
        return !isFragment;
    }

    @Override
    public boolean onCancelSelecteAllItems() {
        // Only checked rows are toggled, so each deselection is reported once.
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            long id = mAdapter.getItemId(i);
            if (mAdapter.isChecked(String.valueOf(id))) {
                mAdapter.toggleChecked(i, id);
                SharedContentUtils.fragmentItemSelect(false);
            }
        }
        mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean isSelectAllItems() {
        // Example: 10 rows and 10 map entries mean everything is selected; an empty list never
        // does.
        return mAdapter != null && mAdapter.getCount() != 0
                && mAdapter.getCount() == mAdapter.getCheckedMapSize();
    }
}
