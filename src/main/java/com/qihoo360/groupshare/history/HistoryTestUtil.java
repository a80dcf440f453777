/*
 * Seeds the history database with ten made-up records and truncates it again. The records are five
 * received .jpg records and five sent .apk records, all under the external storage root with size
 * 1024 and the current time. All ten are passed to the manager in a single add call.
 */
package com.qihoo360.groupshare.history;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class HistoryTestUtil {
    public static void addHistoryToDB(Context context) {
        HistoryDBManager mHistoryDBManager = HistoryDBManager.getInstance(context);
        List<HistoryInfo> list = new ArrayList<HistoryInfo>();

        for (int i = 0; i < 5; i++) {
            HistoryInfo info = new HistoryInfo();
            // Test names contain no ".apk", so setName keeps them unchanged.
            info.setName("history_re_" + i);
            info.mPath = Environment.getExternalStorageDirectory().getPath() + "/receive_" + i + ".jpg";
            info.mShouldDelete = true;
            info.mSize = 1024;
            info.mType = 102;
            info.mTime = System.currentTimeMillis();
            list.add(info);
        }

        for (int i = 0; i < 5; i++) {
            HistoryInfo info = new HistoryInfo();
            info.setName("history_send_" + i);
            // The path ends in .apk, but mFileType keeps its 307 default because no ShareItem is
            // involved.
            info.mPath = Environment.getExternalStorageDirectory().getPath() + "/send_" + i + ".apk";
            info.mShouldDelete = true;
            info.mSize = 1024;
            info.mType = 100;
            info.mTime = System.currentTimeMillis();
            list.add(info);
        }
        mHistoryDBManager.add(list);
    }

    public static void clearHistoryDB(Context context) {
        HistoryDBManager mHistoryDBManager = HistoryDBManager.getInstance(context);
        mHistoryDBManager.truncateHistory();
        // Runs after truncateHistory, which still needs the instance fetched above.
        HistoryDBManager.destory();
    }
}
