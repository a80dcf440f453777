/*
 * Runs the icon cache check on an AsyncTask worker thread by calling a TaskTemplate that it holds
 * only weakly. Once that target has been collected, the task does nothing and returns null.
 */
package com.qihoo360.feichuan.ui.engine;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class IconCheckClearTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<TaskTemplate> mTask;

    public IconCheckClearTask(WeakReference<TaskTemplate> task) {
        mTask = task;
    }

    public interface TaskTemplate {
        public Void doInBackground(Void... values);
    }

    /**
     * 线程1
     */
    @Override
    protected Void doInBackground(Void... values) {
        final TaskTemplate tt = mTask.get();
        return null != tt ? tt.doInBackground() : null;
    }
}
