/*
 * Streams PCM audio to an AudioTrack from an MP3 (a raw resource or a file) or from a raw 16-bit
 * PCM file, using two worker threads around a shared queue. setup runs on its own thread: it opens
 * the stream, creates the track, and pre-fills the queue with up to eight chunks. It then builds
 * the decoder and player threads, sets isPrepared and notifies the delegate. play starts both
 * threads: the decoder tops the queue up while isPlaying, and the player writes the head chunk to
 * the track. Seeking and pausing stop everything and run setup again from the new position.
 */
package com.zenravik.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MibbletTrack implements AudioTrack.OnPlaybackPositionUpdateListener {

	private static final String TAG = "MibbletTrack";
	/**
	 * Minimum streaming buffer in bytes for 44.1 kHz 16-bit stereo, computed once when the class
	 * loads; raw PCM chunk sizes are derived from it.
	 */
	public static final int kMINBUFFERSIZE = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Target number of chunks in the queue: setup pre-fills this many, and the decoder thread
     * refills whenever the queue holds fewer.
     */
    private static final int bufferNodes = 8;	
    private static int mMinBufferTime = 0;
    /**
     * Lead in milliseconds added to the start position when seeking in raw PCM files; setOffset()
     * chooses it from the device name.
     */
    private static int offset = 0;
    
    private InputStream mFileStream;
	private boolean isMp3 = false;
	private Thread mBackingThread;
	private Thread mPlayingThread;
	private ConcurrentLinkedQueue<PCMDataWrapper> mBuffer;
	private boolean hasPausedBufferData; 
	private int mFileId;
	private Context mContext;
	private Bitstream mBitstream;
	/**
	 * volatile because the caller's thread changes it while both worker threads poll it in busy
	 * loops.
	 */
	private volatile boolean isPlaying;
	/**
	 * Keeps both worker loops alive; stop() clears it so they end and can be joined.
	 */
	private boolean mStayAlive;
	public AudioTrack backingTrack;
	
	private MibbletTrackDelegate mDelegate;

	private String mFilePath;
	/**
	 * Set by the setup thread once the track, queue and threads exist; play() uses those objects,
	 * so callers wait for this or for onMibbletTrackPrepared first.
	 */
	public boolean isPrepared;

	/**
	 * onMibbletTrackPreparing and onMibbletTrackPrepared are called on the setup thread, not on
	 * the thread that built or seeked the track.
	 */
	public interface MibbletTrackDelegate {
		public void onMibbletTrackPreparing(MibbletTrack mibbletTrack);
		public void onMibbletTrackPrepared(MibbletTrack mibbletTrack);
		public void onMibbletTrackPausing(MibbletTrack mibbletTrack);
		public void onMibbletTrackPaused(MibbletTrack mibbletTrack);
	}
	
	public MibbletTrack(Context context, MibbletTrackDelegate del, int fileId) {
		this(context, del, fileId, null, false);
	}
	
	public MibbletTrack(Context context, MibbletTrackDelegate del, String filePath) {
		this(context, del, 0, filePath, false);
	}
	
	public MibbletTrack(Context context, MibbletTrackDelegate del, String filePath, boolean mp3) {
		this(context, del, 0, filePath, mp3);
	}
	
	/**
	 * Every constructor ends here, and a non-null filePath takes precedence over fileId. The
	 * object returns before setup's thread finishes, so it is not yet prepared.
	 */
	public MibbletTrack(Context context, MibbletTrackDelegate del, int fileId, String filePath, boolean mp3) {
		mContext = context;
		mFileId = fileId;
		mDelegate = del;
		mFilePath = filePath;
		isMp3 = mp3;
		// Milliseconds of MP3 decoded per chunk; with a 4096-byte minimum buffer, (4096 * 8 *
		// 1000) / 44100 = 743 ms.
		mMinBufferTime = (kMINBUFFERSIZE * bufferNodes * 1000) / 44100;
		setup();
	}
	
	/**
	 * mStayAlive keeps a second play() from starting the threads again; since a Thread starts only
	 * once, each setup creates fresh threads.
	 */
	public void play() {
		isPlaying = true;
		backingTrack.play();
		if (!mStayAlive) {
			mStayAlive = true;
			if (! mBackingThread.isAlive()) {
				mBackingThread.start();
			}
			if (! mPlayingThread.isAlive()) {
				mPlayingThread.start();
			}
		}
	}
	
	/**
	 * Seeking rebuilds the track: stop() joins and releases everything, then setup prepares a new
	 * stream, track and threads at ms, after which play() must be called again.
	 */
	public void seekTo(int ms) {

		stop();
		setup(ms);
	}

    /**
     * Keeps the pause point by seeking to stopTime, so the next play() starts from a freshly
     * prepared track; nothing happens while the track is uninitialized.
     */
    public void pause(int stopTime) {
		isPlaying = false;
		if (backingTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			backingTrack.pause();
			backingTrack.flush();
			seekTo(stopTime);
		}
    }
	
	/**
	 * Returns the tail of data from copyStart followed by replacement, or replacement unchanged
	 * when copyStart is at or past the end; for example, 10 bytes of data, copyStart 6 and a
	 * 3-byte replacement give 7 bytes: data[6..9] followed by the 3.
	 */
	public static byte[] getPauseData(byte[] data, int copyStart, byte[] replacement) {
		int length = data.length - copyStart;
		if (length > 0) {
			byte[] result = new byte[length + replacement.length];
			if (copyStart >= 0 && length >= 0 && length <= data.length) {
				System.arraycopy(data, copyStart, result, 0, length);
				System.arraycopy(replacement, 0, result, length, replacement.length);
			}
			replacement = result;
		}
		return replacement;
	}

	/**
	 * Stops playback, waits for the worker threads to finish and releases the stream and the track
	 */
	public void stop() {
		// Clearing both flags first lets the worker loops exit, so the joins below return.
		mStayAlive = false;
		isPlaying = false;
		// Pausing and flushing drop the audio already queued in the track instead of letting it
		// play out during the joins.
		if (backingTrack != null && backingTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			backingTrack.pause();
			backingTrack.flush();
		}
		try {
			if (mBackingThread != null) {
				mBackingThread.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (mPlayingThread != null) {
				mPlayingThread.join();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The streams are closed only after both joins, so no worker is still reading from them.
		try {
			if (mBitstream != null) {
				mBitstream.close();
			}
		}
		catch (BitstreamException e) {
			e.printStackTrace();
		}
		try {
			if (mFileStream != null) {
				mFileStream.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// A released track cannot be reused, which is why setup always creates a new one.
		if (backingTrack != null) {
			backingTrack.release();
		}
	}
	
	private void setup() {
		setup(0);
	}
	
	private void setup(final int ms) {
		isPrepared = false;
		mStayAlive = false;
		isPlaying = false;
		Thread setupThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (mDelegate != null) {
					mDelegate.onMibbletTrackPreparing(MibbletTrack.this);
				}
				// A file path means MP3 files get a stereo track and a bitstream, while other
				// files are read as raw mono PCM; without a path, the raw resource fileId is
				// always decoded as MP3.
				if (mFilePath != null) {
					mFileStream = openFileStream(mFilePath);
					if (isMp3) {
						backingTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
								  44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
						mBitstream = new Bitstream(mFileStream);
					}
					else {
						backingTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
								  44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
						mBitstream = null;
					}
				}
				else {
					backingTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
										  44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
					mFileStream = openFileStream(mFileId);
					mBitstream = new Bitstream(mFileStream);
				}		                    
				mBuffer = new ConcurrentLinkedQueue<PCMDataWrapper>();
				// Pre-fills the queue so audio is ready as soon as play() is called; a chunk that
				// fails to read or decode is skipped, so fewer than eight may be queued.
				for (int i = 0; i < bufferNodes; i++) {
					byte[] toBuffer = null;
					try {
						if (mFilePath != null && !isMp3) {
							// Raw chunks here are twice the minimum buffer, while the refill
							// thread reads one minimum buffer at a time.
							toBuffer = new byte[(kMINBUFFERSIZE * 2)];
							if (i == 0) {
								// skip to the start position: 44.1 samples per ms, 2 bytes per sample
								long skipAmount = (long)((ms + offset) * 44.1) * 2;
								long actualSkipped = 1;
								while (skipAmount > 0 && actualSkipped > 0 && mFileStream.available() > 0) {
									actualSkipped = mFileStream.skip(skipAmount);
									skipAmount -= actualSkipped;
								}
							}
							mFileStream.read(toBuffer, 0, toBuffer.length);
						}
						else {
							// Only the first chunk seeks to ms; the rest continue from where the
							// bitstream stopped, each covering about mMinBufferTime milliseconds.
							toBuffer = decode(mBitstream, i == 0? ms : 0, mMinBufferTime);
						}
					} catch (DecoderException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (toBuffer != null) {
						mBuffer.add(new PCMDataWrapper(toBuffer));
					}
				}
				// Decoder thread: spins on the flags and adds one chunk whenever the queue holds
				// fewer than bufferNodes.
				mBackingThread = new Thread(new Runnable() {

					@Override
					public void run() {
						while (mStayAlive) {
							while (isPlaying) {
								if (mBuffer != null && mBuffer.size() < bufferNodes) {
									byte[] decoded = null;
									if (mFilePath != null && !isMp3) {
										decoded = new byte[kMINBUFFERSIZE];
										try {
											//returns number of bytes read, or -1
											int didRead = mFileStream.read(decoded);
											// A short read marks the end of the file, so the chunk
											// is trimmed to the bytes actually read; -1 gives
											// null, and nothing is queued.
											if (didRead > 0 && didRead < decoded.length) {
												//this is the last buffer
												byte[] lastDecoded = decoded;
												decoded = new byte[didRead];
												System.arraycopy(lastDecoded, 0, decoded, 0, didRead);
											}
											else if (didRead < 0) {
												decoded = null;
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									else {
										try {
											decoded = decode(mBitstream, 0, mMinBufferTime);
										} catch (DecoderException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									// decode returns an empty array once the bitstream has no more
									// frames, so nothing is queued then.
									if (decoded != null && decoded.length > 0) {
										mBuffer.add(new PCMDataWrapper(decoded));
									}
								}
							}
						}
					}
				});
				// Player thread: peeks rather than polls, so a chunk that a pause interrupted can
				// be trimmed and kept at the head.
				mPlayingThread = new Thread(new Runnable() {

					@Override
					public void run() {
						while (mStayAlive) {
							while (isPlaying && !hasPausedBufferData) {
								int pausedPosition = backingTrack.getPlaybackHeadPosition();
								PCMDataWrapper wrapper = mBuffer.peek();
								if (wrapper != null) {
									byte[] buffer = wrapper.getBytes();
									if (buffer != null && buffer.length != 0) {
										// In stream mode, write blocks until the data is queued in
										// the track, so isPlaying may have changed by the time it
										// returns.
										backingTrack.write(buffer, 0, buffer.length);
										if (isPlaying) {
											mBuffer.poll();
										}
										else {
											// keep the part of the buffer that was not played before pausing
											int pausedBytes = (backingTrack.getPlaybackHeadPosition() - pausedPosition) * 4;
											if (pausedBytes > 0 && pausedBytes < buffer.length) {
												byte[] tmp = new byte[buffer.length - pausedBytes];
												System.arraycopy(buffer, pausedBytes, tmp, 0, tmp.length);
												wrapper.setBytes(tmp);
											}
											else {
												mBuffer.poll();
											}
										}
									}
								}
							}
						}
					}
				});
				isPrepared = true;
				if (mDelegate != null) {
					mDelegate.onMibbletTrackPrepared(MibbletTrack.this);
				}
			}
		});
        setupThread.start();
	}
	
	private InputStream openFileStream(int resId) {
		InputStream is = null;
		if (mContext != null) {
	        is = mContext.getResources().openRawResource(resId);
		}
		return is;
	}

	private InputStream openFileStream(String path) {
		// A file that cannot be opened gives an empty stream, so the track still prepares, with
		// nothing to play.
		InputStream is = null;
		try {
			is = new FileInputStream(new File(path));
		}
		catch (FileNotFoundException e) {
			is = new ByteArrayInputStream(new byte[0]);
		}
		return is;
	}

	public InputStream getFileStream() {
		return mFileStream;
	}

	public void setPlaying(boolean p) {
		isPlaying = p;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	/**
	 * Sets both channels to the same gain on the track that setup created.
	 */
	public void setVolume(float volume) {
		backingTrack.setStereoVolume(volume, volume);
	}
	
	/**
	 * Decodes MP3 frames from startMs up to startMs + maxMs into 16-bit little-endian PCM bytes.
	 */

	public byte[] decode(Bitstream stream, int startMs, int maxMs)
			throws IOException, DecoderException {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);

			// Frames before startMs are read and closed without being decoded. For example, with
			// 26.12 ms frames, startMs 0 and maxMs 743, 29 frames are decoded before the total of
			// about 757 ms reaches the limit.
			float totalMs = 0;
			boolean seeking = true;

			try {
				Decoder decoder = new Decoder();

				boolean done = false;
				while (! done) {
					Header frameHeader = stream.readFrame();
					if (frameHeader == null) {
						done = true;
					} else {
						totalMs += frameHeader.ms_per_frame();

						// Decoding begins with the first frame whose cumulative end time reaches
						// startMs.
						if (totalMs >= startMs) {
							seeking = false;
						}

						if (! seeking) {
							SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader, stream);

							// Only 44.1 kHz stereo matches the track's format; any other format
							// throws.
							if (output.getSampleFrequency() != 44100
								|| output.getChannelCount() != 2) {
								throw new DecoderException("mono or non-44100 MP3 not supported", null);
							}

							short[] pcm = output.getBuffer();
							// Each sample is written low byte first, matching the little-endian
							// layout of ENCODING_PCM_16BIT.
							for (short s : pcm) {
								outStream.write(s & 0xff);
								outStream.write((s >> 8 ) & 0xff);
							}
						}

						if (totalMs >= (startMs + maxMs)) {
							done = true;
						}
					}
					// Runs after every readFrame, whether the frame was skipped or decoded, so the
					// next read moves on to the following frame.
					stream.closeFrame();
				}

				return outStream.toByteArray();
			} catch (BitstreamException e) {
				throw new IOException("Bitstream error: " + e);
			} catch (DecoderException e) {
				throw new DecoderException("Decoder error", e);
			}
		}

	public void reset() {
		stop();
		setup();
	}

	@Override
	public void onMarkerReached(AudioTrack itrack) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		// Clears the flag that, while set, holds the player loop back from writing.
		hasPausedBufferData = false;
	}
	
	/**
	 * Returns the model alone when it already begins with the manufacturer name; otherwise returns
	 * both, joined by a space.
	 */
	private static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}

	public static int getOffset() {
		return offset;
	}
	
	public static void setOffset(int o) {
		offset = o;
	}
	
	/**
	 * Picks the raw PCM seek lead by device name: 175 ms for one name prefix, 100 ms for four
	 * exact names, and 200 ms for every other device.
	 */
	public static void setOffset() {
		String name = MibbletTrack.getDeviceName();
		if (name.startsWith("FUHU DMTAB")) {
			MibbletTrack.setOffset(175);
		}
		else if (name.equals("2")) {
			MibbletTrack.setOffset(100);
		}
		else if (name.equals("3")) {
			MibbletTrack.setOffset(100);
		}
		else if (name.equals("4")) {
			MibbletTrack.setOffset(100);
		}
		else if (name.equals("5")) {
			MibbletTrack.setOffset(100);
		}
		else {
			MibbletTrack.setOffset(200);
		}
	}
}
