/*
 * Drives EntryActivity and the Cocos2dxAdvertisement bridge against the SDKAgent stub, which
 * records the ads it was asked to show, and ShadowGame, which replaces the bridge's calls into the
 * game with counters. setUp resets both sides before each test. bannerShown starts true, so a
 * launch that hides the banner can be seen. Exit, pause and resume are checked through the exit
 * hour, the reminder count and the cleared flag in PushInfoReceiver's store, and through the
 * activity's finishing and process-kill state.
 */
package com.drasavia.main.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.m3.sdk.SDKAgent;
import com.m3.sdk.ads.model.AdBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryActivityTest.ShadowGame.class)
public class EntryActivityTest {

    /** The game's side of Cocos2dxAdvertisement, counting what reaches it. */
    @Implements(Cocos2dxAdvertisement.class)
    public static class ShadowGame {
        /**
         * Static because the shadowed methods are static; setUp zeroes them.
         */
        static int videosCompleted;
        static int coinsAwarded;
        static List<String> events = new ArrayList<>();

        @Implementation
        protected static void adVideoPlayCompleted() {
            videosCompleted++;
        }

        @Implementation
        protected static void onOfferAdsAward(int coin) {
            coinsAwarded += coin;
        }

        @Implementation
        protected static void sendAdjustEvent(String item) {
            events.add(item);
        }
    }

    @Before
    public void setUp() {
        ShadowGame.videosCompleted = 0;
        ShadowGame.coinsAwarded = 0;
        ShadowGame.events.clear();
        // Until onLoadAds runs, the stub reports no ads of any kind.
        SDKAgent.adsLoaded = false;
        SDKAgent.interstitial = null;
        SDKAgent.bannerShown = true;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(PushInfoReceiver.STORE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The exit time is stored in whole hours since the epoch. A tolerance of 1 allows for the hour
     * changing between the write and this check.
     */
    static void assertExitHourStored() {
        long hour = System.currentTimeMillis() / PushInfoReceiver.HOUR_TO_MS;
        assertEquals(hour, prefs().getLong(PushInfoReceiver.LAST_EXIT_TIME_KEY, 0), 1);
    }

    static EntryActivity launch() {
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    @Test
    public void launchSetsUpAdsAndSendsTheOnceEventOnce() {
        launch();
        // Launch must load ads, show the "home" interstitial and hide the banner. It also stores
        // the "orxeet" flag, so a second launch sends that event no more than once.
        assertTrue(SDKAgent.hasVideo("main"));
        assertEquals("home", SDKAgent.interstitial);
        assertFalse(SDKAgent.bannerShown);
        assertTrue(prefs().getBoolean("orxeet", false));

        launch();
        assertEquals(List.of("orxeet"), ShadowGame.events);
    }

    @Test
    public void leavingStoresTheExitHourAndComingBackResetsTheReminder() {
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
        // Back stores the exit hour without finishing the activity.
        controller.get().onBackPressed();
        assertExitHourStored();
        assertFalse(controller.get().isFinishing());

        // The store is cleared before pausing, so the exit hour read after the pause can only come
        // from the pause itself.
        prefs().edit().clear().putInt(PushInfoReceiver.CHECKED_COUNT_KEY, 3)
                .putBoolean(PushInfoReceiver.NOTIFICATION_CLEARED_KEY, false).commit();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertExitHourStored();

        NotificationManager nm = controller.get().getSystemService(NotificationManager.class);
        // On resume the pending notification 1 must be cancelled, the reminder count reset to 0,
        // the cleared flag set and the exit hour removed.
        nm.notify(1, new Notification());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(0, prefs().getInt(PushInfoReceiver.CHECKED_COUNT_KEY, -1));
        assertTrue(prefs().getBoolean(PushInfoReceiver.NOTIFICATION_CLEARED_KEY, false));
        assertFalse(prefs().contains(PushInfoReceiver.LAST_EXIT_TIME_KEY));
    }

    @Test
    public void gameAdsGoToThePageTypesPlacement() {
        // Observed mapping from the two arguments to a placement: (-1, 3) gives gift, (0, 3) gives
        // main, (1, 9) gives fail and (0, 42) gives pause.
        Cocos2dxAdvertisement.showGameAd(-1, 3);
        assertEquals("gift", SDKAgent.interstitial);
        Cocos2dxAdvertisement.showGameAd(0, 3);
        assertEquals("main", SDKAgent.interstitial);
        Cocos2dxAdvertisement.showGameAd(1, 9);
        assertEquals("fail", SDKAgent.interstitial);
        Cocos2dxAdvertisement.showGameAd(0, 42);
        assertEquals("pause", SDKAgent.interstitial);
    }

    @Test
    public void rateOpensTheStorePageOnceInitialised() {
        // Without a context showRate starts nothing. After a launch it opens the store page for
        // the package given.
        Cocos2dxAdvertisement.mContext = null;
        Cocos2dxAdvertisement.showRate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        EntryActivity activity = launch();
        Cocos2dxAdvertisement.showRate();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.match.three.bubbleblast.free", store.getDataString());
    }

    @Test
    public void onlyVideoRewardsAndOfferCoinsReachTheGame() {
        EntryActivity activity = launch();
        // The one completion expected must come from freeAd, because the stub's showVideo rewards
        // at once with a "video" ad. The interstitial reward sent after it adds nothing.
        Cocos2dxAdvertisement.freeAd();
        SDKAgent.adListener.onRewarded(new AdBase("interstitial"));
        assertEquals(1, ShadowGame.videosCompleted);

        // Offer-wall coins are passed through unchanged.
        SDKAgent.taskActiveListener.onReward(activity, 50);
        assertEquals(50, ShadowGame.coinsAwarded);
    }

    @Test
    public void placementsReachTheSdk() {
        launch();
        // The arguments arrive as width, height, x, y and must reach the icon as x, y, width,
        // height.
        Cocos2dxAdvertisement.showDevAds(100, 50, 10, 20);
        assertArrayEquals(new int[]{10, 20, 100, 50}, SDKAgent.iconRect);
        Cocos2dxAdvertisement.showBanner(true);
        assertTrue(SDKAgent.bannerShown);
        Cocos2dxAdvertisement.showBanner(false);
        assertFalse(SDKAgent.bannerShown);
    }

    @Test
    public void exitDialogEndsTheGameOnlyOnExit() {
        EntryActivity activity = launch();
        Cocos2dxAdvertisement.showExitDialog();
        // "No" keeps the game running and stores no exit hour. "Exit" stores it, finishes the
        // activity and kills the process, which ShadowProcess records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains(PushInfoReceiver.LAST_EXIT_TIME_KEY));

        Cocos2dxAdvertisement.showExitDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertExitHourStored();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
