package com.qihoo360.groupshare.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.qihoo360.groupshare.setting.SettingUtils;

/**
 * Plays tip sounds only while the sound tip setting is on. It keeps the application context, so it
 * never holds an activity.
 */
public class SoundManger {
    private final Context mContext;
    private int mSoundRes;
    private MediaPlayer mPlayer;
    private Ringtone mRingTone;

    public SoundManger(Context context) {
        mContext = context.getApplicationContext();
    }

    public void playSound(int soundRes) {
        if (SettingUtils.isOpenSoundTip(mContext)) {
            // The value is stored for the background thread started by playDefaultRingtone.
            mSoundRes = soundRes;
            playDefaultRingtone();
        }
    }

    /**
     * Fields are nulled after release, so this may be called more than once.
     */
    public void onDestory() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mRingTone != null) {
            mRingTone.stop();
            mRingTone = null;
        }
    }

    // Some device models use MediaPlayer instead of Ringtone
	private void playDefaultRingtone() {
        // Each call starts a new thread, so playback never blocks the caller. Any exception is
        // swallowed, and the sound is simply not played.
        new Thread()
        {
            public void run() {
                try {
                    if (Build.MODEL.toLowerCase().contains("c8500") || Build.MODEL.toLowerCase().contains("mb525")) {
                        if (mPlayer == null) {
                            mPlayer = MediaPlayer.create(mContext, mSoundRes);
                        }
                        // MediaPlayer.create returns a prepared player. stop moves it to the
                        // stopped state, which needs prepare before start, so each call plays from
                        // the beginning.
                        mPlayer.stop();
                        mPlayer.setLooping(false);
                        mPlayer.prepare();
                        mPlayer.start();
                    } else {
                        Uri path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + mSoundRes);
                        if (mRingTone == null) {
                            mRingTone =  RingtoneManager.getRingtone(mContext, path);
                        }
                        mRingTone.play();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
