/*
 * Stores the index of the stage to unlock and a timestamp in shared preferences, and tells whether
 * a per-stage wait since that timestamp has passed. The wait grows with the stage index.
 * recordTime(true) stores 0 instead of the current time. recordTime keeps the mCurrentRecordTime
 * cache in step; getRecordTime fills it lazily, but isOverTime reads preferences directly.
 */
package com.drasavia.games.push.msg;

import android.content.SharedPreferences;

public class UnlockStagePushHandler {

    private static final String TAG = UnlockStagePushHandler.class.getSimpleName();

    /**
     * One minute in milliseconds, which isOverTime scales per stage.
     */
    private static long mBaseTime = 60 * 1000;

    public static final String RECORD_UNLOCK_STAGE_IDX_KEY = "recordUnlockStageIdxKey";
    public static final String RECORD_UNLOCK_STAGE_TIME_KEY = "recordUnlockStageTimeKey";
    private static Object mLockObject = new Object();

    private static long mCurrentRecordTime = -1;

    static long getStageCountdownTime() {
        return mBaseTime;
    }

    static void recordStageIdx(int stageIdx) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(RECORD_UNLOCK_STAGE_IDX_KEY, stageIdx);
        editor.commit();
    }

    static int getStageIdx() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        // The stage index defaults to 1 when the key is missing or preferences are unavailable.
        if (sharedPref == null)
            return 1;

        return sharedPref.getInt(RECORD_UNLOCK_STAGE_IDX_KEY, 1);
    }

    static void recordTime(boolean clear) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        long currentTime;
        if (clear)
            currentTime = 0;
        else
            currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(RECORD_UNLOCK_STAGE_TIME_KEY, currentTime);
        editor.commit();

        // -1 in this cache means not loaded; a cleared time is cached as 0.
        mCurrentRecordTime = currentTime;
    }

    static long getRecordTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return 0;

        if (mCurrentRecordTime == -1) {
            mCurrentRecordTime = sharedPref.getLong(RECORD_UNLOCK_STAGE_TIME_KEY, 0);
        }

        return mCurrentRecordTime;
    }

    static boolean isOverTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return false;

        long recordTime = sharedPref.getLong(RECORD_UNLOCK_STAGE_TIME_KEY, System.currentTimeMillis());
        int unlockStageID = getStageIdx();
        // The wait is base × 10 × (2·index + 1). Stage 1 gives 60,000 × 10 × 3 = 1,800,000 ms (30
        // minutes), and stage 3 gives 4,200,000 ms (70 minutes). A cleared time of 0 makes the
        // elapsed time equal to the current time in milliseconds, so the result is true. A missing
        // key defaults to now, so the result is false.
        long deltaTime = getStageCountdownTime() * 10 * (3 + (unlockStageID - 1) * 2) - (System.currentTimeMillis() - recordTime);
        if (deltaTime <= 0) {
            return true;
        }

        return false;
    }

    static void updateUnlockStageStatus() {
        if (GamePushReceiver.GameIsRunning())
            return;

    }
}
