package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupRunsTheInitTaskToItsEndWithTheServersConfiguration() throws Exception {
        File config = Files.createTempDirectory("config").toFile();
        Files.write(new File(config, "start-key.json").toPath(), "{\"revision\": 1, \"experiments\": []}".getBytes("UTF-8"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ConfigServer server = new ConfigServer(0, config, new File("target/uploads"), new PrintStream(log, true)).start();
        BuildFlags.defaultHost = "http://127.0.0.1:" + server.getPort();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        Apptimize.setup(RuntimeEnvironment.getApplication(), "start-key");

        assertTrue(Apptimize.userAttributes.await(20, TimeUnit.SECONDS));
        assertNotNull(Apptimize.core);
        assertTrue(log.toString(), log.toString().contains("GET /api/config/start-key"));
        server.stop();
    }
}
