/*
 * Starts the app through the host's Launcher and checks that Initial binds exactly one service
 * and, on a device of another maker, shows a warning dialog with the manufacturer text whose
 * positive button finishes Initial.
 */
package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cn.teltario.vibe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import host.Launcher;

/** J1: the launcher starts Initial, which binds the account service and keeps the maker check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void otherMakerGetsTheWarningWhoseButtonFinishes() throws Exception {
		Activity activity = Launcher.launch();
		assertTrue(activity instanceof Initial);
		assertEquals(1, Shadows.shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.manufacturer),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so that anything the click posted has run before isFinishing is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
