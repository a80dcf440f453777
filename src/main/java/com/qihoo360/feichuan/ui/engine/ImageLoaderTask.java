/*
 * Passes its three AsyncTask stages to a weakly held TaskTemplate: onPreExecute and onPostExecute
 * run on the UI thread, and doInBackground runs with the given params on a worker thread. The
 * reference is read again at each stage. If the target is collected partway through, the later
 * stages are skipped and doInBackground returns null.
 */
package com.qihoo360.feichuan.ui.engine;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import java.lang.ref.WeakReference;

public class ImageLoaderTask extends AsyncTask<String, Integer, Pair<String, Bitmap>> {
    private WeakReference<TaskTemplate> mTask;

    public ImageLoaderTask(WeakReference<TaskTemplate> task) {
        mTask = task;
    }

    public interface TaskTemplate {
        public void onPreExecute();

        public Pair<String, Bitmap> doInBackground(String... params);

        public void onPostExecute(Pair<String, Bitmap> result);
    }

    /**
     * 子线程之前动作
     */
    @Override
    protected void onPreExecute() {
    	TaskTemplate tt = mTask.get();
        if (null != tt)
            tt.onPreExecute();
    }

    /**
     * 线程1
     */
    @Override
    protected Pair<String, Bitmap> doInBackground(String... params) {
        final TaskTemplate tt = mTask.get();
        return null != tt ? tt.doInBackground(params) : null;
    }

    /**
     * 线程1后动作
     */
    @Override
    protected void onPostExecute(Pair<String, Bitmap> result) {
    	TaskTemplate tt = mTask.get();
        if (null != tt)
            tt.onPostExecute(result);
    }
}
