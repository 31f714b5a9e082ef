/*
 * Touch handler for command buttons that sends the bytes stored for a button through the
 * activity's sendCommandBytes. It sends slot 1 on touch down and slot 0 on touch up. When not
 * connected, it guides the user to connect; when the auto-send-long-click switch is checked, a
 * touch down opens the command edit dialog and nothing is sent.
 */
package com.gallalio.android.EasyTCP;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

class CommandTouchListener implements View.OnTouchListener {
    final EasyTCPActivity context;

    CommandTouchListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //noinspection ConstantConditions
        Switch autoSendLongClick = (Switch) context.commandView.findViewById(R.id.auto_send_long_click);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (autoSendLongClick.isChecked()) return false;
                // Connection state 3 is the only state in which bytes are sent. Otherwise the
                // release is ignored, because the press already prompted the user.
                if (context.connection.getState() != 3)
                    return false;
                context.sendCommandBytes(v, 0);
                break;
            case MotionEvent.ACTION_DOWN:
                if (autoSendLongClick.isChecked()) {
                    context.showCommandEditDialog(v);
                    return false;
                }
                if (context.connection.getState() != 3) {
                    Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT).show();
                    // If hosts are saved, the host picker opens for a result under
                    // REQUEST_CONNECT; if none are saved, the connect dialog is shown directly.
                    if (!HostListActivity.isHostListEmpty(context)) {
                        context.showNotification = false;
                        context.startActivityForResult(new Intent(context, HostListActivity.class), EasyTCPActivity.REQUEST_CONNECT);
                    } else {
                        context.showConnectDialog();
                    }
                    return false;
                }
                // A false result from sending opens the edit dialog so that the button can be set
                // up.
                if(!context.sendCommandBytes(v, 1))
                    context.showCommandEditDialog(v);
                break;
        }
        // Always returns false, so the event is not consumed and the view's own touch handling
        // still runs.
        return false;
    }
}
