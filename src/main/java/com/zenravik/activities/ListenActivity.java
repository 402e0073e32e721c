/*
 * Plays a recorded vocal track in sync with a video read from the APK expansion zip. The Mibblet
 * and the recording path arrive as intent extras. setup passes them to initTracks, which builds
 * two MediaPlayers on a background thread: mediaPlayer plays the Mibblet's getVideoNoVocalsPath
 * entry on a SurfaceView, and audioPlayer plays the recording, seeked ahead by MibbletTrack's
 * offset. Every transport request, whether from buttons, the headset key, the noisy-audio
 * broadcast, audio focus or completion, goes through performPlayerAction. That method moves
 * PlayerState only along allowed edges, then calls play, customPause or stop. checkForReady
 * finishes loading on the UI thread and reveals the play button.
 */
package com.zenravik.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zenravik.expansion.FrozenExpansionFileVersion;
import com.zenravik.models.Mibblet;
import com.zenravik.player.MibbletTrack;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ListenActivity extends Activity implements AudioManager.OnAudioFocusChangeListener,
														MediaPlayer.OnCompletionListener,
														MediaPlayer.OnErrorListener,
														MediaPlayer.OnPreparedListener,
														MediaPlayer.OnSeekCompleteListener,
														SurfaceHolder.Callback{
	
	public static final String TAG = "MibbletActivity";
	
	private MediaPlayer mediaPlayer = null;
	private MediaPlayer audioPlayer = null;
	
	private String myVocalsPath = null;
	
	ImageView helpButton = null;
	ImageView shelfButton = null;
	ImageView homeButton = null;
	ImageView shelfBackground = null;
	ImageView fadedImg = null;
	ImageView coachImage = null;
	private ImageView playPauseButton = null;
	
	private SurfaceView sView;
	private SurfaceHolder sHolder;
	
	protected boolean isBufferDirty;
	protected boolean isBufferSaved;
	/**
	 * Set in onPrepared. Until it is true, checkForReady posts nothing.
	 */
	protected boolean isPlayerPrepared;
	/**
	 * Whichever of surfaceCreated and the loader thread runs second attaches the display to
	 * mediaPlayer.
	 */
	protected boolean surfaceCreated;
	
	float SCALE;
	
	/**
	 * Set on the first play. customPause does nothing while it is false.
	 */
	private boolean playPressed = false;
	
	Mibblet mMibblet;
	
	/**
	 * PAUSING is only passed through: a PAUSE action sets it, and customPause replaces it with
	 * PAUSED in the same call.
	 */
	public enum PlayerState{
		INITIALIZING,
		READY,
		PLAYING,
		PAUSING,
		PAUSED
	}
	
	public enum PlayerAction{
		COMPLETE_LOAD,
		PLAY,
		PAUSE,
		COMPLETE_PAUSE,
		STOP
	}
	
	PlayerState playerState = PlayerState.INITIALIZING;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listen);
		setup();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new song and recording replace the current ones, so their players start over.
		setIntent(intent);
		// Releases the old players before loading the new song. With the state back at
		// INITIALIZING and the prepared flag cleared, checkForReady treats the new players as a
		// fresh load.
		release();
		playerState = PlayerState.INITIALIZING;
		isPlayerPrepared = false;
		setup();
	}
	
	protected void setup(){
		// Runs before the players are built, because initTracks seeks the recording to
		// MibbletTrack.getOffset().
		MibbletTrack.setOffset();
		
		mMibblet = (Mibblet)getIntent().getSerializableExtra("mibblet");
		myVocalsPath = getIntent().getStringExtra("recordingPath");
		
		sView = (SurfaceView)findViewById(R.id.ListenVideoSurface);
		sHolder = sView.getHolder();
		// With this callback registered, surfaceCreated may run before or after the loader thread
		// has built mediaPlayer.
		sHolder.addCallback(this);
		
		initTracks();
		
		playPauseButton = (ImageView)findViewById(R.id.ListenPlayPauseButton);
		// Stays hidden until checkForReady first completes a load from INITIALIZING.
		playPauseButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so each resume and pause pair stays
		// balanced.
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		// Brings the icon in line with the state, which may have changed while the screen was
		// away.
		if(playerState == PlayerState.PLAYING){
			if(playPauseButton != null)
				playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.listen_pause));
		}else{
			if(playPauseButton != null)
				playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.listen_play));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(noisyReceiver);
		
		// Goes through the state machine, so it only pauses when the state is PLAYING.
		performPlayerAction(PlayerAction.PAUSE);
		// onResume requests the focus again.
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
	}
	
	@Override
	protected void onDestroy() {
		release();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	
	//================================================
	//Click events
	//================================================
	
	public void onDoneClicked(View v){
		finish();
	}
	
	//================================================
	//Surface view
	//================================================
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	/**
	 * Attaches the display now if the video player already exists; otherwise the flag lets the
	 * loader or onPrepared attach it later.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
		surfaceCreated = true;
	}
	
	/** Resizes the surface view to fit the video while keeping its aspect ratio. */
    public void handleAspectRatio(SurfaceView surfaceView,MediaPlayer mediaPlayer)
    {   
        int surfaceView_Width = surfaceView.getWidth();
        int surfaceView_Height = surfaceView.getHeight();
        
        float video_Width = mediaPlayer.getVideoWidth();
        float video_Height = mediaPlayer.getVideoHeight();
 
        float ratio_width = surfaceView_Width/video_Width;
        float ratio_height = surfaceView_Height/video_Height;
        float aspectratio = video_Width/video_Height;
 
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
 
        // Fits the video inside the surface. Example: surface 1080x1920 and video 1280x720 give
        // ratio_width 0.84 and ratio_height 2.67, so the width stays 1080 and the height becomes
        // 1080 / 1.78 ≈ 607.
        if (ratio_width > ratio_height)
        {
            layoutParams.width = (int) (surfaceView_Height * aspectratio);
            layoutParams.height = surfaceView_Height;
        }
        else
        {
            layoutParams.width = surfaceView_Width;
            layoutParams.height = (int) (surfaceView_Width / aspectratio); 
        }
 
         surfaceView.setLayoutParams(layoutParams);
    }
	
	//================================================
	//Media players
	//================================================
	
	public void initTracks() {
		
		// Both players are built and prepared off the UI thread because prepare blocks. The fields
		// are written here and later read by UI-thread handlers.
		Thread createPlayerThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				AssetFileDescriptor fd;
				
				try {
					// Built first, so a video that can't be loaded leaves an idle player, not none.
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnSeekCompleteListener(ListenActivity.this);
					mediaPlayer.setOnCompletionListener(ListenActivity.this);
					mediaPlayer.setOnPreparedListener(ListenActivity.this);
					// Opens the main expansion file at the version FrozenExpansionFileVersion
					// returns, with patch version 0.
					ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), FrozenExpansionFileVersion.getVersion(), 0);
					fd = expansionFile.getAssetFileDescriptor(mMibblet.getVideoNoVocalsPath());
					// A missing zip entry becomes a FileNotFoundException, so it falls into the
					// IOException catch and leaves the player unprepared.
					if (fd == null) {
						throw new FileNotFoundException(mMibblet.getVideoNoVocalsPath());
					}
					
					mediaPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
					// Closing right after setDataSource is allowed, because MediaPlayer does not
					// need the caller's descriptor once that call returns.
					fd.close();
					
					mediaPlayer.prepare();
					
				} catch (IllegalArgumentException e1) {
				} catch (SecurityException e1) {
				} catch (IllegalStateException e1) {
				} catch (IOException e1) {
				}
				
				mediaPlayer.setScreenOnWhilePlaying(true);
				audioPlayer = new MediaPlayer();
				audioPlayer.setOnErrorListener(ListenActivity.this);
				try {
					// The recording is a plain file at recordingPath, not an entry in the
					// expansion zip.
					FileInputStream fis = new FileInputStream(myVocalsPath);
					
					audioPlayer.setDataSource(fis.getFD());
					fis.close();
					
					audioPlayer.prepare();
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				
				audioPlayer.setOnSeekCompleteListener(ListenActivity.this);
				// Starting the recording at the offset lines it up with video position 0. stop
				// restores this same pairing.
				audioPlayer.seekTo(MibbletTrack.getOffset());
				
				if(surfaceCreated)
					mediaPlayer.setDisplay(sHolder);
				
				// checkForReady is called from both threads; it acts only after isPlayerPrepared
				// is set, and it always runs its state change on the UI thread.
				checkForReady();
			}
		});
		createPlayerThread.start();
		checkForReady();
	}
	
	public void onPlayPressed(View v){
		ImageView iv = (ImageView)v;
		// INITIALIZING and PAUSING ignore taps, so the icon changes only when an action is
		// actually taken.
		if(playerState == PlayerState.PLAYING){
			performPlayerAction(PlayerAction.PAUSE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.listen_play));
		}else if(playerState == PlayerState.PAUSED || playerState == PlayerState.READY){
			performPlayerAction(PlayerAction.PLAY);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.listen_pause));
		}
	}
	
	public void onReplayPressed(View v){
		// Reuses the completion path: STOP rewinds both players, but only when the state is
		// PLAYING or PAUSED. The icon is reset to play in every case.
		onCompletion(null);
	}
	
	private void play() {
		playPressed = true;
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.listen_pause));
		mediaPlayer.start();
		// The recording starts only while the video position plus the offset still lies inside it.
		// Example: offset 500, recording 60000 ms and video at 59600 give 60100, which is past the
		// end, so only the video plays.
		if (mediaPlayer.getCurrentPosition() + MibbletTrack.getOffset() < audioPlayer.getDuration()) {
			audioPlayer.start();
		}
	}
	
	private void customPause(){
		if(playPressed){
			if(mediaPlayer != null && playPressed)
				mediaPlayer.pause();
			if(audioPlayer != null && playPressed)
				audioPlayer.pause();
			playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.listen_play));
			
			playerState = PlayerState.PAUSED;
		}
	}
	
	private void stop(){
		// Rewinds to the aligned start: the recording to the offset and the video to 0. The state
		// is already INITIALIZING, so checkForReady runs COMPLETE_LOAD again and returns it to
		// READY.
		audioPlayer.pause();
		audioPlayer.seekTo(MibbletTrack.getOffset());
		mediaPlayer.pause();
		mediaPlayer.seekTo(0);
		
		checkForReady();
	}
	
	// Either player is still null when the screen is left before the loader has built it.
	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
	}
	
	public int scaleFromDPToPixels(float dps){
		return (int)((dps * SCALE) + 0.5f);
	}
	
	private void checkForReady(){
		if(isPlayerPrepared){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// playerState is read when the runnable runs, not when it is posted. From
					// READY, COMPLETE_PAUSE leaves the state unchanged.
					if(playerState == PlayerState.PAUSING || playerState == PlayerState.READY){
						performPlayerAction(PlayerAction.COMPLETE_PAUSE);
					}else if(playerState == PlayerState.INITIALIZING){
						performPlayerAction(PlayerAction.COMPLETE_LOAD);
						playPauseButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	private PlayerState performPlayerAction(PlayerAction action){
		// Each transition is guarded by the current state, so a repeated or out-of-order action
		// does nothing. The new state is set before play, customPause or stop runs.
		switch(action){
			case COMPLETE_LOAD:
				if(playerState == PlayerState.INITIALIZING || playerState == PlayerState.READY){
					playerState = PlayerState.READY;
				}
				break;
			case COMPLETE_PAUSE:
				if(playerState == PlayerState.PAUSING){
					playerState = PlayerState.PAUSED;
				}
				break;
			case PAUSE:
				if(playerState == PlayerState.PLAYING){
					playerState = PlayerState.PAUSING;
					customPause();
				}
				break;
			case PLAY:
				if(playerState == PlayerState.READY || playerState == PlayerState.PAUSED){
					playerState = PlayerState.PLAYING;
					play();
				}
				break;
			case STOP:
				// STOP drops to INITIALIZING rather than READY; the ready check at the end of stop
				// brings the state back to READY.
				if(playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSED){
					playerState = PlayerState.INITIALIZING;
					stop();
				}
				break;
			default:
				break;
			
		}
		
		return playerState;
	}
	
	//================================================
	//Listeners
	//================================================
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		performPlayerAction(PlayerAction.STOP);
		
		// Restores full volume in case a duck lowered it earlier.
		audioPlayer.setVolume(1f, 1f);
		
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.listen_play));
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		isPlayerPrepared = true;
		
		// Resizing waits for prepare, because only then does the player report the video size.
		if(sView != null)
			handleAspectRatio(sView, mp);
		
		if(surfaceCreated)
			mp.setDisplay(sHolder);
		
		checkForReady();
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange){
			case AudioManager.AUDIOFOCUS_GAIN:
				if(mediaPlayer == null || audioPlayer == null){
					initTracks();
				}
				// Undoes a duck. As in play, the recording is raised only while the video position
				// is before the recording's length minus the offset; with a 60000 ms recording and
				// a 500 ms offset, video at 59000 qualifies.
				mediaPlayer.setVolume(1f, 1f);
				if(mediaPlayer.getCurrentPosition() < audioPlayer.getDuration() - MibbletTrack.getOffset()){
					audioPlayer.setVolume(1f, 1f);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss releases and nulls both players, and a later gain goes through
				// initTracks to rebuild them.
				if(mediaPlayer.isPlaying())
					performPlayerAction(PlayerAction.STOP);
				
				mediaPlayer.release();
				audioPlayer.release();
				
				mediaPlayer = null;
				audioPlayer = null;
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// A transient loss only pauses, and resuming is left to the user.
				if(mediaPlayer.isPlaying())
					performPlayerAction(PlayerAction.PAUSE);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if(mediaPlayer.isPlaying()){
					// Ducks both tracks to one tenth of full volume, with the recording checked
					// against the same end bound as on gain.
					mediaPlayer.setVolume(0.1f, 0.1f);
					if(mediaPlayer.getCurrentPosition() < audioPlayer.getDuration() - MibbletTrack.getOffset()){
						audioPlayer.setVolume(0.1f, 0.1f);
					}
				}
				break;
		}
	}
	
	BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The noisy broadcast arrives when audio is about to move to the speaker; playback is
			// paused only if it is playing.
			if(playerState == PlayerState.PLAYING)
				performPlayerAction(PlayerAction.PAUSE);
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean wasHandled = false;
		
		if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK){
			// Toggles like the play button. From any state other than PAUSED or READY a PAUSE is
			// issued, and it has no effect unless the state is PLAYING.
			if(playerState == PlayerState.PAUSED || playerState == PlayerState.READY){
				performPlayerAction(PlayerAction.PLAY);
			}else{
				performPlayerAction(PlayerAction.PAUSE);
			}
			
			wasHandled = true;
		}else{
			wasHandled = super.onKeyUp(keyCode, event);
		}
		
		return wasHandled;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only audioPlayer registers this listener. Returning false reports the error as not
		// handled here.
		return false;
	}
	
}
