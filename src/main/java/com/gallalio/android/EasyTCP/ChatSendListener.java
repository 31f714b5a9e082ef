/*
 * Click handler for the chat send button: it reads the text typed in chatInput, clears the field,
 * and passes the text to the activity's sendText.
 */
package com.gallalio.android.EasyTCP;

import android.view.View;
import android.widget.TextView;

class ChatSendListener implements View.OnClickListener {
    final EasyTCPActivity context;

    ChatSendListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        TextView tv = (TextView) context.chatView.findViewById(R.id.chatInput);
        String message = tv.getText().toString();
        tv.setText("");
        context.sendText(message);
    }
}
