// Stand-in for the APK expansion downloader library's DownloaderService. The download needs
// Google Play's licence server, whose stand-in here always refuses: nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	// With no download, the download flags change nothing; a client that reports its Messenger
	// hears the licence check's refusal.
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			if (m.what != DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) return;
			try {
				m.replyTo.send(Message.obtain(null, 0, IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
