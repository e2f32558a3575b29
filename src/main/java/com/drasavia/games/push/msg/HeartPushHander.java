/*
 * Tracks a five-heart health meter in shared preferences while the game is in the background, and
 * decides when to push a full-health notification. The heart count is cached in mCurrentHealth,
 * and changes to it go through setHeartCount. A stored timestamp marks when regeneration began;
 * consumeHealth sets it when health drops from full. updateHeartStatus turns the time elapsed
 * since then into hearts, at one per mDelayTime, minus the hearts already credited in the
 * added-health counter. OnPushHealthNotify spaces repeat pushes by PUSH_INTERVAL_TIME. Methods
 * skip their work or return a default when GamePushReceiver.getPreferences() is null.
 */
package com.drasavia.games.push.msg;

import android.content.SharedPreferences;
import android.util.Log;

public class HeartPushHander {
    static final int MAX_HEALTH = 5;

    private static final String TAG = HeartPushHander.class.getSimpleName();

    public static final String RECORD_HEART_KEY = "recordHeartKey";
    /**
     * In-memory copy of the stored heart count. A value of 0 means not loaded, so getHealthCount
     * rereads preferences while it is 0.
     */
    public static int mCurrentHealth = 0;

    public static final String RECORD_HEALTH_TIME_KEY = "recordHealthTimeKey";
    /**
     * Regeneration time per heart in milliseconds: 1,800,000 ms is 30 minutes.
     */
    public static long mDelayTime = 1800000L;

    public static final String RECORD_ADDED_HEALTH_KEY = "recordAddedHealthKey";
    public static final String RECORD_HEALTH_PUSH_TIME_KEY = "recordHealthPushTimeKey";
    public static final String RECORD_HEALTH_PUSH_INDEX_KEY = "recordHealthPushIndexKey";

    public static final String RECORD_BG_ADDED_FULL_HEALTH_KEY = "recordBgAddedHealthKey";

    public static long mCountdownTime = -1;

    /**
     * Time until full health is the number of missing hearts times mDelayTime. For example, 3
     * hearts gives 2 × 1,800,000 = 3,600,000 ms. A count above MAX_HEALTH is logged and yields a
     * negative value.
     */
    static long getHealthCountdownTime() {
        int count = getHealthCount();
        if (MAX_HEALTH < count) {
            Log.e(TAG, "getHealthCountdownTime: error! count=" + count);
        }
        return (MAX_HEALTH - count) * mDelayTime;
    }

    /**
     * Wraps the write, commit and cache update in the setters that use it; reads take no lock.
     */
    private static Object mLockObject = new Object();
    /**
     * Hours between repeat full-health pushes, indexed in OnPushHealthNotify by the stored push
     * index plus one and capped at the last entry, 168 hours.
     */
    static final int[] PUSH_INTERVAL_TIME = {
            0, 8, 72, 168
    };

