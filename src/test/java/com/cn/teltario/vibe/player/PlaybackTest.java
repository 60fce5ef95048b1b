/*
 * Exercises VibePlaybackActivity together with MediaService under Robolectric: play, pause, seek,
 * mute, the notification kept after the player closes, and the repeat modes over an M3U list.
 * start connects a hand-built MediaService to bindService, makes every media source a 180 second
 * track, and keeps the most recently created MediaPlayer in player. open builds the activity,
 * gives the service the intent the activity started, then advances the looper 250 ms, past the 200
 * ms delay, so the first track opens. track reads the current file name from the service's path.
 */
package com.cn.teltario.vibe.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.teltario.vibe.Flow;
import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.activity.DetailActivity;
import com.cn.teltario.vibe.activity.Initial;
import com.cn.teltario.vibe.net.data.ItemAll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.StubServers;

/** J13: the music player with MediaService, as playItem starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	private ServiceController<MediaService> service;
	private MediaPlayer player;

	@Before
	public void start() throws Exception {
		StubServers.start();
		final Initial initial = Flow.initial(new Intent(Intent.ACTION_MAIN));
		Flow.waitFor(() -> initial.isFinishing());
		while (Shadows.shadowOf(initial).getNextStartedActivity() != null);
		app = RuntimeEnvironment.getApplication();
		// The device's sound: every source is a three minute track, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Each new MediaPlayer replaces the field, so player always holds the one created last,
		// which the tests check for playing or END.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
		// Android's part: it creates MediaService and hands its binder to whoever binds it.
		service = Robolectric.buildService(MediaService.class).create();
		// Binding MediaService anywhere in the app now returns this service's binder, so the
		// activity and the test both talk to the same instance.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaService.class), service.get().onBind(new Intent()));
	}

	@After
	public void stop() {
		StubServers.stop();
	}

	/** Starts the player and lets it bind and open its first track (after its 200 ms delay). */
	private ActivityController<VibePlaybackActivity> open(Intent intent) {
		ActivityController<VibePlaybackActivity> c = Robolectric.buildActivity(VibePlaybackActivity.class, intent).setup();
		// The activity's startService call is only recorded; passing its intent to startCommand
		// runs it on the service built in start.
		service.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 1);
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		return c;
	}

	private void click(VibePlaybackActivity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTryTrackPlaysPausesSeeksMutesAndStaysInANotification() throws Exception {
		ItemAll item = new ItemAll();
		item.setMaincategoryid("music");
		item.setSpid("10450");
		item.setSpcontentid("m1");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("item", item)).setup().get();
		final View tvTry = detail.findViewById(R.id.tvtry);
		Flow.waitFor(() -> tvTry.isEnabled() && tvTry.getVisibility() == View.VISIBLE);
		tvTry.performClick();
		// A device on which the item's title and name take turns as a marquee.
		ShadowBuild.setModel("A66");
		ActivityController<VibePlaybackActivity> c = open(Shadows.shadowOf(detail).getNextStartedActivity());
		VibePlaybackActivity a = c.get();
		MediaService s = service.get();
		// The try button plays the item's preview URL, and 180000 ms is displayed as 3:00.
		assertEquals("http://content.vendor.example/media/m1/preview", s.getpath());
		assertTrue(s.isPlaying());
		assertEquals("3:00", ((TextView) a.findViewById(R.id.player_album_seek_time)).getText().toString());

		click(a, R.id.player_mp3_play_pause_btn);
		assertFalse(s.isPlaying());
		click(a, R.id.player_mp3_play_pause_btn);
		assertTrue(s.isPlaying());
		SeekBar bar = (SeekBar) a.findViewById(R.id.player_albums_seekbar);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		ShadowLooper.idleMainLooper();
		// A single DPAD_RIGHT key press is expected to move playback to 9 seconds, displayed as
		// 0:09.
		assertEquals(9, s.getCurrentPosition() / 1000);
		assertEquals("0:09", ((TextView) a.findViewById(R.id.player_album_currnt_time)).getText().toString());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Mute sets the music stream to 0, and a second press restores the volume read just
		// before.
		click(a, R.id.player_sound_no_btn);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(a, R.id.player_sound_no_btn);
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Another client opens a track through the binder while this one plays: the new one plays.
		IMediaService.Stub.asInterface(s.onBind(new Intent())).open("http://content.vendor.example/media/m1/preview");
		ShadowLooper.idleMainLooper();
		// After the binder's open, both the shadow player and the service must report playing.
		assertTrue(player.isPlaying() && s.isPlaying());

		TextView title = (TextView) a.findViewById(R.id.player_album_title);
		TextView name = (TextView) a.findViewById(R.id.player_album_name);
		// After 18 seconds on this model, focus has passed from the title to the name.
		ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
		assertTrue(name.isFocusable() && !title.isFocusable());
		click(a, R.id.player_back_to_vibe_btn);
		assertEquals("music", Shadows.shadowOf(a).getNextStartedActivity().getStringExtra("external_main_categoty_id"));
		assertTrue(a.isFinishing());
		// The activity is torn down, and another 18 seconds must not give focus back to the title.
		c.pause().stop().destroy();
		// The closed player's marquee has stopped.
		ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
		assertFalse(title.isFocusable());
		// Android tells the service when its last client has gone.
		service.get().onUnbind(new Intent());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the track's title, its content intent must resolve back
		// to the player activity, and playback continues after the last client unbinds.
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Morning Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent reopen = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VibePlaybackActivity.class.getName(),
				app.getPackageManager().resolveActivity(reopen, 0).activityInfo.name);
		assertTrue(s.isPlaying());
		// Android stops the service (stopService) while it plays: its player is released.
		service.destroy();
		// Destroying the service must release the player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
	}

	private String track() {
		return new File(service.get().getpath()).getName();
	}

	@Test
	public void theRepeatModesTakeTurnsAndOrderTheTracks() throws Exception {
		File dir = Files.createTempDirectory("album").toFile();
		// Each mp3 file holds its own name as its bytes; only the list order a, b, c matters.
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "list.m3u" }) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write((name.endsWith(".m3u") ? "#EXTM3U\na.mp3\nb.mp3\nc.mp3\n" : name).getBytes("UTF-8"));
			out.close();
		}
		Intent intent = new Intent(app, VibePlaybackActivity.class)
				.putExtra(PlayerConstant.CONTENT_PLAYER_TYPE, PlayerConstant.ContentPlayerType.M3U)
				.putExtra(PlayerConstant.CONTENT_PLAYER_URL, new File(dir, "list.m3u").getPath());
		VibePlaybackActivity a = open(intent).get();
		assertEquals("a.mp3", track());
		click(a, R.id.player_m3u_play_next_btn);
		click(a, R.id.player_m3u_play_next_btn);
		assertEquals("c.mp3", track());
		// With no repeat mode, next on the last track stays on c, and previous moves back to b.
		click(a, R.id.player_m3u_play_next_btn);
		assertEquals("c.mp3", track());
		click(a, R.id.player_m3u_play_preview_btn);
		assertEquals("b.mp3", track());

		// Each press of the control button advances the mode in this order, ending back at NONE.
		int[] order = { PlayerConstant.RepeatMode.SHUFFLE, PlayerConstant.RepeatMode.REPEATALL,
				PlayerConstant.RepeatMode.REPEATONE, PlayerConstant.RepeatMode.NONE };
		for (int mode : order) {
			click(a, R.id.player_albums_control_btn);
			assertEquals(mode, service.get().getRepeatMode());
			if (mode == PlayerConstant.RepeatMode.SHUFFLE) {
				click(a, R.id.player_m3u_play_next_btn);
				assertTrue(track().matches("[abc]\\.mp3"));
			} else if (mode == PlayerConstant.RepeatMode.REPEATALL) {
				ListView list = (ListView) a.findViewById(R.id.player_listview);
				// Clicking row 2 plays c. In REPEATALL, next wraps from c to a, and previous wraps
				// from a back to c.
				list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
				ShadowLooper.idleMainLooper();
				assertEquals("c.mp3", track());
				click(a, R.id.player_m3u_play_next_btn);
				assertEquals("a.mp3", track());
				click(a, R.id.player_m3u_play_preview_btn);
				assertEquals("c.mp3", track());
			} else if (mode == PlayerConstant.RepeatMode.REPEATONE) {
				// In REPEATONE, a finished track starts again instead of moving on.
				Shadows.shadowOf(player).invokeCompletionListener();
				ShadowLooper.idleMainLooper();
				assertEquals("c.mp3", track());
				assertTrue(service.get().isPlaying());
			}
		}
		// Stop rewinds to position 0, and play then starts again.
		click(a, R.id.player_m3u_stop_btn);
		assertFalse(service.get().isPlaying());
		assertEquals(0, service.get().getCurrentPosition());
		click(a, R.id.player_m3u_play_pause_btn);
		assertTrue(service.get().isPlaying());
		// Play pressed while the previous track still prepares: it plays once prepared.
		a.findViewById(R.id.player_m3u_play_preview_btn).performClick();
		click(a, R.id.player_m3u_play_pause_btn);
		assertEquals("b.mp3", track());
		assertTrue(player.isPlaying() && service.get().isPlaying());
	}

	@Test
	public void anEmptyPlaylistMovesNowhereInAnyRepeatMode() throws Exception {
		File list = File.createTempFile("empty", ".m3u");
		Files.write(list.toPath(), "#EXTM3U\n".getBytes("UTF-8"));
		// An M3U holding only its header line produces an empty list.
		VibePlaybackActivity a = open(new Intent(app, VibePlaybackActivity.class)
				.putExtra(PlayerConstant.CONTENT_PLAYER_TYPE, PlayerConstant.ContentPlayerType.M3U)
				.putExtra(PlayerConstant.CONTENT_PLAYER_URL, list.getPath())).get();
		for (int mode : new int[] { PlayerConstant.RepeatMode.SHUFFLE, PlayerConstant.RepeatMode.REPEATALL }) {
			click(a, R.id.player_albums_control_btn);
			assertEquals(mode, service.get().getRepeatMode());
			click(a, R.id.player_m3u_play_next_btn);
			click(a, R.id.player_m3u_play_preview_btn);
			// Next and previous on an empty list never set a path, in either mode.
			assertNull(service.get().getpath());
		}
	}
}
