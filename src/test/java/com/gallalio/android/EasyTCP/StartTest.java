package com.gallalio.android.EasyTCP;

import static org.junit.Assert.assertEquals;

import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import java.net.Socket;

public class StartTest extends AppTest {

    @Test
    public void chatSendReachesPeer() throws Exception {
        start();
        final Socket peer = connectPeer();
        ((TextView) activity.chatView.findViewById(R.id.chatInput)).setText("hi\nyo");
        ((ImageButton) activity.chatView.findViewById(R.id.chatSend)).performClick();
        assertEquals("hi\r\nyo", new String(read(peer, 6), "UTF-8"));
        peer.close();
    }
}
