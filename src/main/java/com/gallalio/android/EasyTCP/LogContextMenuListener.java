/*
 * Fills the log view's context menu from the log menu resource, using the owning activity's menu
 * inflater.
 */
package com.gallalio.android.EasyTCP;

import android.view.ContextMenu;
import android.view.View;

class LogContextMenuListener implements View.OnCreateContextMenuListener {
    final EasyTCPActivity context;

    LogContextMenuListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        context.getMenuInflater().inflate(R.menu.log, menu);
    }
}
