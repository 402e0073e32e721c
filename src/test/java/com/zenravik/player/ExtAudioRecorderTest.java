/*
 * Records through ExtAudioRecorder into a file and checks its state changes and the raw bytes
 * written.
 */
package com.zenravik.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {
	@Test
	public void recordsRawPcmUntilReset() throws Exception {
		File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take");
		ExtAudioRecorder recorder = new ExtAudioRecorder(MediaRecorder.AudioSource.MIC, 44100, 16, 2);
		assertEquals(ExtAudioRecorder.State.INITIALIZING, recorder.getState());
		recorder.setOutputFile(take.getPath());
		recorder.prepare();
		recorder.start();
		assertEquals(ExtAudioRecorder.State.RECORDING, recorder.getState());
		// Recording runs on another thread, so this polls for about a second until bytes appear.
		for (int i = 0; i < 1000 && take.length() == 0; i++) {
			Thread.sleep(1);
		}
		// reset stops recording and returns the recorder to INITIALIZING.
		recorder.reset();
		assertEquals(ExtAudioRecorder.State.INITIALIZING, recorder.getState());
		byte[] pcm = Files.readAllBytes(take.toPath());
		// An even length means whole 16-bit samples were written.
		assertTrue(pcm.length > 0 && pcm.length % 2 == 0);
		// The audio input here yields silence, so every byte is zero.
		assertArrayEquals(new byte[pcm.length], pcm);
	}
}
