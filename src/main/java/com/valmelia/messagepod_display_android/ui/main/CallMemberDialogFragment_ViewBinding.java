/*
 * ButterKnife binding for the call member dialog: the constructor finds the list and title views
 * by id, failing if either is missing, and wires the close button to onCloseDialog. unbind clears
 * those references and the click listener.
 */
package com.valmelia.messagepod_display_android.ui.main;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

public class CallMemberDialogFragment_ViewBinding implements Unbinder {
  private CallMemberDialogFragment target;

  private View view7f090032;

  @UiThread
  public CallMemberDialogFragment_ViewBinding(final CallMemberDialogFragment target, View source) {
    this.target = target;

    View view;
    target.rcvCallMember = Utils.findRequiredViewAsType(source, R.id.call_member_rcv, "field 'rcvCallMember'", IndexFastScrollRecyclerView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.call_member_tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.call_member_btn_close, "method 'onCloseDialog'");
    view7f090032 = view;
    // A debouncing listener, so a burst of rapid taps triggers onCloseDialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CallMemberDialogFragment target = this.target;
    // unbind works only once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rcvCallMember = null;
    target.tvTitle = null;

    view7f090032.setOnClickListener(null);
    view7f090032 = null;
  }
}
