/*
 * Robolectric test that writes a PCM file or copies an MP3 resource into the app's files folder,
 * then opens a MibbletTrack on it and compares what reaches the shadow AudioTrack. A listener
 * added before each test collects every written buffer into one stream. play clears that stream,
 * starts the track and polls until the writes stop.
 */
package com.zenravik.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** Raw PCM and MP3 files played into the AudioTrack, sought and stopped. */
@RunWith(RobolectricTestRunner.class)
public class MibbletTrackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private MibbletTrack track;

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
			// Each buffer is kept whole while the stream is under 1 MiB, so it can pass the cap by
			// one buffer. The MP3 test asks for 1 << 20 bytes, so it waits for this cap or for the
			// writes to stop.
			if (written.size() < 1 << 20) {
				written.write(data, 0, data.length);
			}
		});
	}

	// plays from where the track was prepared and gives what was written once n bytes are or the writes stop
	private byte[] play(int n) throws Exception {
		// Waits at least about 1000 ms for preparation, then plays anyway.
		for (int i = 0; i < 1000 && !track.isPrepared; i++) {
			Thread.sleep(1);
		}
		written.reset();
		track.play();
		// size starts at -1, so the loop always runs at least once. It ends when 300 ms pass with
		// no new bytes or when n bytes have arrived.
		for (int size = -1; size != written.size() && written.size() < n; Thread.sleep(300)) {
			size = written.size();
		}
		assertTrue(track.backingTrack.getPlaybackHeadPosition() > 0);
		return written.toByteArray();
	}

	@Test
	public void rawPcmPlaysSeeksAndStops() throws Exception {
		byte[] pcm = new byte[88200];
		for (int i = 0; i < pcm.length; i++) {
			// i / 7 as a byte repeats every 1792 bytes, so a start that is off by any other amount
			// changes the compared bytes.
			pcm[i] = (byte) (i / 7);
		}
		File file = new File(app.getFilesDir(), "take");
		Files.write(file.toPath(), pcm);
		MibbletTrack.setOffset(100);
		track = new MibbletTrack(app, null, file.getPath());
		// the offset is skipped too: 100 ms of 44.1 mono samples of 2 bytes
		assertArrayEquals(Arrays.copyOfRange(pcm, 8820, 88200), Arrays.copyOf(play(79380), 79380));
		// Expected start: 400 ms sought plus the 100 ms offset is 500 ms, and 500 × 88.2 bytes per
		// ms = 44100, the second half.
		track.seekTo(400);
		assertArrayEquals(Arrays.copyOfRange(pcm, 44100, 88200), Arrays.copyOf(play(44100), 44100));
		track.stop();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.backingTrack.getState());
	}

	@Test
	public void mp3PlaysSeeksAndStops() throws Exception {
		File file = new File(app.getFilesDir(), "tone.mp3");
		Files.copy(getClass().getResourceAsStream("/tone.mp3"), file.toPath());
		track = new MibbletTrack(app, null, file.getPath(), true);
		int whole = play(1 << 20).length;
		// Expects 19 × 1152 × 4 = 87552 bytes fewer, 4 bytes being one stereo sample.
		track.seekTo(500);
		// 19 frames of 1152 stereo samples come before 500 ms
		assertEquals(whole - 19 * 1152 * 4, play(1 << 20).length);
		track.stop();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.backingTrack.getState());
	}

	@Test
	public void aFileThatCannotBeOpenedStillPrepares() throws Exception {
		// Nothing is ever written to this path, so opening it fails.
		track = new MibbletTrack(app, null, new File(app.getFilesDir(), "none").getPath());
		for (int i = 0; i < 1000 && !track.isPrepared; i++) {
			Thread.sleep(1);
		}
		assertTrue(track.isPrepared);
	}
}
