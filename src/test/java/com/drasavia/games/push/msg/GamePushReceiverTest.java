/*
 * Checks the push receiver and its heart, stage-unlock, discount and countdown helpers through
 * Robolectric, by fixing the local weekday and hour, seeding the shared preferences and then
 * sending broadcasts or calling the static entry points. Each broadcast is followed by idling the
 * main looper, and notification id 1 is read back as the posted push. setUp resets the receiver's
 * static context, preferences and health fields, and the Unity activity, because each test changes
 * that shared state. It also puts the clock back to Wednesday 10 o'clock.
 */
package com.drasavia.games.push.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drasavia.main.lib.EntryActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GamePushReceiverTest {
    /**
     * Millisecond spans used to set stored record times a known distance before now.
     */
    static final long MINUTE = 60 * 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    Application app;
    NotificationManager nm;

    /** Sets the default time zone so that it is now the given weekday and hour there. */
    public static void setLocalTime(int dayOfWeek, int hour) {
        // Keeps the current minutes and moves only the weekday and hour, by giving the default
        // zone a whole-hour offset from UTC. For example, with UTC on Monday at 22 and a wanted
        // Wednesday at 10, days is (4 - 2 + 7) % 7 = 2 and the offset is 48 + 10 - 22 = 36 hours.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int days = (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // The offset stays within -23 to 167 hours, and 167 h is 601,200,000 ms, so the int cast
        // cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone(
                (int) ((days * 24 + hour - utc.get(Calendar.HOUR_OF_DAY)) * HOUR), "Test"));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        UnityPlayer.currentActivity = null;
        // Points the receiver at this test's application, so that prefs() reads the store that
        // each test seeds.
        GamePushReceiver.mContext = app;
        GamePushReceiver.mSharedPreferences = null;
        HeartPushHander.mCurrentHealth = 0;
        setLocalTime(Calendar.WEDNESDAY, 10);
    }

    static SharedPreferences prefs() {
        return GamePushReceiver.getPreferences();
    }

    /**
     * Clears earlier notifications first, so a non-null result can only come from this broadcast.
     * The idle runs the receiver on the main looper before id 1 is read.
     */
    Notification send(String action) {
        nm.cancelAll();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(1);
    }

    /**
     * Calls the heart push directly and synchronously, so no looper idle is needed.
     */
    Notification notifyHealth() {
        nm.cancelAll();
        HeartPushHander.OnPushHealthNotify();
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void halfHourTickPostsTheStagePushAndSchedulesTheAlarmOnce() throws Exception {
        // At 49 minutes after the stage unlock no push is posted. At 50 minutes the push still
        // waits until the local hour is 8, because 7 o'clock is refused.
        GamePushReceiver.SetStageIdx(2);
        prefs().edit().putLong(UnlockStagePushHandler.RECORD_UNLOCK_STAGE_TIME_KEY,
                System.currentTimeMillis() - 49 * MINUTE).commit();
        assertNull(send(GamePushReceiver.ACTION_MYSELF_HALFHOUR));

        prefs().edit().putLong(UnlockStagePushHandler.RECORD_UNLOCK_STAGE_TIME_KEY,
                System.currentTimeMillis() - 50 * MINUTE).commit();
        setLocalTime(Calendar.WEDNESDAY, 7);
        assertNull(send(GamePushReceiver.ACTION_MYSELF_HALFHOUR));
        setLocalTime(Calendar.WEDNESDAY, 8);
        Notification push = send(GamePushReceiver.ACTION_MYSELF_HALFHOUR);
        // The tap intent must open EntryActivity and carry the push kind as the UNLOCK_STAGE
        // ordinal under "PushType".
        Intent open = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(EntryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(GamePushReceiver.PushType.UNLOCK_STAGE.ordinal(), open.getIntExtra("PushType", -1));

        // Dismissing the push runs its delete intent, which must set the cleared flag in the same
        // preferences.
        push.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean(GamePushReceiver.NOTIFICATION_CLEARED_KEY, false));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm also takes the alarm off the shadow's list. A later tick that
        // leaves the list empty therefore shows that ticks do not schedule again, while a boot
        // broadcast does.
        assertEquals(30 * MINUTE, alarms.getNextScheduledAlarm().interval);
        send(GamePushReceiver.ACTION_MYSELF_HALFHOUR);
        assertNull(alarms.peekNextScheduledAlarm());
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void luckyRollPushOnlyInItsHoursAndNotWhileTheGameIsInFront() {
        // The lucky-roll push rides on the connectivity broadcast. It is refused at 16 and posted
        // at 13.
        setLocalTime(Calendar.WEDNESDAY, 16);
        assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION));
        setLocalTime(Calendar.WEDNESDAY, 13);
        assertNotNull(send(ConnectivityManager.CONNECTIVITY_ACTION));

        // Once the game's activity is set and its process is reported as foreground, the same
        // broadcast at 13 must post nothing.
        UnityPlayer.currentActivity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = app.getPackageName();
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
        assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void heartsCountRefillAndPushWithGrowingGaps() {
        // Health is capped at 5. A consume of 4 with only 3 left is refused and leaves the count
        // alone, and adding 9 stops at 5. With 3 of 5 left, the countdown for slot 0 is two full
        // delay periods.
        GamePushReceiver.SetHealthCount(5);
        GamePushReceiver.ConsumeHealth(2);
        assertEquals(3, GamePushReceiver.GetHealthCount());
        assertEquals(System.currentTimeMillis(), GamePushReceiver.GetRecordTime(0), 1000);
        GamePushReceiver.ConsumeHealth(4);
        assertEquals(3, GamePushReceiver.GetHealthCount());
        assertEquals(2 * HeartPushHander.mDelayTime, GamePushReceiver.GetCountdownTime(0));
        GamePushReceiver.AddHealth(9);
        assertEquals(5, GamePushReceiver.GetHealthCount());

        GamePushReceiver.SetHealthCount(2);
        // Refill from a stored time 95 minutes back with one heart already credited brings 2 up to
        // 4. A second update right after must leave 4, so the elapsed time is not credited twice.
        prefs().edit().putInt(HeartPushHander.RECORD_ADDED_HEALTH_KEY, 1)
                .putLong(HeartPushHander.RECORD_HEALTH_TIME_KEY, System.currentTimeMillis() - 95 * MINUTE).commit();
        HeartPushHander.updateHeartStatus();
        assertEquals(4, GamePushReceiver.GetHealthCount());
        HeartPushHander.updateHeartStatus();
        assertEquals(4, GamePushReceiver.GetHealthCount());
        assertFalse(HeartPushHander.isBgFillFullHealth());
        // A record 5 hours back fills to the cap of 5, and only then does the background-full flag
        // turn true.
        prefs().edit().putLong(HeartPushHander.RECORD_HEALTH_TIME_KEY, System.currentTimeMillis() - 5 * HOUR).commit();
        HeartPushHander.updateHeartStatus();
        assertEquals(5, GamePushReceiver.GetHealthCount());
        assertTrue(HeartPushHander.isBgFillFullHealth());

        // After the push record is cleared the first heart push posts and an immediate repeat does
        // not. With the first push placed 8 hours back one posts again, at 71 hours back none
        // posts, and at 72 hours one does.
        GamePushReceiver.CleanHealthPushRecordTime();
        assertNotNull(notifyHealth());
        assertNull(notifyHealth());
        HeartPushHander.setFirstRecordPushTime(System.currentTimeMillis() - 8 * HOUR);
        assertNotNull(notifyHealth());
        HeartPushHander.setFirstRecordPushTime(System.currentTimeMillis() - 71 * HOUR);
        assertNull(notifyHealth());
        HeartPushHander.setFirstRecordPushTime(System.currentTimeMillis() - 72 * HOUR);
        assertNotNull(notifyHealth());
    }

    /**
     * Stores the last discount push as happening ms before now.
     */
    void discountPushedAgo(long ms) {
        prefs().edit().putLong(DiscountPushHandler.RECORD_DISCOUNT_PUSH_TIME_KEY, System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void discountWaitsByPlayerAndCapsNormalPlayers() {
        // No discount is offered before any push time is recorded, nor right after
        // InitDiscountPushTime. For a normal player 3 days minus an hour is too soon, 5 days is
        // enough, and a stored push count of 3 stops further offers.
        assertFalse(GamePushReceiver.HaveDiscountInfo());
        DiscountPushHandler.InitDiscountPushTime();
        assertFalse(GamePushReceiver.HaveDiscountInfo());
        discountPushedAgo(3 * DAY - HOUR);
        assertFalse(GamePushReceiver.HaveDiscountInfo());
        discountPushedAgo(5 * DAY);
        assertTrue(GamePushReceiver.HaveDiscountInfo());
        prefs().edit().putInt(DiscountPushHandler.RECORD_PUSH_COUNT_KEY, 3).commit();
        assertFalse(GamePushReceiver.HaveDiscountInfo());

        // A money player at 2 days waits until the consume level is set to 5. Then 2 days
        // qualifies, 2 days minus an hour does not, and the same record on a Sunday does.
        GamePushReceiver.RecordIsMoneyPlayer(true);
        discountPushedAgo(2 * DAY);
        assertFalse(GamePushReceiver.HaveDiscountInfo());
        GamePushReceiver.SetConsumeLevel(5);
        assertEquals(5, GamePushReceiver.GetConsumeLevel());
        assertTrue(GamePushReceiver.HaveDiscountInfo());
        discountPushedAgo(2 * DAY - HOUR);
        assertFalse(GamePushReceiver.HaveDiscountInfo());
        setLocalTime(Calendar.SUNDAY, 10);
        assertTrue(GamePushReceiver.HaveDiscountInfo());
    }

    @Test
    public void countdownsAndRecordTimesPerPushType() {
        // Push kinds 1, 2 and 3 count down 20 hours, 12 hours and one minute respectively.
        assertEquals(20 * HOUR, GamePushReceiver.GetCountdownTime(1));
        assertEquals(12 * HOUR, GamePushReceiver.GetCountdownTime(2));
        assertEquals(MINUTE, GamePushReceiver.GetCountdownTime(3));
        for (int sid = 1; sid <= 3; sid++) {
            GamePushReceiver.StartCountdown(sid);
            assertEquals(System.currentTimeMillis(), GamePushReceiver.GetRecordTime(sid), 1000);
        }
        // Clearing a kind's record makes its stored time read as 0.
        GamePushReceiver.CleanPushRecordTime(3);
        assertEquals(0, GamePushReceiver.GetRecordTime(3));
    }

    @Test
    public void connectedOnlyWithAnActiveNetwork() {
        // Robolectric starts with an active network, and removing it must make the check false.
        assertTrue(GamePushReceiver.IsConnectToNet());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(GamePushReceiver.IsConnectToNet());
    }
}
