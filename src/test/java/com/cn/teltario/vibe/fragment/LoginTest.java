/*
 * Exercises login and logout from the main screen under ProcessRunner, with StubServers as the
 * server side and host.AccountService as the device's account app. Each test binds AccountService,
 * with or without credentials, opens the main screen through the Account helpers and drives the
 * login dialog. Results are checked in BaseInfo's login state, the action bar text, the stored
 * user row, broadcasts and what the servers received.
 */
package com.cn.teltario.vibe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cn.teltario.vibe.Account;
import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.ProcessRunner;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.Vibe;
import com.cn.teltario.vibe.activity.InnerBrowser;
import com.cn.teltario.vibe.bean.ActionBarHolder;
import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.player.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import host.AccountService;
import stubs.StubServers;

/** J7: log in and out through the account button or menu and fragment/LoginFragment. */
@RunWith(ProcessRunner.class)
public class LoginTest {
	@Before
	public void start() throws Exception {
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	private static TextView text(Dialog d, int id) {
		return (TextView) d.findViewById(id);
	}

	@Test
	public void logInAndOut() throws Exception {
		// Bound with null name and password; signedIn() later tells what the app reported to the
		// account app.
		AccountService service = AccountService.bind(null, null);
		Vibe vibe = Account.main();
		Account.clickAccount(vibe);
		Dialog d = Account.dialog(vibe);
		((CheckBox) d.findViewById(R.id.save_id)).setChecked(true);
		((CheckBox) d.findViewById(R.id.auto_login)).setChecked(true);
		// Both boxes are ticked before logging in so the password and the auto-login flag are
		// stored, checked below in the database row.
		Account.logIn(vibe, "alice", "Alice123");
		assertTrue(BaseInfo.getInstance().isLogin());
		assertFalse(d.isShowing());
		assertEquals(vibe.getString(R.string.logout), ActionBarHolder.getLogInOut(vibe.getActionBar()).getText().toString());
		assertEquals("alice", service.signedIn());
		// The user id reaches the userinfo request as an XML element.
		assertTrue(StubServers.received("userinfo").toString().contains("<userid>alice</userid>"));
		Cursor cur = DataBaseAdapter.getInstance().getUserInfo("alice");
		cur.moveToFirst();
		// The stored password is Base64 encoded; decoding gives back the typed one.
		assertEquals("Alice123", Base64.decode(cur.getString(cur.getColumnIndex("password"))));
		assertEquals(1, cur.getInt(cur.getColumnIndex("autologin")));
		cur.close();

		// Broadcasts are cleared so that index 0 below is the first one the logout sends.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// A click on the account button while logged in logs out without a dialog, clearing the
		// user name and the account app's sign-in.
		Account.clickAccount(vibe);
		assertFalse(BaseInfo.getInstance().isLogin());
		assertNull(BaseInfo.getInstance().getUserName());
		assertNull(service.signedIn());
		assertEquals(MediaService.SERVICECMD_ACTION,
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// The stored account comes back in the next login dialog, its password too.
		Account.clickAccount(vibe);
		d = Account.dialog(vibe);
		// Name and password come from the stored row, and the name field's suggestions start with
		// the same name.
		assertEquals("alice", text(d, R.id.id_name).getText().toString());
		assertEquals("Alice123", text(d, R.id.password).getText().toString());
		assertEquals("alice", ((AutoCompleteTextView) d.findViewById(R.id.id_name)).getAdapter().getItem(0));
	}

	@Test
	public void aNameWithMarkupCharactersReachesTheUserInfoAsTyped() throws Exception {
		AccountService.bind(null, null);
		// The name holds a character special to XML; the body must parse and give the name back
		// unchanged, so it was escaped when built.
		Account.mainLoggedIn("tom&jerry", "Tom-and-Jerry1");
		Flow.waitFor(() -> StubServers.received("userinfo").toString().contains("jerry"));
		String body = StubServers.received("userinfo").stream().filter(b -> b.contains("jerry")).findFirst().get();
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		assertEquals("tom&jerry", xml.getElementsByTagName("userid").item(0).getTextContent());
	}

	@Test
	public void wrongPasswordIsRefusedAndEmptyNameKeepsLoginDisabled() throws Exception {
		AccountService.bind(null, null);
		Vibe vibe = Account.main();
		// The menu's account item, titled as onPrepareOptionsMenu titles it when logged out.
		vibe.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.account).setTitle(R.string.login));
		Account.settle();
		Dialog d = Account.dialog(vibe);
		// With the name still empty, a typed password leaves both the login button and the
		// password field disabled.
		text(d, R.id.password).setText("bob-secret");
		assertFalse(d.findViewById(R.id.login).isEnabled());
		assertFalse(d.findViewById(R.id.password).isEnabled());
		// A wrong password keeps the user logged out, the dialog open and the login message as the
		// latest toast.
		Account.logIn(vibe, "bob", "wrong");
		assertFalse(BaseInfo.getInstance().isLogin());
		assertTrue(d.isShowing());
		assertEquals(vibe.getString(R.string.loginMessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountServiceCredentialsFillIn() throws Exception {
		// Credentials from the account app fill in the user name at start, yet clicking the
		// account button does not sign in to the account app: signedIn() stays null.
		AccountService service = AccountService.bind("bob", "bob-secret");
		Vibe vibe = Account.main();
		assertEquals("bob", BaseInfo.getInstance().getUserName());
		Account.clickAccount(vibe);
		assertNull(service.signedIn());

		// Signed in at the account app meanwhile: the login dialog takes those credentials and logs in.
		service.fireLogin("alice", "Alice123");
		// The next click takes the account app's new credentials, and the login runs in the
		// background, hence the wait.
		Account.clickAccount(vibe);
		Flow.waitFor(() -> BaseInfo.getInstance().isLogin());
		assertEquals("alice", BaseInfo.getInstance().getUserName());
	}

	@Test
	public void newAccountAndForgotPasswordOpenTheInnerBrowser() throws Exception {
		AccountService.bind(null, null);
		Vibe vibe = Account.main();
		Account.clickAccount(vibe);
		Dialog d = Account.dialog(vibe);
		// Each link starts InnerBrowser with play_url from BaseInfo; getNextStartedActivity
		// consumes the intent, so the second call sees the register one.
		d.findViewById(R.id.forgot).performClick();
		Intent forgot = Shadows.shadowOf(vibe).getNextStartedActivity();
		assertEquals(InnerBrowser.class.getName(), forgot.getComponent().getClassName());
		assertEquals(BaseInfo.getInstance().getRemindPwdUrl(), forgot.getStringExtra("play_url"));

		d.findViewById(R.id.new_account).performClick();
		Intent register = Shadows.shadowOf(vibe).getNextStartedActivity();
		assertEquals(BaseInfo.getInstance().getRegisterUrl(), register.getStringExtra("play_url"));
		// The register site ends on BaseInfo's redirect URL; the host's WebView loads no page, so
		// the browser is told that page started.
		Activity browser = Robolectric.buildActivity(InnerBrowser.class, register).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView_b);
		// Once the redirect URL starts loading, the browser finishes, and its result, handed to
		// the main screen, puts the user id from the query into the dialog's name field.
		Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, BaseInfo.getInstance().getRedirectUrl() + "?userid=carol", null);
		assertTrue(browser.isFinishing());
		Shadows.shadowOf(vibe).receiveResult(register, Activity.RESULT_OK, Shadows.shadowOf(browser).getResultIntent());
		assertEquals("carol", text(d, R.id.id_name).getText().toString());
	}
}
