/*
 * Fetches the audio list through the business accessor on a background thread. On the UI thread it
 * stores the list in DataCenter's music list and notifies the one registered callback.
 */
package com.qihoo360.feichuan.business.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo360.feichuan.business.BusinessController;
import com.qihoo360.feichuan.business.BusinessImpl;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.engine.DataCenter;

import java.util.ArrayList;
import java.util.List;

public class AudioInfoLoadTask extends AsyncTask<Void, Void, List<AudioInfo>> {

	public interface LoadedCallback {
		public void onAudioLoaded();
	}
	
	private LoadedCallback mLoadedCallback;
	
	/**
	 * Overwrites any previous callback; only one is held.
	 */
	public void addLoadedCallback(LoadedCallback cb) {
		mLoadedCallback = cb;
	}
	
	private Context mContext;
	
	public AudioInfoLoadTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected List<AudioInfo> doInBackground(Void... params) {
		BusinessImpl bh = BusinessController.getInstance().getBusinessAccesor();
		ArrayList<AudioInfo> audios = bh.getAudioes(mContext);
		return audios;
	}
	
	@Override
	protected void onPostExecute(List<AudioInfo> result) {
		super.onPostExecute(result);
		// Without a callback the loaded list is dropped and sMusicList stays as it was.
		if (mLoadedCallback != null) {
			if (result != null) {
				if (DataCenter.getInstance().sMusicList == null) {
					DataCenter.getInstance().sMusicList = new ArrayList<AudioInfo>();
				}
				DataCenter.getInstance().sMusicList = result;
			}
			// Fires even when the fetch returned null, leaving the previous list in place.
			mLoadedCallback.onAudioLoaded();
		}
	}

}
