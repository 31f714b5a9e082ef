/*
 * Robolectric tests of the button pages, the saved message and host lists, the chat and log
 * context menus and transcript sharing, mostly against a peer from connectPeer. The helpers act on
 * whatever dialog the app showed last, so each helper call must follow the action it checks.
 */
package com.gallalio.android.EasyTCP;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ButtonsAndListsTest extends AppTest {

    /**
     * Only the newest alert dialog is reachable here, so a call must come straight after the
     * action that opens the dialog it means.
     */
    static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void set(AlertDialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /**
     * The single looper pass after the click lets work the handler posted finish before the caller
     * asserts; the always-true condition returns after one idle.
     */
    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    static void kept(AlertDialog d) {
        assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
    }

    /**
     * A touch at 0,0 with no movement, dispatched like a real one so the button's own touch
     * handling sees press and release.
     */
    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static String str(Socket p, int n) throws Exception {
        return new String(read(p, n), "UTF-8");
    }

    /**
     * The context menu handlers find the row through the menu info, so this item carries the row
     * position and no view.
     */
    static RoboMenuItem item(int id, int position) {
        return new RoboMenuItem(id) {
            public ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /**
     * The next started activity must be a chooser; the shared text sits in the send intent it
     * wraps.
     */
    String shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Connected peer; the chat holds "hi" from the user, then "yo" from the peer. */
    Socket chatted() throws Exception {
        start();
        Socket p = connectPeer();
        ((TextView) activity.chatView.findViewById(R.id.chatInput)).setText("hi");
        activity.chatView.findViewById(R.id.chatSend).performClick();
        // The text has no newline, so exactly the two bytes of hi are expected.
        assertEquals("hi", str(p, 2));
        p.getOutputStream().write("yo".getBytes());
        waitFor(() -> ((ListView) activity.chatView.findViewById(R.id.chatList)).getCount() == 2);
        return p;
    }

    @Test
    public void commandButtonEditPressRelease() throws Exception {
        start();
        Socket p = connectPeer();
        Button b = (Button) activity.commandView.findViewById(R.id.button1);
        // The first press on a button with nothing stored is expected to open its edit dialog
        // instead of sending.
        touch(b, MotionEvent.ACTION_DOWN);
        AlertDialog d = dlg();
        set(d, R.id.command_text, "Go");
        set(d, R.id.command_data1, "R");
        ((RadioGroup) d.findViewById(R.id.command_format_group2)).check(R.id.command_hex_mode2);
        set(d, R.id.command_data2, "41 42");
        ok(d);
        assertEquals("Go", b.getText().toString());
        // A fresh CommandTag reads from storage, so this checks the label was saved and not only
        // shown.
        assertEquals("Go", new CommandTag(activity, R.id.button1).getLabel());
        touch(b, MotionEvent.ACTION_DOWN);
        // A press sends the second data field, entered in hex: 41 42 becomes the bytes of A and B.
        assertEquals("AB", str(p, 2));
        touch(b, MotionEvent.ACTION_UP);
        assertEquals("R", str(p, 1));
        ((Switch) activity.commandView.findViewById(R.id.auto_send_long_click)).setChecked(true);
        // With the long-click switch on, press and release are expected to reopen the edit dialog,
        // filled from storage, and send nothing.
        touch(b, MotionEvent.ACTION_DOWN);
        touch(b, MotionEvent.ACTION_UP);
        assertNotSame(d, dlg());
        assertEquals("41 42", ((TextView) dlg().findViewById(R.id.command_data2)).getText().toString());
        // 3 is AB plus R; the long-click round added no bytes.
        assertEquals(3, activity.connection.getBytesSent());
        p.close();
    }

    @Test
    public void toggleEditAndClick() throws Exception {
        start();
        Socket p = connectPeer();
        // Index 3 is the Toggles tab in the tab order ConnectionTest checks.
        View page = activity.pages.get(3);
        ToggleButton t = (ToggleButton) page.findViewById(R.id.button1);
        t.performLongClick();
        AlertDialog d = dlg();
        set(d, R.id.toggle_text1, "Off");
        set(d, R.id.toggle_data1, "0");
        set(d, R.id.toggle_text2, "On");
        ((RadioGroup) d.findViewById(R.id.toggle_format_group2)).check(R.id.toggle_hex_mode2);
        set(d, R.id.toggle_data2, "31");
        ok(d);
        assertEquals("Off", t.getText().toString());
        // The second label lands in status slot 0, the checked state, so dialog field order runs
        // opposite to slot numbers.
        assertEquals("On", new KeyboardButtonStore(activity, R.id.button1).getStatus(0));
        t.performClick();
        // Checking sends the on data, hex 31, which is the character 1.
        assertEquals("1", str(p, 1));
        assertEquals("On", t.getText().toString());
        t.performClick();
        assertEquals("0", str(p, 1));
        ToggleButton unset = (ToggleButton) page.findViewById(R.id.button2);
        // A toggle with no stored settings is expected to fall back to unchecked after a click.
        unset.performClick();
        assertFalse(unset.isChecked());
        p.close();
    }

    @Test
    public void savedMessageAddListDelete() throws Exception {
        MessageListActivity m = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.action_add_message);
        AlertDialog d = dlg();
        set(d, R.id.title, "t");
        set(d, R.id.content, "hi\n");
        ok(d);
        assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
        ListView list = (ListView) m.findViewById(android.R.id.list);
        assertEquals("t", list.getAdapter().getItem(0));
        // Contents are stored Base64 encoded under their title, and the typed newline is expected
        // to come back as CR LF.
        assertEquals("hi\r\n", new String(Base64.decode(m.getSharedPreferences("BlueSPP_Commands", 0).getString("t", ""), 0)));
        // Delete works on the checked rows and asks first; the second ok confirms.
        list.setItemChecked(0, true);
        shadowOf(m).clickMenuItem(R.id.action_delete_message);
        ok(dlg());
        assertEquals(0, list.getCount());
        assertTrue(m.getSharedPreferences("BlueSPP_Commands", 0).getAll().isEmpty());
    }

    @Test
    public void savedMessageRefusals() throws Exception {
        MessageListActivity m = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        String[] toasts = {m.getString(R.string.cant_empty_title), m.getString(R.string.cant_empty_content)};
        // Rounds: empty title, empty content, then hex content 4G with a non-hex digit; each must
        // keep the dialog open and store nothing.
        for (int i = 0; i < 3; i++) {
            shadowOf(m).clickMenuItem(R.id.action_add_message);
            AlertDialog d = dlg();
            if (i == 2) ((RadioGroup) d.findViewById(R.id.format)).check(R.id.hex);
            set(d, R.id.title, i == 0 ? "" : "t");
            set(d, R.id.content, i == 1 ? "" : "4G");
            ok(d);
            kept(d);
            if (i < 2) assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // The hex error comes as a further dialog, now the newest one.
        assertEquals(m.getString(R.string.hex_error), shadowOf(dlg()).getTitle());
        assertTrue(m.getSharedPreferences("BlueSPP_Commands", 0).getAll().isEmpty());
    }

    @Test
    public void sendSavedMessage() throws Exception {
        start();
        Socket p = connectPeer();
        shadowOf(activity).clickMenuItem(R.id.menu_manage_commands);
        // With nothing saved, the menu offers a dialog whose positive button opens the message
        // list.
        ok(dlg());
        assertEquals(MessageListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.getSharedPreferences("BlueSPP_Commands", 0).edit().putString("m", Base64.encodeToString("hey".getBytes(), 0)).commit();
        shadowOf(activity).clickMenuItem(R.id.menu_manage_commands);
        // Now the same menu item lists the saved messages, and choosing one sends its decoded
        // bytes.
        shadowOf(dlg()).clickOnItem(0);
        assertEquals("hey", str(p, 3));
        p.close();
    }

    @Test
    public void hostListPickDeleteAdd() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            s.setSoTimeout(5000);
            // Incoming off, so the app does not listen on its own port during the test.
            start("accessIncome", false);
            HostListActivity.saveHost(activity, "127.0.0.1", 1);
            HostListActivity.saveHost(activity, "127.0.0.1", s.getLocalPort());
            shadowOf(activity).clickMenuItem(R.id.menu_connect);
            Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
            ActivityController<HostListActivity> c = Robolectric.buildActivity(HostListActivity.class, i).setup();
            HostListActivity h = c.get();
            // Context item 1 on row 0 is expected to drop the port 1 host, as the single remaining
            // entry below confirms.
            assertTrue(h.onContextItemSelected(item(1, 0)));
            ((ListView) h.findViewById(R.id.list)).performItemClick(null, 0, 0);
            assertEquals(RESULT_OK, shadowOf(h).getResultCode());
            // Handing the result back makes the app connect; accept returns only if that connect
            // arrived.
            shadowOf(activity).receiveResult(i, RESULT_OK, shadowOf(h).getResultIntent());
            s.accept().close();
            c.destroy();
            // Hosts are kept as a JSON array of ADDR and PORT objects under host_list.
            JSONArray a = new JSONArray(activity.getSharedPreferences("host_list", 0).getString("host_list", ""));
            assertEquals(1, a.length());
            assertEquals(s.getLocalPort(), a.getJSONObject(0).getInt("PORT"));
            HostListActivity add = Robolectric.buildActivity(HostListActivity.class, i).setup().get();
            // The add action closes the list with a result code that the app answers with its
            // manual connect dialog.
            add.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
            shadowOf(activity).receiveResult(i, shadowOf(add).getResultCode(), null);
            assertNotNull(dlg().findViewById(R.id.remote_host));
        }
    }

    @Test
    public void saveSharesTranscript() throws Exception {
        chatted().close();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Each bubble is saved as sender, two newlines, text, three newlines; the user is _me_ and
        // the peer its address.
        assertEquals("_me_\n\nhi\n\n\n127.0.0.1\n\nyo\n\n\n", shared());
    }

    @Test
    public void chatAndLogContextMenus() throws Exception {
        Socket p = chatted();
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy takes the text of the row in the menu info, here hi.
        assertTrue(activity.onContextItemSelected(item(R.id.chat_copy_text, 0)));
        assertEquals("hi", cb.getText().toString());
        activity.onContextItemSelected(item(R.id.chat_resend, 0));
        assertEquals("hi", str(p, 2));
        activity.onContextItemSelected(item(R.id.chat_share, 1));
        assertEquals("yo", shared());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // On the Log page the same menu ids act on the whole log, so position 0 still gives yo
        // followed by the new !.
        p.getOutputStream().write("!".getBytes());
        waitFor(() -> ((TextView) activity.logView.findViewById(R.id.logText)).length() == 3);
        activity.onContextItemSelected(item(R.id.chat_copy_text, 0));
        assertEquals("yo!", cb.getText().toString());
        activity.onContextItemSelected(item(R.id.chat_share, 0));
        assertEquals("yo!", shared());
        p.close();
    }

    @Test
    public void buttonStoresKeepSlotsApart() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CommandTag t = new CommandTag(c, R.id.button1);
        t.putData(0, new byte[]{1});
        t.putData(1, new byte[]{2, 3});
        t.putText(0, "a");
        t.putText(1, "b");
        t.putIsHex(1, true);
        t.setLabel("L");
        t.save();
        KeyboardButtonStore k = new KeyboardButtonStore(c, R.id.button1);
        k.putStatus(0, "on");
        k.putStatus(1, "off");
        k.putData(1, new byte[]{4});
        k.putIsHex(0, true);
        k.save();
        t = new CommandTag(c, R.id.button1);
        k = new KeyboardButtonStore(c, R.id.button1);
        assertArrayEquals(new byte[]{1}, t.getData(0));
        assertArrayEquals(new byte[]{2, 3}, t.getData(1));
        assertEquals("a b false true L", t.getText(0) + " " + t.getText(1) + " " + t.isHex(0) + " " + t.isHex(1) + " " + t.getLabel());
        // k never got slot 0 data, so it is null although t has some.
        assertNull(k.getData(0));
        assertArrayEquals(new byte[]{4}, k.getData(1));
        // Label and slot 1 text were never set on k and read as empty, which leaves the trailing
        // space.
        assertEquals("on off true false ", k.getStatus(0) + " " + k.getStatus(1) + " " + k.isHex(0) + " " + k.isHex(1) + " " + k.getLabel() + k.getText(1));
        start();
        assertEquals("L", ((Button) activity.commandView.findViewById(R.id.button1)).getText().toString());
        assertEquals("off", ((ToggleButton) activity.pages.get(3).findViewById(R.id.button1)).getText().toString());
    }

    @Test
    public void saveHostRefusesDuplicate() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HostListActivity.saveHost(c, "LocalHost", 80);
        Robolectric.buildActivity(HostListActivity.class).setup().destroy();
        // Differs only in letter case, and the count of two below shows it was not added a second
        // time.
        HostListActivity.saveHost(c, "localhost", 80);
        HostListActivity.saveHost(c, "localhost", 81);
        JSONArray a = new JSONArray(c.getSharedPreferences("host_list", 0).getString("host_list", ""));
        assertEquals(2, a.length());
        assertEquals(81, a.getJSONObject(1).getInt("PORT"));
    }
}
