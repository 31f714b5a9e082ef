/*
 * Closes the soft keyboard whenever the pager selects another page, so typing on one page does not
 * carry over.
 */
package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

/**
 * Hides the soft keyboard when the page changes.
 */
class PageChangeKeyboardHider extends ViewPager.SimpleOnPageChangeListener {
    final EasyTCPActivity context;

    PageChangeKeyboardHider(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public void onPageSelected(int position) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole activity window, so this works whichever field
        // held focus.
        imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
    }
}
