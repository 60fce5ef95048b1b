/*
 * Holds a row with an SP name view and up to eight subcategory slots, and returns a slot's text
 * view and divider line by index from the parallel VIEW_ID and LINE_ID tables.
 */
package com.cn.teltario.vibe.bean;

import android.view.View;
import android.widget.TextView;

import com.cn.teltario.vibe.R;

public class Maincategory2SP2SubHolder {
    private View view;
    private TextView tvSp;
    public static final int VIEW_ID[] = { R.id.subcategory_1, R.id.subcategory_2,
            R.id.subcategory_3, R.id.subcategory_4, R.id.subcategory_5, R.id.subcategory_6,
            R.id.subcategory_7, R.id.subcategory_8 };
    /**
     * This runs parallel to VIEW_ID; slots 0 and 1 have no divider id and hold 0.
     */
    public static final int LINE_ID[] = { 0, 0, R.id.line_3, R.id.line_4, R.id.line_5,
            R.id.line_6, R.id.line_7, R.id.line_8 };
    /**
     * This equals 8, the slot count, so getSubView and getSubLine return null for index 8 or
     * higher.
     */
    public static final int MAX_NUM_SUB_SHOW = VIEW_ID != null ? VIEW_ID.length : 0;

    public Maincategory2SP2SubHolder(View view) {
        this.view = view;
    }

    public TextView getSPView() {
        if (tvSp == null) {
            tvSp = (TextView) view.findViewById(R.id.sp_name);
        }
        return tvSp;
    }

    public TextView getSubView(int index) {
        // Slot views are not cached, so each call searches the row again. The index must not be
        // negative, because a negative index reaches the array and throws.
        return index >= MAX_NUM_SUB_SHOW ? null : (TextView) view.findViewById(VIEW_ID[index]);
    }

    public View getSubLine(int index) {
        return index >= MAX_NUM_SUB_SHOW ? null : view.findViewById(LINE_ID[index]);
    }
}
