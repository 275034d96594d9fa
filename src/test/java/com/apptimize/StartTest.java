/*
 * Starts the SDK against a local ConfigServer serving an empty configuration. It checks that setup
 * leaves Apptimize.core set and that the server logged the config request for the app key, then
 * stops the server.
 */
package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupRunsTheInitTaskToItsEndWithTheServersConfiguration() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport("start-key", "{\"revision\": 1, \"experiments\": []}").start("start-key");
        assertNotNull(Apptimize.core);
        assertTrue(sdk.serverLog.toString(), sdk.serverLog.toString().contains("GET /api/config/start-key"));
        sdk.server.stop();
    }
}
