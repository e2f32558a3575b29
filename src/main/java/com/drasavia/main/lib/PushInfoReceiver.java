/*
 * Decides when to post a reminder notification that opens EntryActivity, using a private
 * preferences file shared with that activity. EntryActivity writes the last exit hour. When the
 * network changes to a newly connected type, onReceive compares the hours since that exit with a
 * timeout that grows with each reminder already sent, and calls notifyUser once the timeout is
 * reached. Dismissing the notification sends DELETE_NOTIFICATION_ACTION back here, and
 * updateOpenGameStatus, run on resume, cancels the reminder and resets the count and exit time.
 */
package com.drasavia.main.lib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationCompat;

import com.aliyun.android.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushInfoReceiver extends BroadcastReceiver {
    static final String TAG = PushInfoReceiver.class.getSimpleName();

    static final String STORE_FILE_NAME = "PushTimeoutSharedPreferences";
    static final String NOTIFICATION_CLEARED_KEY = "NotificationCleared";
    static final String DELETE_NOTIFICATION_ACTION =
            "com.mobistar.bubble.panda.DELETE_NOTIFICATION_ACTION";
    static final String NET_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    static final String OPENING_KEY = "Opening";
    /**
     * Divisor that turns System.currentTimeMillis() into whole hours; its value of 3,600,000 fits
     * in an int.
     */
    static final int HOUR_TO_MS = 1000 * 60 * 60;
    static final int MINUTE_TO_MS = 1000 * 60;

    static final int UNKNOW_TYPE = 0;
    static final int WIFI_TYPE = 1;
    static final int MOBILE_TYPE = 2;
    static final int SECOND_TO_MS = 1000;

    static final int ACTIVED_TIME = 1 * HOUR_TO_MS;
    /**
     * Hours to wait after exit: 4, 12 and 48 for the first three reminders, then multiples of 168
     * (see onReceive).
     */
    static final long[] PUSH_TIME_OUT = new long[]{4, 12, 48, 168};
    static final long TEST_PUSH_TIME_OUT[] = new long[]{1, 2, 3, 4};
    static final long[] ACTIVED_TIMES_ARRAY = PUSH_TIME_OUT;

    static final String LAST_EXIT_TIME_KEY = "LastExitTime";
    static final String CHECKED_COUNT_KEY = "CheckedCount";
    static final String NETWORK_TYPE_KEY = "NetworkType";
    static final String OPENED_COUNT_KEY = "OpenedCount";
    /**
     * Badge count applied with each notification; it is 1 and never changed in this class.
     */
    static int m_badgeNumber = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(STORE_FILE_NAME, Activity.MODE_PRIVATE);
        String action = intent.getAction();
        if (DELETE_NOTIFICATION_ACTION.equals(action)) {
            if (!sharedPreferences.getBoolean(NOTIFICATION_CLEARED_KEY, false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(NOTIFICATION_CLEARED_KEY, true);
                editor.commit();
            }
            debugPrint(TAG, "pushNotify:: notify is cleared===>");
        } else if (NET_STATE_CHANGE_ACTION.equals(action)) {
            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isWifiInternetConnected =
                    wifiNetInfo != null && wifiNetInfo.isConnected();
            boolean isMobileInternetConnected =
                    mobileNetInfo != null && mobileNetInfo.isConnected();

            int lastNetworkType = sharedPreferences.getInt(NETWORK_TYPE_KEY, UNKNOW_TYPE);
            int checkCount = sharedPreferences.getInt(CHECKED_COUNT_KEY, 0);
            // Defaults to the current hour, so with no stored exit time delayTime is 0 and no
            // reminder fires.
            long lastExitTime = sharedPreferences.getLong(LAST_EXIT_TIME_KEY,
                    System.currentTimeMillis() / HOUR_TO_MS);
            // Wi-Fi wins when both networks are connected; with neither, the type stays
            // UNKNOW_TYPE.
            int currentNetworkType = UNKNOW_TYPE;
            if (isWifiInternetConnected) {
                debugPrint(TAG, "pushNotify::wifi is connected===>");
                currentNetworkType = WIFI_TYPE;
            } else if (isMobileInternetConnected) {
                debugPrint(TAG, "pushNotify::mobile is connected===>");
                currentNetworkType = MOBILE_TYPE;
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Checks only on a change into a connected type that differs from the stored one, e.g.
            // none to Wi-Fi or Wi-Fi to mobile; repeated broadcasts for the same type do nothing.
            if (currentNetworkType != UNKNOW_TYPE && lastNetworkType != currentNetworkType) {
                long current = System.currentTimeMillis() / HOUR_TO_MS;
                long delayTime = current - lastExitTime;
                debugPrint(TAG, "pushNotify::delayTime===>" + delayTime + "m checkout ="
                        + checkCount + " Network type = " + currentNetworkType);
                long timeOut = ACTIVED_TIMES_ARRAY[ACTIVED_TIMES_ARRAY.length - 1];
                // checkCount 0, 1 and 2 give 4, 12 and 48 hours. From 3 on, tmp is checkCount - 2
                // and the timeout is 168 + (tmp - 1) * 168, which equals 168 * (checkCount - 2): 3
                // gives 168, 4 gives 336, 5 gives 504.
                if (checkCount < (ACTIVED_TIMES_ARRAY.length - 1)) {
                    timeOut = ACTIVED_TIMES_ARRAY[checkCount];
                } else {
                    int tmp = checkCount - (ACTIVED_TIMES_ARRAY.length - 2);
                    timeOut = ACTIVED_TIMES_ARRAY[ACTIVED_TIMES_ARRAY.length - 1] +
                            (tmp - 1) * ACTIVED_TIMES_ARRAY[ACTIVED_TIMES_ARRAY.length - 1];
                }

                if (delayTime >= timeOut) {
                    debugPrint(TAG, "pushNotify::over delayTime===>");
                    notifyUser(context);
                    debugPrint(TAG, "pushNotify::save checkout count===>");
                    // Each reminder sent moves the next one to a longer timeout; only
                    // updateOpenGameStatus resets the count to 0.
                    editor.putInt(PushInfoReceiver.CHECKED_COUNT_KEY, checkCount + 1);
                }
            }

            // Written every time, including UNKNOW_TYPE when disconnected, so the next connection
            // counts as a change.
            editor.putInt(NETWORK_TYPE_KEY, currentNetworkType);
            editor.commit();
        }
    }

    /**
     * Cancels reminder id 1, resets the count, marks the notification cleared and removes the exit
     * time, so no reminder fires until a new exit time is stored.
     */
    static void updateOpenGameStatus(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        nm.cancel(1);

        debugPrint(TAG, "pushNotify::updateOpenGameStatus===========>");
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(STORE_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PushInfoReceiver.CHECKED_COUNT_KEY, 0);
        editor.putBoolean(NOTIFICATION_CLEARED_KEY, true);
        editor.remove(LAST_EXIT_TIME_KEY);
        editor.commit();
    }

    private void notifyUser(Context context) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(STORE_FILE_NAME, Activity.MODE_PRIVATE);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Removes any earlier reminder; the same id 1 is used here, in nm.notify below and in
        // updateOpenGameStatus.
        nm.cancel(1);
        Intent intent = new Intent(context, EntryActivity.class);
        // Tapping opens EntryActivity; FLAG_UPDATE_CURRENT updates an existing request-code-0
        // PendingIntent with this intent's extras.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(DELETE_NOTIFICATION_ACTION);
        // Dismissing the notification broadcasts DELETE_NOTIFICATION_ACTION, which onReceive
        // handles by marking it cleared.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setSmallIcon(com.match.three.bubbleblast.free.R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                com.match.three.bubbleblast.free.R.mipmap.ic_launcher));
        builder.setContentTitle(context.getString(com.aliyun.android.R.string.app_name));
        builder.setContentText(context.getString(com.match.three.bubbleblast.free.R.string.push_txt));
        builder.setContentIntent(contentIntent);
        // This second setDefaults replaces the DEFAULT_ALL set above, leaving lights and sound but
        // no vibration.
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        builder.setDeleteIntent(deletePendingIntent);
        builder.setNumber(1);
        builder.setWhen(System.currentTimeMillis());
        Notification notify = builder.build();
        if (0 < m_badgeNumber) {
            ShortcutBadger.applyCount(context.getApplicationContext(), m_badgeNumber);
            ShortcutBadger.applyNotification(context.getApplicationContext(), notify, m_badgeNumber);
        }

        nm.notify(1, notify);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Marks a shown reminder as not cleared; the delete broadcast or updateOpenGameStatus sets
        // the flag back to true.
        editor.putBoolean(NOTIFICATION_CLEARED_KEY, false);
        editor.commit();
        debugPrint(TAG, "pushNotify::notifyUser===>to send");
    }

    static final boolean mDebug = false;

    /**
     * Its body is empty, so debugPrint calls here and in EntryActivity produce no output.
     */
    static void debugPrint(String tag, String msg) {
    }
}
