/*
 * Fetches the video list through the business accessor on a background thread. On the UI thread it
 * stores the list in DataCenter's video list and notifies the one registered callback.
 */
package com.qihoo360.feichuan.business.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo360.feichuan.business.BusinessController;
import com.qihoo360.feichuan.business.BusinessImpl;
import com.qihoo360.feichuan.business.media.model.VideoInfo;
import com.qihoo360.feichuan.engine.DataCenter;

import java.util.ArrayList;
import java.util.List;

public class VideoInfoLoadTask extends AsyncTask<Void, Void, List<VideoInfo>> {

	public interface LoadedCallback {
		public void onVideoLoaded();
	}
	
	private LoadedCallback mLoadedCallback;
	
	/**
	 * Overwrites any previous callback; only one is held.
	 */
	public void addLoadedCallback(LoadedCallback cb) {
		mLoadedCallback = cb;
	}
	
	private Context mContext;
	
	public VideoInfoLoadTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected List<VideoInfo> doInBackground(Void... params) {
		BusinessImpl bh = BusinessController.getInstance().getBusinessAccesor();
		ArrayList<VideoInfo> videos = bh.getVideos(mContext);
		return videos;
	}
	
	@Override
	protected void onPostExecute(List<VideoInfo> result) {
		super.onPostExecute(result);
		// Without a callback the loaded list is dropped and sVideoInfoList stays as it was.
		if (mLoadedCallback != null) {
			if (result != null) {
				if (DataCenter.getInstance().sVideoInfoList == null) {
					DataCenter.getInstance().sVideoInfoList = new ArrayList<VideoInfo>();
				}
				DataCenter.getInstance().sVideoInfoList = result;
			}
			// Fires even when the fetch returned null, leaving the previous list in place.
			mLoadedCallback.onVideoLoaded();
		}
	}

}
