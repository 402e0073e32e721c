/*
 * Sets up Robolectric's device state for tests. setUp fixes every media source's duration,
 * registers free space for the files directory and writes the expansion file where it is looked
 * for. writeZip builds the zip twice: first with no file, to count the zip's own bytes, then for
 * real. The real pass adds a padding entry sized so the total is exactly EXPANSION_SIZE.
 */
package com.zenravik;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import com.zenravik.expansion.FrozenExpansionFileVersion;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the device's part for the start and the tests: the delivered expansion file, a duration
 * for every media source, free storage space and a Google account.
 */
public final class Device {
	public static final long EXPANSION_SIZE = 381615345L;
	/**
	 * Milliseconds reported for every media source, with no preparation delay.
	 */
	public static final int DURATION = 20000;

	private Device() {
	}

	/** Media durations, free space and the expansion file, as a device that has it. */
	public static File setUp(Context context) throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// 100000 total, free and available blocks.
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 100000, 100000);
		return deliverExpansionFile(context);
	}

	public static void addGoogleAccount(Context context) {
		shadowOf(AccountManager.get(context)).addAccount(new Account("person@example.com", "com.google"));
	}

	/** The bytes stored for an entry of the expansion zip. */
	public static byte[] entryBytes(String path) {
		// Tests read these bytes back to tell which entry a descriptor points at.
		return ("video " + path).getBytes();
	}

	/**
	 * Writes the expansion zip where the downloader looks for it: a stored entry for each song's
	 * videos, then a stored padding entry whose zeros are left as a hole, so the file has its
	 * exact size without that many bytes being written.
	 */
	public static File deliverExpansionFile(Context context) throws IOException {
		String pkg = context.getPackageName();
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main."
				+ FrozenExpansionFileVersion.getVersion() + "." + pkg + ".obb");
		file.getParentFile().mkdirs();
		// The dry run has no file and no padding, so it returns just the song entries and zip
		// structure; EXPANSION_SIZE minus that is the padding.
		long overhead = writeZip(null, 0);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Truncates a file left by an earlier run so nothing old survives past the new end.
			out.setLength(0);
			writeZip(out, EXPANSION_SIZE - overhead);
		}
		return file;
	}

	private static long writeZip(final RandomAccessFile file, long padding) throws IOException {
		// Single-element arrays let the anonymous stream update values it can capture only as
		// effectively final.
		final long[] count = {0};
		final boolean[] hole = {false};
		ZipOutputStream zip = new ZipOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				count[0] += len;
				if (file != null && hole[0]) {
					// While the padding entry's data passes through, its bytes are counted and
					// skipped by moving the file pointer instead of being written.
					file.seek(file.getFilePointer() + len);
				} else if (file != null) {
					file.write(b, off, len);
				}
			}
		});
		zip.setMethod(ZipOutputStream.STORED);
		for (Mibblet m : MibbletManager.getMibblets()) {
			for (String path : new String[] {m.getVideoPath(), m.getVideoNoVocalsPath()}) {
				byte[] data = entryBytes(path);
				zip.putNextEntry(stored(path, data.length, crc(data)));
				zip.write(data);
				zip.closeEntry();
			}
		}
		byte[] zeros = new byte[1 << 20];
		CRC32 crc = new CRC32();
		for (long left = padding; left > 0; left -= zeros.length) {
			// A STORED entry needs its CRC and size before putNextEntry, so the CRC of the zeros
			// is computed first, in 1 MiB steps with the last one shortened.
			crc.update(zeros, 0, (int) Math.min(left, zeros.length));
		}
		zip.putNextEntry(stored("padding", padding, crc.getValue()));
		// Set after the entry header is written and cleared before closeEntry, so only the padding
		// data is skipped and the central directory is written.
		hole[0] = true;
		for (long left = padding; left > 0; left -= zeros.length) {
			zip.write(zeros, 0, (int) Math.min(left, zeros.length));
		}
		hole[0] = false;
		zip.closeEntry();
		zip.finish();
		// On the dry run padding is 0, so this is the whole count.
		return count[0] - padding;
	}

	private static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	private static ZipEntry stored(String name, long size, long crc) {
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(size);
		entry.setCompressedSize(size);
		entry.setCrc(crc);
		return entry;
	}
}
