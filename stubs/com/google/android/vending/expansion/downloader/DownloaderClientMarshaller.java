// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller: starts the
// download service for its licence check and links a client to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	public static int startDownloadServiceIfRequired(Context c, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return startIfRequired(c, serviceClass);
	}

	public static int startDownloadServiceIfRequired(Context c, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return startIfRequired(c, serviceClass);
	}

	// The library answers from its own record of completed downloads. Nothing is ever downloaded
	// through this stand-in, so the service is always started for the licence check that would
	// name the files to download.
	private static int startIfRequired(Context c, Class<?> serviceClass) throws NameNotFoundException {
		c.startService(new Intent(c, serviceClass));
		return LVL_CHECK_REQUIRED;
	}

	// connect binds to the service; the service's only message to the client carries its
	// download state in arg1.
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				client.onDownloadStateChanged(m.arg1);
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c) {
				// Unlike the library, which unbinds only after a bind, this stub always unbinds,
				// so disconnect before connect makes Android throw.
				c.unbindService(connection);
			}

			public Messenger getMessenger() {
				return messenger;
			}
		};
	}
}
