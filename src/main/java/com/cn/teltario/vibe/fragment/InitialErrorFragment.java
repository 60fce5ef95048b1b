/*
 * Shows a dialog after initialization fails, with the error text passed under ERROR_TEXT. Cancel,
 * and cancelling the dialog, finish the host activity. Retry calls Initial.nextStep and then
 * dismisses the dialog. Feedback sends the error log and then runs retry. Without a network
 * connection, the feedback button and error details are hidden and a plain message is shown
 * instead.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.log.ErrorLog;
import com.cn.teltario.vibe.net.util.PubMethod;

public class InitialErrorFragment extends DialogFragment {
	
	public static final String TAG = InitialErrorFragment.class.getSimpleName();
	
	public static final String ERROR_TEXT = "ERROR_TEXT";
	
	private View view;
	private String errorText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			// errorText stays null when no arguments were given.
			errorText = bd.getString(ERROR_TEXT);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateDialog");
		Dialog dg = super.onCreateDialog(savedInstanceState);
		dg.setTitle(R.string.initialize_error);
		return dg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// Built once and cached, so the listeners are attached only a single time.
		if (view == null) {
			view = inflater.inflate(R.layout.initial_error, null);
			
			View cancel = view.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dismiss();
						getActivity().finish();
					} catch (Exception e) {
					}
				}
			});
			
			final View retry = view.findViewById(R.id.retry);
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host must be Initial, or the cast throws; when the fragment is detached
					// the tap is ignored.
					Initial initial = (Initial)getActivity();
					if (initial != null) {
						initial.nextStep();
						dismiss();
					}
				}
			});
			
			final View feedback = view.findViewById(R.id.feedback);
			feedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ErrorLog.send(errorText);
					// Reuses the retry handler, so after sending the log it moves to the next step
					// and dismisses the dialog.
					retry.performClick();
				}
			});
			
			TextView text = (TextView)view.findViewById(R.id.error_text);
			TextView initMessage = (TextView)view.findViewById(R.id.init_message);
			// Connectivity is checked only when the view is first built.
			if (PubMethod.isNetworkConnected(getActivity())) {
				initMessage.setText(R.string.error_message);
				feedback.setVisibility(View.VISIBLE);
				
				text.setText(errorText);
				text.setVisibility(View.VISIBLE);
			} else {
				initMessage.setText(R.string.initMessage);
				feedback.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	@Override
	public void onCancel(DialogInterface dia) {
		try {
			dismiss();
			getActivity().finish();
		} catch (Exception e) {
		}
	}
	
}
