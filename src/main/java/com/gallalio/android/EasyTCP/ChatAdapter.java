/*
 * Binds a list of ChatMessage objects to chat bubble rows. Messages from the user are
 * right-aligned on a green bubble with black text, and all others are left-aligned on a yellow
 * bubble with white text.
 */
package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("ALL")
class ChatAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * This is the same list passed to the superclass; getView reads it by position, so it must
     * stay in step with the adapter's contents.
     */
    private List<ChatMessage> messages;

    public ChatAdapter(Context context, List<ChatMessage> messages) {
        super(context, R.layout.item_chat_message, android.R.id.text1, messages);
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage messageObj = messages.get(position);

        String sender = messageObj.getSender();
        // A message counts as sent when its sender is the literal "_me_" or the localized "me"
        // string. getSender never returns null, so equals cannot throw here.
        boolean sent = (sender.equals("_me_") || sender.equals(getContext().getString(R.string.me)));

        // Rows are recycled, and every style below is set in both branches, so a reused row never
        // keeps the look of the other side.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
        }

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.chat_message_box);
        TextView textView = (TextView) convertView.findViewById(R.id.chat_message_text);

        textView.setText(messageObj.getText());
        textView.setGravity(Gravity.LEFT);

        int drawableId = 0;
        if (sent) {
            layout.setGravity(Gravity.RIGHT);
            // The wide 120 px padding sits on the side away from the bubble, for example on the
            // left for sent messages, which pushes them toward the right edge.
            layout.setPadding(120, 8, 8, 8);
            textView.setGravity(Gravity.RIGHT);
            textView.setTextColor(Color.BLACK);
            drawableId = R.drawable.bubble_green;
        } else {
            layout.setGravity(Gravity.LEFT);
            layout.setPadding(8, 8, 120, 8);
            textView.setGravity(Gravity.LEFT);
            textView.setTextColor(Color.WHITE);
            drawableId = R.drawable.bubble_yellow;
        }

        textView.setBackgroundResource(drawableId);
        return convertView;
    }
}
