package com.cn.teltario.vibe.player;

/**
 * Binder interface of MediaService, implemented by MediaService.ServiceStub and used by
 * VibePlaybackActivity.
 */
interface IMediaService {
	void play();
	void pause();
	void stop();
	int getDuration();
	int getCurrentPosition();
	void seekTo(long msec);
	boolean setLoop(boolean loop);
	void open(String path);
	void next();
	boolean isPlaying();
	void setRepeatMode(int repeatmode);
	int getRepeatMode();
	void prev();
	void openCurrentFile(String path, int playerPostion);
	void setCurrentMediaType(int currentMediaType);
	int getCurrentMediaType();
	String getpath();
	boolean forceStop();
	String getTitle();
	String getAlbumName();
	String getSingerName();
	String getDate();
	String getImageUrl();
	boolean isStreamPrepared();
	boolean isInitialized();
}
