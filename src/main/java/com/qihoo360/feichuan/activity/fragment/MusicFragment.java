/*
 * Lists audio files from DataCenter's sMusicList with per-row selection, a select-all toggle, a
 * total count and a tap-to-play icon. onCreateView wires the views and starts an AudioInfoLoadTask
 * whose callback refreshes the list. It also registers the fragment with DataCenter for
 * selection-change and load-end callbacks, which stay in place until onDestroyView. Selection is
 * kept in each AudioInfo through setSelected and isSelected, and the toggle paths end in
 * DataCenter.changeSelectedFile. Rows that become selected report their icon's window position,
 * size and drawable to the hosting activity through ShareContentItemClicked.
 */
package com.qihoo360.feichuan.activity.fragment;

import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.business.task.AudioInfoLoadTask;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.List;

public class MusicFragment extends Fragment implements DataCenter.DataCenterChangedCallBack,
        DataCenter.DataLoadTaskEndCallBack {

    private ListView musicListView;

    private MusicListAdapter musicListAdapter;

    private ImageView music_selectedall;

    private TextView selectedCountText;
    private TextView selectAllText;

    private LinearLayout selectAllView;
    private LinearLayout ll_bar_loading;
    private LinearLayout nodata;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.music_listview, container, false);

        selectAllView = (LinearLayout) v.findViewById(R.id.music_selectall);
        selectAllText = (TextView) v.findViewById(R.id.music_selectall_txt);
        selectedCountText = (TextView) v.findViewById(R.id.music_selectcount);

        music_selectedall = (ImageView) v.findViewById(R.id.music_selectedall);

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all icon's current state decides the direction: not selected marks
                // every AudioInfo selected, and selected clears them all. The icon and label are
                // then set directly, without going through listenSelectItem.
                if (!music_selectedall.isSelected()) {
                    for (AudioInfo audio : DataCenter.getInstance().sMusicList) {
                        audio.setSelected(true);
                    }
                    music_selectedall.setSelected(true);
                    selectAllText.setText(getString(R.string.disSelectedAll));
                } else {
                    for (AudioInfo audio : DataCenter.getInstance().sMusicList) {
                        audio.setSelected(false);
                    }
                    music_selectedall.setSelected(false);
                    selectAllText.setText(getString(R.string.selectedAll));
                }
                // The list is redrawn from the shared flags first, then DataCenter is told that
                // the selection changed.
                musicListAdapter.updateList();
                DataCenter.getInstance().changeSelectedFile();
            }
        });

        musicListView = (ListView) v.findViewById(R.id.music_list);
        // Unlike the app grid, this adapter takes sMusicList when it is constructed, so rows show
        // at once if DataCenter already holds audio.
        musicListAdapter = new MusicListAdapter(getActivity());
        musicListView.setAdapter(musicListAdapter);
        musicListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (musicListAdapter != null) {
                            AudioInfo audioInfo = musicListAdapter.getItem(position);
                            // Tapping a row toggles its selection and repaints only that row.
                            // listenSelectItem then updates select-all and notifies DataCenter.
                            audioInfo.setSelected(!audioInfo.isSelected());
                            musicListAdapter.updateItem(position, audioInfo);
                            listenSelectItem();
                        }
                    }
                });
        ll_bar_loading = (LinearLayout) v.findViewById(R.id.music_ll_bar_loading);
        nodata = (LinearLayout) v.findViewById(R.id.nodata);

        // A new AudioInfoLoadTask is started on every onCreateView. Its callback refreshes the
        // list, the count and the no-data view. Any exception there, such as getString on a
        // detached fragment, is printed and not rethrown. Unlike onDataLoadMusicEnd, this path
        // does not call reSelectedAudio.
        AudioInfoLoadTask loadTask = new AudioInfoLoadTask(getActivity());
        loadTask.addLoadedCallback(new AudioInfoLoadTask.LoadedCallback() {
            @Override
            public void onAudioLoaded() {
                try {
                    musicListAdapter.updateList();
                    selectedCountText.setText(getString(R.string.all) + "（" + DataCenter.getInstance().sMusicList.size() + "）");
                    ll_bar_loading.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    if (DataCenter.getInstance().sMusicList.size() <= 0) {
                        nodata.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        loadTask.execute();


        // The hosting activity must implement ShareContentItemClicked, or the cast throws a
        // ClassCastException.
        musicListAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());
        DataCenter.getInstance().addDataCenterChangedCallBack(this);
        DataCenter.getInstance().addDataLoadTaskEndCallBack(this);



        return v;
    }



    private void play(String path) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "audio/*");
            startActivity(intent);
        } catch (Exception e) {
            Log.e("VideoFragment", "播放音乐出错 " + e.getLocalizedMessage());
        }
    }

    public class MusicListAdapter extends BaseAdapter {

        /**
         * Bound to DataCenter's list when the adapter is built. updateList replaces the reference,
         * because DataCenter may hold a new list object after a reload.
         */
        List<AudioInfo> musicList = DataCenter.getInstance().sMusicList;
        private ShareContentItemClicked mShareContentItemClickedListener = null;

        private LayoutInflater mInflater = null;

        public MusicListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }


        public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
            this.mShareContentItemClickedListener = listener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

        private void updateList() {
            try {
                musicList = DataCenter.getInstance().sMusicList;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return musicList == null ? 0 : musicList.size();
        }

        @Override
        public AudioInfo getItem(int position) {
            // Out-of-range positions and a null list return null instead of throwing. For example,
            // position 5 in a list of 5 entries gives null.
            return musicList != null && position >= 0 && position < musicList.size() ? musicList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Repaints one row in place. The row index is the position minus the first visible
         * position: position 8 with first visible 6 gives child 2. The icon's location and size
         * are reported only when the row ends up selected.
         */
        public void updateItem(int position, AudioInfo audioInfo) {
            int visiblePosition = musicListView.getFirstVisiblePosition();
            if (position - visiblePosition >= 0) {
                View view = musicListView.getChildAt(position - visiblePosition);
                MusicHolder holder = (MusicHolder) view.getTag();
                holder.selectIcon.setSelected(audioInfo.isSelected());
                if (holder.selectIcon.isSelected()) {
                    int[] xy = new int[2];
                    holder.icon.getLocationInWindow(xy);
                    if (mShareContentItemClickedListener != null) {
                        mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], holder.icon.getWidth(), holder.icon.getHeight(),holder.icon.getDrawable());
                    }
                }
            }
        }


        /**
         * Every bind resets the icon image and re-attaches both click listeners, so a recycled row
         * acts on its new position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MusicHolder holder;
            if (convertView == null) {
                holder = new MusicHolder();
                convertView = mInflater.inflate(R.layout.music_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.music_icon);
                holder.name = (TextView) convertView.findViewById(R.id.music_name);
                holder.size = (TextView) convertView.findViewById(R.id.music_size);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.music_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (MusicHolder) convertView.getTag();
            }

            holder.icon.setImageResource(R.drawable.other_file_icon_music);
            // Tapping the music icon plays the file instead of toggling selection.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(musicList.get(position).getFilePath());
                }
            });
            holder.name.setText(musicList.get(position).getFileName());
            holder.size.setText(Utils.sizeToString(musicList.get(position).getFileSize()));
            holder.selectIcon.setSelected(musicList.get(position).isSelected());
            final MusicHolder finalHolder = holder;
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's flag is set from the checkbox's old state, and then the checkbox
                    // is flipped, so both agree. The animation callback fires only when the row
                    // becomes selected.
                    musicList.get(position).setSelected(!v.isSelected());
                    v.setSelected(!v.isSelected());
                    listenSelectItem();
                    //回调动画
                    if (v.isSelected()) {
                        int[] xy = new int[2];
                        finalHolder.icon.getLocationInWindow(xy);
                        if (mShareContentItemClickedListener != null) {
                            mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], finalHolder.icon.getWidth(), finalHolder.icon.getHeight(),finalHolder.icon.getDrawable());
                        }
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the callbacks that were added in onCreateView.
        DataCenter.getInstance().removeDataCenterChangedCallBack(this);
        DataCenter.getInstance().removeDataLoadTaskEndCallBack(this);
        super.onDestroyView();
    }

    public static class MusicHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public ImageView selectIcon;
    }


    /**
     * Returns true only for a non-null, non-empty list in which every entry is selected. For
     * example, 4 tracks with all 4 selected give true, and an empty list gives false. Unlike the
     * app version, it does not notify DataCenter itself.
     */
    private boolean checkAllIsSelected() {
        if (DataCenter.getInstance().sMusicList != null && DataCenter.getInstance().sMusicList.size() > 0) {
            for (AudioInfo audio : DataCenter.getInstance().sMusicList) {
                if (!audio.isSelected()) return false;
            }
            return true;
        }
        return false;
    }

    private void listenSelectItem() {
        // DataCenter is notified before the check, so every caller of this method also reports the
        // selection change.
        DataCenter.getInstance().changeSelectedFile();
        try {
            if (checkAllIsSelected()) {
                selectAllText.setText(getString(R.string.disSelectedAll));
                music_selectedall.setSelected(true);
            } else {
                selectAllText.setText(getString(R.string.selectedAll));
                music_selectedall.setSelected(false);
            }
        } catch (Exception e) {

        }
    }


    /**
     * DataCenter calls this on selection changes. It re-syncs select-all and redraws the rows from
     * the shared flags.
     */
    @Override
    public void onSelectedDataChanged() {

        listenSelectItem();

        musicListAdapter.updateList();

    }

    /**
     * App, image and video load events do not concern this fragment.
     */
    @Override
    public void onDataLoadAppEnd() {

    }

    @Override
    public void onDataLoadImageEnd() {

    }

    @Override
    public void onDataLoadVideoEnd() {

    }

    /**
     * Second refresh path, besides the load-task callback. reSelectedAudio runs first, then the
     * list, the count and the no-data view are updated in the same way.
     */
    @Override
    public void onDataLoadMusicEnd() {
        try {
            DataCenter.getInstance().reSelectedAudio();
            musicListAdapter.updateList();
            selectedCountText.setText(getString(R.string.all) + "（" + DataCenter.getInstance().sMusicList.size() + "）");
            ll_bar_loading.setVisibility(View.GONE);
            nodata.setVisibility(View.GONE);
            if (DataCenter.getInstance().sMusicList.size() <= 0) {
                nodata.setVisibility(View.VISIBLE);
            }
            Log.i("Load", "Music loadEnd size= " + DataCenter.getInstance().sMusicList.size());
        } catch (Exception e) {
            Log.e("MusicFragment", e.getLocalizedMessage());
        }
    }
}
