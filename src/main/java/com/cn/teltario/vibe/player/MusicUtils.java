/*
 * Binds a client activity to MediaService and formats playback time for display. bindToService
 * starts the service before binding it, and wraps the context and connection in a ServiceToken.
 * unbindFromService hands that token back to undo the same binding. The two time helpers are pure
 * functions for the time label and the progress bar.
 */
package com.cn.teltario.vibe.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Locale;

/**
 * Binding to MediaService for the player screen, and the time texts it shows.
 */
public class MusicUtils {

	/**
	 * Returned by bindToService and handed back to unbindFromService.
	 */
	public static class ServiceToken {
		/**
		 * Kept so that unbinding happens on the same context that did the binding.
		 */
		private final Context mContext;
		private final ServiceConnection mConnection;

		ServiceToken(Context context, ServiceConnection connection) {
			mContext = context;
			mConnection = connection;
		}
	}

	/**
	 * Starts MediaService, so it outlives its clients, and binds it. Returns null when it cannot be
	 * bound.
	 */
	public static ServiceToken bindToService(Activity activity, ServiceConnection connection) {
		Intent intent = new Intent(activity, MediaService.class);
		activity.startService(intent);
		// Flags 0 means the bind does not create the service itself, so it relies on the
		// startService call just above.
		if (activity.bindService(intent, connection, 0)) {
			return new ServiceToken(activity, connection);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token != null) {
			token.mContext.unbindService(token.mConnection);
		}
	}

	/**
	 * Seconds as m:ss, for example 75 gives "1:15".
	 */
	public static String makeTimeString(long secs) {
		// Minutes are not wrapped into hours: 3725 seconds gives "62:05".
		return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
	}

	/**
	 * Position as a share of duration, from 0 to 100; 0 while the duration is unknown.
	 */
	public static int makeTimePercent(int position, int duration) {
		if (duration <= 0 || position <= 0) {
			return 0;
		}
		// The long cast keeps position * 100 from overflowing an int. For example, position 90000
		// of duration 180000 gives 50, and a position past the duration is capped at 100.
		return (int) Math.min(100, (long) position * 100 / duration);
	}
}
