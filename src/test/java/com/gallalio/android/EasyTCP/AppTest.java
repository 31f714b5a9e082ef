package com.gallalio.android.EasyTCP;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, on a free listening port, and gives the tests a peer on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<EasyTCPActivity> controller;
    EasyTCPActivity activity;
    int port;

    /** Stores the settings given as key, value pairs (String or Boolean), then starts the app. */
    EasyTCPActivity start(Object... settings) throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putString("listenPort", Integer.toString(port));
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        editor.commit();
        controller = Robolectric.buildActivity(EasyTCPActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A peer connected to the app's listening port, once the app shows it connected. */
    Socket connectPeer() throws IOException {
        waitFor(() -> activity.connection.getState() == 1);
        final Socket peer = new Socket("127.0.0.1", port);
        peer.setSoTimeout(5000);
        waitFor(() -> activity.connection.getState() == 3);
        return peer;
    }

    /** Reads exactly n bytes from the peer. */
    static byte[] read(Socket peer, int n) throws IOException {
        final byte[] buf = new byte[n];
        final InputStream in = peer.getInputStream();
        for (int got = 0; got < n; ) {
            final int r = in.read(buf, got, n - got);
            if (r < 0) return Arrays.copyOf(buf, got);
            got += r;
        }
        return buf;
    }
}
