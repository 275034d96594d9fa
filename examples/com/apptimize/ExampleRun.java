package com.apptimize;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.apptimize.example.ExampleActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.ConfigServer;

// Runs the example app under Robolectric, as a debuggable app in development, against the server stand-in on
// loopback port 18080 (point the SDK at it with -Dapptimize.host=http://127.0.0.1:18080).
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void runExample() throws Exception {
        ConfigServer server = new ConfigServer(18080, new File("stubs/config"), new File("stubs/uploads"), System.out).start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The example activity, declared in the app's own process as an installed app's would be.
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.name = ExampleActivity.class.getName();
        activityInfo.packageName = app.getPackageName();
        activityInfo.processName = app.getApplicationInfo().processName;
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(activityInfo);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        if (!Apptimize.configReadyLatch.await(30, TimeUnit.SECONDS)) {
            System.out.println("[example] no configuration within 30 s");
        }
        activity.runCalls();
        Apptimize.core.getExperimentManager().uploadPending();
        server.stop();
    }
}
