/*
 * Runs one history query or delete off the calling thread and reports back through a WeakHandler.
 * A delete removes the given records, optionally deletes their files and media entries, recomputes
 * the total size and posts message 102. A query loads one page into a new list, sets whether more
 * remain, recomputes the total size and posts message 101. The same HistoryObject is filled in and
 * sent as msg.obj.
 */
package com.qihoo360.groupshare.history;

import android.content.Context;
import android.os.Message;

import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryThread extends Thread {
    private final Context mContext;
    private final HistoryObject mObject;
    private final WeakHandler mHandler;

    private final HistoryDBManager mDBManger;

    public HistoryThread(WeakHandler handler, HistoryObject object, Context context) {
        // The application context is used for the database manager and for the media-store
        // updates.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mObject = object;
        mDBManger = HistoryDBManager.getInstance(mContext);
    }

    @Override
    public void run() {
        int type;
        // 0 查询接收记录(102)，否则查询发送记录(100)
        if (mObject.mType == 0) {
            type = 102;
        } else {
            type = 100;
        }
        if (mObject.mIsDeleteOperation) {
            if (mObject.mList != null) {
                // Files are removed only if they exist, and each removal is followed by a
                // media-store update for that path.
                if (mObject.mIsDeleteFile){
                    for (HistoryInfo info : mObject.mList) {
                        String path = info.mPath;
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                            FileUtils.delFromMedia(mContext, path);
                        }
                    }
                }
                mDBManger.deleteOldhistoryInfo(mObject.mList);
            }
            // Share items use their receive-side path, so only received files are deleted here.
            if (mObject.mShareItemList != null){
                if (mObject.mIsDeleteFile){
                    for (ShareItem info : mObject.mShareItemList) {
                        String path = info.mFileInfo.receiveFileFullPath;
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                            FileUtils.delFromMedia(mContext, path);
                        }
                    }
                }
                mDBManger.deleteOldhistoryInfoByShareItem(mObject.mShareItemList);
            }
            // The total is read after the deletions, so the handler gets the size that remains.
            mObject.mAllSize = mDBManger.getAllSize(type, mObject.mFileType);
            Message msg = mHandler.obtainMessage(102);
            msg.obj = mObject;
            mHandler.sendMessage(msg);
            return;
        }
        List<HistoryInfo> dataList = new ArrayList<HistoryInfo>();
        // The query fills dataList and returns whether rows remain past offset plus limit.
        mObject.mHasMore = mDBManger.query(dataList, type, mObject.mLimit, mObject.mOffset, mObject.mFileType);
        mObject.mList = dataList;
        mObject.mAllSize = mDBManger.getAllSize(type, mObject.mFileType);
        Message msg = mHandler.obtainMessage(101);
        msg.obj = mObject;
        mHandler.sendMessage(msg);
    }
}
