/*
 * Holds three values fixed at construction; the public final fields are read directly and never
 * change afterwards.
 */
package com.zenravik.expansion;

/**
 * Describes one expansion file the app expects: main or patch, the app version it was uploaded
 * against, and its exact length in bytes.
 */
public class XAPKFile {
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
