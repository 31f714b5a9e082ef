package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app through the manifest's launcher intent, with Robolectric as its host,
 * keeps its main looper running for -Dseconds (default 30) and prints the action bar's title and
 * subtitle and each chat entry as it appears. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        final EasyTCPActivity activity = (EasyTCPActivity) Robolectric.buildActivity(launcher.asSubclass(EasyTCPActivity.class), intent).setup().get();
        final ListView chat = (ListView) activity.chatView.findViewById(R.id.chatList);
        final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        String shown = null;
        int entries = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final String bar = activity.getSupportActionBar().getTitle() + " | " + activity.getSupportActionBar().getSubtitle();
            if (!Objects.equals(bar, shown)) {
                System.out.println("[action bar] " + bar);
                shown = bar;
            }
            for (; entries < chat.getAdapter().getCount(); entries++) {
                final ChatMessage message = (ChatMessage) chat.getAdapter().getItem(entries);
                System.out.println("[chat] " + message.getSender() + ": " + message.getText());
            }
            Thread.sleep(100);
        }
        activity.finish();
    }
}
