package com.qihoo360.groupshare.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its receiver weakly, so a pending message does not keep a
 * finished screen alive; messages arriving after the receiver is gone are dropped.
 */
public class WeakHandler extends Handler {

	public interface IHandler {
		void handleMessage(Message msg);
	}

	private final WeakReference<IHandler> mRef;

	public WeakHandler(IHandler handler) {
		super(Looper.getMainLooper());
		mRef = new WeakReference<IHandler>(handler);
	}

	@Override
	public void handleMessage(Message msg) {
		IHandler handler = mRef.get();
		if (handler != null) {
			handler.handleMessage(msg);
		}
	}
}
