package com.gallalio.android.EasyTCP;

import android.view.View;

/**
 * A toggle's click sends the data of its new state.
 */
class ToggleClickListener implements View.OnClickListener {
    final EasyTCPActivity context;

    ToggleClickListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        context.onToggleClick(v);
    }
}
