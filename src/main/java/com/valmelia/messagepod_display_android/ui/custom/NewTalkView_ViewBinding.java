/*
 * Links NewTalkView's revNewTalk field to the RecyclerView with id rcv_new_talk inside the given
 * source view, and clears that field again on unbind. The one-argument constructor uses the view
 * itself as the source. findRequiredViewAsType fails if the view is missing or has the wrong type.
 * A second unbind throws because the target has already been cleared.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

public class NewTalkView_ViewBinding implements Unbinder {
  private NewTalkView target;

  @UiThread
  public NewTalkView_ViewBinding(NewTalkView target) {
    this(target, target);
  }

  @UiThread
  public NewTalkView_ViewBinding(NewTalkView target, View source) {
    this.target = target;

    target.revNewTalk = Utils.findRequiredViewAsType(source, R.id.rcv_new_talk, "field 'revNewTalk'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewTalkView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.revNewTalk = null;
  }
}
