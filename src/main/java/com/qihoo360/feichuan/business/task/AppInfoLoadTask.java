/*
 * Loads the installed-app list on a background thread through the business accessor. On the UI
 * thread it tags each entry with a pinyin initial, sorts the list, and publishes it and a loaded
 * flag to DataCenter. It then notifies the single registered callback; without a callback, nothing
 * is published.
 */
package com.qihoo360.feichuan.business.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo360.feichuan.business.BusinessController;
import com.qihoo360.feichuan.business.BusinessImpl;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.filebrowser.netdisk.utils.PingYinUitls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppInfoLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {

	public interface LoadedCallback {
		public void onAppLoaded();
	}
	
	private LoadedCallback mLoadedCallback;
	
	/**
	 * Replaces any earlier callback; only one is kept.
	 */
	public void addLoadedCallback(LoadedCallback cb) {
		mLoadedCallback = cb;
	}
	private Context mContext;
	
	public AppInfoLoadTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected List<AppInfo> doInBackground(Void... params) {
		// Cleared before loading; it is set back to true only in onPostExecute, and only when a
		// callback is registered.
		DataCenter.getInstance().hasAppLoaded = false;
		BusinessImpl bh = BusinessController.getInstance().getBusinessAccesor();
		ArrayList<AppInfo> audios = bh.getApps(mContext);
		return audios;
	}
	
	@Override
	protected void onPostExecute(List<AppInfo> result) {
		super.onPostExecute(result);
		if (mLoadedCallback != null) {
			if (result != null) {
				if (DataCenter.getInstance().sAppInfoList == null) {
					DataCenter.getInstance().sAppInfoList = new ArrayList<AppInfo>();
				}
				// Both index fields must be filled before sorting, because the comparator reads
				// them.
				for(AppInfo dto:result){
					dto.index = PingYinUitls.getPYChar(dto.fileDisplayName);
					dto.indexHanzi = PingYinUitls.isHanzi(dto.fileDisplayName);
				}
				//根据首字母排序，非汉字在前
				Comparator comp = new Comparator() {
					// Puts entries with indexHanzi false ahead of those with it true, then
					// compares index strings within a group. For example, non-Hanzi p1 "a" and p2
					// "b" give -1.
					public int compare(Object o1, Object o2) {
						int result = -1;
						AppInfo p1 = (AppInfo)o1;
						AppInfo p2 = (AppInfo)o2;
						if(!p1.indexHanzi&&p2.indexHanzi){
							result = -1;
						}else
						if(p1.indexHanzi&&!p2.indexHanzi){
							result = 1;
						}else
						//小于0，即p1<p2
						if(p1.index.compareTo(p2.index)<0)
							result = -1;
						else
						//等于0，即两者首字母相同
						if(p1.index.compareTo(p2.index)==0)
							result = 0;
						else
						//大于0，即p1>p2
						if(p1.index.compareTo(p2.index)>0)
							result = 1;
						return result;
					}
				};
				Collections.sort(result, comp);
				DataCenter.getInstance().sAppInfoList  = result;
			}
			// Set even when result is null, in which case DataCenter keeps its previous list.
			DataCenter.getInstance().hasAppLoaded = true;
			mLoadedCallback.onAppLoaded();
		}
	}

}
