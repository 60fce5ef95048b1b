package com.cn.teltario.vibe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.net.BaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.StubServers;

/** J2: initialisation against the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitialTest {
	@Before
	public void start() throws Exception {
		StubServers.start();
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	@Test
	public void initialisationGoesOnToTheLicence() throws Exception {
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		assertTrue(BaseInfo.getInstance().isInitialOk());
		Intent next = Shadows.shadowOf(initial).getNextStartedActivity();
		assertEquals(Eula.class.getName(), next.getComponent().getClassName());
	}
}
