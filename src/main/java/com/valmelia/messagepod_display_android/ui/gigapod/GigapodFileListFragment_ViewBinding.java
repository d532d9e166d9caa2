/*
 * Finds the fragment's RecyclerView and up-label TextView by id in the given root view and assigns
 * them to its fields; unbind later sets both fields back to null. Each lookup requires its view to
 * exist with the expected type.
 */
package com.valmelia.messagepod_display_android.ui.gigapod;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

public class GigapodFileListFragment_ViewBinding implements Unbinder {
  private GigapodFileListFragment target;

  @UiThread
  public GigapodFileListFragment_ViewBinding(GigapodFileListFragment target, View source) {
    this.target = target;

    target.rcvGigapod = Utils.findRequiredViewAsType(source, R.id.gigapod_file_list_rcv, "field 'rcvGigapod'", RecyclerView.class);
    target.tvMoveToParent = Utils.findRequiredViewAsType(source, R.id.gigapod_file_list_tv_move_to_parent, "field 'tvMoveToParent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GigapodFileListFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rcvGigapod = null;
    target.tvMoveToParent = null;
  }
}
