package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Platform helpers on the start-up path: the clipboard's pairing secret and the process name. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void releaseAppChecksThePairingSecretCopiedToTheClipboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport sdk = new SdkTestSupport("key-0123456789ab", "{\"revision\": 1, \"experiments\": []}");
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", " 0123456789abcdef "));
        sdk.start("key-0123456789ab");
        assertTrue(sdk.serverLog.toString(), sdk.serverLog.toString().contains("POST /api/pairing/verify"));
        sdk.server.stop();
    }

    @Test
    public void currentProcessNameComesFromTheRunningProcesses() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getApplicationInfo().processName, ApptimizeSupport.getCurrentProcessName(app));
    }
}
