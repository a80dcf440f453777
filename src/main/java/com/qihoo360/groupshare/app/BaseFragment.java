package com.qihoo360.groupshare.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the screen fragments: inflates getLayoutResID() and hands the view to initView(), so the
 * views are found before onActivityCreated. mContext is the host activity, set in onAttach.
 */
public abstract class BaseFragment extends Fragment {

	protected View mRootView;
	protected Context mContext;
	private volatile boolean mDestroyed = false;

	protected abstract int getLayoutResID();

	protected abstract void initView(View rootView);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(getLayoutResID(), container, false);
		initView(mRootView);
		return mRootView;
	}

	@Override
	public void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	public boolean isDestoryed() {
		return mDestroyed;
	}

	/** True while the fragment is added and its view exists. */
	public boolean isViewValid() {
		return !mDestroyed && isAdded() && getView() != null;
	}
}
