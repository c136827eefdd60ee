/*
 * Fills the four part-view fields of LuMultiVideoActivity from a view tree and clears them again
 * in unbind. The one-argument constructor uses the window's decor view as the root.
 */
package com.view.ppcs.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;
import com.view.ppcs.View.LuDisplayPartView;

public class LuMultiVideoActivity_ViewBinding implements Unbinder {
    private LuMultiVideoActivity target;

    public LuMultiVideoActivity_ViewBinding(LuMultiVideoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LuMultiVideoActivity_ViewBinding(LuMultiVideoActivity target, View source) {
        this.target = target;

        // Each lookup finds the view by id and casts it to LuDisplayPartView, throwing if the view
        // is missing or of another type.
        target.mPartView1 = Utils.findRequiredViewAsType(source, R.id.display_manager1, "field 'mPartView1'", LuDisplayPartView.class);
        target.mPartView2 = Utils.findRequiredViewAsType(source, R.id.display_manager2, "field 'mPartView2'", LuDisplayPartView.class);
        target.mPartView3 = Utils.findRequiredViewAsType(source, R.id.display_manager3, "field 'mPartView3'", LuDisplayPartView.class);
        target.mPartView4 = Utils.findRequiredViewAsType(source, R.id.display_manager4, "field 'mPartView4'", LuDisplayPartView.class);
    }

    @Override
    public void unbind() {
        LuMultiVideoActivity target = this.target;
        // A second unbind throws, because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPartView1 = null;
        target.mPartView2 = null;
        target.mPartView3 = null;
        target.mPartView4 = null;
    }
}
