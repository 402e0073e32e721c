/*
 * Runs a karaoke screen for one song: it plays the song's video from the APK expansion zip, can
 * record the microphone into a WAV buffer file while a no-vocals video plays, can play that take
 * back over the no-vocals video, and keeps three lyric lines in step with the player.
 * performPlayerAction is the single state machine: it moves PlayerState, enables or disables the
 * buttons, and calls play, pause, record, stop, or the save and delete steps. The video player,
 * the vocals track and the recorder each report readiness, and checkForReady gathers those reports
 * and posts COMPLETE_LOAD or COMPLETE_PAUSE to finish a pending transition. Lifecycle, audio
 * focus, headphone unplugging and the dialog responses all feed back into the same actions. The
 * pause position and song asset are kept in the "mibbletactivity" preferences, so a reload of the
 * same song comes back paused where it stopped.
 */
package com.zenravik.activities;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zenravik.derivedviews.SpannableTextView;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.expansion.FrozenExpansionFileVersion;
import com.zenravik.lyrics.LyricSegmentManager;
import com.zenravik.lyrics.LyricsEventManager;
import com.zenravik.lyrics.SongLyrics;
import com.zenravik.models.FrozenDMOAnalytics;
import com.zenravik.models.Mibblet;
import com.zenravik.parsers.LyricsParser;
import com.zenravik.player.ExtAudioRecorder;
import com.zenravik.player.MibbletTrack;
import com.zenravik.player.Mp3ExportIntentService;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself for audio focus, media player, surface, dialog and vocals-track
 * callbacks, so every outside event arrives here and is turned into a PlayerAction.
 */
@SuppressLint({"NewApi"})
public class MibbletActivity extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback, CustomDialog.CDCommunicator, MibbletTrack.MibbletTrackDelegate
{
    public static final String TAG = "MibbletActivity";

    // Free space is block size times available blocks, divided by 1048576 and truncated. For
    // example, 4096-byte blocks with 15000 available give 61,440,000 bytes, which is 58 MB; that
    // is below 60, so recording or saving is refused.
    private static final int REQUIRED_MEGABYTES = 60;
    private static final boolean LYRICS_ENABLED = true;

    ToggleButton recordButton, playButton, microphoneButton;
    Button replayButton, saveButton, deleteButton;
    TextView seekOffset, playerDiagnostics;
    ImageView coverImage, helpButton, coachImage, shelfBackground, shelfButton, fadedImg, homeButton;
    SeekBar seekBar;

    LyricsEventManager lyricsEventManager;
    LinearLayout leftWordSegment, centerWordSegment, rightWordSegment;

    ExtAudioRecorder recorder;
    // False only while play() is loading a video; checkForReady will not report ready until it is
    // true again.
    protected boolean isPlayerPrepared;
    // True once a take has been recorded into the buffer file. Delete and save clear it, and it
    // gates the delete and microphone buttons.
    protected boolean isBufferDirty;
    // Dirty and not saved means an unsaved take, which enables Save and makes the back key ask
    // before leaving.
    protected boolean isBufferSaved;
    // Set by play(); pause() touches the player only after this is set.
    private boolean playPressed = false;
    // True while the player holds a loaded video. play() loads one only when this is false, and
    // stop() and initTracks clear it so the next play picks the video variant again.
    // onRecordPressed starts recording only while it is false.
    private boolean dataSourceSet = false;

    MediaPlayer player;
    SurfaceView playerSurface;
    SurfaceHolder surfaceHolder;
    protected boolean surfaceCreated;
    // Buffer path without an extension; numbered export names are built from it.
    private String bufferFileName;
    private String bufferName;
    private final String bufferFileExtension = ".wav";
    MibbletTrack myVocalsTrack;

    // In dp; scaleFromDPToPixels turns it into pixels for the current screen density.
    private static int SHELF_OFFSET = 80;

    // MOVING covers the 500 ms in which the shelf animates; clicks during that time are ignored.
    private enum ShelfState {
    	UP,
    	MOVING,
    	DOWN
    };

    Mibblet mMibblet;
    OrientationEventListener mOrientationListener;

    public enum PlayerState {
        INITIALIZING,
        READY,
        PLAYING,
        PAUSING,
        PAUSED,
        RECORDING,
        SAVING,
        DELETING
    };

    SpannableTextView songTextView;
    ProgressBar progressBar;

    ShelfState shelfState = ShelfState.UP;
    PlayerState playerState = PlayerState.INITIALIZING;
    float SCALE;

