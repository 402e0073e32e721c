// Stand-in for the APK expansion zip library's ZipResourceFile: finds entries in the expansion
// zips (read by commons-compress) and gives descriptors on their stored bytes.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ZipResourceFile {
	private final List<File> mFiles;
	private final ZipFile[] mZips;

	ZipResourceFile(List<File> files) throws IOException {
		mFiles = files;
		mZips = new ZipFile[files.size()];
		for (int i = 0; i < mZips.length; i++)
			mZips[i] = ZipFile.builder().setFile(files.get(i)).get();
	}

	// A descriptor on the zip file covering a stored entry's bytes, or null when no zip has the
	// path; a patch file's entry hides the main file's.
	public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException {
		for (int i = mZips.length - 1; i >= 0; i--) {
			ZipArchiveEntry e = mZips[i].getEntry(path);
			// Unlike the library, which gives null for a compressed entry, this stub returns a
			// descriptor for any entry.
			if (e != null)
				return new AssetFileDescriptor(ParcelFileDescriptor.open(mFiles.get(i), ParcelFileDescriptor.MODE_READ_ONLY), e.getDataOffset(), e.getSize());
		}
		return null;
	}
}
