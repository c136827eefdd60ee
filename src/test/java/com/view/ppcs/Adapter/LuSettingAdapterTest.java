/*
 * Binds two rows through LuSettingAdapter with a callback that counts holder creations and records
 * every holder handed to updateHolder. It then checks that the tag of the row view is the holder
 * the callback built, that passing the row back to getView keeps both the view and the holder, and
 * that each position gets the holder class the callback picked for it.
 */
package com.view.ppcs.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * DevFileFragment and LuCloudDownloadActivity find a row's holder through the row view's tag to show
 * download progress; the holder is made once per row view and filled on every bind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuSettingAdapterTest {
    /**
     * Counts createHolder calls. It is still 1 after row 0 is bound twice, because the second
     * getView is given the earlier row and reuses it.
     */
    private int created = 0;
    /**
     * Holders passed to updateHolder, in call order. Index 0 is the first bind of row 0 and index
     * 1 its rebind.
     */
    private final List<Object> updated = new ArrayList<>();

    @Test
    public void holderIsTheRowTagAndIsReusedOnRebind() {
        Application ctx = RuntimeEnvironment.getApplication();
        LuSettingAdapter adapter = new LuSettingAdapter(ctx);
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View itemView) {
                created++;
                return position == 0 ? new LuGeneralItemViewHolde(itemView) : new LuCornerButtonItemViewHolde(itemView);
            }

            @Override
            public void updateHolder(int position, Object holder) {
                updated.add(holder);
            }
        });
        List<LuSettingItem> items = new ArrayList<>();
        items.add(new LuSettingItem(0, "0", true));
        items.add(new LuSettingItem(7, "1", false));
        adapter.setDataList(items);

        FrameLayout parent = new FrameLayout(ctx);
        View row = adapter.getView(0, null, parent);
        assertTrue(row.getTag() instanceof LuGeneralItemViewHolde);
        assertSame(row.getTag(), updated.get(0));
        // The two items differ in their first constructor argument, and the adapter must give them
        // different view types.
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));

        View again = adapter.getView(0, row, parent);
        assertSame(row, again);
        assertEquals(1, created);
        assertSame(row.getTag(), updated.get(1));

        assertTrue(adapter.getView(1, null, parent).getTag() instanceof LuCornerButtonItemViewHolde);
    }
}
