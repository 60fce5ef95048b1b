/*
 * Runs a player screen that drives a bound media service for either a single MP3 stream or an M3U
 * playlist. onStart binds to the service, and 200 ms after the connection startPlayback opens the
 * intent's URI or the playlist's first entry, unless the service already holds that source. A
 * broadcast receiver for the service's status actions and the self-rescheduling REFRESH loop on
 * mHandler keep the time labels, the seek bar and the play buttons in step, with refreshNow
 * returning the delay until the next tick. Album text and cover come from the static mItem,
 * through AsyncLoader. Playlist state (parsed list, now-playing index, recorded M3U path, list
 * visibility) lives in the shared M3UUtils singleton, and every volume change goes through the
 * VolumeControl singleton.
 */
package com.cn.teltario.vibe.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.backup.BackUp;
import com.cn.teltario.vibe.control.NetworkStateChangeReceiver;
import com.cn.teltario.vibe.control.VibeInterface;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.data.AttrItem;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.AsyncLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VibePlaybackActivity extends Activity implements View.OnClickListener {

    public static String VIBEPLAYER_ACTION = "com.cn.teltario.vibe_PLAYER_VIEW";
    // local variable
    private Context context;

    // handler Message constant
    private static final int REFRESH = 1;
    /**
     * mHandler finishes the activity on QUIT, which onStart sends when binding to the service
     * returns no token.
     */
    private static final int QUIT = 2;
    private static final int GET_ALBUM_ART = 3;
    private static final int ALBUM_ART_DECODED = 4;

    // Network switching monitor
    private NetworkStateChangeReceiver mNetworkReceiver;

    // UI component.
    private FrameLayout mPlayerFrameLayout;
    // while playing mp3, MP3 layout to show
    private LinearLayout mMp3ControlLinearLayout;
    // while playing M3u file, M3U layout to show
    private LinearLayout mM3UControlLinearLayout;
    
    private ImageView mAlbumsImage;
    private TextView mAlbums_title;
    private TextView mAlbums_name;
    private TextView mAlbums_singer;
    private TextView mAlbums_time;
    private ImageView mAlbumsImage_default;

    // Volume seekbar
    private SeekBar mVolumeSeekBar;
    // normal MP3 seekBar
    private SeekBar mAlbumsSeekBar;

    private ImageButton mRepeatModeBtn;
    private ListView mNowPlayingListView;
    private PlayListAdapter mPlayListAdapter;
    private List<ListViewItemHolder> mNowPlayingViewList;
    private TextView mCurrentPlaytime;

    private TextView mTotaltime;
    private FrameLayout mPlayListLayout;

    // the mute button
    private ImageButton sound_no;

    // to show playing music time.
    private boolean paused;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch on the album seek bar. While it is
     * set, mPosOverride keeps its value, so refreshNow shows the dragged position instead of the
     * service's.
     */
    public boolean mFromTouch;
    /**
     * Track length, treated as milliseconds. It is read only in updateTrackInfo, once the service
     * reports an initialized stream, and both the seek mapping and the progress calculation divide
     * by it or multiply with it.
     */
    private long mDuration;
    /**
     * -1 means no override. A value of zero or more is shown by refreshNow in place of the
     * service's current position.
     */
    private long mPosOverride = -1;

    // for play mp3 play or pause button.
    private ImageButton mp3_play;
    private ImageButton mp3_stop;
    private ImageButton m3u_play;

    private WebView mWebView;
    /**
     * Path last opened through the service, or read back from it after connecting.
     */
    private String mPlayUrl = null;
    private String mM3UFilePath = null;
    /**
     * -1 until set from the intent or saved state. When still -1, init takes the type from the
     * service instead of pushing it.
     */
    private int mType = -1;
    /**
     * Static, so the value outlives this instance and is shared with any later one, including one
     * started with no item extra.
     */
    private static ItemAll mItem;
    // true while the web view is shown
    private boolean mIsWebView = false;

    /**
     * Null while unbound. It is set in onServiceConnected and cleared in onStop and
     * onServiceDisconnected, so callers outside the connection path check it first.
     */
    private IMediaService mediaService;
    /**
     * Token from bindToService in onStart, handed back to unbindFromService in onStop.
     */
    private MusicUtils.ServiceToken mToken;

    /**
     * Shared singleton holding the playlist, so its state carries across activity instances.
     */
    private M3UUtils mM3UUtilsInstance = M3UUtils.getM3UUtilsInstance();

    /**
     * Milliseconds between swaps of the focused label in mMarqueeHandler.
     */
    private int mMarqueeDelayTime = 18000;

    /**
     * Codes for volumeHandler only. They share values with REFRESH and QUIT but go to a different
     * handler, so they do not collide.
     */
    private static final int VOLUME_DOWN = 1;
    private static final int VOLUME_UP = 2;
    /**
     * Repeat interval in ms for a held volume button.
     */
    private static final int DELAY_TIME = 100;

    /**
     * elapsedRealtime of the last seek sent to the service. Zero at touch start makes the first
     * drag event always pass the 250 ms check.
     */
    public long mLastSeekEventTime = 0;

    /**
     * fromUser is not checked, so a programmatic setProgress on the volume bar also reaches
     * setVolume and the mute icon.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            VolumeControl.getVolumeControlInstance().setVolume(progress);
            setMuteBtnBg(sound_no, progress);
        }
    };

    /**
     * Maps the album seek bar, whose range is 0..1000, to positions in the track, limiting how
     * often seeks are sent to the service.
     */
    private SeekBar.OnSeekBarChangeListener mAlbumSeekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }

        // Progress set by refreshNow arrives with fromuser false and is ignored here, so the
        // refresh loop never causes a seek.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || (mediaService == null)) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Sends at most one seek per 250 ms. For example, drag events at t, t+100 and t+300 ms
            // seek on the first and third only.
            if ((now - mLastSeekEventTime) > 250) {
                try {
                    mLastSeekEventTime = now;
                    // Progress is per-mille of the duration. For example, mDuration 240000 and
                    // progress 250 give 240000 * 250 / 1000 = 60000.
                    mPosOverride = mDuration * progress / 1000;
                    mediaService.seekTo(mPosOverride);
                } catch (RemoteException e) {
                    BaseInfo.log(e);
                }
                // A user change outside a touch drag, such as a key step, refreshes at once and
                // then drops the override, so later ticks read the service again.
                if (!mFromTouch) {
                    refreshNow();
                    mPosOverride = -1;
                }
            }
        }

        // Clearing the override hands the displayed position back to the service on the next
        // refresh.
        public void onStopTrackingTouch(SeekBar bar) {
            mPosOverride = -1;
            mFromTouch = false;
        }

    };

    /**
     * Passes focus between the title and name labels every mMarqueeDelayTime ms. Each message
     * queues the opposite code, so the cycle continues until onDestroy removes it. showDetail
     * starts the cycle only when isA66 holds.
     */
    private Handler mMarqueeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 gives focus to the title and queues code 1. Code 1 gives focus to the
                // name and queues code 0.
                case 0:
                    setMarquee(mAlbums_name, false);
                    setMarquee(mAlbums_title, true);
                    Message m = new Message();
                    m.what = 1;
                    mMarqueeHandler.sendMessageDelayed(m, mMarqueeDelayTime);
                    break;
                case 1:
                    setMarquee(mAlbums_title, false);
                    setMarquee(mAlbums_name, true);
                    Message m1 = new Message();
                    m1.what = 0;
                    mMarqueeHandler.sendMessageDelayed(m1, mMarqueeDelayTime);
                    break;
            }
        }
    };

    /**
     * Drives press-and-hold repeat for the on-screen volume buttons. The touch listener takes the
     * first step itself and queues the first message here.
     */
    Handler volumeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Message downmessage = null;
            Message upmessage = null;
            // Each step re-posts itself every DELAY_TIME ms, so holding a volume button repeats
            // about 10 times a second. The touch listeners stop it by removing pending messages on
            // ACTION_UP or ACTION_CANCEL.
            switch (msg.what) {
                case VOLUME_DOWN:
                    VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.DOWN);
                    downmessage = volumeHandler.obtainMessage(VOLUME_DOWN);
                    volumeHandler.sendMessageDelayed(downmessage, DELAY_TIME);
                    break;
                case VOLUME_UP:
                    VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.UP);
                    upmessage = volumeHandler.obtainMessage(VOLUME_UP);
                    volumeHandler.sendMessageDelayed(upmessage, DELAY_TIME);
                    break;
            }

        }
    };

    /**
     * Runs once per service connection, after the delay set in onServiceConnected.
     */
    Handler mStartPlaybackHandler = new Handler() { /* handle message */
        public void handleMessage(Message msg) {
            try {
                startPlayback();

                // startPlayback returns early when the service is null, so it is checked again
                // before the service is read here.
                if ((mediaService != null)) {
                    mPlayUrl = mediaService.getpath();
                    // setPauseButtonImage re-checks isPlaying, so a loaded but paused path still
                    // ends up with the play image.
                    if (mediaService.isPlaying() || mPlayUrl != null) {
                        setPauseButtonImage();
                    }
                }
            } catch (RemoteException e) {
                BaseInfo.log(e);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BackUp.restore and setAPLocale run before super.onCreate and setContentView, so whatever
        // they apply is in place before the layout is inflated.
        context = this.getApplicationContext();
        BackUp.restore(context);
        BaseInfo.getInstance().setAPLocale(context);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vibe_player_layout);

        // When isA66 is true the screen is held in sensor portrait. Otherwise it may rotate and
        // the window goes fullscreen.
        if (PubMethod.isA66(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        TextView back_to_vibe = (TextView) findViewById(R.id.player_back_to_vibe_btn);
        back_to_vibe.setOnClickListener(this);

        // A first launch reads the intent; a recreation reads the saved state. The M3U file is
        // parsed only on first launch. On restore, the path comes back but the playlist is
        // whatever mM3UUtilsInstance already holds.
        if (savedInstanceState == null) {
            // A missing extra leaves -1, which makes init adopt the service's current type.
            mType = getIntent().getIntExtra(PlayerConstant.CONTENT_PLAYER_TYPE, -1);
            if (mType == PlayerConstant.ContentPlayerType.M3U) {
                mM3UFilePath = getIntent().getStringExtra(PlayerConstant.CONTENT_PLAYER_URL);
                // Fills the shared playlist that PlayListAdapter reads in initPlayerLayout, so it
                // must run before that call.
                mM3UUtilsInstance.parseM3U(mM3UFilePath);
            }
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                // When the intent has extras but no "item" key, mItem becomes null. With no extras
                // at all, the static value from earlier stays.
                mItem = (ItemAll) bd.get("item");
            }
        } else {
            mType = savedInstanceState.getInt(PlayerConstant.CONTENT_PLAYER_TYPE, -1);
            mItem = savedInstanceState.getParcelable("item");
            if (mType == PlayerConstant.ContentPlayerType.M3U) {
                mM3UFilePath = savedInstanceState.getString(PlayerConstant.CONTENT_PLAYER_URL, null);
            }
        }
        // Needs mType and mItem settled, because it reads mItem and the playlist to build the
        // views.
        initPlayerLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what the restore branch of onCreate reads back. The path is saved only for M3U,
        // matching that branch.
        outState.putParcelable("item", mItem);
        outState.putInt(PlayerConstant.CONTENT_PLAYER_TYPE, mType);
        if (mType == PlayerConstant.ContentPlayerType.M3U) {
            outState.putString(PlayerConstant.CONTENT_PLAYER_URL, mM3UFilePath);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Syncs the media type with the service: a known mType is pushed, and -1 is replaced by the
     * service's value. It then adjusts the portrait M3U layout, shows the matching control row and
     * sets the repeat icon. It dereferences mediaService, so it relies on updateTrackInfo, its
     * only caller, having checked for null.
     */
    private void init() {
        try {
            if (mType != -1) {
                mediaService.setCurrentMediaType(mType);
            } else {
                mType = mediaService.getCurrentMediaType();
            }
        } catch (RemoteException e1) {
            BaseInfo.log(e1);
        }

        // Only for portrait M3U. The numbers are pixel sizes written straight into layout params.
        // init runs on every updateTrackInfo, so these assignments repeat with the same values.
        if (!mIsWebView && Configuration.ORIENTATION_PORTRAIT == this.getResources().getConfiguration().orientation) {
            if (mType == PlayerConstant.ContentPlayerType.M3U) {
                if (PubMethod.isA66(this.getApplicationContext())) {
                    FrameLayout playerFrameLayout = (FrameLayout) this.findViewById(R.id.player_self_framelayout);
                    FrameLayout.LayoutParams playerFrameLayoutParam = (FrameLayout.LayoutParams) playerFrameLayout
                            .getLayoutParams();
                    playerFrameLayoutParam.topMargin = 105;

                    FrameLayout controlPanelLayout = (FrameLayout) findViewById(R.id.player_control_panel);
                    controlPanelLayout.setBackgroundResource(R.drawable.asus_ep_control_bg_m3u);
                    controlPanelLayout.getLayoutParams().height = 262;

                    Button lineView = (Button) findViewById(R.id.player_line);
                    FrameLayout.LayoutParams lineView_layoutParam = (FrameLayout.LayoutParams) lineView.getLayoutParams();
                    lineView_layoutParam.topMargin = 185;
                } else {
                    FrameLayout panel = (FrameLayout) findViewById(R.id.player_control_panel);
                    panel.setBackgroundResource(R.drawable.asus_ep_vibe_control_bar_m3u_bg_p);
                    panel.getLayoutParams().height = 229;

                    LinearLayout volume_control_panel = (LinearLayout) findViewById(R.id.player_volume_control_panel);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) volume_control_panel
                            .getLayoutParams();
                    layoutParams.setMargins(120, 80, 0, 0);

                    ImageView cutLineImg = (ImageView) findViewById(R.id.player_cut_line_img);
                    cutLineImg.setVisibility(View.INVISIBLE);

                    SeekBar volumeSeekBar = (SeekBar) mPlayerFrameLayout.findViewById(R.id.player_volume_seekbar);
                    volumeSeekBar.getLayoutParams().width = 340;
                }
            }
        }

        // Any type other than M3U or MP3 leaves both rows as the layout defines them.
        if (PlayerConstant.ContentPlayerType.M3U == mType) {
            mMp3ControlLinearLayout.setVisibility(View.GONE);
            mM3UControlLinearLayout.setVisibility(View.VISIBLE);
        } else if (PlayerConstant.ContentPlayerType.MP3 == mType) {
            mMp3ControlLinearLayout.setVisibility(View.VISIBLE);
            mM3UControlLinearLayout.setVisibility(View.GONE);
        }

        try {
            // The map is keyed by repeat mode and holds drawable ids, so the icon follows the
            // service's current mode.
            HashMap<Integer, Integer> map = PlayerConstant.getRepeatModeBg();
            if (map != null) {
                mRepeatModeBtn.setImageResource(map.get(mediaService.getRepeatMode()));
            }
        } catch (RemoteException e) {
            BaseInfo.log(e);
        }
    }

    /**
     * Called once from onCreate. It looks up the views, wires every listener and starts the async
     * cover and detail loads for mItem.
     */
    private void initPlayerLayout() {

        mWebView = (WebView) findViewById(R.id.player_webview);
        mPlayerFrameLayout = (FrameLayout) findViewById(R.id.player_self_framelayout);

        mMp3ControlLinearLayout = (LinearLayout) mPlayerFrameLayout.findViewById(R.id.player_mp3_control);
        mM3UControlLinearLayout = (LinearLayout) mPlayerFrameLayout.findViewById(R.id.player_m3u_control);

        mAlbumsImage_default = (ImageView) mPlayerFrameLayout.findViewById(R.id.player_albums_img_default);
        mAlbumsImage = (ImageView) mPlayerFrameLayout.findViewById(R.id.player_albums_img);
        
        // ME71 For show bg
        initME71Bg();
        
        mAlbums_title = (TextView) mPlayerFrameLayout.findViewById(R.id.player_album_title);
        mAlbums_name = (TextView) mPlayerFrameLayout.findViewById(R.id.player_album_name);
        mAlbums_singer = (TextView) mPlayerFrameLayout.findViewById(R.id.player_album_singer_name);
        mAlbums_time = (TextView) mPlayerFrameLayout.findViewById(R.id.player_album_time);

        mVolumeSeekBar = (SeekBar) mPlayerFrameLayout.findViewById(R.id.player_volume_seekbar);
        // VolumeControl is given the seek bar here and again in onResume.
        VolumeControl.getVolumeControlInstance().setContext(getApplicationContext(), mVolumeSeekBar);

        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
        }

        mAlbumsSeekBar = (SeekBar) mPlayerFrameLayout.findViewById(R.id.player_albums_seekbar);
        // A 1000-step range makes progress a per-mille of the duration, which mAlbumSeekListener
        // and refreshNow both assume.
        mAlbumsSeekBar.setMax(1000);
        mAlbumsSeekBar.setOnSeekBarChangeListener(mAlbumSeekListener);
        
        if (mItem != null) {
            mAlbums_title.setText(mItem.getContentname());
            // The cover URL serves as both key and source. On a null drawable the default image
            // stays visible.
            AsyncLoader.getInstance().loadImageDrawable(mItem.getCoverpicuri_big(), mItem.getCoverpicuri_big(), 108900, new AsyncLoader.IImageCallback() {
                @Override
                public void imageLoaded(String url, Drawable drawable) {
                    if (drawable != null) {
                        mAlbumsImage.setImageDrawable(drawable);
                        mAlbumsImage_default.setVisibility(View.GONE);
                        mAlbumsImage.setVisibility(View.VISIBLE);
                    } else {
                        mAlbumsImage_default.setVisibility(View.VISIBLE);
                        mAlbumsImage.setVisibility(View.GONE);
                    }
                }
            });

            // Details already on the item are shown at once. Otherwise they are fetched, and a
            // null result leaves the labels unchanged.
            if (mItem.isContainsDetail()) {
                showDetail(mItem.getAttrItemList());
            } else {
                AsyncLoader.getInstance().loadItemDetail(null, mItem, new AsyncLoader.IItemDetailCallback() {
                    @Override
                    public void doItemDetail(String url, ItemAll item) {
                        if (item != null) {
                            showDetail(item.getAttrItemList());
                        }
                    }
                });
            }
        }

        sound_no = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_sound_no_btn);
        sound_no.setOnClickListener(this);
        // The mute icon starts from the current volume level, so level 0 shows the other image at
        // launch.
        setMuteBtnBg(sound_no, VolumeControl.getVolumeControlInstance().getVolumeLevel());

        /* retrieve the volume buttons and control them */
        ImageButton sound_down = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_sound_down_btn);
        ImageButton sound_up = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_sound_up_btn);

        // ACTION_DOWN takes one step at once and queues the repeat; ACTION_UP or ACTION_CANCEL
        // cancels it. Returning false lets the button run its own touch handling too.
        sound_down.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.DOWN);
                        Message message = volumeHandler.obtainMessage(VOLUME_DOWN);
                        volumeHandler.sendMessageDelayed(message, DELAY_TIME);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        volumeHandler.removeMessages(VOLUME_DOWN);
                        break;
                }

                return false;
            }
        });

        sound_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.UP);
                        Message message = volumeHandler.obtainMessage(VOLUME_UP);
                        volumeHandler.sendMessageDelayed(message, DELAY_TIME);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        volumeHandler.removeMessages(VOLUME_UP);
                        break;

                }

                return false;
            }
        });

        mp3_play = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_mp3_play_pause_btn);
        // Toggles playback through doPauseResume. Taps before the service is bound are ignored.
        mp3_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaService != null) {
                    doPauseResume();
                }
            }
        });

        mp3_stop = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_mp3_stop_btn);
        // Stops the service, then redraws the play icon, which now shows play because nothing is
        // playing.
        mp3_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaService != null) {
                    try {
                        mediaService.stop();
                    } catch (RemoteException e) {
                        BaseInfo.log(e);
                    }
                    setPauseButtonImage();
                }
            }
        });

        mPlayListLayout = (FrameLayout) findViewById(R.id.player_playlist);
        // Playlist visibility is held in mM3UUtilsInstance, so it carries over to a new instance of
        // this activity.
        if (mM3UUtilsInstance.getIsPlayerListVisible()) {
            mPlayListLayout.setVisibility(View.VISIBLE);
        }

        Button now_playing_btn = (Button) findViewById(R.id.player_now_playing);
        now_playing_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles between VISIBLE and INVISIBLE and stores the choice in M3UUtils, which
                // initPlayerLayout reads on the next start.
                int state = mPlayListLayout.getVisibility();
                if (state == View.VISIBLE) {
                    mPlayListLayout.setVisibility(View.INVISIBLE);
                    mM3UUtilsInstance.setPlayerListVisible(false);
                } else {
                    mPlayListLayout.setVisibility(View.VISIBLE);
                    mM3UUtilsInstance.setPlayerListVisible(true);
                }
            }

        });

        ImageButton previous = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_m3u_play_preview_btn);
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    try {
                        mediaService.prev();
                    } catch (RemoteException e) {
                        BaseInfo.log(e);
                    }
                }

            }
        });

        m3u_play = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_m3u_play_pause_btn);
        m3u_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    // Recording the M3U path marks this file as the one loaded, so a later
                    // startPlayback with the same file does not restart it from the first entry.
                    mM3UUtilsInstance.setM3UPath(mM3UFilePath);
                    doPauseResume();
                }
            }
        });

        ImageButton next = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_m3u_play_next_btn);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    try {
                        mediaService.next();
                    } catch (RemoteException e) {
                        BaseInfo.log(e);
                    }
                }
            }
        });

        ImageButton m3u_stop = (ImageButton) mPlayerFrameLayout.findViewById(R.id.player_m3u_stop_btn);
        m3u_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaService != null) {
                    try {
                        mediaService.stop();
                    } catch (RemoteException e) {
                        BaseInfo.log(e);
                    }
                    // Clearing the recorded path makes the next startPlayback see a different file
                    // and reopen the playlist at index 0.
                    mM3UUtilsInstance.setM3UPath(null);
                    setPauseButtonImage();
                }
            }
        });

        mRepeatModeBtn = (ImageButton) findViewById(R.id.player_albums_control_btn);
        mRepeatModeBtn.setOnClickListener(this);

        // For items whose main category is "radio" in any letter case, repeat mode and seeking are
        // turned off.
        if (mItem != null && ("radio".equals(mItem.getMaincategoryid().toLowerCase()))) {
            mRepeatModeBtn.setEnabled(false);
            mAlbumsSeekBar.setEnabled(false);
        }

        mCurrentPlaytime = (TextView) findViewById(R.id.player_album_currnt_time);
        mTotaltime = (TextView) findViewById(R.id.player_album_seek_time);
        mNowPlayingListView = (ListView) findViewById(R.id.player_listview);

        // The adapter builds every row view in its constructor from the playlist as parsed at this
        // point.
        mPlayListAdapter = new PlayListAdapter();
        mNowPlayingListView.setAdapter(mPlayListAdapter);

        mNowPlayingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the entry already playing, or any before the service is bound, does
                // nothing. Otherwise the service is stopped, the chosen file opened, and the play
                // icon moved.
                if (mediaService != null && position != mM3UUtilsInstance.getNowPlayingIndex()) {
                    // The index is stored before opening, so refreshPlaylist moves the play icon
                    // to the tapped row.
                    String filepath = mM3UUtilsInstance.getPlayList().get(position).getFilePath();
                    mM3UUtilsInstance.setNowPlayingIndex(position);
                    mPlayUrl = filepath;
                    try {
                        mediaService.stop();
                        mediaService.open(mPlayUrl);
                        refreshPlaylist();

                    } catch (RemoteException e) {
                        BaseInfo.log(e);
                    }
                }

            }
        });
    }
    
    /**
     * Sets the default cover from a bitmap decoded by PlayerConstant. It also fills the cover and
     * background images, but only when the current layout contains those views.
     */
    private void initME71Bg() {
        Bitmap bm = PlayerConstant.getBitmapFromId(this, R.drawable.asus_ep_cover1280_default);
        if (bm != null) {
            mAlbumsImage_default.setImageBitmap(bm);
        }

        ImageView ep_cover = (ImageView) findViewById(R.id.player_ep_cover);
        if (ep_cover != null) {
            bm = PlayerConstant.getBitmapFromId(this, R.drawable.asus_ep_cover1280_pic);
            if (bm != null) {
                ep_cover.setImageBitmap(bm);
            }
        }

        ImageView bg = (ImageView) findViewById(R.id.player_me71_bg);
        if (bg != null) {
            bm = PlayerConstant.getBitmapFromId(this, R.drawable.asus_ep_bg1280_l);
            if (bm != null) {
                bg.setImageBitmap(bm);
            }
        }
    }

    /**
     * For each attribute with a name and value that are non-blank after trimming, indexes 1, 2 and
     * 4 fill the name, singer and time labels as "name: value". Other indexes are skipped. For
     * example, name " Singer " and value "X" at index 2 give "Singer: X". A later attribute with
     * the same index overwrites an earlier one.
     */
    private void showDetail(List<AttrItem> attrs) {
        
        if (attrs != null) {
            for (int index = 0, size = attrs.size(); index < size; index++) {
                String name = attrs.get(index).getAttrname();
                String value = attrs.get(index).getAttrvalue();

                if (name == null) {
                    continue;
                }
                
                name = name.trim();

                if (name.length() == 0) {
                    continue;
                }

                if (value == null) {
                    continue;
                }

                value = value.trim();

                if (value.length() == 0) {
                    continue;
                }

                if (attrs.get(index).getIndex() == 1) {
                    mAlbums_name.setText(name + ": " + value);
                } else if (attrs.get(index).getIndex() == 2) {
                    mAlbums_singer.setText(name + ": " + value);
                } else if (attrs.get(index).getIndex() == 4) {
                    mAlbums_time.setText(name + ": " + value);
                }
            }
        }

        // The first message uses code 1, so after 18000 ms the name label takes focus, and the
        // labels swap every 18000 ms after that.
        if (PubMethod.isA66(context)) {
            Message msg = new Message();
            msg.what = 1;
            mMarqueeHandler.sendMessageDelayed(msg, mMarqueeDelayTime);
        }
    }

    /**
     * Toggles whether the label can take focus, both by touch and otherwise. A null label is
     * ignored.
     */
    private void setMarquee(TextView tv,boolean isMarquee) {
        if (tv != null) {
            tv.setFocusableInTouchMode(isMarquee);
            tv.setFocusable(isMarquee);
        }
    }

    /**
     * A level of 0 selects one drawable and any other level the other, so the icon follows whether
     * the volume is at zero.
     */
    private void setMuteBtnBg(View v, int volumeLevel) {

        if (v != null) {
            ImageButton imageBtn = (ImageButton)v;
            if (volumeLevel == 0) {
                imageBtn.setImageResource(R.xml.player_sound_upload_btn_bg);
            } else {
                imageBtn.setImageResource(R.xml.player_sound_no_btn_bg);
            }
        }
    }

    /**
     * Dispatches clicks for the views that register this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        int id = 0;
        if (v != null) {
            id = v.getId();
            switch (id) {
                case R.id.player_back_to_vibe_btn:
                    back_to_vibe();
                    break;
                // After the NO_SOUND call, the icon is redrawn from the level VolumeControl
                // reports.
                case R.id.player_sound_no_btn:
                    VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.NO_SOUND);
                    setMuteBtnBg(v, VolumeControl.getVolumeControlInstance().getVolumeLevel());
                    break;

                case R.id.player_sound_down_btn:
                    VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.DOWN);
                    break;

                case R.id.player_sound_up_btn:
                    VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.UP);
                    break;
                // MP3 cycles NONE and REPEATONE. M3U cycles NONE, SHUFFLE, REPEATALL, REPEATONE,
                // then back to NONE. A mode outside the type's cycle is left unchanged, but the
                // icon is still redrawn. A tap while unbound throws on the null service, and the
                // exception is caught and logged.
                case R.id.player_albums_control_btn:
                    /** Music repeat or sequence Controls **/
                    try {
                        if (PlayerConstant.ContentPlayerType.MP3 == mType) {
                            // mp3's Control icon
                            if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.NONE) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.REPEATONE);
                            } else if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.REPEATONE) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.NONE);
                            }
                        } else if (PlayerConstant.ContentPlayerType.M3U == mType) {
                            // m3u's control icon
                            if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.NONE) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.SHUFFLE);
                            } else if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.SHUFFLE) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.REPEATALL);
                            } else if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.REPEATALL) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.REPEATONE);
                            } else if (mediaService.getRepeatMode() == PlayerConstant.RepeatMode.REPEATONE) {
                                mediaService.setRepeatMode(PlayerConstant.RepeatMode.NONE);
                            }
                        }
                        mRepeatModeBtn.setImageResource(PlayerConstant.getRepeatModeBg().get(mediaService.getRepeatMode()));
                    } catch (Exception aex) {
                        BaseInfo.log(aex);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Volume keys are routed to VolumeControl and reported as handled, so the default key handling
     * is skipped. Other keys go to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.DOWN);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeControl.getVolumeControlInstance().setVolume(VolumeControl.VOLUME_CONTROL_TYPE.UP);
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /**
     * Consumes the key-up for the same two keys, to match onKeyDown.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Opens the client's music view, then finishes this screen.
     */
    private void back_to_vibe() {
        VibeInterface.openVibeClient(this, 1, "music", null, null, null, null);
        this.finish();
    }

    /**
     * Only stores the intent. startPlayback reads its data URI on the next service connection, and
     * mType is not re-read from it.
     */
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {

        // Setting paused first stops queueNextRefresh from posting again. Removing REFRESH then
        // ends the loop, and the receiver and binding are released to match onStart.
        paused = true;
        mHandler.removeMessages(REFRESH);
        unregisterReceiver(mStatusReceiver);
        MusicUtils.unbindFromService(mToken);
        mediaService = null;

        super.onStop();
    }

    /**
     * Binding completes later, so updateTrackInfo does nothing here and refreshNow returns 500.
     * The first real refresh comes about 500 ms later, or sooner on a status broadcast.
     */
    @Override
    public void onStart() {
        super.onStart();

        paused = false;

        // A null token means the bind failed, and QUIT then finishes the activity.
        mToken = MusicUtils.bindToService(this, connection);
        if (mToken == null) {
            mHandler.sendEmptyMessage(QUIT);
        }

        IntentFilter f = new IntentFilter();
        f.addAction(MediaService.MEDIAPLAY_ERROR);
        f.addAction(MediaService.STREAMPLAY_START);
        f.addAction(MediaService.PLAYSTATE_CHANGED);
        f.addAction(MediaService.METADATA_CHANGED);

        registerReceiver(mStatusReceiver, f);
        updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A new network receiver is registered on each resume and unregistered in onPause, so
        // registrations stay paired.
        mNetworkReceiver = new NetworkStateChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
        updateTrackInfo();
        setPauseButtonImage();
        // Points VolumeControl at this activity's context and volume seek bar again after any
        // other screen used it.
        VolumeControl.getVolumeControlInstance().resumeVolumeMode(context);
        VolumeControl.getVolumeControlInstance().setContext(getApplicationContext(), mVolumeSeekBar);

    }

    @Override
    protected void onPause() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The marquee messages re-post themselves, so they end with the activity.
        mMarqueeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reapplies the same orientation rule as onCreate when the configuration changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (PubMethod.isA66(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tracks the binding to the media service. The connected callback schedules playback setup,
     * and the disconnected callback drops the reference.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // Playback setup runs 200 ms later on mStartPlaybackHandler, which calls startPlayback
            // and then updates the play button.
            mediaService = IMediaService.Stub.asInterface(obj);
            mStartPlaybackHandler.removeCallbacks(null);
            final Message msg = mStartPlaybackHandler.obtainMessage();
            mStartPlaybackHandler.sendMessageDelayed(msg, 200);

        }

        public void onServiceDisconnected(ComponentName classname) {
            // Any still-queued start message then finds a null service, and startPlayback returns
            // early.
            mediaService = null;
        }
    };

    /**
     * METADATA_CHANGED refreshes the track info, button and time within 1 ms, and for M3U moves
     * the playlist icon. PLAYSTATE_CHANGED only redraws the button. STREAMPLAY_START refreshes and
     * restarts the tick. MEDIAPLAY_ERROR enables the buttons, but updateTrackInfo then sets them
     * again from isStreamPrepared, so that state wins.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MediaService.METADATA_CHANGED)) {
                updateTrackInfo();
                setPauseButtonImage();
                queueNextRefresh(1);
                if (mType == PlayerConstant.ContentPlayerType.M3U) {
                    refreshPlaylist();
                }
            } else if (action.equals(MediaService.PLAYSTATE_CHANGED)) {
                setPauseButtonImage();

            } else if (action.equals(MediaService.STREAMPLAY_START)) {
                updateTrackInfo();
                setPauseButtonImage();
                long next = refreshNow();
                queueNextRefresh(next);
            } else if (action.equals(MediaService.MEDIAPLAY_ERROR)) {
                setButtonEnable(true);
                updateTrackInfo();
            }
        }
    };

    /**
     * REFRESH and ALBUM_ART_DECODED both redraw the time and queue the next tick with the delay
     * refreshNow returns. QUIT finishes the activity.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            long next;
            switch (msg.what) {
                case REFRESH:
                    next = refreshNow();
                    queueNextRefresh(next);
                    break;
                case QUIT:
                    finish();
                    break;
                case ALBUM_ART_DECODED:
                    next = refreshNow();
                    queueNextRefresh(next);
                    break;
            }
        }
    };

    /**
     * Lets a caller set the item before launching. onCreate replaces it whenever the intent
     * carries any extras.
     */
    public static void setItem(ItemAll item) {
        mItem = item;
    }

    public static ItemAll getItem() {

        return mItem;
    }

    /**
     * Opens a new source only when the service does not already hold it, or reports forceStop.
     * Repeat mode is reset to NONE and the buttons are disabled until a status broadcast leads to
     * updateTrackInfo. Before the service is bound it does nothing.
     */
    private void startPlayback() {
        if (mediaService == null) {
            return;
        }

        try {
            if (mType == PlayerConstant.ContentPlayerType.MP3) {
                Intent intent = getIntent();
                Uri uri = intent.getData();
                // For MP3, the intent's data URI is opened only if it differs from the service's
                // path or forceStop is set. The same URI already loaded leaves playback untouched.
                if (uri != null && (!uri.toString().equals(mediaService.getpath()) || mediaService.forceStop())) {
                    setButtonEnable(false);
                    mediaService.setRepeatMode(PlayerConstant.RepeatMode.NONE);
                    mPlayUrl = uri.toString();
                    mediaService.stop();
                    mediaService.open(mPlayUrl);
                    // Replacing the intent drops the URI, so a later reconnection does not reopen
                    // it.
                    setIntent(new Intent());
                }
            } else if (mType == PlayerConstant.ContentPlayerType.M3U) {
                String playing_m3u = mM3UUtilsInstance.getM3UPath();
                
                // For M3U, a file that differs from the recorded path, or forceStop, restarts at
                // entry 0. An empty playlist opens nothing.
                if ((mM3UFilePath != null && (!mM3UFilePath.equals(playing_m3u))) || mediaService.forceStop()) {
                    if (mM3UUtilsInstance.getPlayList().size() > 0) {
                        String filepath = mM3UUtilsInstance.getPlayList().get(0).getFilePath();
                        mM3UUtilsInstance.setNowPlayingIndex(0);
                        mM3UUtilsInstance.setM3UPath(mM3UFilePath);
                        setButtonEnable(false);
                        mediaService.setRepeatMode(PlayerConstant.RepeatMode.NONE);
                        mPlayUrl = filepath;
                        mediaService.stop();
                        mediaService.open(mPlayUrl);
                    }
                }
                updateTrackInfo();               
            }
        } catch (RemoteException ex) {
            BaseInfo.log(ex);
        }
    }

    /**
     * Refreshes the layout and buttons through init and setButtonEnable, then the total-time
     * label. It shows "--:--" unless the stream is both prepared and initialized, and only then
     * updates mDuration. A RemoteException finishes the activity.
     */
    private void updateTrackInfo() {

        if (mediaService != null) {
            try {
                init();
                setButtonEnable();
                if (!mediaService.isStreamPrepared()) {
                    mTotaltime.setText("--:--");
                }

                else if (mediaService.isInitialized()) {
                    mDuration = mediaService.getDuration();
                    mTotaltime.setText(MusicUtils.makeTimeString(mDuration / 1000));
                } else {
                    mTotaltime.setText("--:--");
                }
            } catch (RemoteException ex) {
                finish();
                BaseInfo.log(ex);
            }
        }
    }

    /**
     * Removing pending REFRESH messages before sending keeps a single refresh loop running. While
     * paused, nothing is queued.
     */
    private void queueNextRefresh(long delay) {
        if (!paused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Inflates one row per playlist entry up front and returns those prebuilt rows from getView,
     * ignoring the recycled view. getCount reads the playlist size live each time.
     */
    private class PlayListAdapter extends BaseAdapter {

        public PlayListAdapter() {

            List<M3UUtils.FilePath> list = mM3UUtilsInstance.getPlayList();
            if (list != null && list.size() > 0) {
                View view;
                if (mNowPlayingViewList == null) {
                    mNowPlayingViewList = new ArrayList<ListViewItemHolder>();
                }
                // Clears rows from any earlier construction before rebuilding.
                mNowPlayingViewList.clear();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < list.size(); i++) {
                    view = inflater.inflate(R.layout.player_playlist_item, null);
                    ListViewItemHolder holder = new ListViewItemHolder(view, list.get(i));
                    mNowPlayingViewList.add(holder);
                }
            }
        }

        @Override
        public int getCount() {
            return mM3UUtilsInstance.getPlayList() != null ? mM3UUtilsInstance.getPlayList().size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View arg1, ViewGroup arg2) {

            View view = null;

            if (mNowPlayingViewList != null) {
                // Only turns the icon on for the playing row. Turning it off elsewhere is left to
                // refreshPlaylist.
                if (position == mM3UUtilsInstance.getNowPlayingIndex()) {
                    mNowPlayingViewList.get(position).setPlayIconVisible(true);
                }
                view = mNowPlayingViewList.get(position).getView();
            }

            return view;
        }

    }

    /**
     * Holds one inflated row bound to its playlist entry. It shows the entry name and, when the
     * entry has one, its bitmap, and toggles the row's play icon.
     */
    private class ListViewItemHolder {
        private View baseview;
        private M3UUtils.FilePath filePath;

        public ListViewItemHolder(View view, M3UUtils.FilePath path) {
            baseview = view;
            filePath = path;
            TextView text = (TextView) baseview.findViewById(R.id.player_playlist_item_text);
            text.setText(filePath.getName());

            Bitmap bm = filePath.getBitmap();
            if (bm != null) {
                ImageView imgView = (ImageView) baseview.findViewById(R.id.player_playerlist_item_img);
                imgView.setImageBitmap(bm);
            }
        }

        public View getView() {
            return baseview;
        }

        public void setPlayIconVisible(boolean isVisible) {

            if (isVisible) {
                baseview.findViewById(R.id.player_playlist_item_play_icon).setVisibility(View.VISIBLE);
            } else {
                baseview.findViewById(R.id.player_playlist_item_play_icon).setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Hides the play icon on every row, then shows it on the now-playing row. For example, index 2
     * of 5 leaves only row 2 marked.
     */
    private void refreshPlaylist() {
        int playIndex = mM3UUtilsInstance.getNowPlayingIndex();
        if (mNowPlayingViewList != null) {
            for (ListViewItemHolder holder : mNowPlayingViewList) {
                holder.setPlayIconVisible(false);
            }
            mNowPlayingViewList.get(playIndex).setPlayIconVisible(true);   
        }
    }

    /**
     * Redraws the current time and seek bar, and returns the ms until the next refresh. It returns
     * 500 when unbound, not ready or on error.
     */
    private long refreshNow() {
        if (mediaService == null) {
            return 500;
        }

        try {
            if (!mediaService.isStreamPrepared()) {
                mTotaltime.setText("--:--");
                mCurrentPlaytime.setText("--:--");
                mAlbumsSeekBar.setProgress(0);
                return 500;
            } else if (!mediaService.isInitialized()) {
                mTotaltime.setText("--:--");
                mCurrentPlaytime.setText("--:--");
                mAlbumsSeekBar.setProgress(0);
                return 500;
            } else {
                // A seek in progress shows the target position rather than waiting for the service
                // to catch up.
                long pos = mPosOverride < 0 ? mediaService.getCurrentPosition() : mPosOverride;
                // Aligns the next tick to the next whole second. For example, pos 61250 gives 1000
                // - 250 = 750, so the seconds label changes on time.
                long remaining = 1000 - (pos % 1000);

                if ((pos >= 0) && (mDuration > 0)) {

                    // The position is clamped to the duration before display, after remaining was
                    // already computed from the unclamped value.
                    if (pos >= mDuration) {
                        pos = mDuration;
                    }

                    mCurrentPlaytime.setText(MusicUtils.makeTimeString(pos / 1000));
                    if (mediaService.isPlaying()) {
                        mCurrentPlaytime.setVisibility(View.VISIBLE);
                    } else {
                        // When forceStop is set the label stays shown. Otherwise it toggles every
                        // 500 ms while paused.
                        if (mediaService.forceStop()) {
                            mCurrentPlaytime.setVisibility(View.VISIBLE);
                        } else {
                            // blink the current time while paused
                            int vis = mCurrentPlaytime.getVisibility();
                            mCurrentPlaytime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                        }
                        remaining = 500;
                    }
                    // For example, pos 60000 with mDuration 240000 gives 1000 * 60000 / 240000 =
                    // 250.
                    mAlbumsSeekBar.setProgress((int) (1000 * pos / mDuration));
                } else {
                    mCurrentPlaytime.setText("--:--");
                    mAlbumsSeekBar.setProgress(0);
                }

                return remaining;
            }
        } catch (RemoteException ex) {
            BaseInfo.log(ex);
        }
        return 500;
    }

    /**
     * Stop stays disabled for radio items whatever the argument is.
     */
    public void setButtonEnable(boolean enabled) {
        mp3_play.setEnabled(enabled);
        if (mItem != null && ("radio".equals(mItem.getMaincategoryid().toLowerCase()))) {
            mp3_stop.setEnabled(false);
        } else {
            mp3_stop.setEnabled(enabled);
        }
    }

    /**
     * Enables the buttons from the service's isStreamPrepared. It dereferences mediaService, so
     * the caller must ensure it is bound.
     */
    public void setButtonEnable() {
        try {
            mp3_play.setEnabled(mediaService.isStreamPrepared());
            if (mItem != null && ("radio".equals(mItem.getMaincategoryid().toLowerCase()))) {
                mp3_stop.setEnabled(false);
            } else {
                mp3_stop.setEnabled(mediaService.isStreamPrepared());
            }
        } catch (RemoteException e) {
            BaseInfo.log(e);
        }
    }

    /**
     * An uninitialized stream is reopened from the service's current path. Otherwise play and
     * pause toggle, and the time and button are redrawn at once.
     */
    public void doPauseResume() {
        try {
            if (mediaService != null) {
                if (!mediaService.isInitialized()) {
                    tryPlayCurrentSong();
                } else {
                    if (mediaService.isPlaying()) {
                        mediaService.pause();
                    } else {
                        mediaService.play();
                    }
                    refreshNow();
                    setPauseButtonImage();
                }
            }
        } catch (RemoteException ex) {
            BaseInfo.log(ex);
        }
    }

    /**
     * Both play buttons share one image, picked from isPlaying. It shows the play image while
     * unbound.
     */
    public void setPauseButtonImage() {
        if (mp3_play != null) {
            try {
                if (mediaService != null && mediaService.isPlaying()) {
                    mp3_play.setImageResource(R.xml.player_pause_btn_bg);
                    m3u_play.setImageResource(R.xml.player_pause_btn_bg);
                } else {
                    mp3_play.setImageResource(R.xml.player_play_btn_bg);
                    m3u_play.setImageResource(R.xml.player_play_btn_bg);
                }
            } catch (RemoteException ex) {
                BaseInfo.log(ex);
            }
        }
    }

    /**
     * Stops the service and reopens the path it reports, with buttons disabled until a status
     * broadcast leads to updateTrackInfo enabling them again.
     */
    public void tryPlayCurrentSong() {
        if (mediaService != null) {
            setButtonEnable(false);
            try {
                mediaService.stop();
                mediaService.open(mediaService.getpath());
            } catch (RemoteException e) {
                BaseInfo.log(e);
            }
        }
    }

}
