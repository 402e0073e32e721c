/*
 * Checks the info screen's controls on a freshly set-up activity. The two tab buttons swap panels
 * and the container background. The rest cover the version label, a link that needs confirmation
 * and a network, the store screen, the email web dialog and the close tab. Each click idles the
 * main looper so posted work and dialog transactions finish before the checks.
 */
package com.zenravik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.dialog.WebDialog;
import com.prinonor.disneykaraokefrozen_goo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private InfoActivity info;

	@Before
	public void setUp() {
		info = Robolectric.buildActivity(InfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class))
				.setup().get();
	}

	private void click(View view) {
		view.performClick();
		// Idling runs what the click posted, such as showing a dialog fragment, before the test
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		click(info.findViewById(id));
	}

	private Intent started() {
		return shadowOf(info).getNextStartedActivity();
	}

	private void assertPanel(int shown, int hidden, int background) {
		assertEquals(View.VISIBLE, info.findViewById(shown).getVisibility());
		assertEquals(View.GONE, info.findViewById(hidden).getVisibility());
		// Compares the resource the background drawable was created from.
		assertEquals(background, shadowOf(info.findViewById(R.id.ConnectParentLayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void theTwoButtonsSwitchPanelsAndBackgrounds() {
		click(R.id.creditsButton);
		assertPanel(R.id.CreditsLayout, R.id.ConnectLayout, R.drawable.credits_background);
		click(R.id.connectButton);
		assertPanel(R.id.ConnectLayout, R.id.CreditsLayout, R.drawable.connect_background);
	}

	@Test
	public void theVersionTextShowsTheVersionName() {
		// The label is the version name with a leading v.
		assertEquals("v2.0.11", ((TextView) info.findViewById(R.id.CreditsVersionText)).getText().toString());
	}

	private void openMovieLink() {
		click(R.id.frozen_tv);
		// The link first shows a confirmation dialog with an empty tag and starts nothing; only
		// its OK button goes on.
		assertNull(started());
		click(((CustomDialog) info.getFragmentManager().findFragmentByTag("")).okButton);
	}

	@Test
	public void aLinkAsksFirstThenOpensTheBrowserOnlyWhenConnected() {
		// Registers a browser activity for https VIEW intents so the link intent has something to
		// resolve to.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(info.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(info.getPackageManager()).addIntentFilterForActivity(browser, filter);
		openMovieLink();
		Intent link = started();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://play.google.com/store/movies/details/Frozen_2013?id=XfRY0ASZHuU", link.getDataString());
		// With no active network the same confirmed link starts nothing and shows a toast instead.
		shadowOf((ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openMovieLink();
		assertNull(started());
		assertEquals("You are not connected to the internet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsOpensTheStoreScreen() {
		click(R.id.moreDisneyButton);
		assertEquals(DMNReferralStoreActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void theEnvelopeOpensTheEmailWebDialog() {
		click(R.id.share_email_short_tv);
		WebDialog web = (WebDialog) info.getFragmentManager().findFragmentByTag("share email");
		// The web dialog must be showing and must have loaded an https page; only the scheme is
		// checked.
		assertTrue(web.getDialog().isShowing());
		assertTrue(shadowOf((WebView) web.getView().findViewById(R.id.WebView)).getLastLoadedUrl().startsWith("https://"));
	}

	@Test
	public void closeClosesTheScreen() {
		// The close control is found as the fourth child of the tab bar rather than by id.
		click(((ViewGroup) info.findViewById(R.id.InfoTabs)).getChildAt(3));
		assertTrue(info.isFinishing());
	}
}
