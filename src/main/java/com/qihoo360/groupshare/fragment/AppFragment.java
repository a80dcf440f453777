/*
 * Shows the installed apps in a grid that the user can tick for sharing. The app list is built on
 * a QueryAppThread and comes back as a MSG_QUERY_APP message through the WeakHandler. Each refresh
 * gets a new query id, and handleMessage applies only the reply carrying the latest id. Package
 * and external-storage broadcasts start new refreshes. Select-all changes are passed on to
 * ChooseToShareActivity so it can update its state.
 */
package com.qihoo360.groupshare.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.adapter.AppGridAdapter;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.main.ChooseToShareActivity;

import java.io.File;
import java.util.List;

public class AppFragment extends Fragment implements AdapterView.OnItemClickListener,
        ShareContentBase, WeakHandler.IHandler {
    private GridView mGrid;
    private AppGridAdapter mAdapter;
    private WeakHandler mHandler = new WeakHandler(this);
    public static final int MSG_QUERY_APP = 101;
    private Context mContext;
    /**
     * Id of the most recent query; 0 until the first refresh, and refreshAppData pre-increments
     * it, so the first query is 1.
     */
    private long mQueryAppId = 0;
    private ProgressBar mProgressBar;
    public static class AppEntry {
        public String label;
        public File apkFile;
        public String packageName;
        public Drawable icon;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qihoo_fc_app_share_fragment, container, false);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.qihoo_fc_app_share_progress);
        mGrid = (GridView)rootView.findViewById(R.id.qihoo_fc_app_share_grid);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mAdapter = new AppGridAdapter(mContext);
        // The query runs on another thread, so the adapter is still empty here; the results arrive
        // later through handleMessage.
        refreshAppData();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, and a filter with no data scheme would
        // not match them.
        intentFilter.addDataScheme("package");
        getActivity().registerReceiver(mReceiver, intentFilter);
        // External-application broadcasts carry no data URI, so they need a separate filter
        // without the "package" scheme.
        IntentFilter mediaFilter = new IntentFilter();  
        mediaFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);  
        mediaFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        getActivity().registerReceiver(mReceiver, mediaFilter);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        // The spinner is hidden here only if the adapter already has items; otherwise
        // updateAppDataList swaps it for the grid when the first results arrive.
        if (mAdapter.getCount() > 0) {
            mProgressBar.setVisibility(View.GONE);
            mGrid.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast starts a fresh query, which makes any query still in flight
            // stale.
            refreshAppData();
        }
    };
    
    @Override
    public void onResume() {
        super.onResume();
        // Casts the host activity unchecked; a host that does not implement
        // ShareContentItemClicked throws ClassCastException here.
        mAdapter.setShareContentItemClickedListener((ShareContentItemClicked)getActivity());
        if (mAdapter.getCount() > 0) {
            mProgressBar.setVisibility(View.GONE);
            mGrid.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mAdapter.removeListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with both registerReceiver calls in onActivityCreated; a single unregister removes
        // the receiver for both filters.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        mAdapter.updateCheckedStatue(view, position);
        refreshSelectAllBtnStatus();
    }
    
    private void refreshAppData() {
        // Example: two quick refreshes give queries 1 and 2, and mQueryAppId ends at 2.
        QueryAppObject queryObject = new QueryAppObject(++mQueryAppId);
        QueryAppThread queryThread = new QueryAppThread(mContext,mHandler,queryObject);
        queryThread.start();
    }
    
    public void updateAppDataList(List<AppEntry> datas) {
        if (mAdapter != null) {
            mAdapter.updateData(datas);
            // Only the first delivery with the spinner showing changes visibility; later
            // deliveries just replace the data.
            if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
                mGrid.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_QUERY_APP:
                QueryAppObject queryObject = (QueryAppObject)msg.obj;
                // Continuing the example, a reply for query 1 that arrives after query 2 has
                // started fails this check and is dropped.
                if (queryObject.mQueryId == mQueryAppId) {
                    List<AppEntry> datas = queryObject.mList;
                    updateAppDataList(datas);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshSelectUI(String key) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSelectAllItems() {
        // Returns false on an empty grid, so the caller can tell that nothing was selected.
        int count = mAdapter.getCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                mAdapter.addSendItem(i);
            }
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCancelSelecteAllItems() {
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mAdapter.removeSendItem(i);
        }
        mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean isSelectAllItems() {
        // An empty grid never counts as fully selected, because the count must be non-zero.
        return mAdapter != null && mAdapter.getCount() != 0
                && mAdapter.getCount() == mAdapter.getCheckedMapSize();
    }

    private void refreshSelectAllBtnStatus() {
        Activity activity = getActivity();
        // Only a ChooseToShareActivity host is told to refresh; any other host is left alone.
        if (activity instanceof ChooseToShareActivity) {
            ((ChooseToShareActivity) activity).refreshFragmentSelectStatus();
        }
    }
}
