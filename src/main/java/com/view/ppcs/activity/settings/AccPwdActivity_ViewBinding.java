/*
 * ButterKnife binding for AccPwdActivity: the constructor looks up each annotated view by id in
 * the given root, or in the window's decor view, and stores it in the activity's public fields,
 * and unbind clears those fields again.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class AccPwdActivity_ViewBinding implements Unbinder {
  private AccPwdActivity target;

  @UiThread
  public AccPwdActivity_ViewBinding(AccPwdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccPwdActivity_ViewBinding(AccPwdActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent or the view has another type, so each of
    // these ids must exist in the layout.
    target.oldPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_old_et, "field 'oldPwdEt'", EditText.class);
    target.newPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_new_et, "field 'newPwdEt'", EditText.class);
    target.confirmPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_confirm_et, "field 'confirmPwdEt'", EditText.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    AccPwdActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.oldPwdEt = null;
    target.newPwdEt = null;
    target.confirmPwdEt = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}
