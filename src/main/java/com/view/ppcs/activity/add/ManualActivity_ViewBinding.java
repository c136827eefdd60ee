/*
 * Binds ManualActivity's three input fields and four buttons by id, using the window's decor view
 * as the root when none is given. unbind nulls every bound field and drops the activity reference,
 * so a second call throws IllegalStateException.
 */
package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class ManualActivity_ViewBinding implements Unbinder {
  private ManualActivity target;

  public ManualActivity_ViewBinding(ManualActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ManualActivity_ViewBinding(ManualActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the layout or the view is of another type, so
    // the layout must hold all seven ids with these types.
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.add_name_et, "field 'nameEt'", EditText.class);
    target.idEt = Utils.findRequiredViewAsType(source, R.id.add_id_et, "field 'idEt'", EditText.class);
    target.passwordEt = Utils.findRequiredViewAsType(source, R.id.add_password_et, "field 'passwordEt'", EditText.class);
    target.scanBtn = Utils.findRequiredViewAsType(source, R.id.scan_btn, "field 'scanBtn'", Button.class);
    target.lanBtn = Utils.findRequiredViewAsType(source, R.id.lan_btn, "field 'lanBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
  }

  @Override
  public void unbind() {
    ManualActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameEt = null;
    target.idEt = null;
    target.passwordEt = null;
    target.scanBtn = null;
    target.lanBtn = null;
    target.cancelBtn = null;
    target.okBtn = null;
  }
}
