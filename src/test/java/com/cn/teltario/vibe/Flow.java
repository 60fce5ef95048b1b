/*
 * Sets up and drives the app's start in Robolectric tests, and resets state between tests.
 * initial() builds Initial and calls its nextStep directly, and main() follows it through the
 * licence screen to the Vibe it starts. next() builds whatever activity the last started intent
 * names. freshProcess and newProcess restore the singletons by copying the fields of a newly built
 * instance over the live one, so references that other code holds stay valid. waitFor polls the
 * main looper until a condition holds.
 */
package com.cn.teltario.vibe;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cn.teltario.vibe.activity.Eula;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.db.RulesNetAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.util.ExternalIntent;
import com.cn.teltario.vibe.util.InitData;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/** Test helper: runs the app past the maker check and waits for its background work. */
public final class Flow {

	/** Idles the main looper until the condition holds, at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 200 rounds of 50 ms sleeps make up the limit. The condition is checked right after
		// each idle, so one that already holds returns without any sleep.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Starts Initial with the intent, then its nextStep (behind the maker check); returns Initial. */
	public static Initial initial(Intent intent) throws Exception {
		ActivityController<Initial> c = Robolectric.buildActivity(Initial.class, intent).setup();
		c.get().nextStep();
		return c.get();
	}

	/** Starts the next activity that the given one started, as Android does. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// A missing intent, or one for another class, fails with that intent in the message.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Robolectric keeps the app's singletons from one test to the next: this puts back what a new
	 * process starts with (not initialised, logged out, no credentials, no rules, the DB closed).
	 */
	public static void freshProcess() throws Exception {
		newProcess();
		APILogInOut.logInError();
		ExternalIntent.resetToDefault();
		ExternalIntent.myCloudServiceConnected = false;
		// The database is closed only when its singleton exists.
		if (DataBaseAdapter.getInstance() != null)
			DataBaseAdapter.getInstance().close();
	}

	/**
	 * Gives BaseInfo, the rules' state and the paths the values that a new process starts with
	 * (BaseInfo.isInitialOk is set only when RulesNetAdapter stores fresh rules); the database stays.
	 */
	public static void newProcess() throws Exception {
		fresh(BaseInfo.getInstance());
		fresh(RulesNetAdapter.getInstance());
		// Null puts back the unset download and cache paths.
		InitData.setPathDownload(null);
		InitData.setPathCache(null);
	}

	/** Logs the account in as DataCast.userLogin does once the sign-in service has accepted it. */
	public static void logIn(String name, String password) {
		ContentValues account = new ContentValues();
		account.put("username", name);
		// The password is stored Base64-encoded.
		account.put("password", Base64.encode(password));
		DataBaseAdapter.getInstance().insertAccount(account);
	}

	private static void fresh(Object o) throws Exception {
		// Needs a no-argument constructor, which may be private; the new instance supplies the
		// starting values.
		Constructor<?> c = o.getClass().getDeclaredConstructor();
		c.setAccessible(true);
		Object n = c.newInstance();
		for (Field f : o.getClass().getDeclaredFields()) {
			// Static and final fields are skipped, so only instance state is reset and the live
			// object keeps its identity.
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			f.setAccessible(true);
			// Values are copied by reference, so the live object takes over any objects that the
			// new instance created.
			f.set(o, f.get(n));
		}
	}

	/** A first start: initialisation, then the licence accepted; returns the main screen that the licence screen started. */
	public static ActivityController<Vibe> main() throws Exception {
		final Initial initial = initial(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> initial.isFinishing());
		Eula eula = next(initial, Eula.class);
		((CheckBox) eula.findViewById(R.id.agreeCheck)).setChecked(true);
		eula.findViewById(R.id.confirm).performClick();
		Intent intent = Shadows.shadowOf(eula).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(Vibe.class.getName()))
			throw new AssertionError("started " + intent);
		return Robolectric.buildActivity(Vibe.class, intent).setup();
	}

	/** The shown view under root whose text is the given one, or null. */
	public static TextView shown(View root, String text) {
		// Same search as Account.find: hidden subtrees are skipped and the first match, depth
		// first, is returned.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = shown(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
