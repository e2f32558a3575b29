// Stand-in for the ad SDK's offer-wall reward callback: getCoin is the coins to hand to the game.
package com.m3.sdk;

import android.content.Context;

public interface TaskActiveListener {
    void onReward(Context context, int getCoin);
}
