/*
 * Defines a set of result and progress hooks as a base class whose methods do nothing by default,
 * so a listener overrides only the events it needs. ProxyListener holds registered instances and
 * calls the matching method on each of them. It discards the returned booleans, so the default
 * true has no effect on that path. The hooks cover listing, thumbnails, file operations, quota,
 * search, per-type streams, download and upload progress and results, login, task completion and
 * upload notices.
 */
package com.qihoo360.filebrowser.netdisk.controller;

import android.graphics.Bitmap;

import com.qihoo360.filebrowser.audiorecover.bean.Audio;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.exception.NetDiskErrorCode;
import com.qihoo360.filebrowser.photoreover.bean.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract, yet it has no abstract methods, so an empty anonymous subclass is a valid
 * listener that ignores every event.
 */
public abstract class NetDiskCallback {

    /**
     * @param stare
     *            判断是否成功的标准
     * @param exception
     * @return 默认返回 stare
     */
    public boolean testCallback(boolean stare, NetDiskErrorCode exception) {
        return stare;
    }

    public boolean listCallback(String path, NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileInfoBeans) {
        return true;
    }

    /**
     * Carries Photo objects, while listCallback carries CommonFileInfoBean entries together with a
     * path.
     */
    public boolean listCallbackEx(NetDiskErrorCode exception,
            List<Photo> fileInfoBeans) {
        return true;
    }

    public boolean listAudioCallback(NetDiskErrorCode exception,
            List<Audio> fileInfoBeans) {
        return true;
    }

    public boolean thumbnailCallback(String path, NetDiskErrorCode exception,
            Bitmap bitmap) {
        return true;
    }

    public boolean makeDirCallback(String path, NetDiskErrorCode exception) {
        return true;
    }

    public boolean deleteFileCallback(String path, NetDiskErrorCode exception) {
        return true;
    }

    /**
     * Batch overload; ProxyListener's list-taking deleteFileCallback calls this one, not the
     * single-path version.
     */
    public boolean deleteFileCallback(List<String> pathList,
            NetDiskErrorCode exception) {
        return true;
    }

    public boolean reNameFileCallback(String path, NetDiskErrorCode exception) {
        return true;
    }

    public boolean moveFileCallback(String path, NetDiskErrorCode exception) {
        return true;
    }

    /**
     * Reached through ProxyListener.incSyncFileCallback, whose name differs in case.
     */
    public boolean incsyncFileCallback(NetDiskErrorCode exception) {
        return true;
    }

    public boolean uploadFileCallback(String path, NetDiskErrorCode exception) {
        return true;
    }

    public boolean downloadFileCallback(String path, String localPath,
            NetDiskErrorCode exception) {
        return true;
    }

    public boolean downloadFileDirectlyCallback(String localPath,
            String namePrefix, String desPath, NetDiskErrorCode exception) {
        return true;
    }

    /**
     * used and total arrive exactly as the dispatcher received them; no unit conversion happens on
     * the way.
     */
    public boolean quotaCallback(long used, long total,
            NetDiskErrorCode exception) {
        return true;
    }

    public boolean searchCallback(NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileList) {
        return true;
    }

    public boolean imageStreamCallback(NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileList) {
        return true;
    }

    public boolean audioStreamCallback(NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileList) {
        return true;
    }

    public boolean videoStreamCallback(NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileList) {
        return true;
    }

    public boolean docStreamCallback(NetDiskErrorCode exception,
            List<CommonFileInfoBean> fileList) {
        return true;
    }

    // //////////////////////////////下载管理//////////////////////////////
    public boolean beginDownloadCallback(String path) {
        return true;
    }

    /**
     * Both counts pass through unchanged, so a listener that computes a fraction must guard
     * against totailSize being zero.
     */
    public boolean downloadRateCallback(String path, long alReadyDownload,
            long totailSize) {
        return true;
    }

    /**
     * result is an int code passed through as given; nothing in this class interprets it.
     */
    public boolean downloadResultCallback(String path, int result) {
        return true;
    }
    
    public boolean stopDownloadingCallback(String path, int result) {
        return true;
    }

    public boolean beginUploadCallback(String path) {
        return true;
    }

    public boolean refreshCallback(int result) {
        return true;
    }

    /**
     * Same parameter shape as downloadRateCallback, including the zero-total case.
     */
    public boolean uploadRateCallback(String path, long alReadyDownload,
            long totailSize) {
        return true;
    }

    public boolean uploadResultCallback(String path, int result) {
        return true;
    }

    public boolean stopUploadingCallback(String path, int result) {
        return true;
    }

    /**
     * Called with an int code and a message string, not a NetDiskErrorCode.
     */
    public boolean loginResult(int errorcode, String error) {
        return true;
    }

    public boolean taskAllFinished(int type) {
        return true;
    }

    /**
     * The only hook with no return value.
     */
    public void syncNetStateBar(boolean visible) {
    }

    public boolean stopTaskByNetReason(String path, int result) {
        return true;
    }
    
    /**
     * Declared with ArrayList rather than List, so callers must pass that concrete type.
     */
    public boolean getFilePathCallback(ArrayList<CommonFileInfoBean> chosedFileList, int result, boolean isCancel, boolean isWifi) {
        return true;
    }
    
    /**
     * 文件上传完成的通知回调
     */
    public boolean fileUploadedToNotify(String activityPath , CommonFileInfoBean info) {
        return true;
    }
}
