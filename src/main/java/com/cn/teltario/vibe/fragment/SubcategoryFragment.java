/*
 * A single-choice dialog of subcategory names. Picking a name dismisses the dialog and loads that
 * subcategory's content for the stored sp name. newInstance copies the list, the preselected index
 * and the sp name into the arguments, and onCreateDialog reads them back.
 */
package com.cn.teltario.vibe.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.util.TodoMethod;

import java.util.List;

public class SubcategoryFragment extends DialogFragment {

	public static final String TAG = "SubcategoryFragment";
	
	private String spName;
	private String[] items;

	public static SubcategoryFragment newInstance(List<String> items, String sp,
			String subName) {
		String[] titles = null;
		// A subName missing from the list gives -1 and a null one gives 0, and both end as index
		// 0. For example, ["A","B"] with "C" preselects "A".
		int index = subName == null ? 0 : items.indexOf(subName);
		titles = new String[items.size()];
		items.toArray(titles);
		SubcategoryFragment frag = new SubcategoryFragment();
		Bundle args = new Bundle();
		args.putStringArray("items", titles);
		if (index < 0)
			index = 0;
		args.putInt("index", index);
		args.putString("sp", sp);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bd = getArguments();
		items = bd.getStringArray("items");
		spName = bd.getString("sp");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.more)

				.setSingleChoiceItems(items, bd.getInt("index"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is dismissed before loading, which gets the picked
								// name and its position.
								dismiss();
								TodoMethod.load2Content(getActivity(), spName,
										items[which], which);
							}
						})
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		super.onDismiss(dialog);
	}

}
