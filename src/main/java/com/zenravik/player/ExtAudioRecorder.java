/*
 * Moves audio from an AudioRecord to a file through one background thread. The volatile state is
 * the only link between them: the thread loops while it reads RECORDING. reset() changes the state
 * and waits for the thread to finish. It then stops, closes and releases, and clears every field
 * for reuse.
 */
package com.zenravik.player;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into a file as raw PCM with no header, written by a background thread.
 * A new recorder is INITIALIZING; prepare() opens the file and the AudioRecord (READY), start()
 * records (RECORDING), and reset() ends the recording with the file complete and returns to
 * INITIALIZING. A failed prepare() leaves it in ERROR.
 */
public class ExtAudioRecorder {
	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private final int mAudioSource;
	private final int mSampleRate;
	private final int mEncoding;
	private final int mChannelConfig;
	private String mFilePath;
	private AudioRecord mAudioRecord;
	private OutputStream mOutput;
	private Thread mThread;
	/**
	 * Written by both the caller and the recording thread, which sets ERROR when a write fails.
	 */
	private volatile State mState = State.INITIALIZING;

	/**
	 * @param channelConfig an AudioFormat channel configuration, for example
	 * AudioFormat.CHANNEL_CONFIGURATION_MONO (2).
	 */
	public ExtAudioRecorder(int audioSource, int sampleRate, int bits, int channelConfig) {
		mAudioSource = audioSource;
		mSampleRate = sampleRate;
		// Any depth other than 16 selects 8-bit PCM.
		mEncoding = bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		mChannelConfig = channelConfig;
	}

	public State getState() {
		return mState;
	}

	public void setOutputFile(String path) {
		mFilePath = path;
	}

	public void prepare() {
		if (mState != State.INITIALIZING) {
			return;
		}
		int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mEncoding);
		mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, mEncoding, bufferSize * 2);
		try {
			mOutput = new BufferedOutputStream(new FileOutputStream(mFilePath));
			// The stream is opened before the recorder's state is checked, so an ERROR here can
			// still hold an open stream, which reset() closes.
			mState = mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.READY : State.ERROR;
		} catch (IOException e) {
			mState = State.ERROR;
		}
	}

	public void start() {
		if (mState != State.READY) {
			return;
		}
		mAudioRecord.startRecording();
		mState = State.RECORDING;
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// At 44100 Hz each read asks for 44100 / 10 * 2 = 8820 bytes.
				byte[] buffer = new byte[mSampleRate / 10 * 2];
				while (mState == State.RECORDING) {
					int read = mAudioRecord.read(buffer, 0, buffer.length);
					try {
						if (read > 0) {
							mOutput.write(buffer, 0, read);
						}
					} catch (IOException e) {
						mState = State.ERROR;
					}
				}
			}
		});
		mThread.start();
	}

	public void reset() {
		// Leaving RECORDING ends the loop after its current read; joining first means the thread
		// is done writing before stop() and close().
		mState = State.STOPPED;
		try {
			if (mThread != null) {
				mThread.join();
				mAudioRecord.stop();
			}
			if (mOutput != null) {
				mOutput.close();
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}
		// Reached even when join or close threw, since those exceptions are caught and dropped
		// above.
		if (mAudioRecord != null) {
			mAudioRecord.release();
		}
		mThread = null;
		mOutput = null;
		mAudioRecord = null;
		mState = State.INITIALIZING;
	}
}
