/*
 * Stores the command settings of each button as one JSON object in private SharedPreferences,
 * keyed by the button id as a string. The constructor loads the object, and the put and set
 * methods change it only in memory. save writes it back, so callers must call save to keep their
 * changes. Getters fall back to defaults when a key is absent.
 */
package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

/**
 * Per-button settings kept as one JSON object in "keyboard_2_buttons" under the button id. slot
 * picks a numbered slot inside that object.
 */
public class CommandTag {

    private Context context;
    private int buttonId = 0;
    /**
     * Holds every key for this button; for example, slot 2 uses data_text_2, data_is_hex_2 and
     * data_2. It is never null after construction.
     */
    JSONObject data;
    private SharedPreferences prefs;

    public CommandTag(Context context, int buttonId) {
        this(context, buttonId, "keyboard_2_buttons");
    }

    CommandTag(Context context, int buttonId, String prefsName) {
        this.context = context;
        this.buttonId = buttonId;
        this.prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (this.prefs != null) {
            try {
                // A missing or malformed entry throws here and the error is ignored; the null
                // check below then starts from an empty object.
                data = new JSONObject(this.prefs.getString(Integer.toString(this.buttonId), ""));
            } catch (Exception alwaysIgnore) {
            }
        }

        if (data == null) {
            data = new JSONObject();
        }
    }

    public void save() {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Integer.toString(buttonId), data.toString());
        // commit writes synchronously, and its result is not checked.
        editor.commit();
    }

    public void putText(int slot, String text) {
        try {
            data.put("data_text_" + slot, text);
        } catch (Exception alwaysIgnore) {
        }
    }

    public void putIsHex(int slot, boolean isHex) {
        try {
            data.put("data_is_hex_" + slot, isHex);
        } catch (Exception alwaysIgnore) {
        }
    }

    public void putData(int slot, byte[] data) {
        // The bytes are stored as Base64 text because JSON holds only text; getData decodes them
        // back.
        String b64Str = new String(Base64.encode(data, Base64.DEFAULT));
        try {
            // The parameter shadows the field, so this.data is needed to reach the JSON object.
            this.data.put("data_" + slot, b64Str);
        } catch (Exception alwaysIgnore) {
        }
    }

    public void setLabel(String label) {
        try {
            data.put("title_", label);
        } catch (Exception alwaysIgnore) {
        }
    }

    public boolean isHex(int slot) {
        return data.optBoolean("data_is_hex_" + slot, false);
    }

    public String getLabel() {
        return data.optString("title_", "");
    }

    public byte[] getData(int slot) {
        // null means no bytes were stored for this slot; the method then returns null rather than
        // an empty array.
        String b64 = data.optString("data_" + slot, null);
        if (b64 != null) {
            return Base64.decode(b64.getBytes(), Base64.DEFAULT);
        }
        return null;
    }

    public String getText(int slot) {
        return data.optString("data_text_" + slot, "");
    }
}
