// Stand-in for the ad SDK's ad callbacks; the app overrides the ones it needs.
package com.m3.sdk;

import com.m3.sdk.ads.model.AdBase;

public class AdListener {
    public void onAdLoadSucceeded(AdBase ad) {
    }

    public void onRewarded(AdBase ad) {
    }
}
