/*
 * Plays audio in a background Android service built around one MediaPlayer. Commands arrive three
 * ways: through the binder stub returned by onBind, through broadcasts sent with
 * SERVICECMD_ACTION, and through start intents handled in onStartCommand. open passes a path to
 * setDataSource, which resets and prepares the player. Once the player is prepared, onPrepared
 * calls play, and the buffering listener pauses or resumes a stream as the download falls behind
 * or runs ahead of the playback position. Track completion and a dead media server are handled by
 * mMediaPlayBackHandler, which repeats the track, moves through the M3UUtils playlist via next and
 * getPlayIndex, or reopens filePath. mDelayStopHandler stops the service after IDLE_DELAY once
 * nothing is playing and no client is bound, and phone call states pause playback and later resume
 * it.
 */
package com.cn.teltario.vibe.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.AttrItem;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.PubMethod;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Handler fields use the no-argument constructor, so they bind to the looper of the thread
 * that constructs the service; the MediaPlayer listeners and the handlers share the flags below
 * without locking.
 */
public class MediaService extends Service {

	/**
	 * createNotification posts under this id and clearNotification cancels it, so both always
	 * address the same status bar entry.
	 */
	private static final int NOTIFICATION_ID = 1943945;
	private boolean  isPlaying = false;    //<-boolean, indicate the mPlayer is playing state.
    private boolean  showNotification = false;  //<-boolean, decide the creation of status bar of notification.
    private boolean  mServiceInUse = false; //<-boolean, decide whether the service is in use.
    private boolean  mIsInitialized = false; //<-used to indicate the initialize of the mediaPlayer.
    /**
     * Set by stop() and by next() at the end of a single MP3 with no repeat, cleared by play(),
     * and read by clients through forceStop().
     */
    private boolean  forceStopped = false; //<-used to tell UI thread this is forceStopped Track
    /**
     * open clears it; play() and the unknown-error path in onError set it; clients read it through
     * isStreamPrepared().
     */
    private boolean  mStreamIsPrepared = false; //<-boolean, indicate if the player is prepared that decide if player was allowed to seek.
    private boolean  mFromUser = true; //<-whether the last pause came from the user rather than from buffering.
    /**
     * While it is true, getCurrentPosition reports the full duration and buffering updates are
     * ignored; play() clears it again.
     */
    private boolean mIsTrackEnd = false; // will record if the mediaplayer will completed.
    private boolean mPlayerPrepared = false; //<-set once the source is prepared; play() waits for it.
	public static final String CMD = "command";	//<-used to cmd the medieservice to execute some command like "PAUSE"
	public static final String PLAYSTATE_CHANGED = "com.cn.teltario.vibeplayer.playstatechanged";
    public static final String METADATA_CHANGED = "com.cn.teltario.vibeplayer.metadatachanged";
    public static final String MEDIAPLAY_ERROR = "com.cn.teltario.vibeplayer.error";
    public static final String STREAMPLAY_START = "com.cn.teltario.vibePlayer.streamplaystart";
	public static final String NEXT_ACTION = "com.cn.teltario.vibeplayer.mediaservicecommand.next";
	public static final String PREVIOUS_ACTION = "com.cn.teltario.vibeplayer.mediaservicecommand.previous";
	public static final String PAUSE_ACTION = "com.cn.teltario.vibeplayer.mediaservicecommand.pause";
	//<-send out a cmd like "pause" to the intent back to the mediaservice.
    public static final String SERVICECMD_ACTION = "com.cn.teltario.vibeplayer.mediaservice.control";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";
    /**
     * Message codes for mMediaPlayBackHandler, which handles both.
     */
    private static final int TRACK_ENDED = 2;
    private static final int SERVICE_DIED = 1;
    /**
     * Idle timeout in milliseconds (60 s) used by gotoIdleState and onUnbind before the service
     * stops itself.
     */
    private final static int IDLE_DELAY = 60 * 1000;
    private MediaPlayer mPlayer;
    private Toast mInitToast;
    private int mPlayPos = 0;
    private int  mRepeatMode = PlayerConstant.RepeatMode.NONE; //<-record the current playing repeat mode
    /**
     * setCurrentMediaType sets it to 1 for an MP3 or to the playlist size for an M3U; while it is
     * -1, next() returns at once and getPlayIndex reports no index.
     */
    private int mPlayListLen = -1; //<-record the play list length , -1 as initializing value.
    /**
     * Compared against PlayerConstant.ContentPlayerType values in next(); any other value makes
     * next() do nothing.
     */
    private int mCurrentMediaType = -1;
    private String filePath = null; //<-record the current playing media file path.
    private ArrayList<Integer> audio_Id = null; //<-record the music id of music playing list.
    private ArrayList<String> audio_Title = null; //<-record the music title of music playing list.
    private ArrayList<String> audio_Artist = null; //<-record the music singer name of music playing list.

