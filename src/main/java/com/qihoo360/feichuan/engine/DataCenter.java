/*
 * Keeps app-wide transfer state in one shared instance returned by getInstance. That state covers
 * per-category media lists whose items carry selection flags, the derived selectedList and
 * selectedForWebList, md5-deduplicated receive queues, connection flags and history rows.
 * Selection changes flip flags on items in sMusicList, sAlbumList, allImageListMap, sAppInfoList
 * and sVideoInfoList, or remove entries from sFileInfoList. changeSelectedFile then rebuilds both
 * selected lists, assigns fileIds and the total size, and reports the count to the count callback
 * if one is set. Reload methods start loader tasks and pass each completion to every registered
 * DataLoadTaskEndCallBack. History rows are rebuilt from DBOperator as group headers, each
 * followed by its files.
 */
package com.qihoo360.feichuan.engine;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.business.media.model.OtherFileInfo;
import com.qihoo360.feichuan.business.media.model.VideoInfo;
import com.qihoo360.feichuan.business.task.AppInfoLoadTask;
import com.qihoo360.feichuan.business.task.AudioInfoLoadTask;
import com.qihoo360.feichuan.business.task.ImageInfoLoadThread;
import com.qihoo360.feichuan.business.task.VideoInfoLoadTask;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.util.DBOperator;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 用于中心化管理选择的文件{文件包含：音频、视频、图像、应用和其他文件},单例
 *
 */

public class DataCenter {

    private static final String TAG = "DataCenter";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static DataCenter instance;

    //由于是单例，因此存放选择的数据的集合也是全局单例的
    public List<AudioInfo> sMusicList = new ArrayList<AudioInfo>();

    public List<AudioInfo> selectedMuisicList = new ArrayList<AudioInfo>();

    public List<AlbumInfo> sAlbumList = new ArrayList<AlbumInfo>();

    /**
     * Keyed by album disPlayName; the ImageInfo objects in these lists hold the selected flags
     * that removeDataFromCenter, clearSelectAll and changeSelectedFile read and write, so an album
     * with no key contributes no images.
     */
    public Map<String, List<ImageInfo>> allImageListMap = new HashMap<String, List<ImageInfo>>();

    public List<AppInfo> sAppInfoList = new ArrayList<AppInfo>();

    public List<VideoInfo> sVideoInfoList = new ArrayList<VideoInfo>();

    /**
     * Unlike the other category lists, being in this list is what marks a file as selected:
     * changeSelectedFile takes every entry without checking a flag, and deselecting removes the
     * entry.
     */
    public List<OtherFileInfo> sFileInfoList = new ArrayList<OtherFileInfo>();

    /**
     * Rebuilt by changeSelectedFile in the order apps, albums or their selected images, videos,
     * music, other files; a selected album appears here as one ALBUM entry instead of its images.
     */
    public List<FileBaseInfo> selectedList = new ArrayList<FileBaseInfo>();

    /**
     * Also rebuilt by changeSelectedFile, but it lists selected images one by one and never holds
     * ALBUM entries.
     */
    public List<FileBaseInfo> selectedForWebList = new ArrayList<FileBaseInfo>();

    public List<FileBaseInfo> sSendFileList = new ArrayList<FileBaseInfo>();

    public List<History_FileInfo> fileInfos = new ArrayList<History_FileInfo>();

    /**
     * FIFO of files waiting to download; addFileToRecvList and getFileFromRecvList both
     * synchronize on this list object, so replacing the field would break their mutual exclusion.
     */
    public LinkedList<History_FileInfo> recvLinkedList = new LinkedList<History_FileInfo>();

    //接收文件缩略图链表
    public LinkedList<History_FileInfo> recvFileThumbLinkedList = new LinkedList<History_FileInfo>();

    public int currentSelectedFileCount = 0;

    /**
     * Sum of fileSize over the selectedList entries, recomputed by changeSelectedFile; a selected
     * album contributes the summed size of its images, and clearSelectAll sets it to 0.
     */
    public long currentSelectedFileTotalSize = 0;

    /**
     * Set by getFileFromRecvList to the file just taken and read by addFileToRecvList to refuse a
     * duplicate md5; both accesses here happen inside the recvLinkedList lock.
     */
    public History_FileInfo currentDownloadFileInfo;

