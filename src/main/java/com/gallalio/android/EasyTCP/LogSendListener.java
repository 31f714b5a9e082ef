/*
 * Click handler for the log send button: it reads the text typed in logInput, clears the field,
 * and passes the text to the activity's sendText.
 */
package com.gallalio.android.EasyTCP;

import android.view.View;
import android.widget.TextView;

class LogSendListener implements View.OnClickListener {
    final EasyTCPActivity context;

    LogSendListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        TextView tv = (TextView) context.logView.findViewById(R.id.logInput);
        String message = tv.getText().toString();
        tv.setText("");
        context.sendText(message);
    }
}
