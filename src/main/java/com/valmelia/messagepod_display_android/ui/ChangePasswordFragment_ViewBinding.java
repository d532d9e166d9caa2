/*
 * Copies ChangePasswordFragment's layout views into its fields and routes taps on the confirm
 * button to onClickChangeConfirm. unbind undoes this by clearing the fields and the button's
 * listener, and each binding can be unbound only once.
 */
package com.valmelia.messagepod_display_android.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valmelia.messagepod_display_android.R;

public class ChangePasswordFragment_ViewBinding implements Unbinder {
  private ChangePasswordFragment target;

  private View btnChangeOk;

  @UiThread
  public ChangePasswordFragment_ViewBinding(ChangePasswordFragment target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the error that is raised when this id is not in the
    // layout.
    target.mEtNewPwd = Utils.findRequiredViewAsType(source, R.id.et_new_pwd, "field 'mEtNewPwd'", EditText.class);
    target.mEtNewPwdConfirm = Utils.findRequiredViewAsType(source, R.id.et_new_pwd_confirm, "field 'mEtNewPwdConfirm'", EditText.class);
    target.mTvPwdPolicy = Utils.findRequiredViewAsType(source, R.id.tv_pwd_policy, "field 'mTvPwdPolicy'", TextView.class);
    target.mTvShouldChange = Utils.findRequiredViewAsType(source, R.id.tv_should_change, "field 'mTvShouldChange'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_change_ok, "method 'onClickChangeConfirm'");
    // The button is kept in a field so that unbind can clear its listener later.
    btnChangeOk = view;
    // The debouncing listener drops rapid repeat taps, so one burst of taps asks for one password
    // change.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeConfirm();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtNewPwd = null;
    target.mEtNewPwdConfirm = null;
    target.mTvPwdPolicy = null;
    target.mTvShouldChange = null;

    btnChangeOk.setOnClickListener(null);
    btnChangeOk = null;
  }
}
