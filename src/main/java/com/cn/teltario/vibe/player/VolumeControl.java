/*
 * Keeps one shared music stream volume in step with a SeekBar. setContext reads the stream's range
 * and level from AudioManager and shows them on the bar, and each accepted setVolume call changes
 * the level and writes it to both. setContext must run with a non-null context and seek bar before
 * any setVolume or resumeVolumeMode call, since those use the stored manager and bar directly.
 */
package com.cn.teltario.vibe.player;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

public class VolumeControl {

	private static VolumeControl mVolumeControl = new VolumeControl();
	
	public static VolumeControl getVolumeControlInstance(){
		return mVolumeControl;
	}
	
	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * Stays 100 when setContext gets a null context; otherwise it is replaced by the stream's
	 * maximum.
	 */
	private int mMaxVolume = 100;
	private int mCurrent_Volume = 0;
	/**
	 * Level saved on mute. NO_SOUND reads the bar's progress, so a nonzero bar value mutes and a
	 * zero value restores this level, which is 0 until the first mute.
	 */
	private int mOld_Volume = 0;
	private SeekBar mSeekBar;

	public void setContext(Context context,SeekBar seekbar){
		mContext = context;
		mSeekBar = seekbar;
		if(mContext != null){
			mAudioManager = (AudioManager) mContext
	        		.getSystemService(Context.AUDIO_SERVICE);
			mMaxVolume = mAudioManager
	                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mCurrent_Volume = mAudioManager
	                .getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		if(mSeekBar != null){
			mSeekBar.setMax(mMaxVolume);
			mSeekBar.setProgress(mCurrent_Volume);
		}
	}
	
	public int getMaxVolume(){
		return mMaxVolume;
	}
	
	public int getVolumeLevel(){
		return mCurrent_Volume;
	}
	public enum VOLUME_CONTROL_TYPE{
        NO_SOUND,
        DOWN,
        UP;
    };
    
    public void setVolume(VOLUME_CONTROL_TYPE type){
    	switch(type) {
            case NO_SOUND:
                // toggles mute, restoring the previous level when unmuting
                mCurrent_Volume = mSeekBar.getProgress();
                if(mCurrent_Volume != 0){
                	mOld_Volume = mCurrent_Volume;
                	mCurrent_Volume = 0;
                }else{
                	mCurrent_Volume = mOld_Volume;
                }
        		adjustVolume();
            break;
            case DOWN:
                // DOWN and UP step by one and clamp to the range 0 to mMaxVolume.
                --mCurrent_Volume;
                if(mCurrent_Volume <= 0){
                	mCurrent_Volume = 0;
                }
            break;
            // With a maximum of 15, UP at 15 gives 16 and is clamped back to 15.
            case UP:
            	++mCurrent_Volume;
                if(mCurrent_Volume >=  mMaxVolume){
                	mCurrent_Volume = mMaxVolume;
                }
            break;
        }
        adjustVolume();
    }
    
    /**
     * Values outside 0 to mMaxVolume are ignored rather than clamped.
     */
    public void setVolume(int val){
    	if(val < 0 || val > mMaxVolume){
    		return;
    	}
    	mCurrent_Volume = val;
    	adjustVolume();
    }
    
    private void adjustVolume(){
    	mSeekBar.setProgress(mCurrent_Volume);
    	// FLAG_PLAY_SOUND asks the system to play a feedback tone at the new level.
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mCurrent_Volume,AudioManager.FLAG_PLAY_SOUND);
    }
    
    public void resumeVolumeMode(Context context){
        // Sets the ringer mode to normal through the manager that setContext stored.
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
}
