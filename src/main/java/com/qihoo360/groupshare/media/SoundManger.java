/*
 * Plays a short sound from a resource id when the sound-tip setting is on. Each playSound call
 * starts a background thread that locks on the manager, and the thread reuses a cached MediaPlayer
 * or Ringtone when the same resource was loaded last. onDestory takes the same lock, sets
 * mDestroyed and releases both players, so later threads return at once. A new playSound call
 * clears the flag again.
 */
package com.qihoo360.groupshare.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.qihoo360.groupshare.setting.SettingUtils;

public class SoundManger {
    private final Context mContext;
    /**
     * Last requested resource; playDefaultRingtone copies it into a final local so a later call
     * cannot change what an already started thread plays.
     */
    private int mSoundRes;
    private MediaPlayer mPlayer;
    private Ringtone mRingTone;
    /**
     * Resource id that the cached player or ringtone was built from; a mismatch forces a rebuild.
     */
    private int mLoadedRes;
    /**
     * Written outside the lock by playSound and read inside the thread, hence volatile.
     */
    private volatile boolean mDestroyed;

    public SoundManger(Context context) {
        // The application context is held so the manager keeps no reference to an activity.
        mContext = context.getApplicationContext();
    }

    public void playSound(int soundRes) {
        if (SettingUtils.isOpenSoundTip(mContext)) {
            mSoundRes = soundRes;
            mDestroyed = false;
            playDefaultRingtone();
        }
    }

    public synchronized void onDestory() {
        mDestroyed = true;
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
        final int soundRes = mSoundRes;
        new Thread()
        {
            public void run() {
                synchronized (SoundManger.this) {
                try {
                    if (mDestroyed) {
                        return;
                    }
                    if (Build.MODEL.toLowerCase().contains("c8500") || Build.MODEL.toLowerCase().contains("mb525")) {
                        if (mPlayer == null || mLoadedRes != soundRes) {
                            if (mPlayer != null) {
                                mPlayer.release();
                                mPlayer = null;
                            }
                            mPlayer = MediaPlayer.create(mContext, soundRes);
                            mLoadedRes = soundRes;
                        }
                        mPlayer.stop();
                        mPlayer.setLooping(false);
                        mPlayer.prepare();
                        mPlayer.start();
                    } else {
                        Uri path = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + soundRes);
                        if (mRingTone == null || mLoadedRes != soundRes) {
                            if (mRingTone != null) {
                                mRingTone.stop();
                                mRingTone = null;
                            }
                            mRingTone =  RingtoneManager.getRingtone(mContext, path);
                            mLoadedRes = soundRes;
                        }
                        mRingTone.play();
                    }
                } catch (Exception e) {
                }
                }
            }
        }.start();
    }
}
