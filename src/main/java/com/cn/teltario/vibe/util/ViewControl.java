/*
 * Static helpers that change Android views: single selection among tagged siblings, filling and
 * enabling spinners, null-guarded visibility, enabled and click setters, and styling of text views
 * that show names, action labels, package prices and logos. The three invalidateSpinners overloads
 * all end in the int-position form, which builds a new adapter when there are items and clears the
 * current one otherwise. setSpLogo shows the name as text first and swaps it for the image only
 * when the asynchronous load returns a drawable.
 */
package com.cn.teltario.vibe.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.PkgItem;

import java.util.List;

/**
 * This class is used to do some operations on View obj.
 */
public final class ViewControl {

	/**
	 * Selects child and deselects the sibling found by tag, unless child's own tag already equals
	 * tag, in which case nothing changes. The value returned is child's tag, not the tag passed
	 * in, and child's tag must be a String for the cast to work.
	 */
	public static final String setOneSelectedInParent(View parent, View child, String tag) {
		String title = (String) child.getTag();

		if (title == null || !title.equals(tag)) {
			final View selected = parent.findViewWithTag(tag);
			if (selected != null && selected.isSelected()) {
				selected.setSelected(false);
			}
			child.setSelected(true);
		}
		return title;
	}

	public static final void setSpinnerEnabled(Spinner spinner, boolean isEnabled) {
		if (spinner != null) {
			spinner.setEnabled(isEnabled);
			// The spinner's first child is treated as its shown text and recoloured with the
			// enabled state; a first child that is not a TextView fails the cast.
			final TextView txt = (TextView) spinner.getChildAt(0);
			if (txt != null) {
				txt.setTextColor(isEnabled ? InitData.TEXT_COLOR : InitData.TEXT_COLOR_ALPHA);
			}
		}
	}

	public static final void invalidateSpinners(Spinner spinner, List<String> items) {
		invalidateSpinners(spinner, items, 0);
	}

	public static final void invalidateSpinners(Spinner spinner, List<String> items, String item) {
		if (item == null) {
			invalidateSpinners(spinner, items, 0);
		} else {
			// An item missing from the list gives indexOf -1, which the int overload turns into
			// position 0.
			invalidateSpinners(spinner, items, items != null ? items.indexOf(item) : 0);
		}
	}

	public static final void invalidateSpinners(Spinner spinner, List<String> items, int position) {
		if (items != null && items.size() > 0) {
			// A new adapter is made on each call. setSelection runs after addAll so the position
			// refers to the filled list, and a negative position becomes 0.
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), R.layout.spinner_item_text);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			adapter.addAll(items);
			spinner.setSelection(position < 0 ? 0 : position);
		} else {
			// With null or empty items the spinner keeps its adapter, which is emptied; the cast
			// assumes an ArrayAdapter of strings was set before.
			final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			if (adapter != null)
				adapter.clear();
		}
	}

	public static final void setViewVisible(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static final void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public static final void setViewOnClickListener(View view, View.OnClickListener l) {
		if (view != null) {
			view.setOnClickListener(l);
		}
	}

	/**
	 * True when the caller should stop: the view is null, item is null, or item does not equal
	 * item1.
	 */
	public static final boolean shouldReturn(View view, ItemAll item, ItemAll item1) {
		return view == null || item == null || !item.equals(item1);
	}

	/**
	 * With a usable name the text is shown, except in the isGV case with the spname default, where
	 * the view is GONE. Without a name the default string is set but the view is hidden:
	 * INVISIBLE, keeping its space, for the contentname default in the isGV case, GONE otherwise.
	 */
	public static final void setTextViewText(TextView tv, String name, int defId, boolean isGV) {
		if (Tools.strAvailable(name)) {
			tv.setText(name);

			if (isGV && defId == R.string.spname) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}

		} else {
			tv.setText(defId);

			if (isGV && defId == R.string.contentname) {
				tv.setVisibility(View.INVISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	public static final void setTodoViewText(TextView tv, int id) {
		setTodoViewTextForFreeItem(tv, id, InitData.ID_CONTENT);
	}
	
	/**
	 * The label resource id is also stored under R.id.tag, where it can be read back later. The
	 * free background is used only for the got or free labels in the ID_ALL, ID_FEATURED or
	 * ID_SHOPLIST_CART categories; setTodoViewText passes ID_CONTENT as the category.
	 */
	public static final void setTodoViewTextForFreeItem(TextView tv, int id, int categoryID ) {
		tv.setText(id);
		tv.setTag(R.id.tag, id);
		if( (id == R.string.got || id == R.string.free) && (categoryID == InitData.ID_ALL || categoryID == InitData.ID_FEATURED || categoryID == InitData.ID_SHOPLIST_CART) ){
			tv.setBackgroundResource(R.xml.d_asus_ep_free);
		} else {
			tv.setBackgroundResource(R.xml.d_asus_ep_mon);
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv.setPadding(8, 8, 8, 8);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows an icon in place of text: id here is a drawable placed on the left, and it is also
	 * stored under R.id.tag.
	 */
	public static final void setViewBack(TextView tv, int id) {
		tv.setText(null);
		tv.setTag(R.id.tag, id);
		tv.setBackgroundResource(R.xml.d_asus_ep_btn);
		tv.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		tv.setPadding(8, 8, 8, 8);
		tv.setVisibility(View.VISIBLE);
		tv.setEnabled(true);
	}

	public static final void setTodoPackage(TextView tv, List<PkgItem> pkgList) {
		setTodoPackage(tv, pkgList, 0);
	}

	/**
	 * Only the first package is shown, as currency then a space and the price when present:
	 * currency "EUR" and price "1.99" give "EUR 1.99"; both null give "" and the view is disabled.
	 * The up arrow on the right marks more than one package. A null or empty list leaves the view
	 * unchanged.
	 */
	public static final void setTodoPackage(TextView tv, List<PkgItem> pkgList, int leftDrawable) {
		if (pkgList != null && pkgList.size() > 0) {
			PkgItem pg = pkgList.get(0);
			String s = pg.getCurrency() == null ? "" : pg.getCurrency();
			s = s + (pg.getPrice() == null ? "" : " " + pg.getPrice());
			tv.setText(s);
			tv.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, pkgList.size() > 1 ? R.drawable.asus_ep_up : 0, 0);
			tv.setCompoundDrawablePadding(5);
			tv.setEnabled(!s.equals(""));
		}
	}

	public static final void setSpLogo(TextView tv, final String spname, String url) {
		setSpLogo(tv, spname, url, 0);
	}

	public static final void setSpLogo(final TextView tv, final String spname, String url, final int width) {								
		// Drawables are cleared first so a reused view does not show the previous logo while the
		// new one loads; a null result leaves the name as text.
		tv.setCompoundDrawables(null, null, null, null);	
		tv.setText(spname);		
		AsyncLoader.getInstance().loadImageDrawable(spname,url, BitmapOption.UNCONSTRAINED,
				new AsyncLoader.IImageCallback() {

					@Override
					public void imageLoaded(String title, Drawable drawable) {
						if (drawable != null) {
							if (width > 0) {
								// Scales to the given width and keeps the aspect ratio: a 200 by
								// 100 image with width 80 gets bounds 80 by 100 * 80 / 200 = 40.
								drawable.setBounds(0, 0, width, drawable.getIntrinsicHeight()*width/drawable.getIntrinsicWidth());
							} else {
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
							}
							tv.setText(null);
							tv.setCompoundDrawables(drawable, null, null, null);
						}
					}
				});

	}
}
