// Stand-in for the ad SDK's exit dialog callback.
package com.m3.sdk;

public interface ExitListener {
    void onNo();

    void onExit();
}
