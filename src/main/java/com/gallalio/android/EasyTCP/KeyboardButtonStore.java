package com.gallalio.android.EasyTCP;

import android.content.Context;

/**
 * A toggle button's settings, kept like CommandTag but in "keyboard_buttons" and with a label per
 * state: slot 0 is the checked (on) state, 1 the unchecked (off) one.
 */
class KeyboardButtonStore extends CommandTag {

    KeyboardButtonStore(Context context, int buttonId) {
        super(context, buttonId, "keyboard_buttons");
    }

    public void putStatus(int slot, String status) {
        try {
            data.put("status_" + slot, status);
        } catch (Exception alwaysIgnore) {
        }
    }

    public String getStatus(int slot) {
        return data.optString("status_" + slot, "");
    }
}
