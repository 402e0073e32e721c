/*
 * The test class is itself the downloader client. licenceRefusalReachesClient creates a client
 * stub for FrozenDownloaderService and connects it. onServiceConnected then hands the stub's
 * messenger to the service, and the service's state reports land in onDownloadStateChanged. The
 * other tests check that the alarm receiver starts the service and that the expansion zip gives
 * descriptors covering its entries.
 */
package com.zenravik.expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Messenger;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.zenravik.Device;
import com.zenravik.models.MibbletManager;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloader's alarm, its refused licence check and the expansion zip's descriptors. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest implements IDownloaderClient {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set before connect, because onServiceConnected reads it.
	 */
	private IStub stub;
	private int state;

	@Test
	public void alarmStartsService() {
		// An empty intent is enough for the receiver to start the service.
		new FrozenAlarmReceiver().onReceive(app, new Intent());
		assertEquals(FrozenDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void licenceRefusalReachesClient() {
		// Robolectric hands bindService the binder of a service built here.
		FrozenDownloaderService service = Robolectric.setupService(FrozenDownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FrozenDownloaderService.class), service.onBind(null));
		stub = DownloaderClientMarshaller.CreateStub(this, FrozenDownloaderService.class);
		stub.connect(app);
		// Idling delivers the messages passed between the stub and the service.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STATE_FAILED_UNLICENSED, state);
	}

	@Test
	public void descriptorCoversItsEntry() throws Exception {
		Device.deliverExpansionFile(app);
		String path = MibbletManager.getMibblets()[1].getVideoNoVocalsPath();
		// The descriptor points into the zip file itself: reading getLength bytes from
		// getStartOffset must give exactly the bytes Device gives for that entry.
		AssetFileDescriptor afd = APKExpansionSupport.getAPKExpansionZipFile(app, FrozenExpansionFileVersion.getVersion(), 0).getAssetFileDescriptor(path);
		byte[] got = new byte[(int) afd.getLength()];
		FileInputStream in = new FileInputStream(afd.getFileDescriptor());
		in.getChannel().position(afd.getStartOffset());
		new DataInputStream(in).readFully(got);
		assertArrayEquals(Device.entryBytes(path), got);
		// An entry name not in the zip gives null.
		assertNull(APKExpansionSupport.getAPKExpansionZipFile(app, FrozenExpansionFileVersion.getVersion(), 0).getAssetFileDescriptor("none"));
	}

	public void onServiceConnected(Messenger m) {
		// Registers the client's messenger with the service; without it the service has nowhere to
		// send state updates.
		DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(stub.getMessenger());
	}

	public void onDownloadStateChanged(int newState) {
		state = newState;
	}

	/**
	 * Progress is not checked.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
	}
}
