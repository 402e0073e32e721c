// Stand-in for the APK expansion downloader library's IDownloaderClient: what a client of the
// download service hears.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	int STATE_IDLE = 1;
	/**
	 * Library values: completed 5, unlicensed 15.
	 */
	int STATE_COMPLETED = 2;
	int STATE_FAILED_UNLICENSED = 3;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
