// Stand-in for the ad SDK's application class; the SDK needs nothing set up here.
package com.m3.sdk;

import android.app.Application;

public class BaseApplication extends Application {
}
