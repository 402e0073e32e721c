// Stand-in for the APK expansion zip library's APKExpansionSupport: opens the delivered
// expansion zips.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class APKExpansionSupport {
	// The main and patch files of those versions that are in the expansion folder (0: none).
	public static ZipResourceFile getAPKExpansionZipFile(Context c, int mainVersion, int patchVersion) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		// Unlike the library, this stub does not check that external storage is mounted.
		for (int i = 0; i < 2; i++) {
			int version = i == 0 ? mainVersion : patchVersion;
			File f = new File(Helpers.getSaveFilePath(c), Helpers.getExpansionAPKFileName(c, i == 0, version));
			if (version > 0 && f.exists()) files.add(f);
		}
		return new ZipResourceFile(files);
	}
}
