/*
 * Passes content-change notifications on to a Loader by calling onContentChanged, on a Handler
 * bound to the looper of the thread that built the observer.
 */
package com.qihoo360.groupshare.fragment;

import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.content.Loader;

public class MediaChangedObserver extends ContentObserver{

    private Loader<?> mLoader;
    
    public MediaChangedObserver(Loader<?> loader) {
        super(new Handler());
        mLoader = loader;
    }
    
    @Override
    public void onChange(boolean selfChange) {
        mLoader.onContentChanged();
    }

}
