/*
 * Exercises multi-process mode inside one Robolectric JVM: the SDK's ServiceBridge binds to an
 * ApptimizeService built here, and a second client process is imitated by a Messenger on its own
 * thread. startOnce keeps the service, its intent and the started SDK in static fields, so both
 * tests share one setup. probe and await are the plumbing that collect replies and pump the main
 * looper while waiting. One test checks that a send after a refused registration returns rather
 * than hanging. The other checks that the service grants its claim to one process at a time.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Multi-process mode: the app's ServiceBridge and the bound ApptimizeService (in this JVM under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    /**
     * Runs up to 200 rounds of idling then a 50 ms wait, about ten seconds in all, and returns
     * whether the latch reached zero.
     */
    private static boolean await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 200 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // bindService answers on the main looper
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        return latch.getCount() == 0;
    }

    private static ApptimizeService service;
    private static Intent intent;

    // Starts the SDK once in multi-process mode, with the declared service made bindable for Robolectric.
    private static BaseClient startOnce() throws Exception {
        // The static fields survive between tests in this class, so the service and SDK are built
        // only on the first call.
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            ShadowProcess.setPid(4242); // Robolectric's pid is 0, which the claim reads as "no owner"
            intent = new Intent(app, ApptimizeService.class);
            service = Robolectric.buildService(ApptimizeService.class, intent).create().get();
            // Makes bindService for this intent connect straight to the built service's binder
            // instead of failing to resolve.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, ApptimizeService.class), service.onBind(intent));
            new SdkTestSupport("mp-key", "{\"revision\": 1, \"experiments\": []}");
            // A release build: no preview socket claiming and releasing the link meanwhile.
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            ApptimizeOptions options = new ApptimizeOptions();
            options.setMultiprocessModeEnabled(true);
            Apptimize.setup(app, "mp-key", options, new Properties());
            for (int i = 0; i < 400 && Apptimize.lifecycle == null; i++) {
                Thread.sleep(25);
            }
        }
        return Apptimize.environment.getClient();
    }

    private static StatusListener listener(final CountDownLatch activated) {
        return new StatusListener() {
            @Override
            public void onActivated() {
                activated.countDown();
            }

            @Override
            public void onDeactivated() {
            }
        };
    }

    // A second client process: its own reply Messenger on a thread of its own.
    private static Messenger probe(final BlockingQueue<Message> replies) {
        HandlerThread thread = new HandlerThread("probe-client");
        thread.start();
        return new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is queued
                // for the test to read.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @Test
    public void aFailedRegistrationLeavesLaterSendsFreeToGoOn() throws Exception {
        final ServiceBridge bridge = new ServiceBridge(null, RuntimeEnvironment.getApplication(), null);
        // Every transaction on this binder throws, so register() fails on its first send.
        bridge.remote = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("refused");
            }
        });
        bridge.register();
        Thread send = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.sendMessage(Message.obtain(null, 1));
            }
        });
        send.start();
        send.join(5000);
        // The send thread must end within five seconds; a thread still alive means sendMessage
        // blocked after the failed registration.
        assertFalse(send.isAlive());
    }

    @Test
    public void bridgeBindsAndTheClaimIsSingleOwnerUntilItsOwnerDisconnects() throws Exception {
        BaseClient client = startOnce();
        CountDownLatch activated = new CountDownLatch(1);
        client.setListener(listener(activated));
        client.requestStatus();
        assertTrue(await(activated));

        BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
        Messenger other = probe(replies);
        Messenger service = new Messenger(MultiProcessTest.service.onBind(intent));
        // arg1 is a pid other than this process's own, so the service sees a second process asking
        // while the bridge holds the claim.
        Message ask = Message.obtain(null, 4, android.os.Process.myPid() + 7, 0);
        ask.replyTo = other;
        // Message.obtain(ask) sends a fresh copy each time, because a message handed to send is
        // taken into the receiving queue and cannot be sent again.
        service.send(Message.obtain(ask));
        Message refused = replies.poll(5, TimeUnit.SECONDS);
        assertEquals(3, refused.what);
        assertEquals(0, refused.arg1);

        client.sendDisconnect();
        int granted = 0;
        // Retries every 50 ms, up to 50 times, until the reply's arg1 turns 1 once the bridge's
        // disconnect has reached the service.
        for (int i = 0; i < 50 && granted == 0; i++) {
            Thread.sleep(50);
            service.send(Message.obtain(ask));
            granted = replies.poll(5, TimeUnit.SECONDS).arg1;
        }
        assertEquals(1, granted);
        service.send(Message.obtain(null, 5, ask.arg1, 0)); // the other process lets go again
    }
}
