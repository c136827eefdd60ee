/*
 * Binds LanActivity's list view and refresh icon by id, searching the window's decor view when no
 * root is given, and clears both in unbind.
 */
package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class LanActivity_ViewBinding implements Unbinder {
  private LanActivity target;

  public LanActivity_ViewBinding(LanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LanActivity_ViewBinding(LanActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not of the given type.
    target.lanLv = Utils.findRequiredViewAsType(source, R.id.lan_device_lv, "field 'lanLv'", ListView.class);
    target.refreshBtn = Utils.findRequiredViewAsType(source, R.id.right_image, "field 'refreshBtn'", ImageView.class);
  }

  @Override
  public void unbind() {
    LanActivity target = this.target;
    // A second unbind throws, because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lanLv = null;
    target.refreshBtn = null;
  }
}
