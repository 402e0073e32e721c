/*
 * Encodes one second of generated PCM to MP3 with Encoder, reads the ID3v1 tag it appends and
 * decodes the frames with the JLayer decoder to count samples. It also checks that a missing
 * source and a cancelled encode return nonzero. setUp writes fresh temp files for each test, and
 * tearDown destroys the encoder and deletes the files.
 */
package com.zenravik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plain JUnit, not Robolectric: a JNI library can be loaded by one class loader only, so this is
 * the only test class that loads Encoder.
 */
public class EncoderTest {

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh encoder.
	 */
	private Encoder encoder = new Encoder();
	private File pcm;
	private File mp3;

	@Before
	public void setUp() throws IOException {
		// One second of a 440 Hz sine, 16-bit little-endian stereo at 44100 Hz.
		byte[] data = new byte[44100 * 4];
		for (int i = 0; i < data.length; i += 2) {
			// i / 4 is the frame index, since a stereo 16-bit frame is 4 bytes, so both channels
			// of a frame get the same sample; 8000 keeps the amplitude well inside the short
			// range.
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 4) / 44100));
			// The low byte comes first, for little-endian order.
			data[i] = (byte) s;
			data[i + 1] = (byte) (s >> 8);
		}
		pcm = File.createTempFile("tone", ".pcm");
		mp3 = File.createTempFile("tone", ".mp3");
		Files.write(pcm.toPath(), data);
	}

	@After
	public void tearDown() {
		encoder.destroyEncoder();
		pcm.delete();
		mp3.delete();
	}

	private int encode(String source) {
		return encoder.encodeFile(source, mp3.getPath(), "Tone", "Artist", "Album", "2012", "Comment", "Pop");
	}

	@Test
	public void encodesPcmToTaggedMp3() throws Exception {
		// encodeFile returns 0 on success.
		assertEquals(0, encode(pcm.getPath()));
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		// LAME writes an ID3v1 tag (the last 128 bytes) when the tags fit one.
		String tag = new String(bytes, bytes.length - 128, 128, "ISO-8859-1");
		assertTrue(tag.startsWith("TAGTone") && tag.contains("Artist") && tag.contains("2012"));

		Bitstream bitstream = new Bitstream(new ByteArrayInputStream(bytes));
		Decoder decoder = new Decoder();
		int samples = 0;
		Header header;
		while ((header = bitstream.readFrame()) != null) {
			SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			assertEquals(44100, buffer.getSampleFrequency());
			assertEquals(2, buffer.getChannelCount());
			// getBufferLength counts interleaved samples of both channels, so halving gives frames
			// per channel.
			samples += buffer.getBufferLength() / 2;
			bitstream.closeFrame();
		}
		// Allows ±4410 frames, a tenth of a second, for the encoder's padding and whole-frame
		// rounding.
		assertEquals(44100, samples, 4410);
	}

	@Test
	public void missingSourceFails() {
		assertNotEquals(0, encode(pcm.getPath() + ".missing"));
	}

	@Test
	public void cancelledEncodeStopsEarly() {
		// Cancelling before the call makes the encode return nonzero after writing almost nothing.
		encoder.cancelEncoding();
		assertNotEquals(0, encode(pcm.getPath()));
		assertTrue(mp3.length() < 1000);
	}
}
