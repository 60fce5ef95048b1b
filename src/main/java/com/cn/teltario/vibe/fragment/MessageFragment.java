/*
 * Builds an AlertDialog from resource ids that the newInstance overloads store in the arguments: a
 * required message, an optional title, an optional label for the positive button, and a flag for
 * the negative button. Callbacks set through the setters run on the positive and negative buttons,
 * on dismiss and on back. setRetainInstance keeps this instance, and with it those callbacks, when
 * the activity is recreated. With backToExit set, cancelling finishes the host activity instead of
 * calling the back callback.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.teltario.vibe.R;

public class MessageFragment extends DialogFragment {

	public static final String TAG = "MessageFragment";

	private Bundle bd;
	/**
	 * Written through the synchronized setter and read in onCancel.
	 */
	private volatile boolean backToExit = false;

	/**
	 * Overloads without showCancel store cancel as true. A title is stored only by the overloads
	 * that take one.
	 */
	public static MessageFragment newInstance(int title, int message) {
		MessageFragment mf = new MessageFragment();
		Bundle bd = new Bundle();
		bd.putInt("title", title);
		bd.putInt("message", message);
		bd.putBoolean("cancel", true);
		mf.setArguments(bd);
		return mf;
	}

	public static MessageFragment newInstance(int message) {
		MessageFragment mf = new MessageFragment();
		Bundle bd = new Bundle();
		bd.putInt("message", message);
		bd.putBoolean("cancel", true);
		mf.setArguments(bd);
		return mf;
	}

	public static MessageFragment newInstance(int title, int message,
			boolean showCancel) {
		MessageFragment mf = new MessageFragment();
		Bundle bd = new Bundle();
		bd.putInt("title", title);
		bd.putInt("message", message);
		bd.putBoolean("cancel", showCancel);
		mf.setArguments(bd);
		return mf;
	}

	public static MessageFragment newInstance(int message, boolean showCancel) {
		MessageFragment mf = new MessageFragment();
		Bundle bd = new Bundle();
		bd.putInt("message", message);
		bd.putBoolean("cancel", showCancel);
		mf.setArguments(bd);
		return mf;
	}

	public static MessageFragment newInstance(int title, int message, int todo,
			boolean showCancel) {
		MessageFragment mf = new MessageFragment();
		Bundle bd = new Bundle();
		// A title of -1 stores no title, so onCreate drops the title area.
		if (title != -1) {
			bd.putInt("title", title);
		}
		bd.putInt("message", message);
		bd.putInt("todo", todo);
		bd.putBoolean("cancel", showCancel);
		mf.setArguments(bd);
		return mf;
	}

	/**
	 * Each callback may be null, which means its event has no extra action.
	 */
	private ButtonCallBack buttonClickCallBack;

	public interface ButtonCallBack {
		void doButtonClick();
	}

	public interface CancelCallBack {
		void doButtonClick();
	}

	public interface BackCallBack {
		void doBackPress();
	}

	public interface DismissCallBack {
		void dodismiss();
	}

	public void setOnButtonClicked(ButtonCallBack callback) {
		buttonClickCallBack = callback;
	}

	private CancelCallBack buttonCancelCallBack;

	public void setOnButtonCancelClicked(CancelCallBack callback) {
		buttonCancelCallBack = callback;
	}

	private BackCallBack backPressCallBack;

	public void setOnBackPressed(BackCallBack callback) {
		backPressCallBack = callback;
	}

	private DismissCallBack dismissCallBack;

	public void setOnDismiss(DismissCallBack callback) {
		dismissCallBack = callback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bd = getArguments();
		// Without a title key the dialog gets STYLE_NO_TITLE; setStyle takes effect here, before
		// the dialog is created.
		if (!bd.containsKey("title")) {
			setStyle(STYLE_NO_TITLE, 0);
		}
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = bd.getInt("message");
		AlertDialog.Builder builder;
		// This message is a format string filled with 30. If formatting throws, the message is
		// left empty.
		if (id == R.string.contentplayertimeout) {
			String tmp = getString(id);
			try {
				tmp = String.format(tmp, 30);
			} catch (Exception e) {
				tmp = "";
			}
			builder = new AlertDialog.Builder(getActivity()).setMessage(tmp);
		} else {
			builder = new AlertDialog.Builder(getActivity()).setMessage(id);
		}
		builder.setPositiveButton(bd.containsKey("todo") ? bd.getInt("todo")
				: R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (buttonClickCallBack != null) {
					try {
						buttonClickCallBack.doButtonClick();
					} catch (Exception e) {
					}
				}
			}

		});
		if (bd.containsKey("title")) {
			builder.setTitle(bd.getInt("title"));
		}
		// The negative button is added only when cancel is true.
		if (bd.containsKey("cancel") && bd.getBoolean("cancel")) {
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (buttonCancelCallBack != null) {
								try {
									buttonCancelCallBack.doButtonClick();
								} catch (Exception e) {
								}
							}
						}
					});
		}
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dismiss callback runs before the base class handles the dismiss.
		if (dismissCallBack != null) {
			dismissCallBack.dodismiss();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public synchronized void setBackToExit(boolean backToExit) {
		this.backToExit = backToExit;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// With backToExit, cancelling dismisses the dialog and finishes the host activity,
		// ignoring any exception, and backPressCallBack is not called. Otherwise the callback runs
		// first and then the base handling.
		if (backToExit) {
			try {
				dismiss();
				getActivity().finish();
			} catch (Exception e) {
			}
		} else {
			if (backPressCallBack != null) {
				backPressCallBack.doBackPress();
			}
			super.onCancel(dialog);
		}
	}

}
