/*
 * Detects a shake from accelerometer samples by running one wave detector per axis and reporting a
 * shake when any axis sees enough swings. Each detector keeps the samples inside a time window and
 * tracks their highest and lowest values. From that range it derives a band of center plus or
 * minus a radius, then counts alternating crossings above and below the band, walking back from
 * the newest sample. The thresholds are fields of the outer class, shared by all three detectors
 * and set by updateSensitivity, and a shake found on one axis clears the state of all three.
 */
package com.qihoo360.groupshare.shakephone;

import java.util.ArrayList;

public class AccelerometerSensorAnalyzer {
    private enum Status {
        Idle, Toping, Bottoming,
    }
    private enum UpdateRet {
        FilterDataNotFound, Waving, WaveFound,
    }
    /**
     * The constructor always calls updateSensitivity, and every branch there sets all six of these
     * fields, so the initial values written here are always replaced.
     */
    private float WAVE_FILTER_RAIT = 0.85f;
    private float MIN_WAVE_FILTER_RADIU = 7.0f;
    private long MIN_WAVE_FILTER_TIME_RANGE = 1000; // ms
    private int MIN_WAVE_COUNT = 3;
    private int DEFAULT_MAX_RANGE_TOP = 10;
    private int DEFAULT_MAX_RANGE_BOTTOM = -10;
    
    /**
     * An inner (non-static) class, so each call reads the outer thresholds at that moment and a
     * sensitivity change applies to all three detectors.
     */
    private class AixusAccelerometerWaveAnalyzer {
        private float mMaxRangeTop = 0.0f;
        private float mMaxRangeBottom = 0.0f;
        private float mMinWaveTop = 0.0f;
        private float mMinWaveBottom = 0.0f;
        class SampleData {
            public float mValue = 0.0f;
            public long mTimeMs = 0;
            public SampleData(float newData, long timeMs) {
                mValue = newData;
                mTimeMs = timeMs;
            }
        }
        /**
         * Samples in arrival order, oldest at index 0; trimming removes from the front, which
         * assumes timestamps never decrease.
         */
        private ArrayList<SampleData> mSampleDatas = null;
        
        public AixusAccelerometerWaveAnalyzer() {
            mSampleDatas = new ArrayList<SampleData>();
        }
        
        /**
         * On WaveFound the detector clears its own samples and range, so the next crossings are
         * counted from scratch.
         */
        public boolean isWave(float newData, long timeMs) {
            boolean isWave = false;
            UpdateRet ret = Update(newData, timeMs);
            if (ret == UpdateRet.WaveFound) {
                resetData();
                isWave = true;
            }
            
            return isWave;
        }
        
        private void resetData() {
            mSampleDatas.clear();
            mMaxRangeTop = 0.0f;
            mMaxRangeBottom = 0.0f;
            mMinWaveTop = 0.0f;
            mMinWaveBottom = 0.0f;
        }

        /**
         * The clamps write back into the stored range, so afterwards it always spans at least
         * -RADIU..RADIU; with type 2 (ratio 0.75, radius 6) a range of 3..-2 becomes 6..-6, center
         * 0, radius 12*0.75/2=4.5 raised to 6, band ±6, while the seed range 10..-10 gives radius
         * 7.5 and band ±7.5.
         */
        private void UpdateWaveFromRange() {
            if (mMaxRangeTop < MIN_WAVE_FILTER_RADIU) {
                mMaxRangeTop = MIN_WAVE_FILTER_RADIU;
            }
            if (mMaxRangeBottom > -MIN_WAVE_FILTER_RADIU) {
                mMaxRangeBottom = -MIN_WAVE_FILTER_RADIU;
            }
            float center = (mMaxRangeTop + mMaxRangeBottom) / 2;
            float radius = ((mMaxRangeTop - mMaxRangeBottom) * WAVE_FILTER_RAIT)/2;
            if (MIN_WAVE_FILTER_RADIU > radius) {
                radius = MIN_WAVE_FILTER_RADIU;
            }
            mMinWaveTop = center + radius;
            mMinWaveBottom = center - radius;
        }
        
