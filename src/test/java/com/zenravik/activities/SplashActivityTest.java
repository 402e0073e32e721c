/*
 * Starts the launch activity from the package's launcher intent and checks three paths. With the
 * expansion file, it moves on to the title screen and logs analytics. Without the file, or with a
 * short one, and with an account, it starts FrozenDownloaderService and receives the unlicensed
 * state. Without an account, it shows a dialog whose OK finishes it. Analytics events are counted
 * from log lines tagged "DMOAnalytics".
 */
package com.zenravik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.zenravik.Device;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.expansion.FrozenDownloaderService;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private <T extends SplashActivity> T start(Class<T> type) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Generic so the WatchedSplash subclass can be started the same way; setup() runs the
		// lifecycle through resume and the idle runs the work it posted.
		T splash = Robolectric.buildActivity(type, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	private long events(String prefix) {
		// ShadowLog keeps lines across starts within one test, so counts add up across starts.
		return ShadowLog.getLogsForTag("DMOAnalytics").stream().filter(l -> l.msg.startsWith(prefix)).count();
	}

	@Test
	public void withTheExpansionFileTheSplashStepsToTheTitleAndLogsTheLanguageOnce() throws Exception {
		Device.setUp(app);
		SplashActivity splash = start(SplashActivity.class);
		// Ten seconds of looper time lets the splash's timed step to the title run.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(TitleActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(1, events("event appStart"));
		assertEquals(1, events("event language_action {\"first_language\":\"English\"}"));
		// A second start logs appStart again, but the language event only once.
		start(SplashActivity.class);
		assertEquals(2, events("event appStart"));
		assertEquals(1, events("event language_action"));
	}

	/** Records the download states that reach the splash as its downloader client. */
	public static class WatchedSplash extends SplashActivity {
		/**
		 * Stays -1 until a state arrives, so a missing callback cannot pass for a real state.
		 */
		int state = -1;

		@Override
		public void onDownloadStateChanged(int newState) {
			state = newState;
			super.onDownloadStateChanged(newState);
		}
	}

	@Test
	public void withoutTheFileOrWithAShortOneAndWithAnAccountTheDownloadScreenShowsTheRefusal() throws Exception {
		Device.addGoogleAccount(app);
		// Binding to the downloader yields the binder of a service built here, so the splash and
		// service talk inside the test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FrozenDownloaderService.class),
				Robolectric.setupService(FrozenDownloaderService.class).onBind(null));
		// Pass 0 runs with no file; pass 1 runs with the main file cut to 1024 bytes at the end of
		// pass 0.
		for (int pass = 0; pass < 2; pass++) {
			WatchedSplash splash = start(WatchedSplash.class);
			assertNotNull(splash.findViewById(R.id.DownloaderProgress));
			assertEquals(FrozenDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, splash.state);
			// An interrupted copy: the main file is there but short.
			try (RandomAccessFile file = new RandomAccessFile(Device.deliverExpansionFile(app), "rw")) {
				file.setLength(1024);
			}
		}
	}

	@Test
	public void withoutAnAccountTheDialogsOkClosesTheSplash() {
		Activity splash = start(SplashActivity.class);
		CustomDialog dialog = (CustomDialog) splash.getFragmentManager().findFragmentByTag("No Google Account Dialog");
		// OK on the account dialog finishes the splash.
		dialog.okButton.performClick();
		assertTrue(splash.isFinishing());
	}
}
