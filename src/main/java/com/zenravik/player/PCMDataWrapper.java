/*
 * A mutable holder for one byte array, letting the array it refers to be swapped while the holder
 * keeps its place in the queue.
 */
package com.zenravik.player;

/**
 * One chunk of PCM audio in MibbletTrack's buffer queue. The bytes are replaced when only part
 * of the chunk was written.
 */
public class PCMDataWrapper {
	private byte[] mBytes;

	public PCMDataWrapper(byte[] bytes) {
		mBytes = bytes;
	}

	public byte[] getBytes() {
		return mBytes;
	}

	public void setBytes(byte[] bytes) {
		mBytes = bytes;
	}
}