    /**
     * Counts of zero or less change nothing. Each real increase also adds the hearts gained to the
     * added-health counter, which resets to 0 once health is full.
     */
    static void addHeartCount(int count) {
        int oldCount = getHealthCount();
        int refillCount = oldCount + count;

        if (count <= 0)
            return;

        // Caps the sum: 4 hearts plus 3 gives 5, so only 1 heart is added to the counter below.
        int resultCount = Math.min(refillCount, MAX_HEALTH);

        if (resultCount != oldCount) {
            SharedPreferences sharedPref = GamePushReceiver.getPreferences();
            if (sharedPref == null)
                return;

            int addedNum = sharedPref.getInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, 0);
            addedNum += resultCount - oldCount;
            // Reaching full health clears the counter, so the next regeneration cycle starts with
            // no credited hearts.
            if (resultCount == MAX_HEALTH)
                addedNum = 0;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, addedNum);
            editor.commit();
        }

        // Still called when the count is unchanged; setHeartCount then returns without writing.
        setHeartCount(resultCount);
    }

    /**
     * Flag set by updateHeartStatus when background regeneration reaches full health; false when
     * preferences are missing.
     */
    static boolean isBgFillFullHealth() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return false;
        return sharedPref.getBoolean(RECORD_BG_ADDED_FULL_HEALTH_KEY, false);
    }

    public static void SetBgFillFullHealth(boolean value) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(RECORD_BG_ADDED_FULL_HEALTH_KEY, value);
        editor.commit();
    }

    static void recordCurTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        long currentTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(RECORD_HEALTH_TIME_KEY, currentTime);
        editor.commit();
    }

    public static boolean isFullHealth() {
        return HeartPushHander.getHealthCount() >= HeartPushHander.MAX_HEALTH;
    }

    /**
     * Start of the current regeneration window. A missing value, or missing preferences, falls
     * back to now, which gives an elapsed time of zero.
     */
    static long GetRecordTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return System.currentTimeMillis();

        return sharedPref.getLong(RECORD_HEALTH_TIME_KEY, System.currentTimeMillis());
    }

    static void consumeHealth(int count) {
        // Leaving full health starts the regeneration clock, so the timestamp is taken before the
        // count drops.
        if (HeartPushHander.getHealthCount() == MAX_HEALTH) {
            if (count > 0)
                HeartPushHander.recordCurTime();
        }

        // A result below zero is rejected by setHeartCount, leaving the stored count as it was.
        int leftCount = HeartPushHander.getHealthCount() - count;

        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        int addedNum = sharedPref.getInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, 0);
        // Lowers the credited-hearts counter by one per call, whatever the count, and never below
        // zero.
        if (addedNum > 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            addedNum--;
            editor.putInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, addedNum);
            editor.commit();
        }

        HeartPushHander.setHeartCount(leftCount);
    }

    static int getHealthCount() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return 0;

        // A stored 0 is never cached, so it is reread on each call. A missing key reads as
        // MAX_HEALTH.
        if (mCurrentHealth == 0) {
            mCurrentHealth = sharedPref.getInt(RECORD_HEART_KEY, MAX_HEALTH);
        }

        return mCurrentHealth;
    }

    static long getFirstRecordPushTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return 0;

        // 0 means no push time is recorded; OnPushHealthNotify then notifies at once.
        return sharedPref.getLong(RECORD_HEALTH_PUSH_TIME_KEY, 0);
    }

    static void setFirstRecordPushTime(long time) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        synchronized (mLockObject) {
            editor.putLong(RECORD_HEALTH_PUSH_TIME_KEY, time);
            editor.commit();
        }
    }

    static int getRecordPushIndexTime() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return 0;

        return sharedPref.getInt(RECORD_HEALTH_PUSH_INDEX_KEY, 0);
    }

    static void setRecordPushIndexTime(int index) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        synchronized (mLockObject) {
            editor.putInt(RECORD_HEALTH_PUSH_INDEX_KEY, index);
            editor.commit();
        }
    }


    static void setHeartCount(int count) {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        // Negative and unchanged counts are dropped, and larger values are capped at MAX_HEALTH.
        if (count < 0 || getHealthCount() == count) {
            return;
        } else {
            int resultCount = Math.min(count, MAX_HEALTH);

            SharedPreferences.Editor editor = sharedPref.edit();
            // The cache changes only after the commit, inside the lock.
            synchronized (mLockObject) {
                editor.putInt(RECORD_HEART_KEY, resultCount);
                editor.commit();
                mCurrentHealth = resultCount;
            }
        }
    }

    static void OnPushHealthNotify() {
        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        long recordPushTime = HeartPushHander.getFirstRecordPushTime();
        // Repeat pushes are timed from the recorded first push time, not from the last push. For
        // example, stored index 1 moves to 2, which needs 72 hours since that time.
        if (recordPushTime != 0) {
            int recordIndex = sharedPref.getInt(HeartPushHander.RECORD_HEALTH_PUSH_INDEX_KEY, 0);
            recordIndex++;
            recordIndex = Math.min(recordIndex, PUSH_INTERVAL_TIME.length - 1);
            long needDelay = (long)PUSH_INTERVAL_TIME[recordIndex] * 60 * 60 * 1000;
            long deltaTime = System.currentTimeMillis() - recordPushTime;
            // The index advances only when a push is sent, so an early call leaves the schedule
            // unchanged.
            if (deltaTime >= needDelay) {
                GamePushReceiver.notifyUser(GamePushReceiver.getContext(), R.string.push_full_health_txt, GamePushReceiver.PushType.HEALTH);
                HeartPushHander.setRecordPushIndexTime(recordIndex);
            }
        } else {
            // With no recorded push time, the user is notified at once, and neither the push time
            // nor the index is stored here.
            GamePushReceiver.notifyUser(GamePushReceiver.getContext(), R.string.push_full_health_txt, GamePushReceiver.PushType.HEALTH);
        }
    }

    static void OnHealthRecover(int heartCount) {
        HeartPushHander.addHeartCount(heartCount);
    }

    static void updateHeartStatus() {
        // Background catch-up runs only while the game is not running.
        if (GamePushReceiver.GameIsRunning())
            return;

        SharedPreferences sharedPref = GamePushReceiver.getPreferences();
        if (sharedPref == null)
            return;

        // Reads the stored count directly rather than the cache.
        int oldHeartCount = sharedPref.getInt(HeartPushHander.RECORD_HEART_KEY, MAX_HEALTH);
        int addedHealthCount = sharedPref.getInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, 0);

        if (oldHeartCount >= MAX_HEALTH)
            return;

        long curTime = System.currentTimeMillis();
        long recordTime = GetRecordTime();
        long deltaTime = curTime - recordTime;
        // Hearts already credited are removed from the elapsed time. For example, 100 minutes
        // elapsed with 2 credited leaves 40 minutes, which is 1 heart at 30 minutes each.
        deltaTime = deltaTime - addedHealthCount * HeartPushHander.mDelayTime;

        int addHealthCount = (int) (deltaTime / HeartPushHander.mDelayTime);

        // Records whether this catch-up fills health, judged before addHeartCount caps the result.
        if (oldHeartCount + addHealthCount >= MAX_HEALTH)
            HeartPushHander.SetBgFillFullHealth(true);
        else
            HeartPushHander.SetBgFillFullHealth(false);

        // A zero or negative count, such as one from a timestamp in the future, changes nothing.
        HeartPushHander.addHeartCount(addHealthCount);
    }
}
