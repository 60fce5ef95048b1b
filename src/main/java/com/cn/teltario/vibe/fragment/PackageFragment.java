/*
 * A dialog that lists the purchasable packages of one item, taken from the "item" argument, and
 * lets the user pick one, accept the terms and go on to payment. onCreate builds one packageUrl
 * entry per package: a buy-now request XML when the package has a usable payment URI, otherwise
 * null. The entries and the selection survive recreation through the saved state. On OK, an entry
 * starting with "http" opens the PackagePayment activity directly; anything else is sent as a
 * request on a background thread, and the payment URL that comes back replaces the entry. After
 * payment returns, the item details are fetched again, and a paid item opens its content and
 * closes the dialog. Both background requests show the loading overlay and lock cancelling and
 * orientation, and the handler undoes those steps when the reply arrives.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.PackagePayment;
import com.cn.teltario.vibe.adapter.PackageAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APIBuyNowInfo;
import com.cn.teltario.vibe.net.api.GeneralRequest;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.PkgItem;
import com.cn.teltario.vibe.net.http.HttpResponser;
import com.cn.teltario.vibe.net.log.ActionLog;
import com.cn.teltario.vibe.net.pubclass.OuterEdm;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;
import com.cn.teltario.vibe.util.DataCast;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.util.ViewControl;

import java.util.ArrayList;

public class PackageFragment extends DialogFragment {

	public static final String TAG = "PackageFragment";

	/**
	 * Index of the chosen package in the adapter and in packageUrl; it is saved across recreation.
	 */
	private int select;
	/**
	 * Set on return from the payment activity, so a paid result refreshes the current data instead
	 * of showing the paid message. It is cleared when the item is still unpaid.
	 */
	private boolean paymentBack = false;
	private ItemAll item;
	private View view;

	private View loading;
	private View tvOK;
	private ImageView ivImage;

	private PackageAdapter adapter;
	private ListView packageView;
	/**
	 * One entry per adapter position: a payment URL, a request XML still to be exchanged for one,
	 * or null. It stays index-aligned with the adapter.
	 */
	private ArrayList<String> packageUrl;

	/**
	 * Handler code for the payment URL reply; code 0 carries the item detail reply.
	 */
	private static final int DO_PAYMENT_URL = 1;
	private CheckBox cbAgree;
	private View tvCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Restored values take precedence, so packageUrl is rebuilt only when nothing was saved.
		if (savedInstanceState != null) {
			select = savedInstanceState.getInt("select");
			packageUrl = savedInstanceState.getStringArrayList("packageUrl");
		}
		if (item == null) {
			// The "item" argument is required, because the adapter and every view below read from
			// it.
			item = getArguments().getParcelable("item");
		}
		if (adapter == null) {
			adapter = new PackageAdapter(getActivity(), item.getPkgItemList());
		}
		if (packageUrl == null) {
			int size = adapter.getCount();
			packageUrl = new ArrayList<String>(size);
			for (int i = 0; i < size; ++i) {
				PkgItem pg = adapter.getItem(i);
				// Packages without a usable payment URI get null so that positions still match the
				// adapter. For example, three packages where only the second has a URI give [null,
				// xml, null].
				if (Tools.uriitemAvailable(pg.getPaymenturi())) {
					String str = APIBuyNowInfo.getRequestXml(item, pg.getPaymenturi().getValue(),
							pg.getPackageid(), pg.getPackagedesc());
					packageUrl.add(str);
				} else {
					packageUrl.add(null);
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateDialog");
		Dialog ad = super.onCreateDialog(savedInstanceState);
		ad.setTitle(R.string.packageSelect);
		return ad;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// The view is inflated once and reused if onCreateView runs again on the same instance.
		if (view == null) {
			view = inflater.inflate(R.layout.package_select, null);

			TextView tvContent = (TextView) view.findViewById(R.id.content_name);
			TextView tvSp = (TextView) view.findViewById(R.id.sp_name);
			TextView tvTitle = (TextView) view.findViewById(R.id.sub_name);
			ViewControl.setTextViewText(tvContent, item.getContentname(), R.string.contentname,
					false);
			ViewControl.setTextViewText(tvSp, item.getSpName(), R.string.spname, false);
			ViewControl
					.setTextViewText(tvTitle, item.getSubCategoryName(), R.string.subtitle, false);

			TextView tvMess = (TextView) view.findViewById(R.id.tvMess);
			ivImage = (ImageView) view.findViewById(R.id.ivImage);
			tvMess.setText(String.format(getString(R.string.packageMessage), item.getSpName()));
			// The cover loads asynchronously, and a null drawable leaves the image view unchanged.
			AsyncLoader.getInstance().loadImageDrawable(null, item.getCoverpicuri_small(),
					new AsyncLoader.IImageCallback() {
						@Override
						public void imageLoaded(String tag, Drawable drawable) {
							if (drawable != null) {
								ivImage.setImageDrawable(drawable);
							}
						}
					});
			cbAgree = (CheckBox) view.findViewById(R.id.agreeCheck);
			loading = view.findViewById(R.id.loading);
			tvOK = view.findViewById(R.id.tvOK);
			tvCancel = view.findViewById(R.id.tvCancel);
			packageView = (ListView) view.findViewById(R.id.lvPackage);
			packageView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			packageView.setAdapter(adapter);
			// OK is enabled only while the agreement box is checked.
			cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					tvOK.setEnabled(isChecked);
				}
			});

			// Consume clicks so the overlay blocks the views beneath while loading
			loading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			tvOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseInfo.log(TAG, "select = " + select);
					if (adapter.getCount() > 0) {
						// The entry for the current selection decides the path: a URL opens
						// payment at once, and anything else goes through getItemPaymentUrl.
						final String url = packageUrl.get(select);
						// For the region "cn", in any letter case, a message dialog is shown
						// first, and the payment step runs only from its button callback.
						if (BaseInfo.getInstance().getRealRegion()
								.equalsIgnoreCase("cn")) {
							MessageFragment mf = MessageFragment.newInstance(R.string.message,
									R.string.regionMessage);
							mf.setOnButtonClicked(new MessageFragment.ButtonCallBack() {
								@Override
								public void doButtonClick() {
									if (url != null
											&& (url.startsWith("http") || url.startsWith("https")))
										openPayment(url);
									else
										getItemPaymentUrl(url);
								}
							});
							mf.show(getFragmentManager(), "mf");
						} else {
							if (url != null
									&& (url.startsWith("http") || url.startsWith("https")))
								openPayment(url);
							else
								getItemPaymentUrl(url);
						}
					}
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			packageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					select = position;
					// Radio buttons are found by a tag equal to their position. A row that is not
					// currently laid out gives null and is skipped.
					RadioButton rb = (RadioButton) parent.findViewWithTag(position);
					if (rb != null)
						rb.setChecked(true);
				}
			});
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// With at least one package, the agree box is enabled and the selection is marked in both
		// the adapter and the list.
		if (adapter.getCount() > 0) {
			cbAgree.setEnabled(true);
			adapter.setCheckedPosition(select);
			packageView.setItemChecked(select, true);
		}
		// A "request_id" argument triggers one detail refresh on first creation, but not after
		// recreation.
		if (savedInstanceState == null && getArguments().containsKey("request_id")) {
			getItemDetail();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseInfo.log(TAG, "onActivityResult requestCode = " + requestCode
				+ "resultCode = " + resultCode);
		// Any return from the payment activity, whatever its codes, marks the return and refreshes
		// the details to check the paid state.
		paymentBack = true;
		getItemDetail();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		BaseInfo.log(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt("select", select);
		outState.putStringArrayList("packageUrl", packageUrl);
	}

	@Override
	public void onDetach() {
		BaseInfo.log(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		BaseInfo.log(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume");
		cbAgree.setText(R.string.agree);
		super.onResume();
	}

	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		BaseInfo.log(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Starts payment for a result so that onActivityResult refreshes the details afterwards, then
	 * logs the action with the selected package's price.
	 */
	private void openPayment(String url) {
		Intent intent = new Intent(getActivity(), PackagePayment.class);
		intent.putExtra("payment_url", url);
		try {
			// A host activity that is not an OuterEdm throws ClassCastException here, and the flag
			// falls back to false.
			intent.putExtra("outer_edm", ((OuterEdm) getActivity()).isOuterEdm());
		} catch (Exception e1) {
			intent.putExtra("outer_edm", false);
		}
		startActivityForResult(intent, 0);
		// Logging failures are caught and logged, so they cannot undo the payment start made just
		// above.
		try {
			String price = null;
			PkgItem pkgItem = item.getPkgItemList().get(select);
			if (pkgItem != null) {
				price = pkgItem.getPrice();
			}

			new ActionLog(item.createClone(), url, null, price, 4)
					.delivery();
		} catch (Exception e) {
			BaseInfo.log(e);
		}
	}

	/**
	 * Messages posted by the worker threads arrive on the thread that created the fragment, so the
	 * view and dialog calls below run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseInfo.log(TAG, "handleMessage");
			try {
				// Every reply first undoes what the request methods set: it hides the overlay,
				// allows cancelling again and releases the orientation lock.
				loading.setVisibility(View.GONE);
				setCancelable(true);
				if (PubMethod.isA66(getActivity())) {
					getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				switch (msg.what) {
				case 0:
					// The fetched details are merged into item. A paid item opens its content,
					// then either refreshes the current data after a payment or shows the paid
					// message, and the dialog closes.
					AsyncLoader.unionItem(item, (ItemAll) msg.obj);
					if (Tools.isPaid(item.getPaid())) {
						TodoMethod.item2Content(getActivity(), item);
						if (paymentBack) {
							InitData.incRefCode();
							TodoMethod.refreshCurrentData(getActivity());
						} else {
							MessageFragment mf = MessageFragment.newInstance(R.string.paidMessage,
									false);
							mf.show(getFragmentManager(), "MessageFragment");
						}
						dismiss();
					} else {
						// The item is still unpaid, so the flag is cleared and a later paid check
						// shows the paid message.
						paymentBack = false;
					}
					break;
				case DO_PAYMENT_URL:
					String str = (String) msg.obj;
					// A usable URL is stored at the selected position, so the next OK opens it
					// directly without another request.
					if (Tools.strAvailable(str)) {
						packageUrl.set(select, str);
						openPayment(str);
					} else {
						Toast.makeText(getActivity(), R.string.packageUrlMessage, Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
			} catch (Exception e) {
				BaseInfo.log(e);
			}
		}
	};

	/**
	 * Shows the overlay, blocks cancelling and locks the orientation to the current portrait or
	 * landscape. It then fetches the details on a new thread and posts the result as message 0.
	 */
	private void getItemDetail() {
		loading.setVisibility(View.VISIBLE);
		setCancelable(false);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		new Thread() {
			@Override
			public void run() {
				ItemAll tmp = DataCast.detailsForItem(GeneralRequest.ClassName.API_Content_Detail, item);
				handler.obtainMessage(0, tmp)
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * Applies the same locking as getItemDetail, then sends the request XML. It posts the
	 * extracted payment URL as DO_PAYMENT_URL, or null when there was no response.
	 */
	private void getItemPaymentUrl(final String requestXml) {
		loading.setVisibility(View.VISIBLE);
		setCancelable(false);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		new Thread() {
			@Override
			public void run() {
				HttpResponser httpResponser = APIBuyNowInfo.getHttpResponser(requestXml);
				String s = (httpResponser == null) ? null : APIBuyNowInfo
						.getPaymentUrl(httpResponser);
				handler.obtainMessage(DO_PAYMENT_URL, s).sendToTarget();
			}
		}.start();
	}

}