    /**
     * Reused list returned by refreshAllHistoryItemFromDB and getHistoryItems; a caller holding it
     * sees it cleared and refilled on the next refresh.
     */
    private List<History_Item> historyItems = new ArrayList<History_Item>();

    private DBOperator dbOperator = null;

    public boolean showRedPoint = false;

    public boolean isGroupOwner = false;

    public boolean showGuide = false;

    public boolean curIsConnected = false;

    public boolean support5g = false;

    public boolean stoppingWifiAp = false;

    public long totalTime = 0;

    public long curDownSize = 0;

    public long curTaskTime = 0;

    public boolean hasAppLanuched = false;

    public boolean hasAppLoaded = false; // 标记app目前是否已经加载进入程序

    public ApShareCircleInfo apShareCircleInfo;

    public boolean hasNewVersion;

    public ArrayList<String> fileSelectedList = new ArrayList<String>();

    /**
     * Keyed by file path; removeDataFromCenter drops a removed OTHER file's path from this map and
     * from fileSelectedList.
     */
    public ArrayMap<String, Boolean> fileCheckedItems = new ArrayMap<String, Boolean>();

    public long downSelfId;

    /**
     * 其中从桌面分享或者从“其他应用”分享过来的文件列表
     */
    private List<String> fromShareFiles = new ArrayList<>();

    /**
     * A single listener, replaced by the setter; it receives the selectedList entry count after
     * each changeSelectedFile and 0 after clearSelectAll.
     */
    private DataCenterFileCountCallBack dataCenterFileCountCallBack = null;

    /**
     * Held without duplicates; removeDataFromCenter and clearSelectAll notify these,
     * changeSelectedFile does not.
     */
    private List<DataCenterChangedCallBack> dataCenterChangedCallBacks = new ArrayList<DataCenterChangedCallBack>();

    /**
     * Notified from the loader callbacks created by the reload methods, one method per finished
     * category.
     */
    private List<DataLoadTaskEndCallBack> dataLoadTaskEndCallBacks = new ArrayList<DataLoadTaskEndCallBack>();

    public DataCenter() {
        dbOperator = DBOperator.getInstance(FastTransferApplication.getInstance());
    }

    /**
     * 从桌面文件夹或者从其他应用分享过来的文件列表，数据类型：List<String>
     */
    public List<String> getFromShareFiles() {
        // Returns the live list, so changes by the caller show up here and clearFromShareFiles
        // empties it for the caller too.
        return fromShareFiles;
    }

    public void setFromShareFiles(List<String> fromShareFiles) {
        // Replaces the reference; clearFromShareFiles afterwards clears the list the caller passed
        // in.
        this.fromShareFiles = fromShareFiles;
    }

    public void clearFromShareFiles() {
        fromShareFiles.clear();
    }

    /**
     * Appends to the tail unless the md5 matches the file now downloading or one already queued.
     * For example, with X downloading and [Y] queued, X and Y are dropped and Z is appended. The
     * scan is linear in queue length.
     */
    public void addFileToRecvList(History_FileInfo fileInfo) {
        synchronized (recvLinkedList) {
            boolean exist = false;
            if (currentDownloadFileInfo != null && currentDownloadFileInfo.md5.equals(fileInfo.md5)) {
                exist = true;
                Log.i(TAG, "任务正在下载，不再添加" + fileInfo.md5);
            } else {
                for (History_FileInfo info : recvLinkedList) {
                    if (info.md5.equals(fileInfo.md5)) {
                        exist = true;
                        Log.i(TAG, "任务已存在，不再添加" + fileInfo.md5);
                        break;
                    }
                }
                if (!exist) {
                    recvLinkedList.addLast(fileInfo);
                }
            }
        }
    }

    /**
     * Returns the oldest queued file or null; either way currentDownloadFileInfo ends up equal to
     * the return value.
     */
    public History_FileInfo getFileFromRecvList() {
        synchronized (recvLinkedList) {
            // Called when no download runs (the last one ended), so until one is taken nothing is
            // downloading and a failed file may be queued again.
            currentDownloadFileInfo = null;
            if (recvLinkedList.size() > 0) {
                // The taken file becomes currentDownloadFileInfo. That is how addFileToRecvList
                // skips a file that is already downloading.
                currentDownloadFileInfo = recvLinkedList.removeFirst();
                return currentDownloadFileInfo;
            }
            return null;
        }
    }

