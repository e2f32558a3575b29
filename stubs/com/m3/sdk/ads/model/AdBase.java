// Stand-in for the ad SDK's ad description: its type, such as "video".
package com.m3.sdk.ads.model;

public class AdBase {
    public String type;

    public AdBase(String type) {
        this.type = type;
    }
}
