/*
 * A category row: it inflates category_item, holding the name, a new-item count and a total count,
 * and adds a line image beneath it, then restyles itself when selected or enabled. The isA66 flag,
 * read once from PubMethod in the constructor, picks the text height and line drawable and turns
 * off the selection restyling entirely. Every constructor rebuilds the static text layout params
 * from the current context's density, so all rows share the most recently built objects.
 */
package com.cn.teltario.vibe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.Tools;

public class CategoryItemView extends LinearLayout {
	private TextView categoryText;
	private TextView categoryNewCount;
	private TextView categoryCount;
	private ImageView categoryLine;
	/**
	 * Kept so setEnabled changes the alpha of the same drawable the line shows.
	 */
	private Drawable dLeftLine;
	/**
	 * setTextSize reads these sizes as sp units.
	 */
	private static final int TEXT_SIZE_DEFAULT = 20;
	private static final int TEXT_SIZE_COUNT_DEFAULT = 15;
	private static final int TEXT_SIZE_SELECTED = 40;
	private static final int TEXT_SIZE_COUNT_SELECTED = 20;
	/**
	 * Assigned in the constructor rather than here because the dp conversion needs a context.
	 */
	private static LayoutParams TEXT_LAYOUT_PARAMS_DEFAULT;
	private static LayoutParams TEXT_LAYOUT_PARAMS_DEFAULT_PHONE;
	private static LayoutParams TEXT_LAYOUT_PARAMS_SELECTED;
	private static final LayoutParams LAYOUT_PARAMS_DEFAULT = new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	private boolean isA66;

	public CategoryItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CategoryItemView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Runs after the three-argument constructor has inflated categoryText, so the shown name and
	 * the tag are the same string.
	 */
	public CategoryItemView(Context context, String tag) {
		this(context, null, 0);
		categoryText.setText(tag);
		this.setTag(tag);
	}

	public CategoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflated with a null parent, so the XML root's layout params are not applied; the view
		// is added as a child at the end of the constructor.
		final View view = LayoutInflater
				.from(getContext())
				.inflate(R.layout.category_item, null);
		categoryText = (TextView) view.findViewById(R.id.category_text);
		categoryNewCount = (TextView) view.findViewById(R.id.category_new_count);
		categoryCount = (TextView) view.findViewById(R.id.category_count);
		categoryLine = new ImageView(context);

		TEXT_LAYOUT_PARAMS_DEFAULT = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) Tools.dp2px(this.getContext(), 70));
		TEXT_LAYOUT_PARAMS_SELECTED = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) Tools.dp2px(this.getContext(), 120));
		TEXT_LAYOUT_PARAMS_DEFAULT_PHONE = new LayoutParams(
				LayoutParams.MATCH_PARENT, 110);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CategoryItem, defStyle, 0);
			// Index 1 of the CategoryItem styleable supplies the row's text and tag; with no value
			// both stay unset.
			CharSequence item = a.getText(1);
			if (item != null) {
				categoryText.setText(item);
				this.setTag(item);
			}
			a.recycle();
		} else {
			// Orientation and layout params are set here only for rows built without attributes.
			this.setOrientation(LinearLayout.VERTICAL);
			this.setLayoutParams(LAYOUT_PARAMS_DEFAULT);
		}

		isA66 = PubMethod.isA66(context);
		categoryLine.setLayoutParams(LAYOUT_PARAMS_DEFAULT);
		if (isA66) {
			categoryText.setLayoutParams(TEXT_LAYOUT_PARAMS_DEFAULT_PHONE);
			dLeftLine = this.getResources().getDrawable(
					R.drawable.asus_ep_left_line);
		} else {
			categoryText.setLayoutParams(TEXT_LAYOUT_PARAMS_DEFAULT);
			dLeftLine = this.getResources().getDrawable(
					R.xml.d_asus_ep_left_line);
		}
		categoryLine.setBackgroundDrawable(dLeftLine);

		categoryText.setTypeface(Typeface.DEFAULT);
		categoryText.setTextSize(TEXT_SIZE_DEFAULT);

		categoryCount.setTypeface(Typeface.DEFAULT);
		categoryCount.setTextSize(TEXT_SIZE_COUNT_DEFAULT);
		this.addView(view);
		this.addView(categoryLine);
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		categoryText.setEnabled(enable);
		categoryNewCount.setEnabled(enable);
		categoryCount.setEnabled(enable);
		// A disabled row dims the line to 0x66 alpha, about 40%.
		// mutate keeps the change to this row's line, not every row that uses the same resource.
		dLeftLine.mutate().setAlpha(enable ? 0xff : 0x66);
	}

	@Override
	public void setSelected(boolean isSelect) {
		super.setSelected(isSelect);
		// With isA66, selection only changes the selected state; text size, weight and height stay
		// as built.
		if (!isA66) {

			if (isSelect) {
				categoryText.setTypeface(Typeface.DEFAULT_BOLD);
				// Selected rows use bold text at 40 and a count at 20 with a 120 dp text height;
				// unselected rows go back to 20, 15 and 70 dp.
				categoryText.setTextSize(TEXT_SIZE_SELECTED);
				categoryText.setLayoutParams(TEXT_LAYOUT_PARAMS_SELECTED);

				categoryCount.setTypeface(Typeface.DEFAULT_BOLD);
				categoryCount.setTextSize(TEXT_SIZE_COUNT_SELECTED);
				categoryCount.setLayoutParams(LAYOUT_PARAMS_DEFAULT);

			} else {
				categoryText.setTypeface(Typeface.DEFAULT);
				categoryText.setTextSize(TEXT_SIZE_DEFAULT);
				categoryText.setLayoutParams(TEXT_LAYOUT_PARAMS_DEFAULT);

				categoryCount.setTypeface(Typeface.DEFAULT);
				categoryCount.setTextSize(TEXT_SIZE_COUNT_DEFAULT);
				categoryCount.setLayoutParams(LAYOUT_PARAMS_DEFAULT);

			}

			categoryLine.setLayoutParams(LAYOUT_PARAMS_DEFAULT);
		}
	}

	public void setCategoryText(String text) {
		categoryText.setText(text);
	}

	public void setCategoryText(int resId) {
		categoryText.setText(resId);
	}

	public void setCategoryCount(long count) {
		categoryCount.setText(String.valueOf(count));
		// Zero still shows; only a negative count such as -1 hides the view.
		if (count >= 0) {
			categoryCount.setVisibility(VISIBLE);
		} else {
			categoryCount.setVisibility(GONE);
		}
	}

	public void setCategoryNewCount(long count) {
		categoryNewCount.setText(String.valueOf(count));
		// Unlike the total count, zero new items hides this view.
		if (count > 0) {
			categoryNewCount.setVisibility(VISIBLE);
		} else {
			categoryNewCount.setVisibility(GONE);
		}
	}

	/**
	 * After setCategoryNewCount, VISIBLE means the last count set was positive.
	 */
	public int getCategoryNewCountVisible() {
		return categoryNewCount.getVisibility();
	}

}
