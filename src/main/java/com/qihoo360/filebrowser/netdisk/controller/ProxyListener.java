/*
 * Fans each event out to every NetDiskCallback registered in one shared instance. Listeners join
 * and leave through addCallback and remove. Each dispatch method walks the set while holding its
 * lock and calls the same-named hook on each listener, in the set's unspecified order. Hook return
 * values are discarded: testCallback returns its stare argument, syncNetStateBar returns nothing,
 * and every other dispatcher returns true. Because the lock is held for the whole walk,
 * registration from another thread waits until dispatch finishes, and a listener that throws stops
 * delivery to the listeners after it.
 */
package com.qihoo360.filebrowser.netdisk.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.qihoo360.filebrowser.audiorecover.bean.Audio;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.exception.NetDiskErrorCode;
import com.qihoo360.filebrowser.photoreover.bean.Photo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 将回调分发给所有已注册的 NetDiskCallback
 */
public class ProxyListener {
	
	/**
	 * A HashSet holds the same listener object once, so it gets one call per event; removing a
	 * listener that was never added does nothing.
	 */
	private HashSet<NetDiskCallback> mCallbacks = new HashSet<NetDiskCallback>();
	
	/**
	 * Created when the class loads, so every caller shares this single instance.
	 */
	private static final ProxyListener mListener = new ProxyListener();
	/**
	 * The context argument is ignored; any context, including null, returns the same instance.
	 */
	public static synchronized ProxyListener getInstance(Context context) {
		return mListener;
	}
	
	private ProxyListener() {
	}
	
	/**
	 * Pass a non-null listener: the set accepts null, and the next dispatch would throw
	 * NullPointerException when calling a hook on it.
	 */
	public void addCallback(NetDiskCallback logicCallback) {
		synchronized (mCallbacks) {
			mCallbacks.add(logicCallback);
		}
		
	}
	
	/**
	 * The set holds a strong reference, so a listener stays reachable and keeps receiving events
	 * until it is removed here.
	 */
	public void remove(NetDiskCallback logicCallback){
		synchronized (mCallbacks) {
			mCallbacks.remove(logicCallback);
		}
	}
	
