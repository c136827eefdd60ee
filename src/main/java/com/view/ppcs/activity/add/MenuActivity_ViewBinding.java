/*
 * Binds MenuActivity's animated image, menu and tip panels, OK button and three option rows by id,
 * taking the window's decor view as the root when none is passed. unbind nulls every bound field
 * and drops the activity reference, and a second call throws IllegalStateException.
 */
package com.view.ppcs.activity.add;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class MenuActivity_ViewBinding implements Unbinder {
  private MenuActivity target;

  public MenuActivity_ViewBinding(MenuActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MenuActivity_ViewBinding(MenuActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has another type. The option
    // rows are bound as RelativeLayout and the panels as LinearLayout, so the layout must use
    // those types.
    target.animImg = Utils.findRequiredViewAsType(source, R.id.anim_img, "field 'animImg'", ImageView.class);
    target.menuLl = Utils.findRequiredViewAsType(source, R.id.menu_ll, "field 'menuLl'", LinearLayout.class);
    target.tipLl = Utils.findRequiredViewAsType(source, R.id.tip_ll, "field 'tipLl'", LinearLayout.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.wifiBtn = Utils.findRequiredViewAsType(source, R.id.add_wifi_btn, "field 'wifiBtn'", RelativeLayout.class);
    target.onlineBtn = Utils.findRequiredViewAsType(source, R.id.add_online_btn, "field 'onlineBtn'", RelativeLayout.class);
    target.apBtn = Utils.findRequiredViewAsType(source, R.id.add_ap_btn, "field 'apBtn'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MenuActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.animImg = null;
    target.menuLl = null;
    target.tipLl = null;
    target.okBtn = null;
    target.wifiBtn = null;
    target.onlineBtn = null;
    target.apBtn = null;
  }
}
