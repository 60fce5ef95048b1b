/*
 * Lists purchase packages with one radio button per row and keeps a single selection by position,
 * since the rows are not in a shared radio group. checkedPosition starts at 0, so the first
 * package is selected until setCheckedPosition or a tap changes it. A tap also reports itself to
 * the ListView as an item click.
 */
package com.cn.teltario.vibe.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.bean.ItemPackageHolder;
import com.cn.teltario.vibe.net.data.PkgItem;

import java.util.List;

public class PackageAdapter extends ArrayAdapter<PkgItem> {
	private int checkedPosition = 0;
	private int previousPosition = -1;

	public PackageAdapter(Activity activity, List<PkgItem> pgs) {
		super(activity, 0, pgs);
	}

	/**
	 * 设置被选中的项
	 * 
	 * @param position
	 */
	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires that this adapter be attached to a ListView. findViewWithTag and
		// performItemClick below depend on it.
		final ListView view = (ListView) parent;
		ItemPackageHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_package, null);
			holder = new ItemPackageHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemPackageHolder) convertView.getTag();
		}

		PkgItem pg = this.getItem(position);
		holder.getPackageDes().setText(((null != pg.getPackagedesc() ? pg.getPackagedesc() : "")));
		// A missing currency or price becomes an empty string. For example, currency "EUR" with a
		// null price gives "EUR ".
		String packageValue = ((null != pg.getCurrency()) ? pg.getCurrency() : "") + " "
				+ ((null != pg.getPrice()) ? pg.getPrice() : "");
		holder.getPackageValue().setText((null != packageValue ? packageValue : ""));
		// The position tag tells the listener which row was checked. It also lets another row's
		// listener find this button through findViewWithTag.
		holder.getRadioCheck().setTag(position);
		// A recycled row's old listener must not fire while the row is bound.
		holder.getRadioCheck().setOnCheckedChangeListener(null);
		if (checkedPosition == position) {
			holder.getRadioCheck().setChecked(true);
		} else {
			holder.getRadioCheck().setChecked(false);
		}
		holder.getRadioCheck().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					previousPosition = checkedPosition;
					checkedPosition = (Integer) buttonView.getTag();
					// Only the previous button is unchecked directly, and only if it is currently
					// on screen. Off-screen rows take their state from checkedPosition when they
					// are next bound.
					if (previousPosition != -1 && previousPosition != checkedPosition) {
						RadioButton previousButton = (RadioButton) view.findViewWithTag(previousPosition);
						if (previousButton != null) {
							previousButton.setChecked(false);
						}
					}
					view.performItemClick(view, checkedPosition, checkedPosition);
				}
			}
		}

		);
		// With one package or none, the radio button is hidden, since there is nothing to choose
		// between.
		if (this.getCount() <= 1) {
			holder.getRadioCheck().setVisibility(View.GONE);
		}
		return convertView;
	}

}
