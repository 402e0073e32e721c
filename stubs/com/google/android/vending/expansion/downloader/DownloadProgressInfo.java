// Stand-in for the APK expansion downloader library's DownloadProgressInfo: bytes of the download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
