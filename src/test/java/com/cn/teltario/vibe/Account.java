/*
 * Drives the app's main screen in Robolectric tests. main() marks the licence as accepted, runs
 * Initial through Flow and builds the Vibe activity that Initial started. It keeps that Vibe's
 * controller in a static field, which controller() and back() reuse, so main() must run first. The
 * view helpers walk the decor view for shown text, rows and fragment views. Each click is followed
 * by settle(), so background results land before the test checks them.
 */
package com.cn.teltario.vibe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.fragment.LoginFragment;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.ItemAll;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the main screen after initialisation, what it shows, and its login dialog. */
public final class Account {
	private static ActivityController<Vibe> main;

	/** Initialises (licence accepted before) and starts the main screen as Initial does; returns it. */
	public static Vibe main() throws Exception {
		// A stored EULAVersion of 1 counts as an accepted licence, so Initial is expected to start
		// Vibe directly rather than Eula as in Flow.main.
		RuntimeEnvironment.getApplication().getSharedPreferences("EULAVersion", Context.MODE_PRIVATE).edit()
				.putInt("EULAVersion", 1).commit();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		// The started intent is read only after Initial is finishing.
		Flow.waitFor(() -> initial.isFinishing());
		Intent intent = Shadows.shadowOf(initial).getNextStartedActivity();
		if (!Vibe.class.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent);
		// setup() takes the activity from create through resume until it is visible.
		main = Robolectric.buildActivity(Vibe.class, intent).setup();
		settle();
		return main.get();
	}

	/** The main screen's controller, to take it through what Android does when the user leaves it and comes back. */
	public static ActivityController<Vibe> controller() {
		// Null until main() has run.
		return main;
	}

	/** Leaves the activity that the main screen started and returns to the main screen. */
	public static void back(Activity from) throws Exception {
		from.finish();
		// These calls replay what happens to an activity that another one covered, so the main
		// screen's restart and resume code runs.
		main.pause().stop().restart().start().resume();
		settle();
	}

	/** Idles the main looper for a while, so that background work lands. */
	public static void settle() throws Exception {
		// Ten rounds of a 30 ms sleep plus a looper idle give posted background results about 300
		// ms to reach the main thread.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The names of the items (ItemAll), in order; none for null. */
	public static List<String> names(List<? extends Parcelable> items) {
		List<String> out = new ArrayList<String>();
		// Each element is cast to ItemAll, so any other Parcelable throws ClassCastException.
		for (int i = 0; items != null && i < items.size(); i++)
			out.add(((ItemAll) items.get(i)).getContentname());
		return out;
	}

	/** The shown TextView under root with this text, or null. */
	public static TextView find(View root, String text) {
		// A hidden view hides its whole subtree, so nothing under it is matched.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		// Depth first: the root is tested before its children, and the first match in child order
		// wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks the shown text (a link, a button). */
	public static void click(Activity activity, String text) throws Exception {
		// Throws NullPointerException when no shown view has the text.
		find(activity.getWindow().getDecorView(), text).performClick();
		settle();
	}

	/** The row (R.id.itemView) of the shown item with this name, once the item shows. */
	public static View row(final Activity activity, final String name) throws Exception {
		Flow.waitFor(() -> find(activity.getWindow().getDecorView(), name) != null);
		View v = find(activity.getWindow().getDecorView(), name);
		// Walks up from the matching text view to its enclosing row.
		while (v.getId() != R.id.itemView)
			v = (View) v.getParent();
		return v;
	}

	/** Opens the detail of the shown item from its row. */
	public static DetailActivity detail(Vibe vibe, String name) throws Exception {
		row(vibe, name).performClick();
		// The click started DetailActivity through an intent, and Flow.next builds it from that
		// intent.
		DetailActivity detail = Flow.next(vibe, DetailActivity.class);
		settle();
		return detail;
	}

	/** Clicks the item tagged tag (its text) of the fragment: R.id.category's categories, R.id.content_control's tabs. */
	public static void pick(Activity activity, int fragmentId, String tag) throws Exception {
		activity.getFragmentManager().findFragmentById(fragmentId).getView().findViewWithTag(tag).performClick();
		settle();
	}

	/** Clicks the action bar's account button (log in / log out). */
	public static void clickAccount(Activity activity) throws Exception {
		ActionBarHolder.getLogInOut(activity.getActionBar()).performClick();
		settle();
	}

	/** The login dialog shown on the activity, or null. */
	public static Dialog dialog(Activity activity) {
		LoginFragment lf = (LoginFragment) activity.getFragmentManager().findFragmentByTag(LoginFragment.TAG);
		return lf == null ? null : lf.getDialog();
	}

	/** Types name and password into the login dialog shown, clicks login and waits for its answer. */
	public static void logIn(Activity activity, String name, String pwd) throws Exception {
		final Dialog d = dialog(activity);
		((TextView) d.findViewById(R.id.id_name)).setText(name);
		((TextView) d.findViewById(R.id.password)).setText(pwd);
		d.findViewById(R.id.login).performClick();
		// The loading view leaving the screen marks that the login request has answered.
		Flow.waitFor(() -> d.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		settle();
	}

	/** The main screen with the user logged in through the account button. */
	public static Vibe mainLoggedIn(String name, String pwd) throws Exception {
		Vibe vibe = main();
		clickAccount(vibe);
		logIn(vibe, name, pwd);
		// A failed login throws here, so a test only goes on when logged in.
		if (!BaseInfo.getInstance().isLogin())
			throw new AssertionError("not logged in");
		return vibe;
	}
}
