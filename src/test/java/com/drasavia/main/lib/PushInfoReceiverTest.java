/*
 * Checks the connectivity reminder by seeding the reminder count and the exit hour, sending a
 * connectivity broadcast and then reading whether notification 1 was posted and how the count
 * moved. The clock is set to 3 o'clock so that the game's own pushes stay silent.
 */
package com.drasavia.main.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drasavia.games.push.msg.GamePushReceiverTest;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushInfoReceiverTest {
    Application app;
    NotificationManager nm;

    @Before
    public void setUp() {
        // Outside the game's push hours, so that only the reminder is posted.
        GamePushReceiverTest.setLocalTime(Calendar.WEDNESDAY, 3);
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    /** Connects the (mobile) network with the count and exit hour given; tells whether a reminder was posted. */
    boolean remind(int count, long hoursSinceExit) {
        nm.cancelAll();
        EntryActivityTest.prefs().edit()
                .putInt(PushInfoReceiver.NETWORK_TYPE_KEY, PushInfoReceiver.UNKNOW_TYPE)
                .putInt(PushInfoReceiver.CHECKED_COUNT_KEY, count)
                .putLong(PushInfoReceiver.LAST_EXIT_TIME_KEY,
                        System.currentTimeMillis() / PushInfoReceiver.HOUR_TO_MS - hoursSinceExit)
                .commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(1) != null;
    }

    @Test
    public void reminderWaitsForTheCountsThresholdAndAdvancesIt() {
        // The wait grows with the count. Count 0 needs more than 3 hours and is reminded at 4, and
        // count 4 is not reminded at 335 hours but is at 336. Each reminder adds one to the count,
        // records the network as mobile and resets the cleared flag to false.
        assertFalse(remind(0, 3));
        assertEquals(0, EntryActivityTest.prefs().getInt(PushInfoReceiver.CHECKED_COUNT_KEY, -1));
        assertFalse(remind(4, 335));
        assertTrue(remind(4, 336));
        assertEquals(5, EntryActivityTest.prefs().getInt(PushInfoReceiver.CHECKED_COUNT_KEY, -1));
        assertTrue(remind(0, 4));
        assertEquals(1, EntryActivityTest.prefs().getInt(PushInfoReceiver.CHECKED_COUNT_KEY, -1));
        assertEquals(PushInfoReceiver.MOBILE_TYPE,
                EntryActivityTest.prefs().getInt(PushInfoReceiver.NETWORK_TYPE_KEY, -1));
        assertFalse(EntryActivityTest.prefs().getBoolean(PushInfoReceiver.NOTIFICATION_CLEARED_KEY, true));
    }

    @Test
    public void sameNetworkAgainDoesNothingAndDismissingMarksCleared() throws Exception {
        assertTrue(remind(0, 4));
        nm.cancelAll();
        // A second broadcast on the unchanged mobile network posts nothing and leaves the count at
        // 1.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, EntryActivityTest.prefs().getInt(PushInfoReceiver.CHECKED_COUNT_KEY, -1));

        assertTrue(remind(0, 4));
        // Dismissing the reminder runs its delete intent, which marks it as cleared.
        shadowOf(nm).getNotification(1).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EntryActivityTest.prefs().getBoolean(PushInfoReceiver.NOTIFICATION_CLEARED_KEY, false));
    }
}
