/*
 * Writes an app's configuration to a temporary folder, serves it from a ConfigServer on a free
 * loopback port, and points the SDK's default host at that server. The constructor must run before
 * start, since start calls Apptimize.setup and then waits on the SDK's configuration latch.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import server.ConfigServer;

/** Starts the SDK, as a debuggable host app does, against the server stand-in serving the given configuration. */
final class SdkTestSupport {
    final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    final File uploads;
    final ConfigServer server;

    /** "%SERVER%" in the configuration stands for the stand-in's base URL. */
    SdkTestSupport(String appKey, String config) throws IOException {
        File configDir = Files.createTempDirectory("config").toFile();
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system choose a free port, which getPort reads back; the server's
        // request log collects in serverLog for assertions.
        server = new ConfigServer(0, configDir, uploads, new PrintStream(serverLog, true)).start();
        String base = "http://127.0.0.1:" + server.getPort();
        // ConfigServer answers GET /api/config/{appKey} from the file named appKey plus .json in
        // its config folder.
        Files.write(new File(configDir, appKey + ".json").toPath(), config.replace("%SERVER%", base).getBytes("UTF-8"));
        BuildFlags.defaultHost = base;
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    SdkTestSupport start(String appKey) throws InterruptedException {
        Apptimize.setup(RuntimeEnvironment.getApplication(), appKey);
        // Waits at most 20 seconds, so a stalled start fails with this message instead of hanging
        // the run.
        assertTrue("configuration not ready", Apptimize.configReadyLatch.await(20, TimeUnit.SECONDS));
        return this;
    }
}
