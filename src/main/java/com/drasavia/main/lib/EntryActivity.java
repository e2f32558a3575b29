/*
 * Main game activity that ties the ad SDK and an optional leaderboard object into the Android
 * lifecycle and records exit times for PushInfoReceiver. onCreate sets up Cocos2dxAdvertisement,
 * opens the preferences file PushInfoReceiver uses, and tries to build the leaderboard object by
 * reflection. onStart, onStop and onActivityResult forward to that object only if it exists.
 * onPause and onBackPressed store the current hour, and onResume has PushInfoReceiver clear its
 * reminder state.
 */
package com.drasavia.main.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.m3.sdk.SDKAgent;
import com.match.three.bubbleblast.free.R;

import java.lang.reflect.Method;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class EntryActivity extends Cocos2dxActivity {

    String TAG = "EntryActivity";
    /**
     * Created by reflection in InitLeaderboard; it stays null if the class is missing or cannot be
     * instantiated, and the lifecycle forwards check for that.
     */
    Object mLeaderboardObj = null;
    /**
     * Same file as PushInfoReceiver.STORE_FILE_NAME; it is assigned in onCreate and is null before
     * that.
     */
    SharedPreferences mSharedPreferences = null;
    /**
     * Created on the main thread, so posted runnables run there after the current callback
     * returns.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the ad listeners and stores this activity before the SDKAgent lifecycle calls
        // below use them.
        Cocos2dxAdvertisement.init(this);
        SDKAgent.setUnityZoneId("rewardedVideoZone");
        SDKAgent.onCreate(this);
        SDKAgent.onLoadAds(this);
        mSharedPreferences = this.getSharedPreferences(PushInfoReceiver.STORE_FILE_NAME,
                MODE_PRIVATE);
        InitLeaderboard(savedInstanceState);

        SDKAgent.showInterstitial("home");
        SDKAgent.hideBanner(EntryActivity.this);

        ShortcutBadger.removeCount(this);
        sendOnceEvent("orxeet");
    }

    /***
     * 发送只发送一次的广告
     *
     * @param eventName
     */
    void sendOnceEvent(String eventName) {
        // The event name itself is the flag key, so each name is sent at most once until app data
        // is cleared.
        if (mSharedPreferences.getBoolean(eventName, false)) return;
        Cocos2dxAdvertisement.sendAdjustEvent(eventName);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(eventName, true);
        editor.commit();
    }

    void InitLeaderboard(final Bundle savedInstanceState) {
        Class clsName = null;
        try {
            // Loaded by name, so the leaderboard is optional; if the class is absent,
            // mLeaderboardObj stays null.
            clsName = Class.forName("com.drasavia.games.leaderboards.GameLeaderboards");
        } catch (Exception e) {
            Log.e(TAG, "MainActivity:: Can't found GameLeaderboards cls name!");
            return;
        }

        Object tmp = null;
        try {
            tmp = clsName.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "MainActivity:: Can't new instance GameLeaderboards obj msg=" + e.getMessage());
            return;
        }
        mLeaderboardObj = tmp;

        try {
            Class params[] = new Class[3];
            params[0] = Bundle.class;
            params[1] = Activity.class;
            params[2] = String.class;

            // getMethod finds only a public onCreate(Bundle, Activity, String). A failure here is
            // logged, but mLeaderboardObj stays set, so the later forwards are still tried, with
            // their failures silently ignored.
            Method fun = tmp.getClass().getMethod("onCreate", params);
            fun.invoke(mLeaderboardObj, savedInstanceState, this,
                    this.getString(com.match.three.bubbleblast.free.R.string.leaderboard_high_levels));
        } catch (Exception e) {
            Log.e(TAG, "MainActivity:: on init leader board error msg " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stored in whole hours (milliseconds divided by HOUR_TO_MS), the unit PushInfoReceiver
        // subtracts from its own current hour.
        editor.putLong(PushInfoReceiver.LAST_EXIT_TIME_KEY,
                System.currentTimeMillis() / PushInfoReceiver.HOUR_TO_MS);
        editor.commit();
        PushInfoReceiver.debugPrint("activity", "pushNotify::on back pressed  so save time");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null == mLeaderboardObj) return;
        try {
            Class params[] = new Class[1];
            params[0] = Activity.class;
            Method fun = mLeaderboardObj.getClass().getMethod("onStart", params);
            fun.invoke(mLeaderboardObj, this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        Log.e("EntryActivity", "onResume:==========1==>");
        super.onResume();
        SDKAgent.onResume(this);

        SDKAgent.hasIcon();
        // Posted, so the notification cancel and preference reset run after onResume returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PushInfoReceiver.updateOpenGameStatus(EntryActivity.this);
            }
        });
        Log.e("EntryActivity", "onResume:=======2=====>");
    }

    @Override
    protected void onPause() {
        // Same exit-hour write as onBackPressed, run on the main thread after onPause returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putLong(PushInfoReceiver.LAST_EXIT_TIME_KEY,
                        System.currentTimeMillis() / PushInfoReceiver.HOUR_TO_MS);
                editor.commit();
                PushInfoReceiver.debugPrint("activity", "pushNotify::on pause  so save time");
            }
        });
        SDKAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null == mLeaderboardObj) return;
        try {
            Method fun = mLeaderboardObj.getClass().getMethod("onStop");
            fun.invoke(mLeaderboardObj);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        SDKAgent.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (null == mLeaderboardObj) return;

        try {
            Class params[] = new Class[3];
            params[0] = int.class;
            params[1] = int.class;
            params[2] = Intent.class;
            Method fun = mLeaderboardObj.getClass().getMethod("onActivityResult", params);
            fun.invoke(mLeaderboardObj, requestCode, resultCode, intent);
        } catch (Exception e) {
        }
    }

}