    /**
     * Same md5 check as addFileToRecvList but only against the queue itself, so a thumbnail
     * already taken by getFileThumbFromRecvList can be queued again.
     */
    public void addFileThumbToRecvList(History_FileInfo fileInfo) {
        synchronized (recvFileThumbLinkedList) {
            boolean exist = false;
            for (History_FileInfo info : recvFileThumbLinkedList) {
                if (info.md5.equals(fileInfo.md5)) {
                    exist = true;
                    Log.i(TAG, "任务已存在，不再添加" + fileInfo.md5);
                    break;
                }
            }
            if (!exist) {
                recvFileThumbLinkedList.addLast(fileInfo);
            }
        }
    }


    /**
     * Removes and returns the head, or null when empty, under the same lock as the adder.
     */
    public History_FileInfo getFileThumbFromRecvList() {
        synchronized (recvFileThumbLinkedList) {
            if (recvFileThumbLinkedList.size() > 0) {
                return recvFileThumbLinkedList.removeFirst();
            }
            return null;
        }
    }

    public DataCenter.DataCenterFileCountCallBack getDataCenterFileCountCallBack() {
        return dataCenterFileCountCallBack;
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops count reports.
     */
    public void setDataCenterFileCountCallBack(DataCenter.DataCenterFileCountCallBack dataCenterFileCountCallBack) {
        this.dataCenterFileCountCallBack = dataCenterFileCountCallBack;
    }

    /**
     * contains uses equals, so registering the same listener twice keeps one entry and it is
     * notified once per change.
     */
    public void addDataCenterChangedCallBack(DataCenter.DataCenterChangedCallBack dataCenterChangedCallBack) {
        if (!dataCenterChangedCallBacks.contains(dataCenterChangedCallBack)) {
            dataCenterChangedCallBacks.add(dataCenterChangedCallBack);
        }
    }

    public void removeDataCenterChangedCallBack(DataCenter.DataCenterChangedCallBack dataCenterChangedCallBack) {
        if (dataCenterChangedCallBacks.contains(dataCenterChangedCallBack)) {
            dataCenterChangedCallBacks.remove(dataCenterChangedCallBack);
        }
    }


    /**
     * 获取当前实例，即返回单例
     */
    public synchronized static DataCenter getInstance() {
        if (instance == null) {
            instance = new DataCenter();
        }
        return instance;
    }

    public DBOperator getDbOperator() {
        // The constructor already assigns the field, so this branch only runs if that call gave
        // null.
        if (dbOperator == null) {
            dbOperator = DBOperator.getInstance(FastTransferApplication.getInstance());
        }
        return dbOperator;
    }


    public interface DataCenterFileCountCallBack {
        public void onSendFileCountChanged(int count);
    }

    public interface DataCenterChangedCallBack {
        public void onSelectedDataChanged();
    }

    /**
     * 从已有选择列表中删除某条item ，只处理单个删除操作。
     */
    public void removeDataFromCenter(FileBaseInfo fileBaseInfo) {
        if (fileBaseInfo.fileType.equals("APP")) {
            AppInfo appInfo = (AppInfo) fileBaseInfo;
            for (AppInfo info : sAppInfoList) {
                if (TextUtils.equals(appInfo.pkgName, info.pkgName)) {
                    info.selected = false;
                    break;
                }
            }
        } else if (fileBaseInfo.fileType.equals("ALBUM")) {
            AlbumInfo albumInfo = (AlbumInfo) fileBaseInfo;
            for (AlbumInfo info : sAlbumList) {
                if (TextUtils.equals(albumInfo.disPlayName, info.disPlayName)) {
                    info.selected = false;
                    // Deselecting an album also clears every image under its name, so
                    // changeSelectedFile will not list them individually afterwards.
                    if (DataCenter.getInstance().allImageListMap.size() > 0) {
                        List<ImageInfo> imageInfos = DataCenter.getInstance().allImageListMap.get(info.disPlayName);
                        for (ImageInfo image : imageInfos == null ? Collections.<ImageInfo>emptyList() : imageInfos) {
                            image.selected = false;
                        }
                    }
                    break;
                }
            }
        } else if (fileBaseInfo.fileType.equals("IMAGE")) {
            ImageInfo imageInfo = (ImageInfo) fileBaseInfo;
            if (DataCenter.getInstance().allImageListMap.size() > 0) {
                // Looks only in the list of the album named by the image's albumName.
                List<ImageInfo> imageInfos = DataCenter.getInstance().allImageListMap.get(imageInfo.albumName);
                for (ImageInfo image : imageInfos) {
                    if (TextUtils.equals(image.filePath, imageInfo.filePath)) {
                        image.selected = false;
                        break;
                    }
                }
            }
        } else if (fileBaseInfo.fileType.equals("VIDEO")) {
            VideoInfo videoInfo = (VideoInfo) fileBaseInfo;
            for (VideoInfo info : sVideoInfoList) {
                if (TextUtils.equals(videoInfo.filePath, info.filePath)) {
                    info.selected = false;
                    break;
                }
            }
        } else if (fileBaseInfo.fileType.equals("MUSIC")) {
            AudioInfo audioInfo = (AudioInfo) fileBaseInfo;
            for (AudioInfo info : sMusicList) {
                if (TextUtils.equals(audioInfo.filePath, info.filePath)) {
                    info.setSelected(false);
                    break;
                }
            }
        } else if (fileBaseInfo.fileType.equals("OTHER")) {
            for (OtherFileInfo fileInfo : sFileInfoList) {
                if (TextUtils.equals(fileBaseInfo.filePath, fileInfo.filePath)) {
                    // Removing while iterating is followed at once by break, so the iterator is
                    // never advanced after the list changes.
                    sFileInfoList.remove(fileInfo);
                    break;
                }
            }

            if (getInstance().fileCheckedItems.containsKey(fileBaseInfo.filePath)) {
                getInstance().fileCheckedItems.remove(fileBaseInfo.filePath);
            }

            for (String strInfo : getInstance().fileSelectedList) {
                if (TextUtils.equals(strInfo, fileBaseInfo.filePath)) {
                    getInstance().fileSelectedList.remove(strInfo);
                    break;
                }
            }
        }
        // Listeners run before changeSelectedFile, so inside onSelectedDataChanged selectedList
        // and the total size still show the state before the removal.
        if (dataCenterChangedCallBacks != null) {
            for (DataCenterChangedCallBack dataCenterChangedCallBack : dataCenterChangedCallBacks) {
                dataCenterChangedCallBack.onSelectedDataChanged();
            }
        }
        changeSelectedFile();
    }

    /**
     * Clears every category flag and empties sFileInfoList without calling changeSelectedFile; it
     * empties both selected lists itself, reports 0 to the count callback and zeroes the total
     * size.
     */
    public void clearSelectAll() {


        for (AudioInfo info : sMusicList) {
            info.setSelected(false);
        }

        for (AlbumInfo info : sAlbumList) {
            info.selected = false;
        }

        // The size check skips the per-album lookups when no images are mapped at all.
        if (DataCenter.getInstance().allImageListMap.size() > 0) {
            for (AlbumInfo album : DataCenter.getInstance().sAlbumList) {
                List<ImageInfo> imageInfos = DataCenter.getInstance().allImageListMap.get(album.disPlayName);
                // An album has no entry while a reload has published sAlbumList but not yet the map
                // (e.g. the album a transfer just brought), or when it is empty.
                for (ImageInfo image : imageInfos == null ? Collections.<ImageInfo>emptyList() : imageInfos) {
                    image.selected = false;

                }
            }
        }

        for (AppInfo info : sAppInfoList) {
            info.selected = false;
        }

        for (VideoInfo info : sVideoInfoList) {
            info.selected = false;
        }

        if (sFileInfoList != null) {
            sFileInfoList.clear();
        }
        selectedList.clear();
        selectedForWebList.clear();

        // Listeners fire after both lists are already empty, unlike removeDataFromCenter, where
        // they fire before the rebuild.
        if (dataCenterChangedCallBacks != null) {
            for (DataCenterChangedCallBack dataCenterChangedCallBack : dataCenterChangedCallBacks) {
                dataCenterChangedCallBack.onSelectedDataChanged();
            }
        }
        if (dataCenterFileCountCallBack != null) {
            dataCenterFileCountCallBack.onSendFileCountChanged(0);
        }
        currentSelectedFileTotalSize = 0;
    }

    /**
     * An OTHER file counts as checked exactly when its path is in sFileInfoList; the first match
     * returns true, and an empty list gives false.
     */
    public boolean getFileChecked(String path) {
        boolean result = false;
        if (sFileInfoList != null && sFileInfoList.size() > 0) {
            for (OtherFileInfo fileInfo : sFileInfoList) {
                if (TextUtils.equals(fileInfo.filePath, path)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * 改变当前选择的文件，文件路径分别从5个分类的选择标签收集
     */

    public int changeSelectedFile() {

        int fileId = 0;
        /**
         selectedList 与 selectedForWebList 中图片的文件id不一样
         */
        selectedList.clear();
        selectedForWebList.clear();
        currentSelectedFileTotalSize = 0;

        for (AppInfo app : sAppInfoList) {
            if (app.selected) {
                app.fileId = fileId + "";
                app.fileType = "APP";
                selectedList.add(app);
                selectedForWebList.add(app);
                currentSelectedFileTotalSize += app.fileSize;
                fileId++;
            }
        }

        // A selected album becomes one entry whose path, name and display name are all its
        // disPlayName, with fileData set to picNum as text; an unselected album adds each of its
        // selected images instead.
        for (AlbumInfo album : getInstance().sAlbumList) {
            if (album.selected) {
                long length = 0;
                List<ImageInfo> items = getInstance().allImageListMap.get(album.disPlayName);
                if (items != null && items.size() > 0) {
                    for (ImageInfo image : items) {
                        length += image.fileSize;
                    }
                }
                album.fileId = fileId + "";
                album.fileSize = length;
                album.filePath = album.disPlayName;
                album.fileName = album.disPlayName;
                album.fileType = "ALBUM";
                album.fileDisplayName = album.disPlayName;
                album.fileData = album.picNum + "";
                selectedList.add(album);

                currentSelectedFileTotalSize += album.fileSize;
                fileId++;
            } else {
                List<ImageInfo> items = getInstance().allImageListMap.get(album.disPlayName);
                if (items != null && items.size() > 0) {
                    for (ImageInfo image : items) {
                        if (image.selected) {
                            image.fileId = fileId + "";
                            image.fileType = "IMAGE";
                            selectedList.add(image);
                            currentSelectedFileTotalSize += image.fileSize;
                            fileId++;
                        }
                    }
                }
            }
        }

        // This second pass fills only the web list and does not advance fileId. Each selected
        // image gets the next free id with a running index appended: if ids 0 to 2 are used,
        // fileId is 3, three images get "31", "32", "33", and the next video gets "3". Web image
        // sizes are not added to the total.
        int imageIndex = 0; // 给 selectedForWebList 中的图片编号
        for (AlbumInfo album : getInstance().sAlbumList) {
            List<ImageInfo> items = getInstance().allImageListMap.get(album.disPlayName);

            if (items != null && items.size() > 0) {
                for (ImageInfo image : items) {
                    if (image.selected) {
                        imageIndex++;
                        image.fileId = fileId + "" + imageIndex;
                        image.fileType = "IMAGE";
                        selectedForWebList.add(image);
                    }
                }
            }
        }
        // Videos, music and other files get the same id in both lists, continuing from where the
        // first album pass stopped.
        for (VideoInfo video : sVideoInfoList) {
            if (video.isSelected()) {
                video.fileId = fileId + "";
                video.fileType = "VIDEO";
                selectedList.add(video);
                selectedForWebList.add(video);
                currentSelectedFileTotalSize += video.fileSize;
                fileId++;
            }
        }
        for (AudioInfo audio : sMusicList) {
            if (audio.isSelected()) {
                audio.fileId = fileId + "";
                audio.fileType = "MUSIC";
                selectedList.add(audio);
                selectedForWebList.add(audio);
                currentSelectedFileTotalSize += audio.fileSize;
                fileId++;
            }
        }

        // Every entry counts; no selected flag is checked.
        for (OtherFileInfo fileInfo : sFileInfoList) {
            fileInfo.fileId = fileId + "";
            fileInfo.fileType = "OTHER";
            selectedList.add(fileInfo);
            selectedForWebList.add(fileInfo);
            currentSelectedFileTotalSize += fileInfo.fileSize;
            fileId++;
        }


        if (dataCenterFileCountCallBack != null) {
            dataCenterFileCountCallBack.onSendFileCountChanged(fileId);
        }

        return fileId;
    }

    /**
     * 此方法，弄来两个列表数据，分组信息，文件信息，然后遍历进行匹配，
     * 查出每个GroupInfo下的子FileInfo,此时会多遍历出没有子FileInfo的GroupInfo。
     * 所以，在遍历完毕的时候，还要从List集合historyItems中删除此无效的GroupInfo
     */
    public List<History_Item> refreshAllHistoryItemFromDB() {
        historyItems.clear();
        List<History_GroupInfo> groupInfos = dbOperator.getAllGroupInfo();
        Collections.reverse(groupInfos); //文件组信息， 反转集合
        List<History_FileInfo> fileInfos = dbOperator.getAllFileInfoExceptState("4"); //这些数据是从数据库中得到，因此不用声明为全局变量
        List<History_Item> abnormalGroupInfos = new ArrayList<History_Item>(); //用来存放异常的GroupInfo，异常的GroupInfo没有子FileInfo
        List<String> abnormalGroupMd5s = new ArrayList<String>();
        for (History_GroupInfo groupInfo : groupInfos) {
            History_Item history_item = new History_Item();
            history_item.dataType = 0; // 分组
            history_item.groupInfo = groupInfo;
            history_item.fileInfo = null;
            historyItems.add(history_item);
            boolean normal = false;
            for (History_FileInfo fileInfo : fileInfos) {

                if (groupInfo.md5.equals(fileInfo.groupMd5)) {
                    history_item = new History_Item();
                    history_item.dataType = 1; // 文件
                    history_item.groupInfo = null;
                    history_item.fileInfo = fileInfo;
                    normal = true;
                    historyItems.add(history_item);
                }
            }
            // When no file matched, history_item still refers to the header just added, so that
            // header is the one marked for removal.
            if (!normal) {
                abnormalGroupInfos.add(history_item); //添加到异常集合中
                abnormalGroupMd5s.add(history_item.groupInfo.md5);
            }
        }

        if (abnormalGroupInfos.size() > 0) {

            // Empty headers leave the returned list, and their group md5s are passed to
            // deleteFileByMd5s so the database loses them as well.
            historyItems.removeAll(abnormalGroupInfos);
            getInstance().getDbOperator().deleteFileByMd5s(abnormalGroupMd5s); //删除数据库中无子FileInfo的GroupInfo （垃圾数据）

        }

        return historyItems;
    }

    /**
     * Returns the list from the last refresh without touching the database.
     */
    public List<History_Item> getHistoryItems() {
        return historyItems;
    }

    public void addDataLoadTaskEndCallBack(DataLoadTaskEndCallBack dataLoadTaskEndCallBack) {
        if (!dataLoadTaskEndCallBacks.contains(dataLoadTaskEndCallBack)) {
            dataLoadTaskEndCallBacks.add(dataLoadTaskEndCallBack);
        }
    }

    public void removeDataLoadTaskEndCallBack(DataLoadTaskEndCallBack dataLoadTaskEndCallBack) {
        if (dataLoadTaskEndCallBacks.contains(dataLoadTaskEndCallBack)) {
            dataLoadTaskEndCallBacks.remove(dataLoadTaskEndCallBack);
        }
    }

    /**
     * 用于重新加载所有数据：1 应用，2 图片，3 视频，4 音频，9 图片、视频和音频
     */
    public void reloadAllData(int operaType) {
        switch (operaType) {
            case 1:
                reloadApp();
                break;
            case 2:
                reloadImage();
                break;
            case 3:
                reloadVideo();
                break;
            case 4:
                reloadAudio();
                break;
            case 9:
                reloadImage();
                reloadVideo();
                reloadAudio();
                break;
        }
    }

    /**
     * Each call builds a new task; its callback walks the listener list as it stands when loading
     * ends and calls onDataLoadAppEnd on each.
     */
    private void reloadApp() {
        AppInfoLoadTask appTask = new AppInfoLoadTask(FastTransferApplication.getInstance());
        appTask.addLoadedCallback(new AppInfoLoadTask.LoadedCallback() {
            @Override
            public void onAppLoaded() {
                for (DataLoadTaskEndCallBack callBack : dataLoadTaskEndCallBacks) {
                    callBack.onDataLoadAppEnd();
                }
            }
        });
        appTask.execute();
    }

    /**
     * Same pattern as reloadApp, ending in onDataLoadVideoEnd.
     */
    public void reloadVideo() {
        VideoInfoLoadTask videoTask = new VideoInfoLoadTask(FastTransferApplication.getInstance());
        videoTask.addLoadedCallback(new VideoInfoLoadTask.LoadedCallback() {
            @Override
            public void onVideoLoaded() {
                for (DataLoadTaskEndCallBack callBack : dataLoadTaskEndCallBacks) {
                    callBack.onDataLoadVideoEnd();
                }
            }
        });
        videoTask.execute();
    }

    /**
     * Same pattern as reloadApp, ending in onDataLoadMusicEnd.
     */
    public void reloadAudio() {
        AudioInfoLoadTask audioTask = new AudioInfoLoadTask(FastTransferApplication.getInstance());
        audioTask.addLoadedCallback(new AudioInfoLoadTask.LoadedCallback() {
            @Override
            public void onAudioLoaded() {
                for (DataLoadTaskEndCallBack callBack : dataLoadTaskEndCallBacks) {
                    callBack.onDataLoadMusicEnd();
                }
            }
        });
        audioTask.execute();
    }

    /**
     * Restores audio flags by matching paths in the current selectedList against sMusicList, then
     * rebuilds; selectedList is the only input, so it has to still hold the earlier selection when
     * this runs.
     */
    public void reSelectedAudio() {
        for (FileBaseInfo fileBaseInfo : getInstance().selectedList) {
            for (AudioInfo audioInfo : getInstance().sMusicList) {
                if (TextUtils.equals(audioInfo.filePath, fileBaseInfo.filePath)) {
                    audioInfo.setSelected(true);
                }
            }
        }
        changeSelectedFile();
    }

    public void reSelectedVideo() {
        for (FileBaseInfo fileBaseInfo : getInstance().selectedList) {
            for (VideoInfo videoInfo : getInstance().sVideoInfoList) {
                if (TextUtils.equals(videoInfo.filePath, fileBaseInfo.filePath)) {
                    videoInfo.setSelected(true);
                }
            }
        }
        changeSelectedFile();
    }

    /**
     * An ALBUM entry in selectedList carries its disPlayName as filePath, as set by
     * changeSelectedFile. Albums are matched on their own filePath against each entry, and images
     * are matched by file path across every album in allImageListMap.
     */
    public void reSelectedImage() {
        for (FileBaseInfo fileBaseInfo : getInstance().selectedList) {
            for (AlbumInfo albumInfo : getInstance().sAlbumList) {
                if (TextUtils.equals(albumInfo.filePath, fileBaseInfo.filePath)) {
                    albumInfo.selected = true;
                }
            }
            for (AlbumInfo albumInfo : getInstance().sAlbumList) {
                List<ImageInfo> items = getInstance().allImageListMap.get(albumInfo.disPlayName);
                if (items != null && items.size() > 0) {
                    for (ImageInfo image : items) {
                        if (TextUtils.equals(image.filePath, fileBaseInfo.filePath)) {
                            image.selected = true;
                        }
                    }
                }
            }
        }
        changeSelectedFile();
    }

    /**
     * Apps are matched by filePath here, whereas removeDataFromCenter matches them by pkgName.
     */
    public void reSelectedApp() {
        for (FileBaseInfo fileBaseInfo : getInstance().selectedList) {
            for (AppInfo appInfo : getInstance().sAppInfoList) {
                if (TextUtils.equals(appInfo.filePath, fileBaseInfo.filePath)) {
                    appInfo.selected = true;
                }
            }
        }
        changeSelectedFile();
    }

    private void reloadImage() {
        ImageInfoLoadThread imageInfoLoadThread = new ImageInfoLoadThread(FastTransferApplication.getInstance());
        // The photos list handed to the listener is not used; listeners receive only the end
        // signal.
        imageInfoLoadThread.getAllImages(new ImageInfoLoadThread.OnAllImageLoadedListener() {
            @Override
            public void onAllImageLoaded(List<AlbumInfo> photos) {

                for (DataLoadTaskEndCallBack callBack : dataLoadTaskEndCallBacks) {
                    callBack.onDataLoadImageEnd();
                }
            }
        });
    }

    /**
     * Which method fires depends on which reload finished; a load of code 9 produces three
     * separate calls.
     */
    public interface DataLoadTaskEndCallBack {
        void onDataLoadAppEnd();

        void onDataLoadImageEnd();

        void onDataLoadMusicEnd();

        void onDataLoadVideoEnd();
    }
}
