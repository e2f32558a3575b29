// Stand-in for the ad SDK, an ad service with no ad network behind it. It keeps the listeners it is
// handed and what it was last asked to show or hide, so that a run can read them back; ads count as
// available once onLoadAds has run, and a video completes at once with its reward.
package com.m3.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m3.sdk.ads.model.AdBase;

public class SDKAgent {
    public static AdListener adListener;
    public static TaskActiveListener taskActiveListener;
    public static boolean adsLoaded;
    public static String interstitial;
    public static boolean bannerShown;
    /** x, y, width, height of the native ad and the icon shown, null while hidden. */
    public static int[] nativeRect;
    public static int[] iconRect;

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void setTaskActivedListener(TaskActiveListener listener) {
        taskActiveListener = listener;
    }

    public static void setUnityZoneId(String zoneId) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onLoadAds(Activity activity) {
        adsLoaded = true;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void setHomeShowInterstitial(boolean show) {
    }

    public static boolean hasInterstitial(String placement) {
        return adsLoaded;
    }

    public static void showInterstitial(String placement) {
        interstitial = placement;
    }

    public static void showBanner(Activity activity) {
        bannerShown = true;
    }

    public static void hideBanner(Activity activity) {
        bannerShown = false;
    }

    public static boolean hasNative(String placement) {
        return adsLoaded;
    }

    public static void showNative(Activity activity, int x, int y, int width, int height, String placement) {
        nativeRect = new int[]{x, y, width, height};
    }

    public static void hideNative(Activity activity) {
        nativeRect = null;
    }

    public static boolean hasIcon() {
        return adsLoaded;
    }

    public static void showIcon(Activity activity, int x, int y, int width, int height, String placement) {
        iconRect = new int[]{x, y, width, height};
    }

    public static void hideIcon(Activity activity) {
        iconRect = null;
    }

    public static void iconClick() {
    }

    public static boolean hasVideo(String placement) {
        return adsLoaded;
    }

    public static void showVideo(String placement) {
        if (adListener != null) {
            adListener.onRewarded(new AdBase("video"));
        }
    }

    public static boolean hasMore() {
        return adsLoaded;
    }

    public static void showMore() {
    }

    public static boolean hasOffer() {
        return adsLoaded;
    }

    public static void showOffer(int type) {
    }

    public static void exeActiveTaskReward() {
    }

    public static void showExit(Activity activity, final ExitListener listener) {
        new AlertDialog.Builder(activity)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNo();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .show();
    }

    public static void exit(Activity activity) {
        activity.finish();
    }
}
