/*
 * Holds one package row view and finds its radio button, description and value text lazily,
 * caching each one after its first lookup so repeated binds reuse it.
 */
package com.cn.teltario.vibe.bean;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cn.teltario.vibe.R;

public class ItemPackageHolder {
    private View parent;
    private RadioButton radioCheck;
    private TextView packageDes;
    private TextView packageValue;
    public ItemPackageHolder(View view) {
        parent = view;
    }

    public RadioButton getRadioCheck() {
        if (radioCheck == null) {
            radioCheck = (RadioButton) parent.findViewById(R.id.radioCheck);
        }
        return radioCheck;
    }

    public TextView getPackageDes() {
        if (packageDes == null) {
            packageDes = (TextView) parent.findViewById(R.id.packageDes);
        }
        return packageDes;
    }

    public TextView getPackageValue() {
        if (packageValue == null) {
            // The resource id is spelled packgeValue, and this lookup has to use exactly that name
            // to find the view.
            packageValue = (TextView) parent.findViewById(R.id.packgeValue);
        }
        return packageValue;
    }
}
