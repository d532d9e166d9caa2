/*
 * Binds a TimeBoard's date and time text views from its layout and clears them again on unbind.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

/**
 * ButterKnife binder that looks up tvDate and tvTime inside the given source view.
 */
public class TimeBoard_ViewBinding implements Unbinder {
  private TimeBoard target;

  @UiThread
  public TimeBoard_ViewBinding(TimeBoard target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view found is not a TextView.
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimeBoard target = this.target;
    // A second unbind throws, because the first one has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvTime = null;
  }
}
