// Stand-in for the APK expansion downloader library's Helpers: names the expansion files and
// checks them in the app's expansion folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	// The expansion folder: <external storage>/Android/obb/<package>.
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	// True when the file is there with exactly fileSize bytes; a file of another size is deleted
	// when deleteFileOnMismatch is set.
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File f = new File(getSaveFilePath(c), fileName);
		if (f.exists() && f.length() == fileSize) return true;
		if (deleteFileOnMismatch) f.delete();
		return false;
	}
}
