/*
 * Listens to the default accelerometer and passes samples, at most one per 50 ms, to a lazily
 * created AccelerometerSensorAnalyzer. When a shake is detected and the screen is unlocked, the
 * cover is open and the shake setting is on, it either calls the listener or, when
 * ShareCircleManager.mShakePhoneSwitch is positive, shows a tip toast if a receiving or sending
 * screen is on top. registerSensorListener also registers a receiver for the cover-open broadcast
 * that updates isCoverOpen, and unRegisterSensorListener removes both registrations.
 */
package com.qihoo360.groupshare.shakephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.main.ReceivingActivity;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.AppUtils;
import com.qihoo360.groupshare.utils.ToastUtils;

public class ShakePhoneServiceHelper implements SensorEventListener {
    private Context mContext = null;
    private final ShakePhoneServiceHelperListener mListener;
    private final String mIsSendingTipsStr;
    private final String mIsReceivingTipsStr;
    
    /**
     * Starts true and changes only through the cover broadcast, so devices that never send it
     * always count as open.
     */
    private boolean isCoverOpen = true;
    public static interface ShakePhoneServiceHelperListener {
        void onShakePhoneSuccess();
    }
    
    public static final String ACTION_SANSUMG_COVER_OPEN = "com.samsung.cover.OPEN";
    private SensorManager mSensorMgr = null;
    private Sensor sensorObject = null;
    private AccelerometerSensorAnalyzer mWaveAnalyzer = null;
    private TelephonyManager mTelephonyManager = null;
    
    public ShakePhoneServiceHelper(Context context, ShakePhoneServiceHelperListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mSensorMgr = (SensorManager) AppUtils.getSystemService(mContext, Context.SENSOR_SERVICE);
        sensorObject = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mTelephonyManager = (TelephonyManager) AppUtils.getSystemService(mContext, Context.TELEPHONY_SERVICE);
        // Tip strings are resolved once here, so sensor callbacks need no resource lookups.
        mIsSendingTipsStr = mContext.getString(R.string.qihoo_fc_tips_shake_phone_outside_app_sending);
        mIsReceivingTipsStr = mContext.getString(R.string.qihoo_fc_tips_shake_phone_outside_app_receiving);
    }

    // ============== Sensor event
    private long mLastCountTime = System.currentTimeMillis();
    private long MIN_COUNT_INTERVAL = 50; //ms
    /**
     * True only after registerListener returned true; cleared on failure, during a call, or on
     * unregister.
     */
    public boolean mBallSensorRegisted = false;
    public void registerSensorListener() {
        // During a call neither the receiver nor the sensor listener is registered.
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            mBallSensorRegisted = false;
            return;
        }
        try{
          IntentFilter screenFilter = new IntentFilter();
          screenFilter.addAction(ACTION_SANSUMG_COVER_OPEN);
          AppUtils.registerExportedReceiver(mContext, mIntentReceiver, screenFilter);
        }catch(Exception  e){
        }
        try{
            boolean accelSupported = mSensorMgr.registerListener(this, sensorObject, SensorManager.SENSOR_DELAY_GAME);
            if (accelSupported) {
                mBallSensorRegisted = true;
                return;
            } else {
                // On a false return the listener is unregistered before the flag is cleared below.
                mSensorMgr.unregisterListener(this, sensorObject);
            }
        }catch(Exception  e){
        }
        mBallSensorRegisted = false;
    }
    
    /**
     * Each step has its own try, so a failure in one still lets the other run; unregisterReceiver
     * throws when the receiver was never registered, which is swallowed here.
     */
    public void unRegisterSensorListener() {
        try {
            if (null != mSensorMgr) {
                mSensorMgr.unregisterListener(this, sensorObject);
                mBallSensorRegisted = false;
            }
        } catch (Exception e) {
        }
        try {
            mContext.unregisterReceiver(mIntentReceiver);
        } catch (Exception e) {
        }
    }

    public void onScreenLockOff() {
        unRegisterSensorListener();
    }

    public void onScreenLockOn() {
        registerSensorListener();
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // Skipped events never reach the analyzer: events at 0, 20 and 55 ms process 0 and 55.
        // Math.abs also lets a clock jump back of 50 ms or more through.
        if (Math.abs(now - mLastCountTime) >= MIN_COUNT_INTERVAL) {
            mLastCountTime = now;
            if (null == mWaveAnalyzer) {
                // Type 2 falls to the last branch of updateSensitivity: ratio 0.75, radius 6, a
                // 1000 ms window and 5 crossings.
                mWaveAnalyzer = new AccelerometerSensorAnalyzer(2);
            }
            boolean isWave = mWaveAnalyzer.isWave(event.values, now);
            if (isWave && !AppUtils.isSceenLockLocked(mContext)
                && isCoverOpen&&SettingUtils.isShakeOpen(mContext)) {
              // A positive switch value only shows a toast for a receiving or sending screen on
              // top and never calls the listener.
              if(ShareCircleManager.mShakePhoneSwitch > 0) {
                if (ReceivingActivity.class.getName().equals(AppUtils.getTopActivityName(mContext))) {
                  ToastUtils.showToast(mContext, mIsReceivingTipsStr);
                }
                if (SendingActivity.class.getName().equals(AppUtils.getTopActivityName(mContext))) {
                  ToastUtils.showToast(mContext, mIsSendingTipsStr);
                }
              }else{
                mListener.onShakePhoneSuccess();
              }
            }
        }
    }
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String recv_action = intent.getAction();
                    if (ACTION_SANSUMG_COVER_OPEN.equals(recv_action)) {
                        // A missing extra counts as open.
                        isCoverOpen = intent.getBooleanExtra("coverOpen", true);
                    }
                }
            }
        };
}
