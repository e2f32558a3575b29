/*
 * Static bridge between native game code and the SDKAgent ad service. init stores the activity in
 * mContext and registers two listeners; after that, the show and has methods forward requests to
 * SDKAgent, several under the "main" placement name. Methods that pass mContext to SDKAgent expect
 * init to have run first; only showRate checks for null. Rewards come back through the listener
 * fields and are handed to the native methods, so a video reward reaches adVideoPlayCompleted and
 * a coin reward reaches onOfferAdsAward.
 */
package com.drasavia.main.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.m3.sdk.AdListener;
import com.m3.sdk.ExitListener;
import com.m3.sdk.SDKAgent;
import com.m3.sdk.TaskActiveListener;
import com.m3.sdk.ads.model.AdBase;

import java.util.HashMap;

public class Cocos2dxAdvertisement {
    static String TAG = Cocos2dxAdvertisement.class.getSimpleName();
    /**
     * Activity set by init and passed to every SDKAgent call here that needs a context; it is null
     * until init runs.
     */
    static Activity mContext = null;
    static Dialog mExitDialog = null;

    /**
     * Call this before any method that uses mContext. The listener fields are static, so they are
     * already built when this static method runs, and the registrations never pass null.
     */
    public static boolean init(Activity activity) {
        Log.d(TAG, "init==============>start call ");
        mContext = activity;

        SDKAgent.setTaskActivedListener(mRewardCoinListener);
        SDKAgent.setAdListener(mRewardListener);
        return true;
    }

    public static void showGameAd(int isTimePointType, int pageType) {
        Log.d(TAG, "showGameAd is called ==============>order =" + isTimePointType + " pageType=" + pageType);
        String typeName = getInterstitialTypeName(pageType);
        // A negative isTimePointType always shows the "gift" interstitial and ignores pageType.
        // Zero or positive uses the name from getInterstitialTypeName, e.g. pageType 2 shows
        // "home".
        if (isTimePointType < 0) {
            SDKAgent.showInterstitial("gift");
        } else if (isTimePointType == 0) {
            SDKAgent.showInterstitial(typeName);
        } else {
            SDKAgent.showInterstitial(typeName);
        }
    }