        private UpdateRet Update(float newData, long timeNowMs) {
            UpdateRet ret = UpdateRet.FilterDataNotFound;
            boolean inited = false;
            // Top and bottom both zero only after construction or resetData, so that state means
            // the range still needs seeding.
            if (0 != (mMaxRangeTop - mMaxRangeBottom) || 0 != mMaxRangeTop) {
                inited = true;
            }
            if (!inited) {
                // The first sample seeds the default range and is not compared against it, though
                // it is still stored below.
                mMaxRangeTop = DEFAULT_MAX_RANGE_TOP;
                mMaxRangeBottom = DEFAULT_MAX_RANGE_BOTTOM;
                UpdateWaveFromRange();
            } else {
                boolean needUpdateRange = false;
                if (newData > mMaxRangeTop) {
                    mMaxRangeTop = newData;
                    needUpdateRange = true;
                }
                if (newData < mMaxRangeBottom) {
                    mMaxRangeBottom = newData;
                    needUpdateRange = true;
                }
                
                if (needUpdateRange) {
                    UpdateWaveFromRange();
                }
            }
            
            // Appended after the range update, so the band already reflects this sample when it is
            // counted.
            mSampleDatas.add(new SampleData(newData, timeNowMs));
            
            {
                int i = 0;
                int outDataCount = 0;
                int dataCount = mSampleDatas.size();
                SampleData currentData = null;
                // count samples that fell out of the time window
                for (i = 0; i < dataCount; i++) {
                    currentData = mSampleDatas.get(i);
                    // Strictly greater than the window, so with a 1000 ms window a sample exactly
                    // 1000 ms old is kept.
                    if (timeNowMs - currentData.mTimeMs > MIN_WAVE_FILTER_TIME_RANGE) {
                        outDataCount++;
                    }
                }
                
                if (outDataCount > 0) {
                    boolean needUpdateRange = false;
                    SampleData dataRemoved = null;
                    for (i = 0; i < outDataCount; i++) {
                        dataRemoved = mSampleDatas.remove(0);
                        // Once set, the flag stays true for the rest of the loop; any removed
                        // value exactly equal to the current top or bottom forces a rebuild.
                        if (needUpdateRange || dataRemoved.mValue == mMaxRangeTop || mMaxRangeBottom == dataRemoved.mValue) {
                            needUpdateRange = true;
                        } else {
                            needUpdateRange = false;
                        }
                    }
                    if (needUpdateRange) {
                        // recalculate range
                        mMaxRangeTop = 0.0f;
                        mMaxRangeBottom = 0.0f;
                        mMinWaveTop = 0.0f;
                        mMinWaveBottom = 0.0f;
                        boolean init = false;
                        for (SampleData data : mSampleDatas) {
                            if (!init) {
                                mMaxRangeTop = data.mValue;
                                mMaxRangeBottom = data.mValue;
                                init = true;
                            } else {
                                if (data.mValue > mMaxRangeTop) {
                                    mMaxRangeTop = data.mValue;
                                }
                                if (data.mValue < mMaxRangeBottom) {
                                    mMaxRangeBottom = data.mValue;
                                }
                            }
                        }
                        UpdateWaveFromRange();
                    }
                }
            }
            // walk back from the newest sample, counting alternating crossings of the wave bounds
            int foundCount = 0;
            int count = mSampleDatas.size();
            SampleData currentData = null;
            Status status = Status.Idle;
            // Only a move to the opposite side of the band counts; values inside the band or
            // repeats on the same side are ignored. With band ±7.5 and five crossings needed,
            // newest-to-oldest values 9, 8, -8, 0, 9, -9, 10 give counts 1, 1, 2, 2, 3, 4, 5, so
            // the result is WaveFound.
            for (int i = count - 1; i >= 0; i--) {
                currentData = mSampleDatas.get(i);
                if (status == Status.Toping) {
                    if (currentData.mValue < mMinWaveBottom) {
                        status = Status.Bottoming;
                        foundCount++;
                        ret = UpdateRet.Waving;
                    }
                } else if (status == Status.Bottoming) {
                    if (currentData.mValue > mMinWaveTop) {
                        status = Status.Toping;
                        foundCount++;
                        ret = UpdateRet.Waving;
                    }
                } else {
                    if (currentData.mValue > mMinWaveTop) {
                        status = Status.Toping;
                        foundCount++;
                        ret = UpdateRet.Waving;
                    } else if (currentData.mValue < mMinWaveBottom) {
                        status = Status.Bottoming;
                        foundCount++;
                        ret = UpdateRet.Waving;
                    }
                }
                
                if (foundCount >= MIN_WAVE_COUNT) {
                    ret = UpdateRet.WaveFound;
                    break;
                }
            }
            
            // Waving if at least one crossing was seen but fewer than MIN_WAVE_COUNT,
            // FilterDataNotFound if none.
            return ret;
        }
    }
    /**
     * One detector each for x, y and z, fed from indexes 0, 1 and 2 of the sample array.
     */
    private AixusAccelerometerWaveAnalyzer mAnalyzerX = null;
    private AixusAccelerometerWaveAnalyzer mAnalyzerY = null;
    private AixusAccelerometerWaveAnalyzer mAnalyzerZ = null;
    