    // Builds the full path once from bufferFileName and the extension and caches it; it stays null
    // until bufferFileName is set. For a files dir of /data/x/files it yields
    // /data/x/files/bufferRecording.wav.
    private String getBufferFilePath() {
        if (bufferName == null && bufferFileName != null && bufferFileExtension != null) {
            bufferName = bufferFileName + bufferFileExtension;
        }

        return bufferName;
    }
    // Last display rotation seen by the orientation listener; it starts at 0, the rotation value
    // the listener compares against first.
    int lastOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mibblet);
        MibbletTrack.setOffset();

        leftWordSegment = (LinearLayout) findViewById(R.id.MibbletLeftWordSegment);
        centerWordSegment = (LinearLayout) findViewById(R.id.MibbletCenterWordSegment);
        rightWordSegment = (LinearLayout) findViewById(R.id.MibbletRightWordSegment);

        // The listener fires on every sensor angle change, so the lyric segments are redrawn only
        // when the display rotation value actually differs from the last one.
        mOrientationListener = new OrientationEventListener(this)
        {
            public void onOrientationChanged(int orientation)
            {

                int config = getWindowManager().getDefaultDisplay().getRotation();

            	if (config != lastOrientation)
            	{
                    lastOrientation = config;

            		if (leftWordSegment != null) {
                        leftWordSegment.invalidate();
                    }
            		if (rightWordSegment != null) {
                        rightWordSegment.invalidate();
                    }
            		if (centerWordSegment != null) {
                        centerWordSegment.invalidate();
                    }
            	}
            }
        };

        SCALE = this.getResources().getDisplayMetrics().density;

        // The buffer file is deleted at start, so every visit opens with no take, matching the
        // flags set just after.
        bufferFileName = getFilesDir() + "/" + "bufferRecording";

        File bufferFile = new File(getBufferFilePath());
        bufferFile.delete();

        isBufferDirty = false;
        isBufferSaved = true;

        mMibblet = (Mibblet) getIntent().getSerializableExtra("mibblet");

        // Views must exist before initTracks, because initTracks reaches checkForReady, whose
        // posted runnable enables these buttons.
        initSharedViews();

        initTracks();

        // small screen setup, as necessary.
        if (findViewById(R.id.mibblet_activity).getTag().equals("small_screen")) {
            initSmallScreenViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The noisy receiver and the orientation listener are paired with the unregister and
        // disable calls in onPause.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        mOrientationListener.enable();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // When focus is refused the screen closes: DELETE_OK with the exit tag clears the take
        // state and then leaves through onBackPressed.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            onCustomDialogMessage(CustomDialog.CDResponse.DELETE_OK, getResources().getString(R.string.exit));
        }
        else {
            // The player is rebuilt only when an earlier release left it null.
            if (player == null) {
                initTracks();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(noisyReceiver);
        mOrientationListener.disable();

        // A recording cannot be paused, so it is stopped; playback is paused, with the play toggle
        // unchecked first so it matches.
        if (playerState == PlayerState.RECORDING) {
            performPlayerAction(PlayerAction.STOP);
        }
        else if (playerState == PlayerState.PLAYING) {
            playButton.setChecked(false);
            performPlayerAction(PlayerAction.PAUSE);
        }
        // onResume requests the focus again.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        release();
    }

    @Override
    public void onBackPressed() {
        // Active playback or recording is stopped first; the STOP case ignores any other state.
        if (playerState == PlayerState.PLAYING || playerState == PlayerState.RECORDING || playerState == PlayerState.PAUSED) {
            performPlayerAction(PlayerAction.STOP);
        }

        // An unsaved take raises a dialog whose OK response carries the exit tag;
        // onCustomDialogMessage then releases and leaves, skipping this check.
        if (isBufferDirty && !isBufferSaved) {
            FragmentManager fragmentManager = getFragmentManager();
            CustomDialog alertDialog = new CustomDialog();

            alertDialog.setDialog(true, getResources().getString(R.string.unsaved_recording_will_be_deleted), "", false);
            alertDialog.registerResponse(CustomDialog.CDResponse.OK, getResources().getString(R.string.exit));
            alertDialog.show(fragmentManager, "Exit Delete");
        }
        else {
            release();
            super.onBackPressed();
        }
    }

    void initSharedViews() {
        songTextView = (SpannableTextView) findViewById(R.id.MibbletSongTitle);

        if (mMibblet != null) {
            // The title is a string resource id, upper-cased in the default locale.
            String songTitle = getResources().getString(mMibblet.getTitle()).toUpperCase(Locale.getDefault());
            songTextView.setText(songTitle);

            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/EdwardianMediumStd.otf");

            songTextView.setTypeface(typeFace);
            songTextView.setLetterSpacing(10.0f);
            songTextView.setTextSize(18.0f);
        }

        playerSurface = (SurfaceView) findViewById(R.id.playerSurface);
        surfaceHolder = playerSurface.getHolder();
        surfaceHolder.addCallback(this);

        coachImage = (ImageView) findViewById(R.id.MibbletCoachImage);
        coachImage.setVisibility(View.INVISIBLE);

        recordButton = (ToggleButton) findViewById(R.id.MibbletRecordButton);
        playButton = (ToggleButton) findViewById(R.id.MibbletPlayButton);
        microphoneButton = (ToggleButton) findViewById(R.id.MibbletMicrophone);
        // Microphone, Save and Delete stay disabled until a take exists; COMPLETE_LOAD and
        // COMPLETE_PAUSE enable them.
        microphoneButton.setEnabled(false);
        replayButton = (Button) findViewById(R.id.MibbletReplayButton);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        coverImage = (ImageView) findViewById(R.id.MibbletCover);
        if (coverImage != null && mMibblet.getCoverId() != 0) {
            coverImage.setImageDrawable(getResources().getDrawable(mMibblet.getCoverId()));
        }

        saveButton = (Button) findViewById(R.id.MibbletSave);
        saveButton.setEnabled(false);
        deleteButton = (Button) findViewById(R.id.MibbletTrash);
        deleteButton.setEnabled(false);

        helpButton = (ImageView) findViewById(R.id.MibbletCoachButton);
        homeButton = (ImageView) findViewById(R.id.MibbletHomeButton);
    }

    // Moves the shelf items up by SHELF_OFFSET in pixels; at density 2.0 that is 160 px. The shelf
    // button itself is not moved here, and moveShelfDown shifts it along with the rest.
    void initSmallScreenViews() {
        shelfBackground = (ImageView) findViewById(R.id.MibbletShelfBackground);
        shelfButton = (ImageView) findViewById(R.id.MibbletShelfButton);
        fadedImg = (ImageView) findViewById(R.id.MibbletFadedImage);

        shelfBackground.setY(shelfBackground.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        saveButton.setY(saveButton.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        deleteButton.setY(deleteButton.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        helpButton.setY(helpButton.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        homeButton.setY(homeButton.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        songTextView.setY(songTextView.getY() - scaleFromDPToPixels(SHELF_OFFSET));
    }

    public void initTracks() {

        // The player is created once and kept across initTracks calls until release nulls it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.setScreenOnWhilePlaying(true);
        }

        // The video loads lazily in play(), so the player is marked prepared here, and readiness
        // is checked at once without waiting for a video.
        dataSourceSet = false;
        isPlayerPrepared = true;
        onMibbletTrackPrepared(null);

        File vocalsFile = new File(getBufferFilePath());
        // An existing buffer means a take from this visit, which gets its own track. Its offset
        // comes from the seek bar's progress, or 0 when there is no seek bar.
        if (vocalsFile.exists()) {
            myVocalsTrack = new MibbletTrack(this, this, getBufferFilePath());

            MibbletTrack.setOffset(seekBar != null ? seekBar.getProgress() : 0);
        }
        else {
            myVocalsTrack = null;
        }

        // The recorder is set up before the second readiness check, so that check also requires
        // the recorder to be idle.
        setupRecorder();
        checkForReady();
        if (LYRICS_ENABLED) {
            setUpLyricsManager();
        }
    }

    // Any previous manager is released before a new one is bound to the current player. The main
    // lyrics path feeds the center segment, the second path the left and the third path the right.
    private void setUpLyricsManager() {
        if (lyricsEventManager != null) {
            lyricsEventManager.release();
        }
        float textSize = getResources().getDimension(R.dimen.mibblet_lyrics_text_size);
        LyricSegmentManager lyricSegmentManager = new LyricSegmentManager(
                (LinearLayout)findViewById(R.id.MibbletLeftWordSegment),
                (LinearLayout)findViewById(R.id.MibbletCenterWordSegment),
                (LinearLayout)findViewById(R.id.MibbletRightWordSegment),
                this, textSize);

        SongLyrics songLyricsCenter = LyricsParser.Parse(mMibblet.getLyricsPath(), this);
        SongLyrics songLyricsLeft = LyricsParser.Parse(mMibblet.getSecondLyricsPath(), this);
        SongLyrics songLyricsRight = LyricsParser.Parse(mMibblet.getThirdLyricsPath(), this);

        lyricsEventManager = new LyricsEventManager(songLyricsCenter, songLyricsLeft, songLyricsRight, player, lyricSegmentManager);
    }
    private void setupRecorder() {
        // Records 44100 Hz, 16-bit mono from the microphone into the buffer path. stop() builds a
        // new recorder because the old one is reset after each take.
        recorder = new ExtAudioRecorder(MediaRecorder.AudioSource.MIC, 44100, 16, AudioFormat.CHANNEL_CONFIGURATION_MONO);
        recorder.setOutputFile(getBufferFilePath());
    }

    // Fires when audio is about to come out of the speaker, for example when headphones are
    // unplugged. A recording is stopped and playback is paused.
    BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playerState == PlayerState.RECORDING) {
                performPlayerAction(PlayerAction.STOP);
            }
            else if (playerState == PlayerState.PLAYING) {
                performPlayerAction(PlayerAction.PAUSE);
            }
        }
    };

    // The faded overlay is visible only while the shelf is down, so tapping it closes the shelf.
    public void onFadedTouch(View v) {
    	onShelfButtonClicked(v);
    }

    public void onShelfButtonClicked(View v) {
        if (shelfState == ShelfState.UP) {
        	moveShelfDown();
        }
        else if (shelfState == ShelfState.DOWN) {
        	moveShelfUp();
        }
    }

    // Each view moves by the same pixel offset. The state flips to DOWN and the icon is swapped
    // after a fixed 500 ms, not at the end of the animation.
    void moveShelfDown() {
		shelfState = ShelfState.MOVING;
		fadedImg.setVisibility(View.VISIBLE);
    	shelfBackground.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	saveButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	deleteButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	helpButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	homeButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	songTextView.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
    	shelfButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));

		new Handler().postDelayed(new Runnable() {
			public void run() {
				shelfState = ShelfState.DOWN;
		        shelfButton.setImageDrawable(getResources().getDrawable(R.drawable.title_shelf_btn_up));
			}
		}, 500);
    }

    // Mirror of moveShelfDown: it hides the overlay and moves everything back up by the same
    // offset.
    void moveShelfUp() {
		shelfState = ShelfState.MOVING;
		fadedImg.setVisibility(View.INVISIBLE);
    	shelfBackground.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	saveButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	deleteButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	helpButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	homeButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	songTextView.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
    	shelfButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));

		new Handler().postDelayed(new Runnable() {
			public void run() {
				shelfState = ShelfState.UP;
		        shelfButton.setImageDrawable(getResources().getDrawable(R.drawable.title_shelf_btn_down));
			}
		}, 500);
    }

    public void onRecordPressed(View v) {
        // The toggle has already flipped when the click arrives. Recording starts only with an
        // idle recorder and no video loaded, which means from the start of the song, not
        // mid-video.
        if (recordButton.isChecked() && recorder.getState() == ExtAudioRecorder.State.INITIALIZING && !(dataSourceSet)) {
            StatFs statFs = new StatFs(getFilesDir().getPath());
            if(((long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks())/(1024*1024) < REQUIRED_MEGABYTES) {
                CustomDialog alertDialog = new CustomDialog();

                alertDialog.setDialog(false, getResources().getString(R.string.sorry_there_isnt_enough_storage_space), getResources().getString(R.string.not_enough_storage_space), false);
                alertDialog.show(getFragmentManager(), "Not enough space");
                // The toggle is unchecked again, so a refused start does not leave it showing as
                // on.
                recordButton.setChecked(false);
            } else {
                performPlayerAction(PlayerAction.RECORD);
            }
        } else if (!recordButton.isChecked() && recorder.getState() == ExtAudioRecorder.State.RECORDING) {
            performPlayerAction(PlayerAction.STOP);
        }
    }

    private void record() {
        // The previous take's track is dropped and its file deleted before the recorder reopens
        // the same path.
        if (myVocalsTrack != null) {
            myVocalsTrack.stop();
            myVocalsTrack = null;
        }

        File oldMyVocalsFile = new File(getBufferFilePath());
        oldMyVocalsFile.delete();

        // The recorder starts before play(), so the microphone is capturing when the video begins.
        // play() sees the record toggle checked and loads the no-vocals video.
        recorder.prepare();
        recorder.start();
        play();

        // The event context maps the song title to "record". A JSON failure leaves the context
        // empty, and the event is still logged.
        JSONObject requestContext = new JSONObject();
        try {
            requestContext.put(mMibblet.getTitleString(), "record");
        } catch (JSONException e) {}
        FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext()).logAnalyticsEventWithContext("game_action", requestContext);
    }

    public void onPlayPressed(View v) {
        if (playButton.isChecked()) {
            performPlayerAction(PlayerAction.PLAY);
        }
        else {
            performPlayerAction(PlayerAction.PAUSE);
        }
    }

    // Shows the help image and halts the audio: playback is paused, and a recording, which cannot
    // be paused, is stopped.
    public void onCoachButtonPressed(View v) {
        coachImage.setVisibility(View.VISIBLE);

        if (playerState == PlayerState.PLAYING) {
            performPlayerAction(PlayerAction.PAUSE);
        }
        else if (playerState == PlayerState.RECORDING) {
            performPlayerAction(PlayerAction.STOP);
        }
    }

    public void onCoachImagePressed(View v) {
        coachImage.setVisibility(View.INVISIBLE);
    }

    // STOP rewinds to the start; the next PLAY reloads the video.
    public void onReplayPressed(View v) {
        if (playerState == PlayerState.PAUSED || playerState == PlayerState.RECORDING || playerState == PlayerState.PLAYING) {
            performPlayerAction(PlayerAction.STOP);
        }
    }

    public void onHomePressed(View v) {
        onBackPressed();
    }

    // Only the take's volume changes, to 1 or 0; the video's own audio is untouched.
    public void onMyVocalsToggle(View v) {
        if (myVocalsTrack != null && microphoneButton.isChecked()) {
            myVocalsTrack.setVolume(1.0f);
        }
        else if (myVocalsTrack != null && !microphoneButton.isChecked()) {
            myVocalsTrack.setVolume(0.0f);
        }
    }

    public void onSavePressed(View v) {
        StatFs statFs = new StatFs(getFilesDir().getPath());
        if(((long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks())/(1024*1024) < REQUIRED_MEGABYTES) {
            CustomDialog alertDialog = new CustomDialog();

            alertDialog.setDialog(false, getResources().getString(R.string.sorry_there_isnt_enough_storage_space), getResources().getString(R.string.not_enough_storage_space), false);
            alertDialog.show(getFragmentManager(), "Not enough space");
        } else {
            // SAVE acts only in READY or PAUSED, but the event is logged whenever the space check
            // passes.
            performPlayerAction(PlayerAction.SAVE);

            JSONObject requestContext = new JSONObject();
            try {
                requestContext.put(mMibblet.getTitleString(), "save");
            } catch (JSONException e) {
            }
            FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext()).logAnalyticsEventWithContext("game_action", requestContext);
        }
    }

    public void onDeletePressed(View v) {
        performPlayerAction(PlayerAction.DELETE);
    }

    private void delete() {
        // Only a dirty buffer has a take to drop; the file is removed after its track is stopped.
        if (isBufferDirty) {
            myVocalsTrack.stop();
            myVocalsTrack = null;

            new File(getBufferFilePath()).delete();
        }
    }

    private void play() {
        playPressed = true;
        coverImage.setVisibility(View.INVISIBLE);

        if (!dataSourceSet) {
            String vidPath;

            // The full video plays only when nothing is being recorded and there is no take.
            // Otherwise the no-vocals variant plays, so the user's voice replaces the original
            // vocals.
            if (!recordButton.isChecked() && myVocalsTrack == null) {
                vidPath = mMibblet.getVideoPath();
            } else {
                vidPath = mMibblet.getVideoNoVocalsPath();
            }

            try {
                // The video lives inside the expansion zip, so the player reads it through a
                // descriptor limited to the entry's start offset and declared length.
                ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), FrozenExpansionFileVersion.getVersion(), 0);
                AssetFileDescriptor vidPathFd = expansionFile.getAssetFileDescriptor(vidPath);
                if (vidPathFd == null) {
                    throw new FileNotFoundException(vidPath);
                }

                player.reset();
                player.setDataSource(vidPathFd.getFileDescriptor(), vidPathFd.getStartOffset(), vidPathFd.getDeclaredLength());
                vidPathFd.close();
                // The player is marked unprepared before the synchronous prepare, so a readiness
                // check during loading does not report ready.
                isPlayerPrepared = false;
                player.prepare();

                dataSourceSet = true;
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            } finally {
                // Whether loading failed or not, the display is attached whenever the surface
                // exists.
                if (surfaceCreated) {
                    player.setDisplay(surfaceHolder);
                }
            }
            // A failed load ends playback as the video's end does, so the screen comes back
            // ready and the next PLAY tries the load again.
            if (!dataSourceSet) {
                isPlayerPrepared = true;
                performPlayerAction(PlayerAction.STOP);
                return;
            }
        }

        // The lyrics manager is built on demand if it is missing, then started before the player
        // so the lyric timing follows the video.
        if (lyricsEventManager == null) {
            if (LYRICS_ENABLED) {
                setUpLyricsManager();
            }
        }

        if (LYRICS_ENABLED) {
            lyricsEventManager.play();
        }

        player.start();

        // The take plays with the video only when not recording. Volume goes to 1 here only with
        // the microphone toggle checked; otherwise the level set in checkForReady stays.
        if (myVocalsTrack != null && !recordButton.isChecked()) {
            myVocalsTrack.play();

            if (microphoneButton.isChecked()) {
                myVocalsTrack.setVolume(1.0f);
            }
        }
    }

    // Saves the video position and the paused flag for this song, pauses the take and the lyrics,
    // then asks checkForReady to finish the move from PAUSING to PAUSED.
    private void pause() {
        int stopTime = 0;
        if (playPressed) {
            if (player != null && playPressed) {
                player.pause();
                stopTime = player.getCurrentPosition();
                setPauseTime(stopTime);
                setPlayerWasPaused(true);
            }
            if (myVocalsTrack != null) {
                // The vocals track is paused at the video position; its setup adds the track
                // offset. stopTime stays 0 if the player is null.
                myVocalsTrack.pause(stopTime);
            }
            if (LYRICS_ENABLED) {
                lyricsEventManager.pause();
            }
        }

        checkForReady();
    }

    // Resetting the recorder ends any take. A new vocals track is built on the buffer file when
    // one now exists, so a fresh take is ready for playback.
    private void stop() {
        if (myVocalsTrack != null) {
            myVocalsTrack.reset();
        }
        recorder.reset();
        setupRecorder();

        File myVocalsFile = new File(getBufferFilePath());
        if (myVocalsFile.exists()) {
            myVocalsTrack = new MibbletTrack(this, this, getBufferFilePath());
        }
        else {
            myVocalsTrack = null;
        }

        if (LYRICS_ENABLED) {
            lyricsEventManager.stop();
        }
        // The video is rewound and marked unloaded. The stored paused flag is cleared so a reload
        // does not jump back, and checkForReady then posts COMPLETE_LOAD from INITIALIZING.
        player.pause();
        player.seekTo(0);
        dataSourceSet = false;
        setPlayerWasPaused(false);

        checkForReady();
    }

    // The player is nulled after release; onResume and focus regain check for null and rebuild it
    // through initTracks.
    private void release() {
        if (myVocalsTrack != null) {
            myVocalsTrack.stop();
        }
        if (lyricsEventManager != null) {
            lyricsEventManager.release();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    // Adds 0.5 before truncating, which rounds positive values to the nearest pixel: 80 dp at 1.5
    // gives 120.5, which becomes 120, and at 1.33 gives 106.9, which becomes 106.
    public int scaleFromDPToPixels(float dps)
    {
        return (int) ((dps * SCALE) + 0.5f);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    // Keeps the measured height and sets the width to 2.24 times it, so a 500 px high surface
    // becomes 1120 px wide. The cover image is then sized to match.
    private void handleAspectRatio(SurfaceView surfaceView) {
        int surfaceView_Height = surfaceView.getHeight();

        float aspectratio = 2.24f;
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = (int) (surfaceView_Height * aspectratio);
        layoutParams.height = surfaceView_Height;

        surfaceView.setLayoutParams(layoutParams);

        //THIS ImageView should have exactly the same dimensions as the SurfaceView above
        ImageView cover = (ImageView) findViewById(R.id.MibbletCover);
        ViewGroup.LayoutParams coverLP = cover.getLayoutParams();
        coverLP.width = layoutParams.width;
        coverLP.height = layoutParams.height;
        cover.setLayoutParams(coverLP);

        surfaceView.invalidate();
        cover.invalidate();
    }

    // The surface is always flagged, so play() attaches it after loading, also to a player
    // rebuilt later.
    public void surfaceCreated(SurfaceHolder holder) {
        // A player that exists now gets the display at once; play() attaches it again after each
        // load.
        if (player != null) {
            player.setDisplay(holder);
        }
        surfaceCreated = true;

        handleAspectRatio(playerSurface);

        // The side lyric segments are laid out again once the surface has been resized.
        LinearLayout leftLL = (LinearLayout) findViewById(R.id.MibbletLeftWordSegment);
        LinearLayout rightLL = (LinearLayout) findViewById(R.id.MibbletRightWordSegment);
        if (leftLL != null) {
            leftLL.requestLayout();
        }
        if (rightLL != null) {
            rightLL.requestLayout();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the stored holder is cleared; with the flag false, play() stops attaching a
        // display.
        if (surfaceHolder == holder) {
            surfaceHolder = null;
            surfaceCreated = false;
        }
    }

    @Override
    public void onMibbletTrackPreparing(MibbletTrack track) {
        // Controls stay disabled and the spinner shows until the track is prepared and
        // checkForReady leads to COMPLETE_LOAD.
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setEnabled(false);
                recordButton.setEnabled(false);
                replayButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMibbletTrackPrepared(MibbletTrack track) {
        checkForReady();
    }

    @Override
    public void onMibbletTrackPausing(MibbletTrack track) {
        // Play and replay stay disabled while the take pauses; onMibbletTrackPaused then rechecks
        // readiness.
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setEnabled(false);
                replayButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMibbletTrackPaused(MibbletTrack track) {
        checkForReady();
    }

    // The UI becomes usable only when three things hold: the vocals track is absent or prepared,
    // the recorder is absent or idle (INITIALIZING), and the video player is marked prepared. This
    // is called from track callbacks that may run off the UI thread, so the state change is posted
    // to the UI thread's queue, also from the UI thread: it then lands after a track's preparing
    // update that was posted before the track became prepared.
    private void checkForReady() {
        ExtAudioRecorder.State recorderState = null;

        if (recorder != null) {
            recorderState = recorder.getState();
        }
        // The take's volume is set to match the microphone toggle only once all parts are ready,
        // to 1 when the toggle is enabled and checked and to 0 otherwise.
        if ((myVocalsTrack == null || myVocalsTrack.isPrepared) && (recorder == null || recorderState == ExtAudioRecorder.State.INITIALIZING) && isPlayerPrepared) {
            if (myVocalsTrack != null) {
                if (microphoneButton.isEnabled() && microphoneButton.isChecked()) {
                    myVocalsTrack.setVolume(1.0f);
                } else {
                    myVocalsTrack.setVolume(0);
                }
            }

            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    if (playerState == PlayerState.PAUSING) {
                        performPlayerAction(PlayerAction.COMPLETE_PAUSE);
                    } else if (playerState == PlayerState.INITIALIZING || playerState == PlayerState.READY) {
                        performPlayerAction(PlayerAction.COMPLETE_LOAD);

                        // check to see if the player was previously paused, and update the state of the UI acccordingly.
                        SharedPreferences sp = getSharedPreferences("mibbletactivity", Context.MODE_PRIVATE);
                        boolean wasPaused = sp.getBoolean("wasPaused", false);
                        String previouslyLoadedAsset = sp.getString("mibbletAsset", "");

                        // A resume applies only when the stored flag belongs to this song's asset.
                        // PLAY loads the video, both video and take seek to the stored time, for
                        // example 42000 ms, and PAUSE then runs pause() and COMPLETE_PAUSE,
                        // storing that position again.
                        if (wasPaused && previouslyLoadedAsset.equalsIgnoreCase(mMibblet.getAssetName())) {
                            int pauseTime = sp.getInt("pauseTime", 0);
                            performPlayerAction(PlayerAction.PLAY);
                            player.pause();
                            player.seekTo(pauseTime);
                            if (myVocalsTrack != null) {
                                myVocalsTrack.seekTo(pauseTime);
                            }
                            performPlayerAction(PlayerAction.PAUSE);
                            // The cover is hidden so the paused video frame shows.
                            coverImage.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void saveBufferToGallery() {
        // Finds the first unused numbered name, starting at 1: if bufferRecording1.wav and
        // bufferRecording2.wav exist, the take becomes bufferRecording3.wav.
        int count = 0;
        String fileName = bufferFileName + (++count) + bufferFileExtension;
        File f = null;

        while ((f = new File(fileName)) != null && f.exists()) {
            fileName = bufferFileName + ( ++count ) + bufferFileExtension;
        }

        File oldFile = new File(getBufferFilePath());
        // After the rename, the buffer path no longer exists, so the next stop or initTracks
        // builds no vocals track.
        oldFile.renameTo(f);

        // The export service receives the renamed file's path and the song.
        Intent convertToMp3 = new Intent(this, Mp3ExportIntentService.class);
        convertToMp3.putExtra("bufferfile", fileName);
        convertToMp3.putExtra("mibblet", mMibblet);

        startService(convertToMp3);

        // Marks the take saved and no longer dirty, so the COMPLETE_* cases keep Save and Delete
        // disabled.
        isBufferSaved = true;
        isBufferDirty = false;
        // The take has been moved away, so the old vocals track is stopped and not reused.
        if (myVocalsTrack != null) {
            myVocalsTrack.stop();
        }
        myVocalsTrack = null;

        FragmentManager fragmentManager = getFragmentManager();
        CustomDialog alertDialog = new CustomDialog();
        alertDialog.setDialog(false, getResources().getString(R.string.your_recording_is_saved), "", false);
        alertDialog.show(fragmentManager, "File saving to Gallery");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    // COMPLETE_LOAD and COMPLETE_PAUSE are posted by checkForReady; the other actions come from
    // buttons, keys, lifecycle and audio events.
    public enum PlayerAction {
        COMPLETE_LOAD, PLAY, PAUSE, COMPLETE_PAUSE, RECORD, STOP, SAVE, DELETE
    };

    // Each case acts only from its listed states and otherwise leaves everything unchanged. It
    // returns the resulting state.
    private PlayerState performPlayerAction(PlayerAction action) {
        switch (action) {
            case COMPLETE_LOAD:
                if (playerState == PlayerState.INITIALIZING || playerState == PlayerState.READY) {
                    playButton.setEnabled(true);
                    playButton.setChecked(false);
                    recordButton.setEnabled(true);
                    recordButton.setChecked(false);
                    helpButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    replayButton.setEnabled(false);

                    if (isBufferDirty && !isBufferSaved) {
                        saveButton.setEnabled(true);
                    }
                    if (isBufferDirty) {
                        deleteButton.setEnabled(true);
                        microphoneButton.setEnabled(true);
                    }

                    playerState = PlayerState.READY;
                }
                break;

            case PLAY:
                // Reduces to: there is no take, or the take's backing AudioTrack is initialized. A
                // take whose AudioTrack reports STATE_UNINITIALIZED blocks PLAY.
                if ((playerState == PlayerState.READY || playerState == PlayerState.PAUSED) && (!(myVocalsTrack == null || myVocalsTrack.backingTrack.getState() == AudioTrack.STATE_UNINITIALIZED) || (myVocalsTrack == null))) {
                    playerState = PlayerState.PLAYING;

                    recordButton.setEnabled(false);
                    replayButton.setEnabled(true);

                    saveButton.setEnabled(false);
                    deleteButton.setEnabled(false);

                    play();
                }
                break;

            case PAUSE:
                if (playerState == PlayerState.PLAYING) {
                    // PAUSING is an intermediate state: controls stay disabled until checkForReady
                    // posts COMPLETE_PAUSE.
                    playerState = PlayerState.PAUSING;
                    playButton.setEnabled(false);
                    recordButton.setEnabled(false);
                    replayButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    deleteButton.setEnabled(false);

                    progressBar.setVisibility(View.VISIBLE);

                    pause();
                }
                break;

            case COMPLETE_PAUSE:
                if (playerState == PlayerState.PAUSING) {
                    playerState = PlayerState.PAUSED;
                    // Recording stays off while paused because RECORD is accepted only from READY.
                    recordButton.setEnabled(false);
                    playButton.setEnabled(true);
                    playButton.setChecked(false);
                    helpButton.setEnabled(true);
                    replayButton.setEnabled(true);

                    if (isBufferDirty) {
                        deleteButton.setEnabled(true);

                        if (!isBufferSaved) {
                            saveButton.setEnabled(true);
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                }
                break;

            case RECORD:
                if (playerState == PlayerState.READY) {
                    // The take will be mixed in on playback, so the microphone toggle is checked
                    // but locked until the take finishes.
                    playerState = PlayerState.RECORDING;
                    playButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    replayButton.setEnabled(true);
                    microphoneButton.setEnabled(false);
                    microphoneButton.setChecked(true);

                    // The flags are set before record() so that later COMPLETE_* steps see an
                    // unsaved take.
                    isBufferDirty = true;
                    isBufferSaved = false;

                    record();
                }
                break;

            case STOP:
                if (playerState == PlayerState.PLAYING || playerState == PlayerState.RECORDING || playerState == PlayerState.PAUSED) {
                    // INITIALIZING lets the COMPLETE_LOAD posted after stop() re-enable the
                    // controls for a fresh start.
                    playerState = PlayerState.INITIALIZING;
                    progressBar.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.VISIBLE);
                    playButton.setEnabled(false);
                    playButton.setChecked(false);
                    helpButton.setEnabled(true);
                    recordButton.setEnabled(false);
                    recordButton.setChecked(false);
                    replayButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    deleteButton.setEnabled(false);

                    stop();
                }
                break;

            case SAVE:
                if (playerState == PlayerState.READY || playerState == PlayerState.PAUSED) {
                    // Save has already cleared the unsaved flag, so the check at the end leaves
                    // Save disabled.
                    saveBufferToGallery();
                    playButton.setEnabled(true);
                    recordButton.setEnabled(true);
                    deleteButton.setEnabled(false);
                    saveButton.setEnabled(false);

                    if (!isBufferSaved) {
                        saveButton.setEnabled(true);
                    }
                }
                break;

            case DELETE:
                if (playerState == PlayerState.READY || playerState == PlayerState.PAUSED) {
                    // Only asks for confirmation; the take is deleted when the dialog answers
                    // DELETE_OK.
                    FragmentManager fragmentManager = getFragmentManager();
                    CustomDialog alertDialog = new CustomDialog();

                    alertDialog.setDialog(true, getResources().getString(R.string.delete_recording_are_you_sure), "", false);
                    alertDialog.registerResponse(CustomDialog.CDResponse.DELETE_OK, "Delete");
                    alertDialog.show(fragmentManager, "Trash Delete");

                    playerState = PlayerState.READY;
                }
                break;
        }

        return playerState;
    }

    // The end of the video is treated as STOP, which also ends a recording.
    @Override
    public void onCompletion(MediaPlayer mp) {
        performPlayerAction(PlayerAction.STOP);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clears the loading mark set in play() and rechecks readiness.
        isPlayerPrepared = true;
        checkForReady();
    }

    @Override
    public void onCustomDialogMessage(CustomDialog.CDResponse message, Object... tags) {
        switch (message) {
            // Reached from the trash confirmation and from a refused audio focus. With the flags
            // cleared, the onBackPressed call for the exit tag releases and leaves without asking
            // again.
            case DELETE_OK:
                delete();
                isBufferDirty = false;
                isBufferSaved = true;
                saveButton.setEnabled(false);
                deleteButton.setEnabled(false);
                microphoneButton.setEnabled(false);

                if (tags.length > 0 && tags[0].equals(getResources().getString(R.string.exit))) {
                    onBackPressed();
                }
                break;
            case OK:
                // OK with the exit tag is the unsaved-take prompt; it calls the superclass handler
                // directly so the prompt is not shown again.
                if (tags != null && tags.length > 0 && tags[0].equals(getResources().getString(R.string.exit))) {
                    release();
                    super.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Full volume is restored after a duck to 0.1.
            case AudioManager.AUDIOFOCUS_GAIN:
                // we've regained audio focus, try to "reconnect"
                if (player == null) {
                    initTracks();
                }

                // great! Start at full volume.
                player.setVolume(1.0f,1.0f);
                break;
            // On permanent loss the player is released and at once rebuilt through initTracks,
            // so a later PLAY loads the video into the new player.
            case AudioManager.AUDIOFOCUS_LOSS:
                // lost focus go ahead and pause/stop,
                // actually we should probably STOP here.  The user didn't expect this to be happening.
                if (player != null) {
                    if (player.isPlaying()) {
                        // Playback stops only if the player is playing; the rebuild then leaves
                        // the screen ready to reload.
                        performPlayerAction(PlayerAction.STOP);
                    }
                    player.release();
                    player = null;
                    initTracks();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // we've been told we can play at a lower volume, as long as it's not overtly ducked
                if (player != null && player.isPlaying()) {
                    player.setVolume(0.1f,0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // we'll make sure we pause the player because we've got another big time sound happening
                if (player != null && player.isPlaying()) {
                    performPlayerAction(PlayerAction.PAUSE);
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean wasKeyHandled = false;

        // The headset button plays from PAUSED or READY and otherwise sends PAUSE, which acts only
        // while playing. The key counts as handled in every state.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (playerState == PlayerState.PAUSED || playerState == PlayerState.READY) {
                    performPlayerAction(PlayerAction.PLAY);
                }
                else {
                    performPlayerAction(PlayerAction.PAUSE);
                }

                wasKeyHandled = true;
                break;
            default:
                wasKeyHandled = super.onKeyUp(keyCode, event);
                break;
        }

        return wasKeyHandled;
    }

    private void setPauseTime(int pauseTime) {
        // commit writes synchronously, so the position is stored before the pause finishes.
        SharedPreferences.Editor spe = getSharedPreferences("mibbletactivity", Context.MODE_PRIVATE).edit();

        spe.putInt("pauseTime", pauseTime);
        spe.commit();
    }

    // The asset name is stored with the flag so that only the same song resumes from the saved
    // position.
    private void setPlayerWasPaused(boolean paused) {
        SharedPreferences.Editor spe = getSharedPreferences("mibbletactivity", Context.MODE_PRIVATE).edit();

        spe.putBoolean("wasPaused", paused);
        spe.putString("mibbletAsset", mMibblet.getAssetName());
        spe.commit();
    }
}
