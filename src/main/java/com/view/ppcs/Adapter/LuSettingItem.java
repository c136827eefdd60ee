package com.view.ppcs.Adapter;

/**
 * One row of a LuSettingAdapter list. celltype picks the row layout, cellid is the caller's own key
 * (usually the row index as text).
 */
public class LuSettingItem {
    public int celltype;
    public String cellid;
    public boolean bHasBottomLine;

    public LuSettingItem(int celltype, String cellid) {
        this(celltype, cellid, false);
    }

    public LuSettingItem(int celltype, String cellid, boolean bHasBottomLine) {
        this.celltype = celltype;
        this.cellid = cellid;
        this.bHasBottomLine = bHasBottomLine;
    }
}
