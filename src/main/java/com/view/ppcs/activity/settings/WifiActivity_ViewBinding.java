/*
 * Binds WifiActivity's list view and connected-SSID label to views in its layout and can clear
 * them again. Binding fails if either view id is missing. unbind() may be called once.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class WifiActivity_ViewBinding implements Unbinder {
  private WifiActivity target;

  public WifiActivity_ViewBinding(WifiActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WifiActivity_ViewBinding(WifiActivity target, View source) {
    this.target = target;

    target.wifiLv = Utils.findRequiredViewAsType(source, R.id.wifi_lv, "field 'wifiLv'", ListView.class);
    target.connectedTv = Utils.findRequiredViewAsType(source, R.id.connected_tv, "field 'connectedTv'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiActivity target = this.target;
    // A second call to unbind throws, because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifiLv = null;
    target.connectedTv = null;
  }
}
