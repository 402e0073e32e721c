/*
 * Java side of a native MP3 encoder whose library is loaded once when the class initialises. The
 * constructor configures it for 44.1 kHz stereo at 128 kbps, mode 0 and quality 7. encodeFile then
 * converts a source file to a target file, writing the given tag text.
 */
package com.zenravik.player;

public class Encoder
{
    static {
        System.loadLibrary("mp3lame");
    }

    public final static int SAMPLE_RATE = 44100;
    public final static int NUM_CHANNELS = 2;
    public final static int BITRATE = 128;
    public final static int MODE = 0;
    public final static int QUALITY = 7;

    /**
     * volatile so that a write on one thread is seen by others; cancelEncoding only writes this
     * field and does not call the native cancel().
     */
    public volatile int didCancel = 0;

    /**
     * Creates an Encoder and initializes the native encoder.
     */
    public Encoder() {

        initEncoder(NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);

    }

    /**
     * Marks the current encoding as cancelled.
     */
    public void cancelEncoding() {

        didCancel = 1;
    }

    // Native methods
    private native void initEncoder(int numChannels, int sampleRate,
                                    int bitRate, int mode, int quality);
    public native int encodeFile(String sourceFile, String targetFile,
                                  String title, String artist, String album,
                                  String year, String comment, String genre);
    public native void cancel();
    public native void destroyEncoder();
}
