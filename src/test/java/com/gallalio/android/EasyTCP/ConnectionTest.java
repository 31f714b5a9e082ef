/*
 * Robolectric tests of the main activity's connection side: the start screen, the no-network
 * dialog, the connect dialog's checks, listening and accepting, and how the Chat and Log pages
 * send and show data under the line-ending, charset, hex and summary settings. Each test starts
 * the app on a free port and plays the peer with loopback sockets.
 */
package com.gallalio.android.EasyTCP;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConnectionTest extends AppTest {
    private static final String LOCAL = "127.0.0.1";

    /**
     * Socket threads report through the main looper's handler, so nothing they send shows until
     * this runs it.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * A loopback server for outgoing connects; backlog 1 lets the app's connect complete before
     * accept is called.
     */
    private static ServerSocket server() throws Exception { return new ServerSocket(0, 1, InetAddress.getByName(LOCAL)); }
    private int state() { return activity.connection.getState(); }
    private String title() { return String.valueOf(activity.getSupportActionBar().getTitle()); }
    private ChatAdapter chat() { return (ChatAdapter) ((ListView) activity.chatView.findViewById(R.id.chatList)).getAdapter(); }
    private ChatMessage last() { return chat().getItem(chat().getCount() - 1); }
    private String log() { return ((TextView) activity.logView.findViewById(R.id.logText)).getText().toString(); }

    private void send(View page, int input, int button, String text) {
        ((TextView) page.findViewById(input)).setText(text);
        page.findViewById(button).performClick();
        idle();
    }

    private void chatSend(String text) { send(activity.chatView, R.id.chatInput, R.id.chatSend, text); }

    /** Fills the connect dialog, presses Connect; true if the dialog is still on screen. */
    private static boolean submit(AlertDialog d, String host, Object port) {
        ((TextView) d.findViewById(R.id.remote_host)).setText(host);
        ((TextView) d.findViewById(R.id.remote_port)).setText(String.valueOf(port));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An accepted connect dialog is dismissed, a refused one stays attached.
        return d.getWindow().getDecorView().isAttachedToWindow();
    }

    private AlertDialog connectDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        return dialog();
    }

    @Test
    public void startShowsTabsAddressAndDefaultPage() throws Exception {
        start("DEFAULT_VIEW", "1");
        final ViewPager pager = activity.findViewById(R.id.pager);
        final List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals(Arrays.asList("Chat", "Log", "Commands", "Toggles"), tabs);
        assertEquals(1, pager.getCurrentItem());
        // The expected title is the first non-loopback IPv4 address found over all interfaces, in
        // their listed order, or empty if there is none.
        String ipv4 = "";
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(n.getInetAddresses()))
                if (ipv4.isEmpty() && a instanceof Inet4Address && !a.isLoopbackAddress()) ipv4 = a.getHostAddress();
        assertEquals(ipv4, title());
    }

    @Test
    public void noNetworkShowsBlockingDialog() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the info of all three network types leaves the app seeing no network.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET})
            shadowOf(cm).setNetworkInfo(type, null);
        start();
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
    }

    @Test
    public void connectDialogConnectsAndSavesHost() throws Exception {
        start();
        try (ServerSocket srv = server()) {
            final AlertDialog d = connectDialog();
            // Empty host, empty port and port 0 are each refused with the dialog kept open, and
            // none of them starts a connect.
            assertTrue(submit(d, "", 1234));
            assertTrue(submit(d, LOCAL, ""));
            assertTrue(submit(d, LOCAL, 0));
            assertEquals(1, state());
            assertFalse(submit(d, LOCAL, srv.getLocalPort()));
            // The app's connect thread finishes on the handshake; the peer socket stays open until
            // state 3 is seen.
            try (Socket s = srv.accept()) {
                waitFor(() -> state() == 3);
            }
            assertEquals("[{\"ADDR\":\"127.0.0.1\",\"PORT\":" + srv.getLocalPort() + "}]",
                    activity.getSharedPreferences("host_list", 0).getString("host_list", ""));
        }
    }

    @Test
    public void refusedConnectToastsAndListensAgain() throws Exception {
        start();
        // A port just freed by closing its server, so the connect is refused.
        final int closed;
        try (ServerSocket s = server()) {
            closed = s.getLocalPort();
        }
        submit(connectDialog(), LOCAL, closed);
        // The failure arrives as a toast; since incoming is on, the app then returns to listening.
        waitFor(() -> activity.getString(R.string.cannot_connect_remote_server).equals(toast()));
        waitFor(() -> state() == 1);
    }

    @Test
    public void acceptsIncomingAndShowsPort() throws Exception {
        start();
        waitFor(() -> state() == 1);
        assertEquals("Listening on port " + port, String.valueOf(activity.getSupportActionBar().getSubtitle()));
        try (Socket peer = connectPeer()) {
            idle();
            assertEquals("Connected", title());
            // The peer socket's local port is the remote port the app sees, so the subtitle reads
            // the peer's address and port.
            assertEquals(LOCAL + ":" + peer.getLocalPort(), String.valueOf(activity.getSupportActionBar().getSubtitle()));
        }
    }

    @Test
    public void peerCloseDisconnectsAndListensAgain() throws Exception {
        start();
        // Closing from the peer side ends the session with a Disconnected toast and a Not
        // connected title, and the app listens again.
        connectPeer().close();
        waitFor(() -> state() == 1);
        idle();
        assertEquals("Disconnected", toast());
        assertEquals("Not connected", title());
        connectPeer().close();
    }

    @Test
    public void noListeningWhenPortBusyOrIncomingOff() throws Exception {
        // The port is held by the test's own server, so the app's bind is expected to fail;
        // TcpConnection retries a BindException up to 50 times 10 ms apart, about half a second,
        // before toasting and staying at state 0.
        try (ServerSocket busy = server()) {
            start("listenPort", String.valueOf(busy.getLocalPort()));
            idle();
            assertTrue(toast(), toast().startsWith("Cannot listen on port " + busy.getLocalPort()));
            assertEquals(0, state());
        }
        // Stopping by hand lets a second app start in the same test; the later @After stop runs on
        // the new controller.
        stop();
        start("accessIncome", false);
        idle();
        assertEquals(0, state());
        assertThrows(ConnectException.class, () -> new Socket(LOCAL, port));
    }

    @Test
    public void chatSendReachesPeerAsMyBubble() throws Exception {
        start();
        try (Socket peer = connectPeer()) {
            chatSend("hi\nyo");
            // The default line ending turns the newline into CR LF: h, i, CR, LF, y, o is six
            // bytes, and the bubble shows the same text.
            assertEquals("hi\r\nyo", new String(read(peer, 6), UTF_8));
            assertEquals("_me_", last().getSender());
            assertEquals("hi\r\nyo", last().getText());
        }
    }

    @Test
    public void eolAndCharsetApply() throws Exception {
        start("EOL", "LF", "Charset", "UTF-16");
        try (Socket peer = connectPeer()) {
            // Java's UTF-16 encoder writes a byte-order mark first, so the expected bytes are 2
            // plus 2 per character, 8 in all.
            final byte[] want = "\u00e9\nx".getBytes("UTF-16");
            chatSend("\u00e9\nx");
            assertArrayEquals(want, read(peer, want.length));
            assertEquals("\u00e9\nx", last().getText());
            // The peer's reply also carries a byte-order mark, which the app must decode to one
            // character.
            peer.getOutputStream().write("\u00fc".getBytes("UTF-16"));
            waitFor(() -> "\u00fc".equals(last().getText()));
        }
    }

    @Test
    public void chatSendWithoutTextOrConnectionOffersChoices() throws Exception {
        start();
        // With an empty input the app offers its message history instead of sending.
        chatSend("");
        assertEquals(activity.getString(R.string.message_history_prompt), shadowOf(dialog()).getMessage());
        // Text with no connection and no saved host brings a toast and the connect dialog.
        chatSend("x");
        assertEquals(activity.getString(R.string.prompt_connect), toast());
        assertNotNull(dialog().findViewById(R.id.remote_host));
        HostListActivity.saveHost(activity, LOCAL, 1);
        chatSend("x");
        assertEquals(HostListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logSendAndReceiveScrollsToEnd() throws Exception {
        start("DEFAULT_VIEW", "1");
        try (Socket peer = connectPeer()) {
            send(activity.logView, R.id.logInput, R.id.logSend, "ok");
            assertEquals("ok", new String(read(peer, 2), UTF_8));
            final StringBuilder lines = new StringBuilder();
            // 200 lines are far more than fit, so the log must scroll.
            for (int i = 0; i < 200; i++) lines.append("line ").append(i).append('\n');
            peer.getOutputStream().write(lines.toString().getBytes(UTF_8));
            final ScrollView sv = activity.logView.findViewById(R.id.logScroll);
            // At the end means scrollY equals content height minus viewport height; above zero
            // rules out a log that never overflowed.
            waitFor(() -> log().equals(lines.toString()) && sv.getScrollY() > 0
                    && sv.getScrollY() == sv.getChildAt(0).getHeight() - sv.getHeight());
        }
    }

    @Test
    public void receiveShowsPeerBubbleAndLog() throws Exception {
        start();
        try (Socket peer = connectPeer()) {
            peer.getOutputStream().write("hello".getBytes(UTF_8));
            waitFor(() -> chat().getCount() == 1);
            assertEquals(LOCAL, last().getSender());
            assertEquals("hello", last().getText());
            assertEquals("hello", log());
        }
    }

    @Test
    public void hexReceiveAndChatSummaryOff() throws Exception {
        start("recvHEX", true, "always_display_chat_msg_summary", false, "DEFAULT_VIEW", "1");
        try (Socket peer = connectPeer()) {
            peer.getOutputStream().write('A');
            // Each received byte shows as 0x and two lowercase digits plus a space: A is 0x41.
            waitFor(() -> log().equals("0x41 "));
            send(activity.logView, R.id.logInput, R.id.logSend, "z");
            assertEquals("z", new String(read(peer, 1), UTF_8));
            // With summary off and the Log page showing, neither the received A nor the sent z
            // made a bubble.
            assertEquals(0, chat().getCount());
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
            peer.getOutputStream().write('B');
            waitFor(() -> chat().getCount() == 1);
            assertEquals(LOCAL + " (hex)", last().getSender());
            assertEquals("0x42 ", last().getText());
        }
    }

    @Test
    public void hexSendSpacesPairsAndRejectsBadHex() throws Exception {
        start("sendHEX", true);
        try (Socket peer = connectPeer()) {
            final EditText in = activity.chatView.findViewById(R.id.chatInput);
            // Typed one digit at a time, hex mode puts a space after each pair: 4142 becomes 41 42
            // and a trailing space.
            for (char c : "4142".toCharArray()) in.append(String.valueOf(c));
            assertEquals("41 42 ", in.getText().toString());
            activity.chatView.findViewById(R.id.chatSend).performClick();
            assertEquals("AB", new String(read(peer, 2), UTF_8));
            idle();
            assertEquals("0x41 0x42 ", last().getText());
            // 4G has a digit outside hex, so the send is refused with an error dialog.
            chatSend("4G");
            assertEquals(activity.getString(R.string.hex_error), shadowOf(dialog()).getTitle());
        }
    }

    @Test
    public void hexRules() {
        // Tokens are split on spaces and may have one or two digits in either case: 1 gives 0x01.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 1}, EasyTCPActivity.hexToBytes("0a FF 1"));
        assertNull(EasyTCPActivity.hexToBytes("0a 123"));
        assertNull(EasyTCPActivity.hexToBytes("0g"));
        assertNull(EasyTCPActivity.hexToBytes(""));
        // The second argument limits how many bytes are shown: of three bytes only 10 and -1
        // appear, as 0a and ff.
        assertEquals("0x0a 0xff ", EasyTCPActivity.bytesToHex(new byte[]{10, -1, 5}, 2));
        final HexEditText t = new HexEditText(RuntimeEnvironment.getApplication());
        t.setHexMode(true);
        t.setText("AB C");
        // Removing the C in hex mode is expected to leave just AB, with no separator left behind.
        t.getText().delete(3, 4);
        assertEquals("AB", t.getText().toString());
        t.setHexMode(false);
        t.append("A");
        t.append("B");
        assertEquals("AB", t.getText().toString());
    }
}
