/*
 * A fixed-width tab label: white centred text on one line, cut with an ellipsis, with a width of
 * 150 dp when 0 is passed. Disabling dims the text to 0x66 alpha, and selecting swaps the
 * background to the tab drawable.
 */
package com.cn.teltario.vibe.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.util.Tools;

public class MainCategoryItemView extends TextView {

	private static final int LAYOUT_DEFAULT_WIDTH = 150;

	public MainCategoryItemView(Context context, String tag) {
		this(context, 0, tag);
	}

	public MainCategoryItemView(Context context, int width, String tag) {
		super(context);
		this.setBackgroundResource(R.xml.d_asus_ep_bb);
		this.setTextColor(0xff_ff_ff_ff);
		this.setTextSize(20);
		this.setGravity(Gravity.CENTER);
		this.setText(tag);
		this.setTag(tag);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.END);
		this.setPadding(5, 0, 5, 0);
		if (width == 0)
			width = LAYOUT_DEFAULT_WIDTH;
		// The width is in dp: 150 at density 2 becomes 300 px.
		this.setWidth(Tools.dp2px(context, width));
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		if (enable)
			this.setTextColor(0xff_ff_ff_ff);
		else
			this.setTextColor(0x66_ff_ff_ff);
	}

	@Override
	public void setSelected(boolean isSelect) {
		super.setSelected(isSelect);

		if (isSelect)
			this.setBackgroundResource(R.xml.d_asus_ep_tab);
		else
			this.setBackgroundResource(R.xml.d_asus_ep_bb);
	}

}
