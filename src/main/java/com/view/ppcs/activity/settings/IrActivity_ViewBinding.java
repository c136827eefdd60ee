/*
 * Connects IrActivity's @BindView fields to views. The constructor looks up each of the sixteen
 * ids in a source view and assigns the cast result to the matching public field, and unbind sets
 * them all back to null. The binder keeps a reference to the activity only until unbind.
 */
package com.view.ppcs.activity.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class IrActivity_ViewBinding implements Unbinder {
  private IrActivity target;

  /**
   * Uses the window's decor view as the source, so it only finds the views once the activity's
   * content view has been set.
   */
  public IrActivity_ViewBinding(IrActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IrActivity_ViewBinding(IrActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type. The quoted
    // field description names the failing field in that error.
    target.manualIv = Utils.findRequiredViewAsType(source, R.id.right_1, "field 'manualIv'", ImageView.class);
    target.timerIv = Utils.findRequiredViewAsType(source, R.id.right_2, "field 'timerIv'", ImageView.class);
    target.manualRl = Utils.findRequiredViewAsType(source, R.id.manual_rl, "field 'manualRl'", RelativeLayout.class);
    target.timerRl = Utils.findRequiredViewAsType(source, R.id.timer_rl, "field 'timerRl'", RelativeLayout.class);
    target.timerLl = Utils.findRequiredViewAsType(source, R.id.timer_ll, "field 'timerLl'", LinearLayout.class);
    target.startTimeRl = Utils.findRequiredViewAsType(source, R.id.start_time_rl, "field 'startTimeRl'", RelativeLayout.class);
    target.endTimeRl = Utils.findRequiredViewAsType(source, R.id.end_time_rl, "field 'endTimeRl'", RelativeLayout.class);
    target.startTimeTv = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'startTimeTv'", TextView.class);
    target.endTimeTv = Utils.findRequiredViewAsType(source, R.id.end_time_tv, "field 'endTimeTv'", TextView.class);
    target.timer2Ll = Utils.findRequiredViewAsType(source, R.id.timer2_ll, "field 'timer2Ll'", LinearLayout.class);
    target.startTime2Rl = Utils.findRequiredViewAsType(source, R.id.start_time2_rl, "field 'startTime2Rl'", RelativeLayout.class);
    target.endTime2Rl = Utils.findRequiredViewAsType(source, R.id.end_time2_rl, "field 'endTime2Rl'", RelativeLayout.class);
    target.startTime2Tv = Utils.findRequiredViewAsType(source, R.id.start_time2_tv, "field 'startTime2Tv'", TextView.class);
    target.endTime2Tv = Utils.findRequiredViewAsType(source, R.id.end_time2_tv, "field 'endTime2Tv'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  public void unbind() {
    IrActivity target = this.target;
    // A second unbind throws. The target reference is cleared first, so the binder no longer holds
    // the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any IrActivity handler that still runs and touches these fields finds null.
    target.manualIv = null;
    target.timerIv = null;
    target.manualRl = null;
    target.timerRl = null;
    target.timerLl = null;
    target.startTimeRl = null;
    target.endTimeRl = null;
    target.startTimeTv = null;
    target.endTimeTv = null;
    target.timer2Ll = null;
    target.startTime2Rl = null;
    target.endTime2Rl = null;
    target.startTime2Tv = null;
    target.endTime2Tv = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}
