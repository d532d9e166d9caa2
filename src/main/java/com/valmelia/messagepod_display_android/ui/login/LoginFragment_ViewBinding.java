/*
 * Binds LoginFragment's views for ButterKnife. The constructor looks up the three input fields and
 * the login button in the inflated view, assigns them to the fragment's fields, and sends button
 * clicks to onClickLogin. unbind undoes this once: it clears those fields and the click listener,
 * and a second call throws IllegalStateException.
 */
package com.valmelia.messagepod_display_android.ui.login;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.valmelia.messagepod_display_android.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  private View loginBtnLoginView;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.etDomain = Utils.findRequiredViewAsType(source, R.id.login_et_domain, "field 'etDomain'", TextInputEditText.class);
    target.etUserId = Utils.findRequiredViewAsType(source, R.id.login_et_user_id, "field 'etUserId'", TextInputEditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.login_et_password, "field 'etPassword'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.login_btn_login, "field 'btnLogin' and method 'onClickLogin'");
    target.btnLogin = Utils.castView(view, R.id.login_btn_login, "field 'btnLogin'", Button.class);
    // The button view is kept so unbind can detach its click listener later.
    loginBtnLoginView = view;
    // The debouncing listener drops rapid repeated clicks, so one burst of taps calls onClickLogin
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second call hits the check above.
    this.target = null;

    target.etDomain = null;
    target.etUserId = null;
    target.etPassword = null;
    target.btnLogin = null;

    loginBtnLoginView.setOnClickListener(null);
    loginBtnLoginView = null;
  }
}