    public static void showRate() {
        Log.e(TAG, "show rate!!!!");
        if (mContext == null) {
            return;
        }
        // Posted to the UI thread because the caller may be on another thread; the market URI is
        // built from this app's own package name.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(goToMarket);
                } catch (Exception e) {
                    // Reached when no installed app handles the market URI; the request is dropped
                    // after logging.
                    Log.e(TAG, "call market is not found!! pkg =" + mContext.getPackageName());
                }
            }
        });
    }

    public static void exeActiveTaskReward() {
        SDKAgent.exeActiveTaskReward();
    }

    public static boolean isGameAdAvailable() {
        // Checks only the "main" interstitial placement, although showGameAd can show other
        // placement names.
        return SDKAgent.hasInterstitial("main");
    }

    public static void showMoreGameScene() {
        SDKAgent.showMore();
    }

    public static boolean hasMoreGame() {
        Log.e(TAG, "hasMoreGame: has More Game is " + SDKAgent.hasMore());
        return SDKAgent.hasMore();
    }

    public static boolean getNativeLoaded() {
        return SDKAgent.hasNative("main");
    }

    public static void showBanner(boolean show) {
        if (show) {
            SDKAgent.showBanner(mContext);
        } else {
            SDKAgent.hideBanner(mContext);
        }
    }

    public static void nativeAdShow(int x, int y, int width, int height) {
        SDKAgent.showNative(mContext, x, y, width, height, "main");
    }

    public static void setResumeAdOffNextTime() {
        Log.d(TAG, "set Resume Ad Off Next Time");
        SDKAgent.setHomeShowInterstitial(false);
    }

    public static void nativeAdHide() {
        SDKAgent.hideNative(mContext);
    }

    public static boolean hasOffer() {
        return SDKAgent.hasOffer();
    }

    public static void showOffer(int type) {
        SDKAgent.showOffer(type);
    }


    public static void showExitDialog() {
        SDKAgent.showExit(mContext, new ExitListener() {
            @Override
            public void onNo() {
                //cancel
            }

            @Override
            public void onExit() {
                //ok, exit
                mContext.onBackPressed();
                SDKAgent.exit(Cocos2dxAdvertisement.mContext);
                // Ends the process outright, so SDKAgent.exit has to be called first.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static boolean getVideoAdAvailable() {
        return SDKAgent.hasVideo("main");
    }

    public static void freeAd() {
        Log.d(TAG, "AdListener::freeAd==============>");
        // A finished reward comes back through mRewardListener.onRewarded, which calls
        // adVideoPlayCompleted.
        SDKAgent.showVideo("main");
    }

    public static boolean getDevAdSwtich() {
        return SDKAgent.hasIcon();
    }

    public static void devAdClick() {
        SDKAgent.iconClick();
    }

    public static void hideDevAds() {
        SDKAgent.hideIcon(mContext);
    }

    public static void showDevAds(int width, int height, int x, int y) {
        // Arguments arrive as width, height, x, y, but showIcon takes x, y, width, height, so they
        // are reordered here.
        SDKAgent.showIcon(mContext, x, y, width, height, null);
    }

    public static void ShowAdVideo() {
        SDKAgent.showVideo("main");
    }

    public static void sendAdjustEvent(String item) {
    }

    public static void SetPlayerLevel(String levelID) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric levelID.
        int level = Integer.parseInt(levelID);

    }


    public static void OnEvent(String item, HashMap<String, String> map) {
        // map.size() throws NullPointerException if map is null.
        Log.d(TAG, "OnEvent=================>item=" + item + " map size = " + map.size());
    }

    public static void gameStartPause() {

    }

    public static void gameStartAgain() {

    }

    public static boolean getNativeWithBanner() {
        return false;
    }

    public static boolean getNativeWithNgs() {
        return false;
    }

    /**
     * Implemented in the game's native library; calling them before that library registers them
     * throws UnsatisfiedLinkError.
     */
    public native static void adVideoPlayCompleted();

    public native static void resumeMainGameLoop();

    public native static void pauseMainGameLoop();

    public native static void endMainLoop();

    public native static void onOfferAdsAward(int coin);

    public static void OnEvent(String item) {
    }

    public static void OnEvent(String item, String value) {
    }

    public static void FailLevel(String lv) {

    }

    public static void PassLevel(String lv) {

    }

    public static void EntryLevel(String lv) {

    }

    public static void BuyPropByCoin(String iapID, int amount, double price) {

    }

    public static void UseProp(String iapID, int amount, int pay_byType) {

    }

    public static void ExtraBonus(String iapPayType, int amount, double price, int iapid) {

    }

    public static void ExtraBonus(double price, int amount) {

    }

    public static void UserPay(double price, double amount, int iapid) {

    }

    public static void UserPayProp(double price, String iapID, int amount, double amountPropFactory, int payType) {

    }

    /**
     * Registered by init through setTaskActivedListener; the context argument is ignored, and the
     * coin amount goes straight to native code.
     */
    static TaskActiveListener mRewardCoinListener = new TaskActiveListener() {
        @Override
        public void onReward(Context context, int getCoin) {
            // 发奖到游戏币 getCoin此参数为需要发多给用户的奖励游戏币
            onOfferAdsAward(getCoin);
        }
    };

    /**
     * Registered by init through setAdListener; only onRewarded acts, and the load, no-fill and
     * error callbacks are empty.
     */
    private static AdListener mRewardListener = new AdListener() {

        @Override
        public void onAdLoadSucceeded(AdBase ad) {

        }

        public void onRewarded(AdBase ad) {
            super.onRewarded(ad);
            // Only rewards whose ad.type is "video" reach the game; putting the constant first
            // keeps a null type from throwing.
            if ("video".equals(ad.type)) {
                adVideoPlayCompleted();
                Log.d(TAG, "playVideoCallback rewarded is called ==============>");
            }
        }

        public void onAdNoFound(AdBase ad) {
        }

        public void onAdError(AdBase ad, String description, Exception e) {
        }
    };

    /**
     * Maps pageType 1 to gift, 2 to home, 3 to main, 5 to exit, 6 to switchin, 7 to appout, 8 to
     * success and 9 to fail. Any other value, including 0 and 4, keeps the default "pause".
     */
    static String getInterstitialTypeName(int pageType) {
        String typeName = "pause";
        switch (pageType) {
            case 1:
                typeName = "gift";
                break;
            case 2:
                typeName = "home";
                break;
            case 3:
                typeName = "main";
                break;
            case 5:
                typeName = "exit";
                break;
            case 6:
                typeName = "switchin";
                break;
            case 7:
                typeName = "appout";
                break;
            case 8:
                typeName = "success";
                break;
            case 9:
                typeName = "fail";
                break;
        }

        return typeName;
    }
}
