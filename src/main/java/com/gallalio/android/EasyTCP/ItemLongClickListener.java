package com.gallalio.android.EasyTCP;

import android.view.View;

/**
 * A toggle's long press opens its edit dialog.
 */
class ItemLongClickListener implements View.OnLongClickListener {
    final EasyTCPActivity context;

    ItemLongClickListener(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public boolean onLongClick(View v) {
        context.showToggleEditDialog(v);
        return true;
    }
}