	public boolean testCallback(boolean stare, NetDiskErrorCode exception) {
		// A hook must not call addCallback or remove: the lock is re-entrant on the same thread,
		// so the set would change during the walk and its iterator would throw
		// ConcurrentModificationException.
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.testCallback(stare, exception);
			}
			// Returned as passed in, whatever the listeners return.
			return stare;
		}
	}
	
	/**
	 * Every listener receives the same list object, so one that changes it alters what later
	 * listeners see.
	 */
	public boolean listCallback(String path, NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileInfoBeans) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.listCallback(path, exception, fileInfoBeans);
			}
			return true;
		}
	}
	/**
	 * Forwards Photo results to listCallbackEx on each listener.
	 */
	public boolean listCallbackEx(NetDiskErrorCode exception, List<Photo> res) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.listCallbackEx(exception, res);
			}
			return true;
		}
	}
	/**
	 * Forwards Audio results to listAudioCallback on each listener.
	 */
	public boolean listAudioCallback(NetDiskErrorCode exception, List<Audio> res) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.listAudioCallback(exception, res);
			}
			return true;
		}
	}
	
	/**
	 * The same Bitmap instance goes to every listener.
	 */
	public boolean thumbnailCallback(String path, NetDiskErrorCode exception,
			Bitmap bitmap) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.thumbnailCallback(path, exception, bitmap);
			}
			return true;
		}
	}

	/**
	 * Forwards the path and error code unchanged.
	 */
	public boolean makeDirCallback(String path, NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.makeDirCallback(path, exception);
			}
			return true;
		}
	}

	/**
	 * Single-path overload; the list overload below reaches the batch hook.
	 */
	public boolean deleteFileCallback(String path,
			NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.deleteFileCallback(path, exception);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and error code unchanged to each listener's rename hook.
	 */
	public boolean reNameFileCallback(String path, NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.reNameFileCallback(path, exception);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and error code unchanged to each listener's move hook.
	 */
	public boolean moveFileCallback(String path, NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.moveFileCallback(path, exception);
			}
			return true;
		}
	}
	
	/**
	 * Calls incsyncFileCallback, whose spelling differs in case from this method.
	 */
	public boolean incSyncFileCallback(NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.incsyncFileCallback(exception);
			}
			return true;
		}
	}

	/**
	 * Passes the whole path list in one call per listener, not one call per path.
	 */
	public boolean deleteFileCallback(List<String> path,
			NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.deleteFileCallback(path, exception);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and error code unchanged to each listener's upload hook.
	 */
	public boolean uploadFileCallback(String path, NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.uploadFileCallback(path, exception);
			}
			return true;
		}
	}
	
	/**
	 * Passes both the path and localPath to each listener unchanged.
	 */
	public boolean downloadFileCallback(String path, String localPath,
			NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.downloadFileCallback(path, localPath, exception);
			}
			return true;
		}
	}
	
	/**
	 * Forwards all four arguments in the same order the hook declares them.
	 */
	public boolean downloadFileDirectlyCallback(String localPath,
			String namePrefix, String desPath, NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.downloadFileDirectlyCallback(localPath, namePrefix, desPath, exception);
			}
			return true;
		}
	}
	
	/**
	 * used and total pass through untouched.
	 */
	public boolean quotaCallback(long used, long total,
			NetDiskErrorCode exception) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.quotaCallback(used, total, exception);
			}
			return true;
		}
	}
	
	/**
	 * Search results share the same list object across all listeners.
	 */
	public boolean searchCallback(NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileList) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.searchCallback(exception, fileList);
			}
			return true;
		}
	}

	/**
	 * Forwards the image list unchanged; the audio, video and doc dispatchers below work the same
	 * way.
	 */
	public boolean imageStreamCallback(NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileList) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.imageStreamCallback(exception, fileList);
			}
			return true;
		}
	}

	/**
	 * Forwards the audio file list unchanged to each listener.
	 */
	public boolean audioStreamCallback(NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileList) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.audioStreamCallback(exception, fileList);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the video file list unchanged to each listener.
	 */
	public boolean videoStreamCallback(NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileList) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.videoStreamCallback(exception, fileList);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the document file list unchanged to each listener.
	 */
	public boolean docStreamCallback(NetDiskErrorCode exception,
			List<CommonFileInfoBean> fileList) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.docStreamCallback(exception, fileList);
			}
			return true;
		}
	}
	
	/**
	 * Only the path is sent; listeners learn nothing else about the download here.
	 */
	public boolean beginDownloadCallback(String path) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.beginDownloadCallback(path);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the int result code unchanged to each listener's refresh hook.
	 */
	public boolean refreshCallback(int result) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.refreshCallback(result);
			}
			return true;
		}
	}
	
	/**
	 * Each progress report takes the lock and walks every listener, so slow hooks delay the caller
	 * on each report.
	 */
	public boolean downloadRateCallback(String path, long alReadyDownload, long totailSize) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.downloadRateCallback(path, alReadyDownload, totailSize);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and int result code unchanged to each listener.
	 */
	public boolean downloadResultCallback(String path, int result) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.downloadResultCallback(path, result);
			}
			return true;
		}
	}

	/**
	 * Passes all four arguments, including the ArrayList instance, to each listener unchanged.
	 */
	public boolean getFilePathCallback(ArrayList<CommonFileInfoBean> chosedFileList, int result, boolean isCancel, boolean isWifi) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.getFilePathCallback(chosedFileList, result, isCancel, isWifi);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and int result code unchanged to each listener's stop hook.
	 */
	public boolean stopDownloadingCallback(String path, int result) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.stopDownloadingCallback(path, result);
			}
			return true;
		}
	}

	/**
	 * Only the path is sent; listeners learn nothing else about the upload here.
	 */
	public boolean beginUploadCallback(String path) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.beginUploadCallback(path);
			}
			return true;
		}
	}
	
	/**
	 * Upload counterpart of downloadRateCallback, with the same per-report cost.
	 */
	public boolean uploadRateCallback(String path, long alReadyDownload, long totailSize) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.uploadRateCallback(path, alReadyDownload, totailSize);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and int result code unchanged to each listener.
	 */
	public boolean uploadResultCallback(String path, int result) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.uploadResultCallback(path, result);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the path and int result code unchanged to each listener's stop hook.
	 */
	public boolean stopUploadingCallback(String path, int result) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.stopUploadingCallback(path, result);
			}
			return true;
		}
	}

	/**
	 * Forwards the int code and message string unchanged to each listener.
	 */
	public boolean loginResult(int errorcode, String error) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.loginResult(errorcode, error);
			}
			return true;
		}
	}
	
	/**
	 * Forwards the int type unchanged to each listener.
	 */
	public boolean taskAllFinished(int type) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.taskAllFinished(type);
			}
			return true;
		}
	}

	/**
	 * The only dispatcher with no return value, matching its hook.
	 */
	public void syncNetStateBar(boolean visible) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
					.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.syncNetStateBar(visible);
			}
		}

	}
	/**
	 * Forwards the path and int result code unchanged to each listener.
	 */
	public boolean stopTaskByNetReason(String path, int result) {
	    synchronized (mCallbacks) {
            for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator
                    .hasNext();) {
                NetDiskCallback logicCallback = iterator.next();
                logicCallback.stopTaskByNetReason(path, result);
            }
            return true;
        }
	}

	/**
	 * Passes the same CommonFileInfoBean instance to every listener, along with activityPath.
	 */
	public boolean fileUploadedToNotify(String activityPath , CommonFileInfoBean info) {
		synchronized (mCallbacks) {
			for (Iterator<NetDiskCallback> iterator = mCallbacks.iterator(); iterator.hasNext();) {
				NetDiskCallback logicCallback = iterator.next();
				logicCallback.fileUploadedToNotify(activityPath, info);
			}
			return true;
		}	
	}
}
