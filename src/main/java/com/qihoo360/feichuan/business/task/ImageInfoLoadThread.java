/*
 * Runs ImageAccessor queries on new threads and returns results through a Handler built on the
 * calling thread. Each method must therefore be called from a thread with a Looper, and listeners
 * run on that thread. getAllImages also publishes the album list and a per-album image map to
 * DataCenter, filling each album's recent path.
 */
package com.qihoo360.feichuan.business.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qihoo360.feichuan.business.media.ImageAccessor;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.engine.DataCenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ImageInfoLoadThread{
	
	private ImageAccessor accessor;
	
	public ImageInfoLoadThread(Context context){
		this.accessor = new ImageAccessor(context);
	}
	
	public interface OnLocalAlbumListener{
		public void onAlbumLoaded(List<AlbumInfo> albums);
	}
	
	public interface OnLocalReccentListener{
		public void onPhotoLoaded(List<ImageInfo> photos);
	}
	
	public interface OnAllImageLoadedListener{
		public void onAllImageLoaded(List<AlbumInfo> photos);
	}
	
	public void getAlbums(final OnLocalAlbumListener listener){
		
		// Built before the thread starts, so it binds to the caller's Looper and the listener runs
		// there, not on the worker thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				List<AlbumInfo> albums = (List<AlbumInfo>) msg.obj;
				listener.onAlbumLoaded(albums);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AlbumInfo> albums = accessor.getAlbums();
				Message msg = new Message();
				msg.obj = albums;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Same thread-and-Handler pattern as getAlbums, but loads only the images of the album with
	 * this name.
	 */
	public void getAlbum(final String name,final OnLocalReccentListener listener){
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				List<ImageInfo> infoList = (List<ImageInfo>) msg.obj;
				listener.onPhotoLoaded(infoList);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<ImageInfo> imagesByAlbum = accessor.getImagesByAlbum(name);
				Message msg = new Message();
				msg.obj = imagesByAlbum;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	public void getAllImages(final OnAllImageLoadedListener listener){
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				List<AlbumInfo> albums = (List<AlbumInfo>) msg.obj;
				listener.onAllImageLoaded(albums);;
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AlbumInfo> albumList = accessor.getAlbums();
				// Published before the images are scanned, so a reader may see the new albums
				// while allImageListMap still holds the old map.
				DataCenter.getInstance().sAlbumList = albumList;
				Map<String,List<ImageInfo>> allImageListMap = new HashMap<String,List<ImageInfo>>();
				for(AlbumInfo albumInfo:albumList){
					List<ImageInfo> imagesByAlbum = accessor.getImagesByAlbum(albumInfo.disPlayName);
					// Albums with a null or empty image list get no map entry, and their recent
					// field is left untouched.
					if(imagesByAlbum !=null && imagesByAlbum.size() > 0){
						// Reversing moves the accessor's last image to index 0: [a, b, c] becomes
						// [c, b, a], so c's path is recorded.
						Collections.reverse(imagesByAlbum); 
						//把第一个指定为最近的图片
						albumInfo.recent = imagesByAlbum.get(0).filePath;
						allImageListMap.put(albumInfo.disPlayName, imagesByAlbum);;
					}
				}
				DataCenter.getInstance().allImageListMap = allImageListMap;
				// The listener gets only the album list; the per-album images are read from
				// DataCenter.allImageListMap.
				Message msg = new Message();
				msg.obj = albumList;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
}
