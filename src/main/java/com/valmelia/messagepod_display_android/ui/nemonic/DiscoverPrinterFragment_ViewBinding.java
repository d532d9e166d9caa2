/*
 * Connects DiscoverPrinterFragment's mRcvSearched field to its RecyclerView when constructed, and
 * sets the field back to null on unbind.
 */
package com.valmelia.messagepod_display_android.ui.nemonic;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

public class DiscoverPrinterFragment_ViewBinding implements Unbinder {
    private DiscoverPrinterFragment target;

    @UiThread
    public DiscoverPrinterFragment_ViewBinding(DiscoverPrinterFragment target, View source) {
        this.target = target;

        // Throws if the view with this id is missing or is not a RecyclerView, so layout and field
        // must agree.
        target.mRcvSearched = Utils.findRequiredViewAsType(source, R.id.discover_printer_rcv_searched, "field 'mRcvSearched'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DiscoverPrinterFragment target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRcvSearched = null;
    }
}