	// column list used when create the cursor
    private String[] mCursorCols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
    };
	
	//load the record of the music playing list.
	public void scanMediaInfo()
	{
		// Queries every row of the external audio table, using the columns in mCursorCols with no
		// selection and no sort order.
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
		// With a null cursor or no rows, it shows a dialog and returns, leaving the three lists as
		// they were, which is still null if no scan has succeeded yet.
		if(cur == null || cur.getCount() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\u951f\u89e3\u90e8\u951f\u501f\u5907\u951f\u65a4\u62f7\u9891\u951f\u4fa5\u7877\u62f7\u4e3a\u951f\u79f8\uff4f\u62f7"); 
			builder.setPositiveButton("\u786e\u951f\u65a4\u62f7", null);
			AlertDialog dialog = builder.create();
			dialog.show();
			if (cur != null) {
				cur.close();
			}
			return;
		}
		cur.moveToFirst();
		
		// The lists are created fresh on each successful scan, so a rescan replaces the earlier
		// results instead of appending to them.
		audio_Id = new ArrayList<Integer>();
		audio_Title = new ArrayList<String>();
		audio_Artist = new ArrayList<String>();
		int length = cur.getCount();
		for(int i = 0; i < length; i ++)
		{
			// Indices follow the order of mCursorCols: 0 is _ID, 1 ARTIST, 6 TITLE. Reordering
			// that array changes what is read.
			audio_Id.add(cur.getInt(0));
			audio_Title.add(cur.getString(6));
			audio_Artist.add(cur.getString(1));
			cur.moveToNext();
		}
		cur.close();
	}
	
	// receive the command input to the Mediaservice
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            try {
                // The checks run in order, so the first match wins. NEXT is accepted as either a
                // command extra or an action, while the play/pause toggle is recognised only by
                // its action.
                if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
                        next();
                } else if (CMDPAUSE.equals(cmd)) {
                        pause();
                } else if (CMDPLAY.equals(cmd)) {
                        play();
                } else if (PAUSE_ACTION.equals(action)) {
                	if(isPlaying()) {
                		pause();
                	} else {
                		play();
                	}
                } else if (CMDSTOP.equals(cmd)) {
                    // Stop clears the notification, pauses, rewinds and asks the service to stop;
                    // Android destroys the service only after every bound client has gone.
                    clearNotification();
                	pause();
                    seekTo(0);
                    stopSelf();
                }
            } catch (RemoteException e) {
            	BaseInfo.log(e);
            }
		}
	};
	
	@Override
	public void onCreate(){
		super.onCreate();
		mPlayer = new MediaPlayer();
        // Only scanMediaInfo fills audio_Id, and nothing before this check calls it, so
        // mPlayListLen normally stays -1 until setCurrentMediaType sets it.
        if (audio_Id != null && audio_Id.size() != 0)
		{
			mPlayListLen = audio_Id.size();
		}
        
		// Only SERVICECMD_ACTION is registered, so this receiver acts on the command extra;
		// NEXT_ACTION and PAUSE_ACTION take effect when sent as start intents to onStartCommand.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICECMD_ACTION);

		registerReceiver(mIntentReceiver, filter);
		TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// This call subscribes to call-state changes, and onDestroy unsubscribes with LISTEN_NONE.
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Reopens the last path given to open; the SERVICE_DIED handling uses it to load a track into
	 * the replacement player. Before any open it does nothing.
	 */
	public void openCurrent() {
		if (filePath != null)
		{
			open(filePath);
		}
	}
	
	/*
	 * open a media file
	 */	
	public void open(String path) {
		try {
			if(path != null) {
				// filePath is stored before setDataSource runs, so openCurrent can retry the same
				// path even if preparation fails here. A null path is ignored.
				mStreamIsPrepared = false;
                filePath = path;
				setDataSource(filePath);
			}
		} catch (IllegalArgumentException e) {
			BaseInfo.log(e);
		} catch (IllegalStateException e) {
			BaseInfo.log(e);
		}
	}
	
	public void openCurrentFile(String path, int playerPostion)
	{
		if (path != null)
			open(path);
	}
	
	public void setDataSource(String path) {
		// reset returns the player to the idle state so it can accept a new source. The listeners
		// are attached on every call because the SERVER_DIED path swaps in a new MediaPlayer that
		// has none.
		mPlayer.reset(); //<-reset the player before setting the new data source.
		isPlaying = false;
		mPlayer.setOnPreparedListener(mPreparedListener);
		mPlayer.setOnCompletionListener(mCompletionListener); 
		mPlayer.setOnErrorListener(mErrorListener);
		mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		try {
			if(path.startsWith("content://")) {
				mPlayer.setDataSource(this, Uri.parse(path));
				mPlayer.prepare(); //<-Prepares a mediaPlayer for playback synchronously
				
			} else {
				mPlayer.setDataSource(path);
				mPlayer.prepareAsync(); //<-Prepares the mediaPlayer for playback asynchronously. 
			}
            // Cleared so play() and buffering updates for the new source wait until onPrepared.
            // mFromUser starts true so nothing auto-resumes early.
            mPlayerPrepared = false;
            mFromUser = true;
			// The toast is kept in a field so that onPrepared, the buffering resume and onError
			// can cancel it.
			mInitToast = Toast.makeText(MediaService.this, MediaService.this.getString(R.string.player_initializing), Toast.LENGTH_LONG);
			mInitToast.show();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//<-set audio stream type for this player
		} catch (IllegalArgumentException e) {
			// If any step fails, mIsInitialized is set false, so play() does nothing until a later
			// open succeeds; showNotification is left as it was.
			mIsInitialized = false;
			BaseInfo.log(e);
			return;
		} catch (SecurityException e) {
			mIsInitialized = false;
			BaseInfo.log(e);
			return;
		} catch (IllegalStateException e) {
			mIsInitialized = false;
			isPlaying = false;
			BaseInfo.log(e);
			return;
		} catch (IOException e) {
			mIsInitialized = false;
			isPlaying = false;
			BaseInfo.log(e);
			return;
		}
		// Reached only when no exception was thrown. showNotification makes onUnbind post a status
		// notification for this track.
		mIsInitialized = true;
		showNotification = true;
	}
	
	/*
	 * whether this player is Initialized.
	 */	
	public boolean isInitialized() {
		return mIsInitialized;
	}
	
	/**
	 * Does nothing while the source is still preparing: onPrepared starts it.
	 */
	public void play() throws RemoteException {
		// Both conditions are needed: the source must have been set without error and onPrepared
		// must have run for it.
		if(isInitialized() && mPlayerPrepared) {
			try {
				mPlayer.start(); //<- start or resume playback
			} catch (IllegalStateException e) {
				BaseInfo.log(e);
			}
			mStreamIsPrepared = true;
			if (!isPlaying)
	            isPlaying = true;
			forceStopped = false;
			if (!showNotification) {
	            showNotification = true;
	        }
			// The broadcast is sticky, so a screen that registers later still receives the latest
			// play state.
			notifyChange(PLAYSTATE_CHANGED);
	        mIsTrackEnd = false;
		}
	}
	
	/**
	 * mFromUser is set so the buffering handler will not resume this pause, also one made while
	 * buffering had already paused playback. Otherwise it does nothing when not playing.
	 */
	public void pause() throws RemoteException {
		mFromUser = true;
		if (isPlaying) {
			mPlayer.pause();
			// Starts the idle countdown, so a paused service stops after IDLE_DELAY unless it
			// plays again or a client is bound.
			gotoIdleState();
			isPlaying = false;
			showNotification = false;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}
	
	/**
	 * stop(true) pauses and rewinds but keeps the prepared source, so a later play() resumes from
	 * the start without reopening; forceStopped lets clients tell this apart from an ordinary
	 * pause.
	 */
	public void stop() throws RemoteException {
        stop(true);
        forceStopped = true;
    }
	
    /**
     * When goToIdle is false, an initialized player is stopped and reset, so play() needs a new
     * open first, and the service leaves the foreground but keeps its notification. When it is
     * true, only the pause, rewind and idle countdown happen.
     */
    public void stop(boolean goToIdle) {
        if (mIsInitialized && !goToIdle) {
            mPlayer.stop();
            mPlayer.reset();
            mIsInitialized = false;
        }

        if (goToIdle) {
            mPlayer.pause();
            mPlayer.seekTo(0);
            gotoIdleState();
            isPlaying = false;
            showNotification = false;
            mFromUser = true;
		} else {
            stopForeground(false);
		}
    }
	
	public void prev() {
		// A negative index, meaning no list or no earlier track when repeat is off, leaves
		// playback untouched.
		int pos = getPlayIndex(CMDPREVIOUS);
        if (pos >= 0)
        {
        	String path = M3UUtils.getM3UUtilsInstance().getPlayList().get(pos).getFilePath();
        	M3UUtils.getM3UUtilsInstance().setNowPlayingIndex(pos);
        	try {
        		// The current source is paused and rewound before the new one is opened.
        		// METADATA_CHANGED is sent while the new source may still be preparing, so clients
        		// may not see playback yet.
        		stop();
        		open(path);
				notifyChange(METADATA_CHANGED);
			} catch (RemoteException e) {
				BaseInfo.log(e);
			}
        }
	}
	
	public void next() {
		// -1 means setCurrentMediaType has not been called yet.
		if (mPlayListLen == -1) { //<-the playLists length. -1 as default.
			return;
		}
		if (mCurrentMediaType == PlayerConstant.ContentPlayerType.MP3) {
			// A single MP3 has nothing to advance to. When repeat is off, it ends in a stopped
			// state and the idle countdown starts; any other repeat mode leaves the state
			// unchanged here.
			if (mRepeatMode == PlayerConstant.RepeatMode.NONE) {
				gotoIdleState();
				isPlaying = false;
				showNotification = false;
				forceStopped = true;
				notifyChange(PLAYSTATE_CHANGED);
			}
		} else if(mCurrentMediaType == PlayerConstant.ContentPlayerType.M3U) {
			// Uses the same playlist navigation as prev(). A negative index, which happens at the
			// end of the list when repeat is off, leaves the finished track where it is.
			int pos = getPlayIndex(CMDNEXT);
	        if (pos >= 0)
	        {
	        	String path = M3UUtils.getM3UUtilsInstance().getPlayList().get(pos).getFilePath();
	        	M3UUtils.getM3UUtilsInstance().setNowPlayingIndex(pos);
	        	try {
	        		stop();
	        		open(path);
					notifyChange(METADATA_CHANGED);
				} catch (RemoteException e) {
					BaseInfo.log(e);
				}
	        }
		}
	}
	
	/*
	 * method used to adjust the playindex for playing list. 
	 */
	private int getPlayIndex(final String type) {
		// An empty list, or none set yet (-1), has no index to move to in any mode.
		if (mPlayListLen <= 0) {
			return -1;
		}
		// The position is read from M3UUtils, so it stays in step with setNowPlayingIndex calls
		// made by prev() and next().
		int nowPlayIndex = M3UUtils.getM3UUtilsInstance().getNowPlayingIndex();
		switch(mRepeatMode) {
		// For a list of 5 with the current index 4, next gives 5, which is at least 5, so the
		// result is -1; from index 0, previous gives -1, so the result is -1.
		case PlayerConstant.RepeatMode.NONE:
			if(CMDNEXT.equals(type)) {
				return ++nowPlayIndex >= mPlayListLen ? -1 : nowPlayIndex;
			} else if (CMDPREVIOUS.equals(type)) {
				return --nowPlayIndex < 0 ? -1 : nowPlayIndex; 
			}
			break;
		// For a list of 5, next from 4 wraps to 0 and previous from 0 wraps to 4; every other
		// index moves by one.
		case PlayerConstant.RepeatMode.REPEATALL: {
			if(CMDNEXT.equals(type)) {
				return ++nowPlayIndex == mPlayListLen ? 0 : nowPlayIndex;
			} else if (CMDPREVIOUS.equals(type)) {
				return --nowPlayIndex < 0 ? mPlayListLen - 1 : nowPlayIndex;  
			}
			break;
		}
		// The result is a uniform pick from 0 to mPlayListLen - 1, which can be the track already
		// playing; previous and next behave the same.
		case PlayerConstant.RepeatMode.SHUFFLE:
			return new Random().nextInt(mPlayListLen);
		// REPEATONE and unknown modes end up here and return -1; REPEATONE is handled in the
		// TRACK_ENDED case, which replays without calling this method.
		default:
			break;
		}
		return -1;
	}

	/*
	 * enter the idle state and delay stopping the service.
	 */
	public void gotoIdleState() {
		// Removing pending messages restarts the countdown, so each pause pushes the automatic
		// stop back by a full IDLE_DELAY.
		mDelayStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayStopHandler.obtainMessage();
        mDelayStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}
	
	public void doAutoShuffleUpdate(final int lengthPlayItem) {
		// lengthPlayItem must be positive, because Random.nextInt throws IllegalArgumentException
		// for zero or a negative bound.
		mPlayPos = new Random().nextInt(lengthPlayItem);
	}

	/*
	 * get the duration of the current track.
	 */
	public int getDuration() throws RemoteException {
		return mPlayer.getDuration();
	}
	
	/*
	 *get the current playing track's position
	 */
	public int getCurrentPosition() throws RemoteException {
		// After completion, the duration is returned so that a progress display shows the end of
		// the track instead of a position the player may have reset.
		if (mIsTrackEnd)
		{
			return mPlayer.getDuration();
		}
		return mPlayer.getCurrentPosition();
	}
	
	// seek the position of media 
	public void seekTo(long position) throws RemoteException {
        // The cast keeps only the low 32 bits, so a position beyond Integer.MAX_VALUE milliseconds
        // does not reach the player intact.
        mPlayer.seekTo((int) position);
	}

	//setter, to set the repeat mode 
	public void setRepeatMode(final int mode) {
	    // No validation is done. The mode takes effect at the next completion or navigation, and
	    // values getPlayIndex does not know make it return -1.
	    mRepeatMode = mode;
	}
	
	//getter, get the repeat mode.
	public int getRepeatMode() {
		return mRepeatMode;
	}
	
	public void notifyChange(final String what) {
		// The intent carries only the action, with no extras, so receivers read the new state back
		// through the binder getters.
		sendStickyBroadcast(new Intent(what));
	}
	public boolean setLoop(boolean loop) throws RemoteException {
		return loop;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	//setter, to set the current playing media type.
	public void setCurrentMediaType(final int mediaType) {
		mCurrentMediaType = mediaType;
		// An M3U takes the playlist size at the moment of this call, so a list that changes later
		// is not reflected until this method is called again. Other types leave mPlayListLen
		// unchanged.
		if (mCurrentMediaType == PlayerConstant.ContentPlayerType.MP3) {
			mPlayListLen = 1;
		} else if (mCurrentMediaType == PlayerConstant.ContentPlayerType.M3U) {
			mPlayListLen = M3UUtils.getM3UUtilsInstance().getPlayList().size();
		}
	}
	
	//getter, to get the current playing media type.
	public int getCurrentMediaType() {
		return mCurrentMediaType;
	}
	
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener(){
		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				// The flag is set before calling play(), because play() does nothing until it is
				// true. Playback starts only if nothing is already playing.
				mPlayerPrepared = true;
				if (!isPlaying()) {
					play();
					mInitToast.cancel();
					notifyChange(STREAMPLAY_START);
				}
			} catch (RemoteException e) {
				BaseInfo.log(e);
			}
		}
	};
	
	MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener(){

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Updates are ignored when percent is negative, after the track has ended, at 100
			// percent while playing, and before the source is prepared.
			if (percent >= 0 && !mIsTrackEnd && !(percent == 100 && isPlaying()) && mPlayerPrepared) {
				// The playback position as a percentage of the duration. For example, with 40
				// percent buffered and playpercent at 25, a pause caused by buffering is resumed;
				// with 20 percent buffered and playpercent at 25 while playing, playback pauses.
				int playpercent = MusicUtils.makeTimePercent(mp.getCurrentPosition(), mp.getDuration());
				// At least 3 percent must be buffered before playback resumes, and it resumes only
				// if the last pause came from buffering (mFromUser false).
				if (percent >= 3 && percent > playpercent) {
					try {
						if (!isPlaying() && !mFromUser) {
							play();
							mInitToast.cancel();
							notifyChange(STREAMPLAY_START);
						}
					} catch (RemoteException e) {
						BaseInfo.log(e);
					}
				} else if (percent <= playpercent && percent != 100 && isPlaying()){
					Toast.makeText(MediaService.this, MediaService.this.getString(R.string.player_buffering) + String.valueOf(percent) + "%", Toast.LENGTH_LONG).show();
					mp.pause();
					isPlaying = false;
					mFromUser = false;
					notifyChange(PLAYSTATE_CHANGED);
				}
			}
		}
	};
	
	
    
	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The handler later decides whether to repeat or advance. The flag makes
            // getCurrentPosition report the duration until play() clears it.
            mMediaPlayBackHandler.sendEmptyMessage(TRACK_ENDED);
            mIsTrackEnd = true;
        }
    };
    
	MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false lets MediaPlayer go on to call the completion listener, so an
			// unknown error, or any code other than SERVER_DIED, then goes through the TRACK_ENDED
			// handling.
			boolean iserror = true;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				// Marking the player uninitialized stops play() from touching it. MEDIAPLAY_ERROR
				// lets screens show the failure, and mStreamIsPrepared is set so clients stop
				// waiting on preparation.
				mIsInitialized = false;
				mInitToast.cancel();
				Toast.makeText(MediaService.this, R.string.playMessage, Toast.LENGTH_SHORT).show();
				mStreamIsPrepared = true;
				isPlaying = false;
				showNotification = false;
				notifyChange(MEDIAPLAY_ERROR);
				iserror = false;
				break;
			default:
				iserror = false;
				break;
			// A dead media server leaves the old player unusable, so it is replaced. After 2000 ms
			// SERVICE_DIED reopens a track. Listeners are attached again by setDataSource, and
			// returning true here suppresses the completion callback.
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				mIsInitialized = false;
				mPlayer.release();
				mPlayer = new MediaPlayer();
				mPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);
                Message msg = mMediaPlayBackHandler.obtainMessage(SERVICE_DIED);
                mMediaPlayBackHandler.sendMessageDelayed(msg, 2000);
				break;
			}
			return iserror;
		}
	};
	
	/**
	 * gotoIdleState and onUnbind post its messages after IDLE_DELAY. A pending TRACK_ENDED counts
	 * as activity because handling it may start the next track.
	 */
	private Handler mDelayStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check again to make sure nothing is playing right now
            if (isPlaying() || mServiceInUse
                    || mMediaPlayBackHandler.hasMessages(TRACK_ENDED)) {
                return;
            }
            stopSelf();
        }
    };
    
    private Handler mMediaPlayBackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRACK_ENDED:
                    // REPEATONE rewinds the same prepared source and plays it again; all other
                    // modes go through next().
                    if (mRepeatMode == PlayerConstant.RepeatMode.REPEATONE) {
                        try {
							seekTo(0);
							play();
						} catch (RemoteException e) {
							BaseInfo.log(e);
						} 
                    } else {
                        next();
                    }
                    break;
                case SERVICE_DIED:
                	// onError does not clear isPlaying for a dead server, so this still reflects
                	// the state before the failure: playback moves on with next(), otherwise the
                	// last path is loaded into the new player.
                	if (isPlaying) {
                		next();
                	} else {
                		openCurrent();
                	}
                	break;
                default:
                    break;
            }
        }
    };
	
    /**
     * The flag is ORed in, so ringing and then answering keeps it true even though the pause at
     * ringing already cleared isPlaying. When the call ends, play() runs once and the flag is
     * reset.
     */
    private boolean mResumeAfterCall = false;
	
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = am.getStreamVolume(AudioManager.STREAM_RING);
                // A silent ringer, with the ring volume at 0, does not interrupt playback; an
                // answered call always pauses it.
                if (ringvolume > 0) {
                    mResumeAfterCall = isPlaying() || mResumeAfterCall;
                    try {
						pause();
					} catch (RemoteException e) {
						BaseInfo.log(e);
					}
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // pause the music while a conversation is in progress
                mResumeAfterCall = isPlaying() || mResumeAfterCall;
                try {
					pause();
				} catch (RemoteException e) {
					BaseInfo.log(e);
				}
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // start playing again
                if (mResumeAfterCall) {
                    // resume playback only if music was playing
                    // when the call was answered
                    try {
						play();
					} catch (RemoteException e) {
						BaseInfo.log(e);
					}
                    mResumeAfterCall = false;
                }
            }
        }
	};
	
	/**
	 * Returns the last path given to open, even if preparing that path failed.
	 */
	public String getpath() {
		return filePath;
	}
	
	public boolean forceStop()
	{
		return forceStopped;
	}
	/**
	 * These are filled in onStartCommand from VibePlaybackActivity.getItem(). They are not reset,
	 * so a field the new item lacks keeps the previous item's value.
	 */
	private ItemAll mCurrentItem;
	private String mItemTitle;
	private String mAlbumName;
	private String mSingerName;
	private String mAlbumDate;
	private String mAlbumImageUrl;
	public String getTitle() {
		return mItemTitle;
	}
	
	public String getAlbumName() {
		return mAlbumName;
	}
	
	public String getSingerName() {
		return  mSingerName;
	}
	
	public String getDate() {
		return mAlbumDate;
	}
	
	public String getImageUrl() {
		return mAlbumImageUrl;
	}
	
	public boolean isStreamPrepared() {
		return mStreamIsPrepared;
	}
	
	/**
	 * Posting with NOTIFICATION_ID replaces any earlier notification. Tapping it opens the
	 * playerview action in a new task, and dismissing it sends the close broadcast built by
	 * PubMethod.
	 */
	public void createNotification() {
		Notification status = null;

		if (null != mItemTitle) {
			status = new Notification(R.drawable.asus_ep_vibe1, mItemTitle,
					System.currentTimeMillis());
		} else {
			status = new Notification();
		}
		Intent it = new Intent("com.cn.teltario.vibe.playerview").addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pt = PendingIntent.getActivity(this, 0, it, 0);
		status.setLatestEventInfo(this, null == mItemTitle ? "" : mItemTitle,
				null, pt);
		status.deleteIntent = PendingIntent.getBroadcast(this, 0, PubMethod.getMusicPlayerCloseIntent(), 0);
		getNotificationManager().notify(NOTIFICATION_ID, status);
	}
	
	private void clearNotification() {
		getNotificationManager().cancel(NOTIFICATION_ID);
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Metadata is refreshed on every start command, before any command in the intent is run.
		ItemAll item = VibePlaybackActivity.getItem();
		if (null != item) {
			mCurrentItem = item;
			mItemTitle = mCurrentItem.getContentname();
			List<AttrItem> attritemList = mCurrentItem.getAttrItemList();
			if (attritemList != null) {
				int length = attritemList.size();
				for (int i = 0; i < length; i++) {
					String attrName = attritemList.get(i).getAttrname();
					String attrValue = attritemList.get(i).getAttrvalue();
					// An attribute counts only if its name is not blank and its trimmed value is
					// not empty. Index 1 gives the album, 2 the singer and 4 the date; other
					// indexes are ignored.
					if (attrName != null && attrName.trim().length() != 0 && attrValue != null) {
						attrValue = attrValue.trim(); 
						if (attrValue.length() == 0) {
							continue;
						} else {
							if (attritemList.get(i).getIndex() == 1) {
								mAlbumName = attrValue;
							} else if (attritemList.get(i).getIndex() == 2) {
								mSingerName = attrValue;
							} else if (attritemList.get(i).getIndex() == 4) {
								mAlbumDate = attrValue;
							}
						}
					}
				}
			}
			mAlbumImageUrl = mCurrentItem.getCoverpicuri_big();
		}
		
		try {
			if (null != intent) {
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");
				if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
					next();
				} else if (CMDPAUSE.equals(cmd)) {
					pause();
				} else if (CMDPLAY.equals(cmd)) {
					play();
				} else if (PAUSE_ACTION.equals(action)) {
					if (isPlaying()) {
						pause();
					} else {
						play();
					}
				} else if (CMDSTOP.equals(cmd)) {
					// Unlike the receiver's stop branch, this one leaves the notification in
					// place.
					pause();
					seekTo(0);
					stopSelf();
				}
			}
		} catch (RemoteException e) {
			BaseInfo.log(e);
		}
		// After the system restarts the service, intent may be null, which the check above allows.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding cancels a pending idle stop. Each bind returns a new stub that holds the service
		// only through a weak reference.
		mDelayStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		return new ServiceStub(this);
	}
	
	@Override
	public void onRebind(Intent intent) {
		mDelayStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		// A client is bound again, so the status notification posted at unbind is removed.
		clearNotification();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		// While playing, or with a notification pending, the service stays alive and posts its
		// notification. With no list and no completion pending, it stops at once; otherwise the
		// idle countdown starts.
		if(isPlaying() || showNotification) {
			createNotification();
		} else if (mPlayListLen <= 0 && !mMediaPlayBackHandler.hasMessages(TRACK_ENDED)) {
            stopSelf();
        } else {
            Message msg = mDelayStopHandler.obtainMessage();
            mDelayStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        }
		// Returning true makes Android call onRebind, not onBind, when a client binds again.
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Pending messages on both handlers are removed here, so no queued TRACK_ENDED,
		// SERVICE_DIED or idle-stop message runs against the released player.
		mPlayer.release();
		mPlayer = null;
		mDelayStopHandler.removeCallbacksAndMessages(null);
		mMediaPlayBackHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mIntentReceiver);
		TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	/**
	 * The stub forwards each call to the service through the weak reference, so a binder still
	 * held by a client does not keep the service object alive.
	 */
	static class ServiceStub extends IMediaService.Stub {
		WeakReference<MediaService> mService;
		
		ServiceStub(MediaService service) {
			mService = new WeakReference<MediaService>(service);
		}

		public void play() throws RemoteException {
			mService.get().play();
		}

		public void pause() throws RemoteException {
			mService.get().pause();
		}
		
		public void stop() throws RemoteException {
			mService.get().stop();
		}
		
		public int getDuration() throws RemoteException {
			return mService.get().getDuration();
		}

		public int getCurrentPosition() throws RemoteException {
			return mService.get().getCurrentPosition();
		}

		public void seekTo(long msec) throws RemoteException {
			mService.get().seekTo(msec);
		}

		public boolean setLoop(boolean loop) throws RemoteException {
			return mService.get().setLoop(loop);
		}
		
		public void open(String path) throws RemoteException {
			mService.get().open(path);
		}
		
		public void next() throws RemoteException {
			mService.get().next();
		}
		
		public boolean isPlaying() throws RemoteException {
			return mService.get().isPlaying();
		}
		
		public void setRepeatMode(int repeatmode) throws RemoteException {
			mService.get().setRepeatMode(repeatmode);
		}
		
		public int getRepeatMode() throws RemoteException {
			return mService.get().getRepeatMode();
		}
		
		public void prev() throws RemoteException {
			mService.get().prev();
		}
		
		public void openCurrentFile(String path, int playerPostion) throws RemoteException{
			mService.get().openCurrentFile(path, playerPostion);
		}
		
		public void setCurrentMediaType(int currentMediaType) throws RemoteException{
			mService.get().setCurrentMediaType(currentMediaType);
		}
		
		public int getCurrentMediaType() throws RemoteException{
			return mService.get().getCurrentMediaType();
		}
		
		public String getpath() {
			return mService.get().getpath();
		}
		
		public boolean forceStop() {
			return mService.get().forceStop();
		}
		
		public String getTitle() throws RemoteException {
			return mService.get().getTitle();
		}
		
		public String getAlbumName() throws RemoteException {
			return mService.get().getAlbumName();
		}
		
		public String getSingerName() throws RemoteException {
			return mService.get().getSingerName();
		}
		
		public String getDate() throws RemoteException {
			return mService.get().getDate();
		}
		
		public String getImageUrl() throws RemoteException {
			return mService.get().getImageUrl();
		}
		
		public boolean isStreamPrepared() throws RemoteException{
			return mService.get().isStreamPrepared();
		}
		
		public boolean isInitialized() throws RemoteException{
			return mService.get().isInitialized();
		}
	}
}
