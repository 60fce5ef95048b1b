/*
 * Runs a login dialog: the name and password go to DataCast.userLogin on a worker thread, and the
 * handler deals with the result on the thread that created the fragment. On first creation it
 * either fills in the fields from MyCloudInterface.getUserInfo and logs in at once, or has two
 * worker threads read the last saved account and the known name list from DataBaseAdapter. While
 * login or the saved-account lookup runs, a loading overlay covers the form, the dialog can't be
 * cancelled and the screen stays on its current side; each handler message lifts all three.
 * colleagueChange, called through MyTextWatcher on every edit, enables the controls in order:
 * name, then password, then the checkboxes and login. After a successful login, request_id in the
 * arguments picks the follow-up action.
 */
package com.cn.teltario.vibe.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.ContentPlayer;
import com.cn.teltario.vibe.activity.InnerBrowser;
import com.cn.teltario.vibe.control.MyCloudInterface;
import com.cn.teltario.vibe.db.DBStatus;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.DataCast;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.TodoMethod;
import com.cn.teltario.vibe.util.Tools;
import com.cn.teltario.vibe.view.intf.IMediator;
import com.cn.teltario.vibe.view.intf.MyTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends DialogFragment implements IMediator {

	public static final String TAG = "LoginFragment";

	private View loginView;
	private View loading;

	private AutoCompleteTextView etName;
	private EditText etPassword;
	private Button tvLogin;
	private CheckBox cbSaveId;
	private CheckBox cbAutoLogin;

	/**
	 * Set true in onSaveInstanceState and cleared in onDetach, so onDetach dismisses the tagged
	 * fragment only when the detach is not part of a state save.
	 */
	private boolean saveInstance = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The name list comes back from the saved state so the dropdown keeps names loaded before
		// the recreate; on a fresh instance it starts empty.
		if (savedInstanceState != null) {
			accString = savedInstanceState.getStringArrayList("accString");
		} else if (accString == null) {
			accString = new ArrayList<String>();
		}
		// The adapter wraps accString itself, so names added to accString before the adapter first
		// filters also show in the dropdown.
		if (accAdapter == null) {
			accAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, accString);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateDialog");
		Dialog dg = super.onCreateDialog(savedInstanceState);
		dg.setTitle(R.string.loginAcc);
		return dg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onCreateView");
		// Views and listeners are built once and reused if this instance creates its view again;
		// saved field values are applied only on this first build.
		if (loginView == null) {
			loginView = inflater.inflate(R.layout.user_login, null);
			loading = loginView.findViewById(R.id.loading);
			TextView tvForgot = (TextView) loginView.findViewById(R.id.forgot);
			// The forgot-password text is wrapped in HTML <u> so it shows underlined.
			tvForgot.setText(Html.fromHtml("<u>" + getString(R.string.forgetPass) + "</u>"));
			etName = (AutoCompleteTextView) loginView.findViewById(R.id.id_name);
			etPassword = (EditText) loginView.findViewById(R.id.password);
			etPassword.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done on the password keyboard logs in only when the login button is enabled,
					// which colleagueChange allows only when both fields have text. It returns
					// true either way, so the action is consumed even when nothing happens.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (tvLogin.isEnabled()) {
							login(false);
						}
						return true;
					}
					return false;
				}
			});
			cbSaveId = (CheckBox) loginView.findViewById(R.id.save_id);
			cbAutoLogin = (CheckBox) loginView.findViewById(R.id.auto_login);
			etName.setAdapter(accAdapter);
			etName.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing a stored name sets the checkboxes from that account's row. The
					// password is filled in, after Base64.decode, only when autologin is set and
					// is cleared otherwise. If the cursor doesn't open, the fields stay as they
					// were.
					String strName = accAdapter.getItem(position);
					Cursor cur = DataBaseAdapter.getInstance().getUserInfo(strName);
					if (Tools.openCursor(cur)) {
						cbSaveId.setChecked(cur.getInt(cur.getColumnIndex("saveid")) == DBStatus.Account.SAVEID_TRUE);
						if (cur.getInt(cur.getColumnIndex("autologin")) == DBStatus.Account.AUTOLOGIN_TRUE) {
							cbAutoLogin.setChecked(true);
							etPassword.setText(Base64.decode(cur.getString(cur.getColumnIndex("password"))));
						} else {
							cbAutoLogin.setChecked(false);
							etPassword.setText("");
						}
					}
					Tools.closeCursor(cur);
				}
				
			});

			etName.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Next moves focus to the password only when the password field is enabled,
					// which means the name is not empty.
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						if (etPassword.isEnabled()) {
							etPassword.requestFocus();
						}
						return true;
					}

					else if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (tvLogin.isEnabled()) {
							login(false);
						}
						return true;
					}
					return false;
				}

			});
			// The text watchers are added only further down, so restoring text here does not call
			// colleagueChange before tvLogin has been looked up.
			if (savedInstanceState != null) {
				etName.setText(savedInstanceState.getString("name"));
				etPassword.setText(savedInstanceState.getString("pwd"));
				cbSaveId.setChecked(savedInstanceState.getBoolean("save_id"));
				cbAutoLogin.setChecked(savedInstanceState.getBoolean("auto_login"));
			}
			tvLogin = (Button) loginView.findViewById(R.id.login);
			Button tvNewAcc = (Button) loginView.findViewById(R.id.new_account);
			Button tvSkip = (Button) loginView.findViewById(R.id.skip);
			tvSkip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			tvLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					login(true);
				}

			});
			tvNewAcc.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), InnerBrowser.class);
					intent.putExtra("play_url", BaseInfo.getInstance().getRegisterUrl());
					// The returned Intent is handled in onActivityResult, which puts its user_name
					// into the name field.
					startActivityForResult(intent, 0);
				}

			});
			tvForgot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PubMethod.openInnerBrowser(getActivity(), BaseInfo.getInstance().getRemindPwdUrl(), false);
				}

			});
			// Swallow clicks so the views under the loading overlay stay untouched
			loading.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}

			});
		}

		// Every edit calls colleagueChange. The direct call below sets the enabled state for text
		// that is already there, restored or reused.
		etName.addTextChangedListener(new MyTextWatcher(this));
		etPassword.addTextChangedListener(new MyTextWatcher(this));
		colleagueChange();
		return loginView;
	}

	/**
	 * The name is trimmed but the password is not. Unless both are non-empty by
	 * Tools.strAvailable, nothing happens. The keyboard is closed only for logins started from the
	 * keyboard, where loginBtnClicked is false.
	 */
	private void login(boolean loginBtnClicked) {
		String name = etName.getText().toString().trim();
		String pwd = etPassword.getText().toString();
		if (Tools.strAvailable(name) && Tools.strAvailable(pwd)) {
			if (!loginBtnClicked) {
				PubMethod.closeIME(getActivity());
			}
			loginUserInfo(name, pwd, cbSaveId.isChecked(),
					cbAutoLogin.isChecked());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseInfo.log(TAG, "onActivityResult");
		// Any returned data is used, whatever requestCode or resultCode is: its user_name goes
		// into the name field and the password is cleared.
		if (data != null) {
			etName.setText(data.getStringExtra("user_name"));
			etPassword.setText("");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BaseInfo.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Runs only on first creation. If getUserInfo gives both a name and a password, they are
		// entered, the checkboxes are set from that account's row, and performClick starts
		// login(true) at once. Otherwise getSavedIdInfo loads the last account.
		if (savedInstanceState == null) {
			String[] userInfo = MyCloudInterface.getUserInfo();
			if (Tools.strAvailable(userInfo[0]) && Tools.strAvailable(userInfo[1])) {
				etName.setText(userInfo[0]);
				etPassword.setText(userInfo[1]);
				Cursor cur = DataBaseAdapter.getInstance().getUserInfo(userInfo[0]);
				if (Tools.openCursor(cur)) {
					cbSaveId.setChecked(cur.getInt(cur.getColumnIndex("saveid")) == DBStatus.Account.SAVEID_TRUE);
					cbAutoLogin.setChecked(cur.getInt(cur.getColumnIndex("autologin")) == DBStatus.Account.AUTOLOGIN_TRUE);
				}
				Tools.closeCursor(cur);
				tvLogin.performClick();
			} else {
				getSavedIdInfo();
			}
		}
	}

	@Override
	public void onResume() {
		BaseInfo.log(TAG, "onResume");
		super.onResume();
		cbAutoLogin.setText(R.string.autoLogin);
		cbSaveId.setText(R.string.saveId);
		// Closes any suggestion list opened by text put into the name field.
		etName.dismissDropDown();
	}

	@Override
	public void onStart() {
		BaseInfo.log(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Marks the detach that follows as part of a state save.
		saveInstance = true;
		super.onSaveInstanceState(outState);
		outState.putString("name", etName.getText().toString());
		outState.putString("pwd", etPassword.getText().toString());
		outState.putBoolean("save_id", cbSaveId.isChecked());
		outState.putBoolean("auto_login", cbAutoLogin.isChecked());
		outState.putStringArrayList("accString", accString);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		BaseInfo.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		BaseInfo.log(TAG, "onDetach");
		super.onDetach();
		// On a plain detach, any fragment still registered under TAG is dismissed; during a state
		// save it is kept so it can be recreated. The flag is then cleared so the next detach is
		// judged afresh.
		LoginFragment lf = (LoginFragment) getFragmentManager().findFragmentByTag(TAG);
		if (lf != null && !saveInstance) {
			lf.dismiss();
		}
		saveInstance = false;
	}

	/**
	 * request_id picks the follow-up: 8 shows a PackageFragment with the same arguments, 16 calls
	 * item2Content, 17 calls item2Cart, and 18 plays the item. Any other value, or no key, does
	 * nothing.
	 */
	private void doNextWhenLogin() {
		Bundle bd = getArguments();
		if (bd != null && bd.containsKey("request_id")) {
			switch (bd.getInt("request_id")) {
			case 8:
				PackageFragment pf = new PackageFragment();
				pf.setArguments(bd);
				pf.show(getFragmentManager(), "PackageFragment");
				break;
			case 16:
				TodoMethod.item2Content(getActivity(), (ItemAll) bd.getParcelable("item"));
				break;
			case 17:
				TodoMethod.item2Cart(getActivity(), (ItemAll) bd.getParcelable("item"));
				break;
			case 18:
				ItemAll tmp = (ItemAll) bd.getParcelable("item");
				// Mode 1 plays the preview URI when Tools.uriitemAvailable accepts it. Only if it
				// doesn't does mode 2 play the premium URI, and then only for a free item with a
				// usable premium URI.
				if (Tools.uriitemAvailable(tmp.getPreviewuri())) {
					TodoMethod.playItem(getActivity(), 1, tmp, null);
				} else if (Tools.isFree(tmp.getIsfree()) && Tools.uriitemAvailable(tmp.getPremiumuri())) {
					TodoMethod.playItem(getActivity(), 2, tmp, null);
				}
				break;
			}
		}
	}

	private ArrayList<String> accString;
	private ArrayAdapter<String> accAdapter;

	/**
	 * Its value, 1, sets it apart from the login results 0 (success) and -1 (failure) in
	 * handleMessage.
	 */
	private static final int SAVED_USER = 1;
	
	/**
	 * Locks the form, then starts two independent threads. The first reads the last login account
	 * and replies with SAVED_USER. The second loads the name list, and only the first thread's
	 * message lifts the lock.
	 */
	private void getSavedIdInfo() {
		loading.setVisibility(View.VISIBLE);
		setCancelable(false);
		// Pins the screen to the side it is on now, portrait or landscape, while following the
		// sensor within that side.
		getActivity().setRequestedOrientation(
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		new Thread() {

			@Override
			public void run() {
				Bundle bd = new Bundle();
				Cursor cur = DataBaseAdapter.getInstance().getLastLoginAccount();
				if (Tools.openCursor(cur)) {
					// The name is added only if saveid is set, and the decoded password only if
					// autologin is set as well.
					if (cur.getInt(cur.getColumnIndex("saveid")) == DBStatus.Account.SAVEID_TRUE) {
						bd.putBoolean("save_id", true);
						bd.putString("name", cur.getString(cur.getColumnIndex("username")));
						if (cur.getInt(cur.getColumnIndex("autologin")) == DBStatus.Account.AUTOLOGIN_TRUE) {
							bd.putBoolean("auto_login", true);
							bd.putString("pwd", Base64.decode(cur.getString(cur.getColumnIndex("password"))));
						}
					}
				}
				Tools.closeCursor(cur);
				// Sent whether or not a row was found, so the overlay comes off either way; an
				// empty bundle changes no field.
				handler.obtainMessage(SAVED_USER, bd).sendToTarget();
			}

		}.start();
		new Thread() {

			@Override
			public void run() {
				final List<String> names = DataBaseAdapter.getInstance().getUserNameList();
				if (names != null) {
					// The dropdown reads the adapter's list on the main thread, so the names are added
					// there, through the adapter: once its filter has copied accString for the name
					// already in the field, they go into that copy, and accString (the saved list)
					// takes them too. The field's name is then filtered again.
					handler.post(new Runnable() {
						@Override
						public void run() {
							accAdapter.addAll(names);
							if (!accString.containsAll(names)) {
								accString.addAll(names);
							}
							accAdapter.getFilter().filter(etName.getText());
						}
					});
				}
			}
			
		}.start();
	}

	/**
	 * Built without an explicit Looper, so messages run on the thread that created the fragment.
	 * Every message (not the name list's posted Runnable) first releases the lock set by
	 * getSavedIdInfo or loginUserInfo. Exceptions are logged rather than thrown.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				loading.setVisibility(View.GONE);
				setCancelable(true);
				// After unlocking, the screen is held to sensor portrait when PubMethod.isA66 is
				// true and left free otherwise.
				if (PubMethod.isA66(getActivity())) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				switch (msg.what) {
				// Login failed: the toast shows one message when a network is connected and
				// another when none is. Exceptions here are caught and ignored.
				case -1:
					try {
						Context context = getActivity().getApplicationContext();
						if (PubMethod.isNetworkConnected(context)) {
							Toast.makeText(context, R.string.loginMessage,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, R.string.networkMessage,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
					}
					break;
				// Login succeeded. The follow-up action and the player refresh run before dismiss,
				// while getArguments, getFragmentManager and getActivity are still available. A
				// ContentPlayer host is refreshed and any other host's content player is closed.
				// The music player is closed, and the ref code is incremented before the current
				// data is refreshed.
				case 0:
					MyCloudInterface.login();
					doNextWhenLogin();
					Activity activity = getActivity();
					if (activity != null && activity instanceof ContentPlayer) {
						PubMethod.refreshContentPlayer(activity);
					} else {
						PubMethod.closeContentPlayer(activity);
					}
					PubMethod.closeMusicPlayer(activity);
					InitData.incRefCode();
					TodoMethod.refreshCurrentData(activity);
					dismiss();
					break;
				// Only the keys the worker put in are applied. The dropdown is closed because
				// setting the text can open it.
				case SAVED_USER:
					Bundle bd = (Bundle) msg.obj;
					if (bd != null) {
						if (bd.containsKey("name")) {
							etName.setText(bd.getString("name"));
							etName.dismissDropDown();
						}
						if (bd.containsKey("pwd")) {
							etPassword.setText(bd.getString("pwd"));
						}
						if (bd.containsKey("save_id")) {
							cbSaveId.setChecked(bd.getBoolean("save_id"));
						}
						if (bd.containsKey("auto_login")) {
							cbAutoLogin.setChecked(bd.getBoolean("auto_login"));
						}
					}
					break;
				}
			} catch (Exception e) {
				BaseInfo.log(e);
			}
		}

	};

	/**
	 * Uses the same lock as getSavedIdInfo. The worker sends 0 if DataCast.userLogin returns true
	 * and -1 otherwise, and either message lifts the lock.
	 */
	private void loginUserInfo(final String name, final String pwd,
			final boolean saveId, final boolean autoLogin) {
		loading.setVisibility(View.VISIBLE);
		setCancelable(false);
		getActivity().setRequestedOrientation(
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		new Thread() {

			@Override
			public void run() {
				if (DataCast.userLogin(name, pwd, saveId, autoLogin)) {
					handler.obtainMessage(0)
							.sendToTarget();
				} else {
					handler.obtainMessage(-1)
							.sendToTarget();
				}
			}

		}.start();
	}

	/**
	 * An empty name disables everything after it. With a name but no password, only the password
	 * field is enabled. Example: name "a" and password "" enable the password field but leave the
	 * checkboxes and login off. The name is not trimmed here, so a name of spaces enables login,
	 * but login() trims it and then does nothing.
	 */
	@Override
	public void colleagueChange() {
		etName.setEnabled(true);
		if (etName.getText().toString().length() <= 0) {
			etPassword.setEnabled(false);
			cbSaveId.setEnabled(false);
			cbAutoLogin.setEnabled(false);
			tvLogin.setEnabled(false);
		} else {
			etPassword.setEnabled(true);
			if (etPassword.getText().toString().length() <= 0) {
				cbSaveId.setEnabled(false);
				cbAutoLogin.setEnabled(false);
				tvLogin.setEnabled(false);
			} else {
				cbSaveId.setEnabled(true);
				cbAutoLogin.setEnabled(true);
				tvLogin.setEnabled(true);
			}
		}
	}

}
