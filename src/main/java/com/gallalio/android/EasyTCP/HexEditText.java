/*
 * EditText that switches between free text entry and hex entry. In hex mode it accepts only hex
 * digits and spaces, forces letters to upper case, and uses a text watcher to group the digits in
 * pairs separated by spaces. Switching mode clears the field.
 */
package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

public class HexEditText extends EditText {
    // Inserts a space after every two hex digits and drops it again when deleting
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When one character is added after the second digit of a pair, such as "AB" (length
            // 2, and 2+1=3), a space is appended and the cursor moves past it; "AB C" (length 4)
            // is left alone.
            if (count == 1) {
                if ((s.length() + 1) % 3 != 0)
                    return;
                // setText re-enters this method with count equal to the whole new length (3 or
                // more here), so neither branch acts on that call.
                HexEditText.this.setText(s + " ");
                HexEditText.this.setSelection(s.length() + 1);
            } else if (count == 0) {
                // On deletion, when the remaining length is a multiple of 3 the text ends in a
                // separator. For example, deleting C from "AB C" leaves "AB ", so the space is
                // removed too, giving "AB".
                if (s.length() <= 0 || s.length() % 3 != 0)
                    return;
                // The re-entrant call here has count 2 or more, so it passes through without
                // change.
                HexEditText.this.setText(s.subSequence(0, s.length() - 1));
                HexEditText.this.setSelection(s.length() - 1);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    final InputFilter[] noFilters = new InputFilter[0];
    final InputFilter[] allCapsFilter = new InputFilter[]{new InputFilter.AllCaps()};
    final NumberKeyListener hexKeyListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            // Space is accepted so that separators, whether inserted by the watcher or typed, are
            // not rejected.
            return new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F', ' '};
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
    };

    public HexEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HexEditText(Context context) {
        super(context);
    }

    public void setHexMode(boolean hexMode) {
        setText("");
        if (hexMode) {
            setHint(R.string.format_hex);
            setKeyListener(hexKeyListener);
            setFilters(allCapsFilter);
            addTextChangedListener(textWatcher);
        } else {
            // Clearing the key listener and then setting the input type returns the field to plain
            // multi-line text entry.
            setKeyListener(null);
            setFilters(noFilters);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            setHint(R.string.message);
            removeTextChangedListener(textWatcher);
        }
    }
}
