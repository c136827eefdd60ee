/*
 * Binds VideoActivity's view fields to views found by id under a root view, and clears them again
 * in unbind. Each lookup uses the ButterKnife helper findRequiredViewAsType. That helper throws if
 * an id is missing or its view is not of the given class, and it names the quoted field in the
 * error. The stored target marks whether the binding is still live, so unbind can run only once.
 */
package com.view.ppcs.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;

public class VideoActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null means the bindings have already been cleared.
   */
  private VideoActivity target;

  public VideoActivity_ViewBinding(VideoActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    // Lookups run in order, so if one throws, the fields after it stay unset. The id name and the
    // field name do not always match: for example, R.id.top_bar_rl fills topBarLl as a
    // RelativeLayout, and R.id.saturated_img fills saturatedBtn.
    target.mDispMan = Utils.findRequiredViewAsType(source, R.id.display_manager, "field 'mDispMan'", LuDisplayManager.class);
    target.captureBtn = Utils.findRequiredViewAsType(source, R.id.capture_btn, "field 'captureBtn'", ImageView.class);
    target.muteBtn = Utils.findRequiredViewAsType(source, R.id.mute_btn, "field 'muteBtn'", ImageView.class);
    target.VFlipBtn = Utils.findRequiredViewAsType(source, R.id.v_flip_btn, "field 'VFlipBtn'", ImageView.class);
    target.HFlipBtn = Utils.findRequiredViewAsType(source, R.id.h_flip_btn, "field 'HFlipBtn'", ImageView.class);
    target.talkBtn = Utils.findRequiredViewAsType(source, R.id.talk_btn, "field 'talkBtn'", ImageView.class);
    target.recordBtn = Utils.findRequiredViewAsType(source, R.id.record_btn, "field 'recordBtn'", ImageView.class);
    target.saturatedBtn = Utils.findRequiredViewAsType(source, R.id.saturated_img, "field 'saturatedBtn'", ImageView.class);
    target.brightnessBtn = Utils.findRequiredViewAsType(source, R.id.brightness_img, "field 'brightnessBtn'", ImageView.class);
    target.recordFlagLl = Utils.findRequiredViewAsType(source, R.id.record_flag_ll, "field 'recordFlagLl'", LinearLayout.class);
    target.recordTimeTv = Utils.findRequiredViewAsType(source, R.id.record_time_tv, "field 'recordTimeTv'", TextView.class);
    // The views with ids saturated_seekbar_rl and brightness_seekbar_rl must be LinearLayouts in
    // the layout, or the lookup throws.
    target.saturatedSeekbarRl = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar_rl, "field 'saturatedSeekbarRl'", LinearLayout.class);
    target.brightnessSeekbarRl = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar_rl, "field 'brightnessSeekbarRl'", LinearLayout.class);
    target.tv_cloud_tip = Utils.findRequiredViewAsType(source, R.id.tv_cloud_tip, "field 'tv_cloud_tip'", TextView.class);
    target.bottomBarLl = Utils.findRequiredViewAsType(source, R.id.bottom_bar_ll, "field 'bottomBarLl'", LinearLayout.class);
    target.topBarLl = Utils.findRequiredViewAsType(source, R.id.top_bar_rl, "field 'topBarLl'", RelativeLayout.class);
    target.qualityTv = Utils.findRequiredViewAsType(source, R.id.quality_tv, "field 'qualityTv'", TextView.class);
    target.ledBtn = Utils.findRequiredViewAsType(source, R.id.led_img, "field 'ledBtn'", ImageView.class);
    target.lightBtn = Utils.findRequiredViewAsType(source, R.id.light_img, "field 'lightBtn'", ImageView.class);
    target.lockBtn = Utils.findRequiredViewAsType(source, R.id.lock_img, "field 'lockBtn'", ImageView.class);
    target.micClipImg = Utils.findRequiredViewAsType(source, R.id.mic_clip_img, "field 'micClipImg'", ImageView.class);
    target.talkFlgRl = Utils.findRequiredViewAsType(source, R.id.talk_flag_rl, "field 'talkFlgRl'", RelativeLayout.class);
    target.saturatedSeekBar = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar, "field 'saturatedSeekBar'", SeekBar.class);
    target.brightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'brightnessSeekBar'", SeekBar.class);
    target.battery_img = Utils.findRequiredViewAsType(source, R.id.battery_img, "field 'battery_img'", ImageView.class);
  }

  @Override
  public void unbind() {
    VideoActivity target = this.target;
    // The target is cleared before the fields, so a second call to unbind finds null and throws
    // instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each bound field is set to null, so the activity stops holding these views. Any code that
    // reads them after unbind gets null.
    target.mDispMan = null;
    target.captureBtn = null;
    target.muteBtn = null;
    target.VFlipBtn = null;
    target.HFlipBtn = null;
    target.talkBtn = null;
    target.recordBtn = null;
    target.saturatedBtn = null;
    target.brightnessBtn = null;
    target.recordFlagLl = null;
    target.recordTimeTv = null;
    target.saturatedSeekbarRl = null;
    target.brightnessSeekbarRl = null;
    target.tv_cloud_tip = null;
    target.bottomBarLl = null;
    target.topBarLl = null;
    target.qualityTv = null;
    target.ledBtn = null;
    target.lightBtn = null;
    target.lockBtn = null;
    target.micClipImg = null;
    target.talkFlgRl = null;
    target.saturatedSeekBar = null;
    target.brightnessSeekBar = null;
    target.battery_img = null;
  }
}
