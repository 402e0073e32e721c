/*
 * Drives the song screen under Robolectric by opening a song from MibbletManager's list through
 * the "mibblet" extra, clicking its buttons and advancing the main looper's clock. The tests then
 * check the video source, lyric highlighting, recording, playback of the take, export, deletion
 * and dialogs. The DataSource transform installed in setUp stores the first bytes at each
 * descriptor offset the player is given in source, and playing() compares those bytes with a
 * song's video paths. Recording and track preparation run on other threads, so the helpers poll
 * the take file or a button's enabled state while idling the main looper. tearDown reads a, so
 * every test must call open first.
 */
package com.zenravik.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinonor.disneykaraokefrozen_goo.R;
import com.zenravik.Device;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;
import com.zenravik.player.MibbletTrack;
import com.zenravik.player.Mp3ExportIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The song screen, opened as the title screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class MibbletActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open; tearDown uses it to finish the activity's lifecycle.
	 */
	private ActivityController<MibbletActivity> controller;
	private MibbletActivity a;
	/**
	 * Written by the DataSource transform each time the player is given a descriptor, and read by
	 * playing().
	 */
	private String source;

	@Before
	public void setUp() throws Exception {
		Device.setUp(app);
		// the player's source: the bytes its descriptor range starts with
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Only one read is kept, of at most 100 bytes starting at the descriptor's offset,
			// which is enough to hold a "video " prefix and a path for playing() to match.
			try {
				FileInputStream in = new FileInputStream(fd);
				in.getChannel().position(offset);
				byte[] b = new byte[100];
				return source = new String(b, 0, in.read(b));
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so I/O failures are rethrown
				// unchecked and fail the test.
				throw new RuntimeException(e);
			}
		});
	}

	@After
	public void tearDown() {
		// Tests that destroy the activity themselves, such as leavingEndsTheLyricsClock, are
		// skipped here so the controller is not driven through destroy twice.
		if (!a.isDestroyed())
			controller.pause().stop().destroy();
	}

	private Mibblet open(int pos) {
		Mibblet m = MibbletManager.getMibblets()[pos];
		// setup() runs create, start and resume, so the screen is showing when this returns; the
		// song is returned for its paths and title.
		controller = Robolectric.buildActivity(MibbletActivity.class, new Intent(app, MibbletActivity.class).putExtra("mibblet", m)).setup();
		a = controller.get();
		return m;
	}

	private void click(int id) {
		// checkedPerformClick fails the test when the view is not shown or not enabled, unlike
		// performClick; the idle then runs what the click posted.
		shadowOf((View) a.findViewById(id)).checkedPerformClick();
		ShadowLooper.idleMainLooper();
	}

	private static void run(int ms) {
		// Advances the looper clock by ms and runs the tasks that fall due; the lyric events and
		// the shadow player's position both follow this clock.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private String playing(Mibblet m, boolean vocals) {
		// Gives "true true" when the last source began with "video " and the vocal or no-vocal
		// path and the player is running; "false true" means the other track is playing.
		return source.startsWith("video " + (vocals ? m.getVideoPath() : m.getVideoNoVocalsPath())) + " " + a.player.isPlaying();
	}

	// the words of the three segments, lit ones marked with *
	private String words() {
		String s = "";
		for (int id : new int[] {R.id.MibbletLeftWordSegment, R.id.MibbletCenterWordSegment, R.id.MibbletRightWordSegment}) {
			LinearLayout l = a.findViewById(id);
			for (int i = 0; i < l.getChildCount(); i++) {
				TextView t = (TextView) l.getChildAt(i);
				// White text counts as unlit and any other colour gets a "*", and every segment
				// ends with " |", so three empty segments give " | | |".
				s += (t.getCurrentTextColor() == Color.WHITE ? " " : " *") + t.getText();
			}
			s += " |";
		}
		return s;
	}

	private CustomDialog dialog(String tag) {
		// Idling first lets a dialog shown by a fragment commit be attached before the lookup; the
		// result is null when no fragment has the tag.
		ShadowLooper.idleMainLooper();
		return (CustomDialog) a.getFragmentManager().findFragmentByTag(tag);
	}

	// records until the take has bytes
	private File record() throws Exception {
		click(R.id.MibbletRecordButton);
		File take = new File(a.getFilesDir(), "bufferRecording.wav");
		// The recorder writes on its own thread, so this polls for about a second; a take that
		// stays empty is returned as it is, and later assertions fail.
		for (int i = 0; i < 1000 && take.length() == 0; i++) {
			Thread.sleep(1);
		}
		return take;
	}

	// records, stops and waits for the take's track, prepared on its own thread
	private File take() throws Exception {
		File take = record();
		stop();
		return take;
	}

	private void stop() throws Exception {
		click(R.id.MibbletRecordButton);
		// The microphone button being enabled is taken as the sign that the take's track is ready
		// after recording stops.
		await(() -> a.microphoneButton.isEnabled());
	}

	// waits for work done on other threads, running what they post to the main looper
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Stops after 500 polls of 10 ms, about five seconds, without failing; the caller's next
		// assertion catches a timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void opensWithTitleAndCover() {
		for (int pos : new int[] {0, 2}) {
			Mibblet m = open(pos);
			// The shown title has no-break spaces, so they are stripped before comparing with the
			// upper-cased title string.
			assertEquals(app.getString(m.getTitle()).toUpperCase(), a.songTextView.getText().toString().replace("\u00A0", ""));
			assertEquals(View.VISIBLE, a.coverImage.getVisibility());
			assertEquals(m.getCoverId(), shadowOf(a.coverImage.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void playShowsVideoAndThreePartsInTime() {
		Mibblet m = open(2);
		click(R.id.MibbletPlayButton);
		assertEquals("true true", playing(m, true));
		assertEquals(View.INVISIBLE, a.coverImage.getVisibility());
		// Times are absolute milliseconds since play; each step runs only the gap from the
		// previous time, e.g. 1400 − 600 = 800 ms.
		int[] at = {600, 1400, 3100, 3600, 4400, 6100, 6600, 8200, 9100};
		String[] want = {" *la la la | | |", " *la *la la | | |", " | | |", " | | *oh oh oh |", " | | *oh *oh oh |", " | | |",
				" | *word one two | |", " | *word *one *two | |", " | | |"};
		for (int i = 0, t = 0; i < at.length; t = at[i++]) {
			run(at[i] - t);
			assertEquals("at " + at[i], want[i], words());
		}
	}

	@Test
	public void pauseKeepsPositionResumeGoesOnReplayRestarts() {
		open(0);
		click(R.id.MibbletPlayButton);
		run(2000);
		// The second click pauses, so the position must stay frozen while the clock runs on.
		click(R.id.MibbletPlayButton);
		int paused = a.player.getCurrentPosition();
		run(1000);
		assertEquals(paused, a.player.getCurrentPosition());
		assertEquals(" | *la *la la | |", words());
		click(R.id.MibbletPlayButton);
		run(1200);
		// The resumed player advances with the looper clock, so it moves exactly 1200 ms.
		assertEquals(paused + 1200, a.player.getCurrentPosition());
		assertEquals(" | | |", words());
		// Replay rewinds to 0 and brings the cover back, with play ready again.
		click(R.id.MibbletReplayButton);
		assertEquals(0, a.player.getCurrentPosition());
		assertEquals(View.VISIBLE, a.coverImage.getVisibility());
		assertTrue(a.playButton.isEnabled());
	}

	@Test
	public void recordsOverNoVocalsThenPlaysTakeBack() throws Exception {
		Mibblet m = open(0);
		File take = record();
		// While recording, the no-vocals video is the one playing.
		assertEquals("true true", playing(m, false));
		stop();
		assertTrue(take.length() > 0);
		// 3 s of distinct bytes, so a position in the take can be told from the bytes played
		byte[] pcm = new byte[264600];
		new Random(1).nextBytes(pcm);
		Files.write(take.toPath(), pcm);
		click(R.id.MibbletPlayButton);
		assertEquals("true true", playing(m, false));
		AudioTrack track = a.myVocalsTrack.backingTrack;
		// Waits up to about five seconds for the take's AudioTrack to start consuming data.
		for (int i = 0; i < 500 && track.getPlaybackHeadPosition() == 0; i++) {
			Thread.sleep(10);
		}
		assertTrue(track.getPlaybackHeadPosition() > 0);
		assertEquals(1f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
		// The microphone toggle mutes the take's track, taking its volume from 1 to 0.
		click(R.id.MibbletMicrophone);
		assertEquals(0f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
		// paused at a known video position, the take resumes there plus the offset, added once
		run(615);
		click(R.id.MibbletPlayButton);
		// Converts milliseconds to bytes as ms × 44.1 samples per ms × 2 bytes; casting before
		// doubling keeps the result even, on a sample boundary. For example, 615 ms with no offset
		// gives (int) 27121.5 = 27121 samples, which is 54242 bytes.
		int skip = (int) ((a.player.getCurrentPosition() + MibbletTrack.getOffset()) * 44.1) * 2;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Collects every buffer written to a shadow AudioTrack from here on, so only data from the
		// resumed play is captured.
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> written.write(data, 0, data.length));
		// Waits until the play button can be pressed again before resuming.
		await(() -> a.playButton.isEnabled());
		click(R.id.MibbletPlayButton);
		await(() -> written.size() >= 1000);
		// The first 1000 bytes played must be the take's bytes starting at skip, so the track
		// resumed exactly at the paused video position plus one offset.
		assertArrayEquals(Arrays.copyOfRange(pcm, skip, skip + 1000), Arrays.copyOf(written.toByteArray(), 1000));
	}

	@Test
	public void saveExportsTakeToGallery() throws Exception {
		Mibblet m = open(0);
		// The take's bytes are read before saving so the exported WAV body can be compared with
		// them.
		byte[] take = Files.readAllBytes(take().toPath());
		click(R.id.MibbletSave);
		Intent export = shadowOf(app).getNextStartedService();
		assertEquals(Mp3ExportIntentService.class.getName(), export.getComponent().getClassName());
		// The service is built here and onHandleIntent, which is protected, is called by
		// reflection, so the export runs on this thread before the assertions.
		Mp3ExportIntentService service = Robolectric.buildIntentService(Mp3ExportIntentService.class, export).create().get();
		SharedPreferences saved = app.getSharedPreferences("savedfiles", Context.MODE_PRIVATE);
		String[] name = {null, null};
		SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> name[0] = Mp3ExportIntentService.isSaving(key) ? key : "";
		saved.registerOnSharedPreferenceChangeListener(listener);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				name[1] = Mp3ExportIntentService.isSaving(name[0]) ? "" : name[0];
			}
		}, new IntentFilter("export-complete"));
		Method handle = Mp3ExportIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, export);
		// LocalBroadcastManager delivers on the main looper, so idling delivers "export-complete"
		// and sets name[1] before it is read.
		ShadowLooper.idleMainLooper();
		File wav = new File(name[1]);
		assertEquals(new File(a.getFilesDir(), "gallery"), wav.getParentFile());
		assertTrue(wav.getName().startsWith(app.getString(m.getTitle()) + " "));
		// The "savedfiles" preferences map the saved file's path to the song's asset name.
		assertEquals(m.getAssetName(), saved.getString(name[1], null));
		ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In the 44-byte canonical WAV header, the RIFF, WAVE and fmt, and data chunk ids sit at
		// offsets 0, 8 and 36.
		assertEquals("RIFF WAVEfmt  data", new String(w.array(), 0, 4) + " " + new String(w.array(), 8, 8) + " " + new String(w.array(), 36, 4));
		// Offsets 20, 22, 24, 34 and 40 hold the format (1 = PCM), the channel count, the sample
		// rate, the bits per sample and the data size; the data size must equal the take's length.
		assertEquals("1 1 44100 16 " + take.length, w.getShort(20) + " " + w.getShort(22) + " " + w.getInt(24) + " " + w.getShort(34) + " " + w.getInt(40));
		// Everything after the header is the take, unchanged.
		assertArrayEquals(take, Arrays.copyOfRange(w.array(), 44, w.capacity()));
	}

	@Test
	public void deleteAsksThenRemovesTake() throws Exception {
		open(0);
		File take = take();
		click(R.id.MibbletTrash);
		CustomDialog confirm = dialog("Trash Delete");
		// The take survives until the confirmation's OK is pressed.
		assertTrue(take.exists());
		confirm.okButton.performClick();
		assertFalse(take.exists());
		// With the take gone there is nothing to save, so save is disabled.
		assertFalse(a.saveButton.isEnabled());
	}

	@Test
	public void backWithUnsavedTakeAsksFirst() throws Exception {
		open(0);
		take();
		a.onBackPressed();
		// An unsaved take makes back show "Exit Delete" instead of finishing.
		assertFalse(a.isFinishing());
		dialog("Exit Delete").okButton.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void tooLittleStorageShowsDialogInsteadOfRecording() {
		// Reports only 10 available blocks for the files directory, too little to start a take.
		ShadowStatFs.registerStats(app.getFilesDir(), 100, 10, 10);
		Mibblet m = open(0);
		click(R.id.MibbletRecordButton);
		assertTrue(dialog("Not enough space").isAdded());
		// The dialog cannot be dismissed with back; only its OK button closes it.
		assertFalse(dialog("Not enough space").isCancelable());
		assertFalse(a.player.isPlaying());
		assertFalse(new File(a.getFilesDir(), "bufferRecording.wav").exists());
		dialog("Not enough space").okButton.performClick();
		// OK unchecks record without starting anything, and play afterwards uses the vocal track.
		assertFalse(a.recordButton.isChecked());
		click(R.id.MibbletPlayButton);
		assertEquals("true true", playing(m, true));
	}

	@Test
	public void afterAPermanentFocusLossPlayPlaysInANewPlayer() {
		Mibblet m = open(0);
		click(R.id.MibbletPlayButton);
		click(R.id.MibbletPlayButton);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Sends a permanent focus loss to the listener the screen registered last.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		ShadowLooper.idleMainLooper();
		click(R.id.MibbletPlayButton);
		assertEquals("true true", playing(m, true));
	}

	@Test
	public void withoutTheExpansionFilePlayComesBackReady() throws Exception {
		// Deletes the file that Device.setUp returns, so the screen runs without the expansion
		// file.
		Device.setUp(app).delete();
		open(0);
		// calls in a wrong state report an error, as on a device
		shadowOf(a.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		click(R.id.MibbletPlayButton);
		// The failed play leaves the screen as if never started: the cover is shown and play is
		// enabled and unchecked.
		assertFalse(a.player.isPlaying());
		assertEquals(View.VISIBLE, a.coverImage.getVisibility());
		assertTrue(a.playButton.isEnabled());
		assertFalse(a.playButton.isChecked());
	}

	@Test
	public void leavingEndsTheLyricsClock() {
		open(0);
		// The activity is destroyed here, so tearDown finds it destroyed and skips it.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A next-task time of zero means nothing remains scheduled, so the lyric clock stopped
		// rather than rescheduling itself.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
