/*
 * A non-cancellable dialog that shows a progress layout while a caller-supplied task runs on a
 * background thread. The caller sets the callbacks after newInstance and before the dialog's
 * activity is created. doProcess then runs off the main thread, and the handler calls doHandler
 * back on the thread that created the fragment. onCreate locks the orientation to the current one,
 * and the handler releases it and dismisses the dialog when the task ends. The callbacks are not
 * saved, so a recreated instance runs no task and simply dismisses.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;

public class ProcessFragment extends DialogFragment {

	public static final String TAG = "ProcessFragment";

	private View loading;

	/**
	 * Both callbacks are set only through the setters and are not kept in the saved state, so they
	 * are null after recreation.
	 */
	private ProcessCallBack process;
	private HandlerCallBack handlercall;

	public interface ProcessCallBack {
		public void doProcess();
	}

	public interface HandlerCallBack {
		public void doHandler();
	}

	public static final ProcessFragment newInstance(int title) {
		ProcessFragment pf = new ProcessFragment();
		Bundle arg = new Bundle();
		arg.putInt("title", title);
		pf.setArguments(arg);
		return pf;
	}

	public void setProcessCallBack(ProcessCallBack pro) {
		process = pro;
	}

	public void setHandlerCallBack(HandlerCallBack handlercall) {
		this.handlercall = handlercall;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}// End of if
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dg = super.onCreateDialog(savedInstanceState);
		Bundle bd = getArguments();
		// Instances made by newInstance always carry the title key; without it, the no-title style
		// is requested instead.
		if (bd.containsKey("title")) {
			dg.setTitle(bd.getInt("title"));
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}// End of if
		return dg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The progress layout is inflated once and reused.
		if (loading == null)
			loading = inflater.inflate(R.layout.process, null);
		return loading;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A message is posted even when no task is set, so the dialog still closes.
		new Thread() {
			@Override
			public void run() {
				if (process != null)
					process.doProcess();
				handler.obtainMessage().sendToTarget();
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An exception from the callback is logged, and the unlock and dismiss still run while
			// the fragment has its activity. The dismiss also holds once the activity's state is
			// saved (the work ended while the app was in the background).
			try {
				if (handlercall != null)
					handlercall.doHandler();
			} catch (Exception e) {
				BaseInfo.log(e);
			}
			if (getActivity() != null) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				dismissAllowingStateLoss();
			}
		}
	};

}
