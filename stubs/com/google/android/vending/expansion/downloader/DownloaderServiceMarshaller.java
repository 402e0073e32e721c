// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller: sends a
// client's calls to the download service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	// Messages to the service: a client's Messenger in replyTo; download flags in arg1.
	public static final int MSG_CLIENT_UPDATED = 1;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 2;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_CLIENT_UPDATED);
				// The library puts the client's Messenger in the message's data Bundle; this stub
				// uses replyTo.
				m.replyTo = clientMessenger;
				send(m);
			}

			public void setDownloadFlags(int flags) {
				send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
			}

			private void send(Message m) {
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
