/*
 * Shows a summary screen of received files, counted by type, with one tappable row for each of the
 * five types. Each row opens the matching received-list activity through a single shared click
 * listener. The counts come from the database in onResume and are written into the count labels.
 * setUserVisibleHint calls onResume or onPause directly, so the counts are read again whenever the
 * page becomes visible while it is resumed.
 */
package com.qihoo360.feichuan.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.ReceivedAppActivity;
import com.qihoo360.feichuan.activity.ReceivedImageActivity;
import com.qihoo360.feichuan.activity.ReceivedMusicActivity;
import com.qihoo360.feichuan.activity.ReceivedOtherActivity;
import com.qihoo360.feichuan.activity.ReceivedVideoActivity;
import com.qihoo360.feichuan.engine.DataCenter;

/**
 * 接收页面
 */
public class RecvedFileFragment extends Fragment {
    /**
     * Row containers; each one is clickable and opens the received-file list for its type.
     */
    private RelativeLayout recv_app_view, recv_music_view, recv_video_view,
            recv_image_view, recv_other_view;
    private TextView appCountView, imageCountView, vedioCountView,
            musicCountView, otherCountView;
    /**
     * Cached totals; they change only in onResume, and only when the fragment is marked visible to
     * the user.
     */
    private int appCount = 0, imageCount = 0, vedioCount = 0, musicCount = 0,
            otherCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.recved_file_view, container, false);
        recv_app_view = (RelativeLayout) v.findViewById(R.id.recv_app_view);
        recv_app_view.setOnClickListener(onClickTouch);
        recv_music_view = (RelativeLayout) v.findViewById(R.id.recv_music_view);
        recv_music_view.setOnClickListener(onClickTouch);
        recv_video_view = (RelativeLayout) v.findViewById(R.id.recv_video_view);
        recv_video_view.setOnClickListener(onClickTouch);
        recv_image_view = (RelativeLayout) v.findViewById(R.id.recv_image_view);
        recv_image_view.setOnClickListener(onClickTouch);
        recv_other_view = (RelativeLayout) v.findViewById(R.id.recv_other_view);
        recv_other_view.setOnClickListener(onClickTouch);

        appCountView = (TextView) v.findViewById(R.id.recv_app_count);
        imageCountView = (TextView) v.findViewById(R.id.recv_image_count);
        vedioCountView = (TextView) v.findViewById(R.id.recv_vedio_count);
        musicCountView = (TextView) v.findViewById(R.id.recv_music_count);
        otherCountView = (TextView) v.findViewById(R.id.recv_other_count);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One listener serves all five rows and picks the target activity by view id; an unknown id
     * does nothing.
     */
    private View.OnClickListener onClickTouch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.recv_image_view:
                startActivity(new Intent(getActivity(),
                        ReceivedImageActivity.class));
                break;
            case R.id.recv_app_view:
                startActivity(new Intent(getActivity(),
                        ReceivedAppActivity.class));
                break;
            case R.id.recv_video_view:
                startActivity(new Intent(getActivity(),
                        ReceivedVideoActivity.class));
                break;
            case R.id.recv_music_view:
                startActivity(new Intent(getActivity(),
                        ReceivedMusicActivity.class));
                break;
            case R.id.recv_other_view:
                startActivity(new Intent(getActivity(),
                        ReceivedOtherActivity.class));
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Skips the five database queries while the fragment is not visible; setUserVisibleHint
        // runs this method again once it becomes visible.
        if (this.getUserVisibleHint()) {
            // Each type is counted in its own query, with "recv" passed as the second argument for
            // every type.
            appCount = DataCenter.getInstance().getDbOperator()
                    .getFileCountByType("APP", "recv");
            imageCount = DataCenter.getInstance().getDbOperator()
                    .getFileCountByType("IMAGE", "recv");
            vedioCount = DataCenter.getInstance().getDbOperator()
                    .getFileCountByType("VIDEO", "recv");
            musicCount = DataCenter.getInstance().getDbOperator()
                    .getFileCountByType("MUSIC", "recv");
            otherCount = DataCenter.getInstance().getDbOperator()
                    .getFileCountByType("OTHER", "recv");

            // Concatenating with an empty string makes a String; passing a plain int to setText
            // would be read as a string resource id.
            appCountView.setText("" + appCount);
            imageCountView.setText("" + imageCount);
            vedioCountView.setText("" + vedioCount);
            musicCountView.setText("" + musicCount);
            otherCountView.setText("" + otherCount);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only if the fragment is already resumed, because the count views exist only
        // after onCreateView; when the fragment is hidden, onPause runs directly.
        if (isVisibleToUser && isResumed()) {
            onResume();
        } else if (!isVisibleToUser) {
            onPause();
        }
    }
}
