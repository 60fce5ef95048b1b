/*
 * Forwards only the after-change event of a text field to an IMediator and leaves the other two
 * callbacks empty. With a null mediator it does nothing.
 */
package com.cn.teltario.vibe.view.intf;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Tells the mediator after every text change of the field it watches.
 */
public class MyTextWatcher implements TextWatcher {

	private IMediator mediator = null;

	public MyTextWatcher(IMediator mediator) {
		this.mediator = mediator;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mediator != null) {
			mediator.colleagueChange();
		}
	}
}
