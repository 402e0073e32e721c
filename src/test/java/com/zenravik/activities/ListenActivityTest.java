/*
 * Tests the listen screen, which plays a song's no-vocals video together with a recorded take.
 * Each take is a small file holding its own name. setUp names every descriptor-based data source
 * by the bytes at its offset, so the video source reads as the entry bytes Device wrote and a
 * take's source as its name. Players are built off the main thread, so each test polls until the
 * screen is ready, then drives the two shadow players through their states.
 */
package com.zenravik.activities;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import com.prinonor.disneykaraokefrozen_goo.R;
import com.zenravik.Device;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;
import com.zenravik.player.MibbletTrack;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Mibblet song = MibbletManager.getMibblets()[1];
	/**
	 * The entry bytes Device wrote for this song's no-vocals video, one char per byte.
	 */
	private final String video = new String(Device.entryBytes(song.getVideoNoVocalsPath()), ISO_8859_1);
	private ListenActivity listen;
	private View play;

	// A descriptor's data source is named by the bytes it reads at its offset.
	@Before
	public void setUp() throws Exception {
		Device.setUp(app);
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Reads at most the video string's length; position() then trims to what was actually
			// read, so a shorter take reads back as its full name.
			ByteBuffer b = ByteBuffer.allocate(video.length());
			try {
				// A positioned read, which leaves the channel's own position unchanged.
				new FileInputStream(fd).getChannel().read(b, offset);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new String(b.array(), 0, b.position(), ISO_8859_1);
		});
	}

	private ActivityController<ListenActivity> open(String take) throws Exception {
		return open(take, () -> play.getVisibility() == View.VISIBLE);
	}

	private ActivityController<ListenActivity> open(String take, BooleanSupplier ready) throws Exception {
		ActivityController<ListenActivity> controller = Robolectric.buildActivity(ListenActivity.class, listen(take)).setup();
		listen = controller.get();
		play = listen.findViewById(R.id.ListenPlayPauseButton);
		await(ready);
		return controller;
	}

	// the intent that opens a take, written to a file named after it
	private Intent listen(String take) throws IOException {
		String path = app.getFilesDir() + "/" + take + ".wav";
		try (FileOutputStream out = new FileOutputStream(path)) {
			// ISO_8859_1 maps each char to one byte, so the transform reads the name back
			// unchanged.
			out.write(take.getBytes(ISO_8859_1));
		}
		return new Intent(app, ListenActivity.class).putExtra("mibblet", song).putExtra("recordingPath", path);
	}

	// The players are built on their own thread; a busy machine may take a while.
	private static void await(BooleanSupplier ready) throws InterruptedException {
		// Polls every 20 ms for up to 30 seconds, idling the main looper each time so results
		// posted from the player thread are handled; on timeout it returns and the test's
		// assertions decide.
		for (long end = System.currentTimeMillis() + 30000; !ready.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private ShadowMediaPlayer player(String name) {
		// Reads the activity's private player field by name and wraps it in its shadow.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(listen, name));
	}

	private void press(int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds buttons by their visible text and clicks the first match.
		listen.getWindow().getDecorView().findViewsWithText(found, listen.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void assertStates(ShadowMediaPlayer.State video, ShadowMediaPlayer.State take) {
		assertEquals(video, player("mediaPlayer").getState());
		assertEquals(take, player("audioPlayer").getState());
	}

	@Test
	public void playsTheNoVocalsVideoWithTheTake() throws Exception {
		open("my take");
		assertEquals(DataSource.toDataSource(video), player("mediaPlayer").getDataSource());
		assertEquals(DataSource.toDataSource("my take"), player("audioPlayer").getDataSource());
		play.performClick();
		assertStates(STARTED, STARTED);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A transient focus loss pauses both players.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertStates(PAUSED, PAUSED);
		play.performClick();
		assertStates(STARTED, STARTED);
		play.performClick();
		assertStates(PAUSED, PAUSED);
		play.performClick();
		assertStates(STARTED, STARTED);
		press(R.string.replay);
		assertStates(PAUSED, PAUSED);
		// Replay pauses and rewinds: the video to 0, the take to MibbletTrack.getOffset() rather
		// than 0.
		assertEquals(0, player("mediaPlayer").getCurrentPositionRaw());
		assertEquals(MibbletTrack.getOffset(), player("audioPlayer").getCurrentPositionRaw());
		play.performClick();
		assertStates(STARTED, STARTED);
		press(R.string.done);
		assertTrue(listen.isFinishing());
	}

	@Test
	public void aTakeThatHasEndedIsNotRestarted() throws Exception {
		// This take lasts 1000 ms against the video's 20000, so it has completed after the 2
		// seconds below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("short"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		open("short");
		play.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		play.performClick();
		play.performClick();
		// After a pause and a play the video runs again, but the finished take stays PAUSED.
		assertStates(STARTED, PAUSED);
	}

	@Test
	public void aNewIntentPlaysItsTakeInNewPlayers() throws Exception {
		ActivityController<ListenActivity> controller = open("my take");
		MediaPlayer old = ReflectionHelpers.getField(listen, "audioPlayer");
		controller.newIntent(listen("next take"));
		await(() -> play.getVisibility() == View.VISIBLE);
		// The previous take's player is released, which is END in the shadow's states.
		assertEquals(END, shadowOf(old).getState());
		assertEquals(DataSource.toDataSource("next take"), player("audioPlayer").getDataSource());
		play.performClick();
		assertStates(STARTED, STARTED);
	}

	@Test
	public void withoutTheExpansionFileTheTakeStillLoadsAndTheScreenCloses() throws Exception {
		// setUp rewrites the expansion file and returns it, so deleting that file leaves the
		// device without one.
		Device.setUp(app).delete();
		ActivityController<ListenActivity> controller = open("my take",
				() -> ReflectionHelpers.getField(listen, "audioPlayer") != null && player("audioPlayer").getState() == PREPARED);
		assertEquals(PREPARED, player("audioPlayer").getState());
		// Gives the background work time to finish before idling; afterwards the play button must
		// still be hidden.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, play.getVisibility());
		// Drives the screen through pause, stop and destroy with no video loaded.
		controller.pause().stop().destroy();
	}
}
