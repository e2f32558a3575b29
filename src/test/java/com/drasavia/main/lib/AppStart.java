package com.drasavia.main.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its Android host, Robolectric: the application and the launcher activity that
 * the manifest names. Not a test; run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        Activity activity = controller.setup().get();
        System.out.println("Started " + activity.getClass().getName() + " in "
                + app.getString(app.getApplicationInfo().labelRes)
                + " (" + app.getClass().getName() + ")");
        System.out.println("Stored: " + app.getSharedPreferences(PushInfoReceiver.STORE_FILE_NAME,
                Context.MODE_PRIVATE).getAll());
        controller.pause();
    }
}