    public AccelerometerSensorAnalyzer(int type) {
        mAnalyzerX = new AixusAccelerometerWaveAnalyzer();
        mAnalyzerY = new AixusAccelerometerWaveAnalyzer();
        mAnalyzerZ = new AixusAccelerometerWaveAnalyzer();
        updateSensitivity(type);
    }
    
    /**
     * Timestamps this sample with the wall clock.
     */
    public boolean isWave(float[] dataSample) {
        return isWave(dataSample, System.currentTimeMillis());
    }

    /**
     * dataSample needs at least three elements. All three axes are fed before the result is
     * checked, so each detector receives every sample.
     */
    public boolean isWave(float[] dataSample, long timeMs) {
        boolean isWaveFound = false;
        boolean isWaveX = mAnalyzerX.isWave(dataSample[0], timeMs);
        boolean isWaveY = mAnalyzerY.isWave(dataSample[1], timeMs);
        boolean isWaveZ = mAnalyzerZ.isWave(dataSample[2], timeMs);
        if (isWaveX || isWaveY || isWaveZ) {
            isWaveFound = true;
        }
        if (isWaveFound) {
            // The detector that found the wave has already reset itself; this also clears the
            // other two so leftover swings there cannot trigger again at once.
            mAnalyzerX.resetData();
            mAnalyzerY.resetData();
            mAnalyzerZ.resetData();
        }
        return isWaveFound;
    }
    
    /**
     * Type 1 uses a wider radius and seed range, so it needs stronger swings; types 3, 4 and 5 use
     * smaller ones, and 4 and 5 also widen the window to 1500 ms. Any other value, 2 included,
     * takes the last branch. Existing bands are not recomputed here; they change only at the next
     * range update or reset.
     */
    public void updateSensitivity(int type) {
        if (type == 1) {
            WAVE_FILTER_RAIT = 1f;
            MIN_WAVE_FILTER_RADIU = 8.0f;
            MIN_WAVE_FILTER_TIME_RANGE = 1000; // ms
            MIN_WAVE_COUNT = 5;
            DEFAULT_MAX_RANGE_TOP = 13;
            DEFAULT_MAX_RANGE_BOTTOM = -13;
        } else if (type == 3) {
            WAVE_FILTER_RAIT = 0.5f;
            MIN_WAVE_FILTER_RADIU = 4.0f;
            MIN_WAVE_FILTER_TIME_RANGE = 1000; // ms
            MIN_WAVE_COUNT = 5;
            DEFAULT_MAX_RANGE_TOP = 7;
            DEFAULT_MAX_RANGE_BOTTOM = -7;
        } else if (type == 4) {
            WAVE_FILTER_RAIT = 0.3f;
            MIN_WAVE_FILTER_RADIU = 3.0f;
            MIN_WAVE_FILTER_TIME_RANGE = 1500; // ms
            MIN_WAVE_COUNT = 5;
            DEFAULT_MAX_RANGE_TOP = 5;
            DEFAULT_MAX_RANGE_BOTTOM = -5;
        } else if (type == 5) {
            WAVE_FILTER_RAIT = 0.2f;
            MIN_WAVE_FILTER_RADIU = 2.0f;
            MIN_WAVE_FILTER_TIME_RANGE = 1500; // ms
            MIN_WAVE_COUNT = 5;
            DEFAULT_MAX_RANGE_TOP = 4;
            DEFAULT_MAX_RANGE_BOTTOM = -4;
        } else {
            WAVE_FILTER_RAIT = 0.75f;
            MIN_WAVE_FILTER_RADIU = 6.0f;
            MIN_WAVE_FILTER_TIME_RANGE = 1000; // ms
            MIN_WAVE_COUNT = 5;
            DEFAULT_MAX_RANGE_TOP = 10;
            DEFAULT_MAX_RANGE_BOTTOM = -10;
        }
    }
}
