/*
 * Robolectric tests that drive the main terminal activity over real loopback sockets and check its
 * menus, dialogs, status readouts, settings round trip, auto-connect, saved sessions, background
 * notification, back and permission handling, and the about screen. Each test calls start() and
 * usually opens a peer socket through peer(), whose sockets are all closed after the test. The
 * helpers item(), menu() and press() go through the options menu and alert dialogs, while
 * receive() and chatSend() move text in each direction and wait until the activity's log or the
 * peer shows it. notifiesOnStop() cycles the activity through stop and resume and reports whether
 * the background notification appeared.
 */
package com.gallalio.android.EasyTCP;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.common.about.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class ScreensAndStateTest extends AppTest {
    /**
     * Collects every socket opened with peer() so closePeers() can close them after each test,
     * whatever the outcome.
     */
    private final List<Socket> peers = new ArrayList<>();

    private Socket peer() throws IOException {
        peers.add(connectPeer());
        return peers.get(peers.size() - 1);
    }

    @After
    public void closePeers() throws IOException {
        for (Socket s : peers) s.close();
    }

    /**
     * Builds a fresh menu and runs both create and prepare on it, so titles and enabled flags
     * reflect the activity's current connection state rather than a cached menu.
     */
    private MenuItem item(int id) {
        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Fails unless the click was handled, then returns the most recent dialog; a menu item that
     * opens no dialog would return an older one.
     */
    private AlertDialog menu(int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitFor(() -> true);
    }

    /**
     * Accepts only an Activity or an AlertDialog; any other object fails the cast.
     */
    private static String text(Object view, int id) {
        final android.view.View v = view instanceof Activity ? ((Activity) view).findViewById(id) : ((AlertDialog) view).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private ListAdapter chat() {
        return ((ListView) activity.chatView.findViewById(R.id.chatList)).getAdapter();
    }

    private String log() {
        return ((TextView) activity.logView.findViewById(R.id.logText)).getText().toString();
    }

    /**
     * Waits until the activity's log ends with the sent text, so it relies on received bytes being
     * shown unchanged in the log.
     */
    private void receive(Socket peer, String s) throws Exception {
        peer.getOutputStream().write(s.getBytes("UTF-8"));
        waitFor(() -> log().endsWith(s));
    }

    private void chatSend(String s) {
        ((TextView) activity.chatView.findViewById(R.id.chatInput)).setText(s);
        activity.chatView.findViewById(R.id.chatSend).performClick();
    }

    /** Stops the activity, tells whether the background notification was posted, then resumes. */
    private boolean notifiesOnStop() {
        final NotificationManager nm = activity.getSystemService(NotificationManager.class);
        controller.pause().stop();
        final boolean posted = shadowOf(nm).getNotification(1338) != null;
        controller.restart().resume();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        return posted;
    }

    @Test
    public void disconnectAfterConfirmation() throws Exception {
        start();
        final Socket peer = peer();
        // With a peer connected, the connect item offers to disconnect instead.
        assertEquals("Disconnect", item(R.id.menu_connect).getTitle().toString());
        final AlertDialog ask = menu(R.id.menu_connect);
        assertEquals("Disconnect from 127.0.0.1?", shadowOf(ask).getMessage().toString());
        // Declining must leave the connection up; only the positive button closes it, which the
        // peer sees as end of stream (-1).
        press(ask, BUTTON_NEGATIVE);
        assertEquals("Connected", title());
        press(menu(R.id.menu_connect), BUTTON_POSITIVE);
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("Not connected", title());
        assertEquals("Connect", item(R.id.menu_connect).getTitle().toString());
    }

    @Test
    public void statusShowsPeerAndByteCounts() throws Exception {
        start();
        // The status item stays disabled until a peer is connected.
        assertFalse(item(R.id.menu_connind).isEnabled());
        final Socket peer = peer();
        assertTrue(item(R.id.menu_connind).isEnabled());
        receive(peer, "abc");
        chatSend("hi");
        // Reading the two bytes on the peer side makes sure the send has finished before the
        // counts are checked: "abc" gives 3 received and "hi" gives 2 sent.
        read(peer, 2);
        final AlertDialog status = menu(R.id.menu_connind);
        assertEquals("127.0.0.1", text(status, R.id.connind_ip));
        // The expected port is the peer's own local port, which is the remote port from the
        // activity's side.
        assertEquals(Integer.toString(peer.getLocalPort()), text(status, R.id.connind_port));
        assertEquals("2", text(status, R.id.connind_sent));
        assertEquals("3", text(status, R.id.connind_received));
    }

    @Test
    public void clearLogAfterConfirmation() throws Exception {
        start();
        final Socket peer = peer();
        receive(peer, "abc");
        press(menu(R.id.menu_clear_log), BUTTON_NEGATIVE);
        // Declining keeps both views: one chat entry and the raw log text "abc".
        assertEquals(1, chat().getCount());
        assertEquals("abc", log());
        press(menu(R.id.menu_clear_log), BUTTON_POSITIVE);
        assertEquals(0, chat().getCount());
        assertEquals("", log());
    }

    @Test
    public void settingsScreenAppliedOnReturn() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
        // Request code 2 is the one the activity must use for the settings screen.
        assertEquals(2, started.requestCode);
        final Preferences screen = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
        // TreeMap sorts the stored keys so the default preference dump compares as one stable
        // string.
        assertEquals("{Charset=UTF-8, DEFAULT_VIEW=0, EOL=CR+LF, accessIncome=true, always_display_chat_msg_summary=true,"
                        + " autoConnect=false, listenPort=" + port + ", recvHEX=false, sendHEX=false}",
                new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll()).toString());
        // Preference index 9 must open the saved message list.
        assertEquals(MessageListActivity.class.getName(),
                screen.getPreferenceScreen().getPreference(9).getIntent().getComponent().getClassName());
        ((CheckBoxPreference) screen.findPreference("sendHEX")).setChecked(true);
        // Binding to port 0 and closing at once yields a free port for the new listen setting;
        // port is updated so later peer() calls use it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ((EditTextPreference) screen.findPreference("listenPort")).setText(Integer.toString(port));
        // Delivering the result is what makes the activity reread the settings; with sendHEX on,
        // the input "41 42" must go out as the two bytes 0x41 0x42, read back as "AB".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        final Socket peer = peer();
        chatSend("41 42");
        assertEquals("AB", new String(read(peer, 2), "UTF-8"));
    }

    @Test
    public void autoConnectsToLastHost() throws Exception {
        // Backlog 1 and a 5 second accept timeout keep the test from hanging if the activity never
        // dials out.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            start();
            final AlertDialog connect = menu(R.id.menu_connect);
            ((TextView) connect.findViewById(R.id.remote_host)).setText("127.0.0.1");
            ((TextView) connect.findViewById(R.id.remote_port)).setText(Integer.toString(server.getLocalPort()));
            press(connect, BUTTON_POSITIVE);
            try (Socket first = server.accept()) {
                // The accepted socket is closed again once state 3 is reached; the activity is
                // then rebuilt twice to compare auto-connect off (state stays 1) against on (a
                // second connection arrives).
                waitFor(() -> activity.connection.getState() == 3);
            }
            controller.pause().stop().destroy();
            start("autoConnect", false);
            assertEquals(1, activity.connection.getState());
            controller.pause().stop().destroy();
            start("autoConnect", true);
            try (Socket again = server.accept()) {
                waitFor(() -> activity.connection.getState() == 3);
            }
        }
    }

    @Test
    public void sessionSavedAndRestoredPerAddress() throws Exception {
        // Seeds a saved session for a different address, so a restore keyed by the wrong host
        // would show a chat entry here.
        RuntimeEnvironment.getApplication().getSharedPreferences("recent_info", 0).edit()
                .putString("10.1.2.3", "[[{\"msg_chat_sender\":\"x\",\"msg_chat_message\":\"other\"}],\"other\"]").commit();
        start();
        final Socket peer = peer();
        assertEquals(0, chat().getCount());
        receive(peer, "abc");
        peer.close();
        // Closing the peer must produce the disconnect toast and reset the title before the
        // activity is destroyed.
        waitFor(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Not connected", title());
        controller.pause().stop().destroy();
        start();
        // After recreation the log stays empty until the same address connects again, then the
        // saved "abc" returns in both chat and log.
        assertEquals("", log());
        peer();
        assertEquals(1, chat().getCount());
        assertEquals("abc", ((ChatMessage) chat().getItem(0)).getText());
        assertEquals("abc", log());
    }

    @Test
    public void notificationOnlyWhenLeftInBackground() throws Exception {
        start();
        // Leaving by stopping posts the notification; opening settings first or finishing the
        // activity must not.
        assertTrue(notifiesOnStop());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertFalse(notifiesOnStop());
        activity.finish();
        assertFalse(notifiesOnStop());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        start();
        activity.onBackPressed();
        final AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(exit).getMessage().toString());
        press(exit, BUTTON_NEGATIVE);
        // Declining the exit dialog keeps the app alive, so stopping still notifies; confirming
        // exits, so stopping no longer does.
        assertFalse(exit.isShowing());
        assertTrue(notifiesOnStop());
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertFalse(notifiesOnStop());
    }

    @Test
    public void aboutScreen() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher icon must be passed to the about screen as the app_icon extra.
        assertEquals(R.mipmap.ic_launcher, intent.getIntExtra("app_icon", 0));
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("TCP Terminal", text(about, R.id.appName));
        assertEquals("Version 1.0", text(about, R.id.version));
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR), text(about, R.id.copyright));
        final String[] pages = {"market://details?id=com.gallalio.android.EasyTCP", "http://www.maker.example/", "https://www.paypal.com/"};
        final int[] buttons = {R.id.rateButton, R.id.websiteButton, R.id.donateButton};
        // Each button must start a view intent for its page; the screen is checked as not
        // finishing before every click, so only the last, donate, may finish it.
        for (int i = 0; i < 3; i++) {
            assertFalse(about.isFinishing());
            about.findViewById(buttons[i]).performClick();
            final Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith(pages[i]));
        }
        assertTrue(about.isFinishing());
        // A second instance checks the close button separately, since the first one is already
        // finishing.
        final AboutActivity other = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        other.findViewById(R.id.closeButton).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void permissionDeniedDialog() throws Exception {
        start();
        final String[] internet = {Manifest.permission.INTERNET};
        final int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};
        // Request code 200 with a denied INTERNET result must show a non-cancelable dialog;
        // pressing positive keeps the app running.
        activity.onRequestPermissionsResult(200, internet, denied);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissions_denied), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(notifiesOnStop());
        // A different permission or request code 201 must show nothing new, so the latest dialog
        // stays the same object.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, denied);
        activity.onRequestPermissionsResult(201, internet, denied);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(200, internet, denied);
        // Pressing negative on a repeated denial ends the app, so stopping posts no notification.
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertFalse(notifiesOnStop());
    }
}
