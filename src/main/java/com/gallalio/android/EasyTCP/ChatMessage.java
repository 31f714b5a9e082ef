/*
 * Pairs a sender name with its message text for one chat entry; neither value changes after
 * construction.
 */
package com.gallalio.android.EasyTCP;

@SuppressWarnings("ALL")
class ChatMessage {

    private String sender;
    private String text;

    public ChatMessage(String sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public String getSender() {
        // Returns "(null)" in place of a null sender so callers can compare it. toString reads the
        // field directly, so there a null sender prints as null.
        return sender == null ? "(null)" : sender;
    }

    public String toString() {
        return sender + "\n\n" + text + "\n\n";
    }
}
