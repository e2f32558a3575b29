/*
 * Installs MultiDex as soon as the base context attaches, so classes in secondary dex files can
 * load.
 */
package com.drasavia.main.lib;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.m3.sdk.BaseApplication;

public class GameApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
