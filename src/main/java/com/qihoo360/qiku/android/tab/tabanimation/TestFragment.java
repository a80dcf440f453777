/*
 * Builds a placeholder pager page that shows its page index centered in a full-size frame.
 */
package com.qihoo360.qiku.android.tab.tabanimation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TestFragment extends Fragment {

    private int mPageIndex;
    private TextView mTextView;

    /**
     * The index is also kept in arguments, so an instance rebuilt by the system through
     * the no-arg constructor still shows its own index.
     */
    public static TestFragment newPage(int pageIndex) {
        TestFragment fragment = new TestFragment();
        fragment.mPageIndex = pageIndex;
        Bundle args = new Bundle();
        args.putInt("page_index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The argument takes priority, and the field value is the fallback when the key is
            // absent; this restores the index after the system recreates the fragment.
            mPageIndex = getArguments().getInt("page_index", mPageIndex);
        }
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mTextView = new TextView(getActivity());
        mTextView.setGravity(Gravity.CENTER);
        // The label is built from the restored index, so recreated pages keep their own number.
        mTextView.setText("这是第" + mPageIndex + "页");
        fl.addView(mTextView);

        return fl;
    }
}
