/*
 * Keeps a lucky-roll timestamp in shared preferences and checks whether the fixed wait of
 * mDelayTime since then has passed. recordTime writes the current time to preferences and to the
 * mCurrentRecordTime cache. getRecordTime loads that cache lazily, while isOverTime reads
 * preferences directly.
 */
package com.drasavia.games.push.msg;

import android.content.SharedPreferences;

public class LuckRollPushHandler {

    private static final String TAG = LuckRollPushHandler.class.getSimpleName();

    private static long mDelayTime = 72000000L; //20 hours

    public static final String RECORD_LUCKYROLL_TIME_KEY = "recordLuckyRollTimeKey";
    private static Object mLockObject = new Object();

    /**
     * -1 means not loaded yet; a missing key loads as 0.
     */
    private static long mCurrentRecordTime = -1;

    static long getLuckyRollCountdownTime() {
        return mDelayTime;
    }

    static void recordTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(RECORD_LUCKYROLL_TIME_KEY, currentTime);
        editor.commit();

        mCurrentRecordTime = currentTime;
    }

    static long getRecordTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return 0;

        if (mCurrentRecordTime == -1) {
            mCurrentRecordTime = sharedPref.getLong(RECORD_LUCKYROLL_TIME_KEY, 0);
        }

        return mCurrentRecordTime;
    }

    static boolean isOverTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return false;

        // A missing time defaults to now, giving zero elapsed time and false. A time recorded 21
        // hours ago leaves 20 − 21 = −1 hour, so the result is true.
        long recordTime = sharedPref.getLong(RECORD_LUCKYROLL_TIME_KEY, System.currentTimeMillis());
        long deltaTime = mDelayTime - (System.currentTimeMillis() - recordTime);
        if (deltaTime <= 0) {
            return true;
        }

        return false;
    }

    static void updateLuckyRollStatus() {
        if (GamePushReceiver.GameIsRunning())
            return;
    }

}
