/*
 * Covers the title screen: a pager of songs with one centred page, a shelf that slides down and
 * up, help, the gallery, leave confirmation, a grid on large screens, and an age gate in front of
 * the info screen. setUp runs Device.setUp and builds the activity, and the helpers click views
 * and then idle the main looper. started() pops the next started activity's intent, or null when
 * none was started.
 */
package com.zenravik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenravik.Device;
import com.zenravik.dialog.AgeGateDialog;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	/**
	 * Replaced each time setUpTitle builds a new activity.
	 */
	private TitleActivity title;

	@Before
	public void setUp() throws Exception {
		Device.setUp(RuntimeEnvironment.getApplication());
		setUpTitle();
	}

	private void setUpTitle() {
		title = Robolectric.buildActivity(TitleActivity.class, new Intent(RuntimeEnvironment.getApplication(), TitleActivity.class))
				.setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		title.findViewById(id).performClick();
		idle();
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so a repeat call gives null unless
		// another activity was started.
		return shadowOf(title).getNextStartedActivity();
	}

	private void assertOpens(Class<?> activity, Intent intent) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	private View songImage(int page) {
		// FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>"; positions wrap
		// over PAGES songs, so page FIRST_PAGE + 1 shows song (FIRST_PAGE + 1) % PAGES.
		Fragment f = title.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.myviewpager + ":" + page);
		return f.getView().findViewById(MibbletManager.getMibblets()[page % TitleActivity.PAGES].getTitleImageId());
	}

	private void assertShelf(String state, int image, int faded) {
		// Runs 500 ms of looper time so the shelf animation finishes before its state, button
		// image and faded overlay are checked.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(state, String.valueOf(title.shelfState));
		assertEquals(image, shadowOf(((ImageView) title.findViewById(R.id.TitleShelfButton)).getDrawable()).getCreatedFromResId());
		assertEquals(faded, title.findViewById(R.id.TitleFadedImage).getVisibility());
	}

	@Test
	public void tappingTheCentredSongOpensItAndASideSongDoesNothing() {
		assertEquals(TitleActivity.FIRST_PAGE, title.pager.getCurrentItem());
		songImage(TitleActivity.FIRST_PAGE + 1).performClick();
		// A side page's image ignores the tap.
		assertNull(started());
		songImage(TitleActivity.FIRST_PAGE).performClick();
		Mibblet song = (Mibblet) started().getSerializableExtra("mibblet");
		assertEquals(MibbletManager.getMibblets()[TitleActivity.FIRST_PAGE % TitleActivity.PAGES].getTitleString(), song.getTitleString());
		assertTrue(ShadowLog.getLogsForTag("DMOAnalytics").stream().anyMatch(l -> l.msg.equals(
				"event navigation_action {\"from\":\"choose_song\",\"to\":\"" + song.getTitleString() + "\"}")));
	}

	@Test
	public void theShelfGoesDownAndUp() {
		click(R.id.TitleShelfButton);
		// Right after the tap the shelf is still moving; once down, the button shows the up image
		// and the faded overlay covers the screen, and tapping the overlay raises the shelf again.
		assertEquals("MOVING", String.valueOf(title.shelfState));
		assertShelf("DOWN", R.drawable.title_shelf_btn_up, View.VISIBLE);
		click(R.id.TitleFadedImage);
		assertShelf("UP", R.drawable.title_shelf_btn_down, View.INVISIBLE);
	}

	@Test
	public void helpShowsTheCoachImageAndATapHidesIt() {
		click(R.id.TitleHelpButton);
		assertEquals(View.VISIBLE, title.findViewById(R.id.TitleCoachImage).getVisibility());
		click(R.id.TitleCoachImage);
		assertEquals(View.INVISIBLE, title.findViewById(R.id.TitleCoachImage).getVisibility());
	}

	@Test
	public void theGalleryButtonOpensTheGalleryOnce() {
		click(R.id.TitleGalleryButton);
		assertOpens(GalleryActivity.class, started());
		click(R.id.TitleGalleryButton);
		// A second tap starts nothing new.
		assertNull(started());
	}

	@Test
	public void backAsksToLeaveAndOkClosesTheScreen() {
		title.onBackPressed();
		// Idling adds the confirmation dialog before it is looked up.
		idle();
		assertFalse(title.isFinishing());
		((CustomDialog) title.getFragmentManager().findFragmentByTag("Leave Confirmation")).okButton.performClick();
		assertTrue(title.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void onLargeScreensATapInTheGridOpensThatSong() {
		GridView grid = (GridView) title.findViewById(R.id.TitleGridView);
		// Performs the grid's item click at position 2 with that item's view and id, as a tap
		// would.
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		Mibblet song = (Mibblet) started().getSerializableExtra("mibblet");
		assertEquals(MibbletManager.getMibblets()[2].getTitleString(), song.getTitleString());
	}

	private void answerAgeGate(String age) {
		click(R.id.TitleInfoButton);
		AgeGateDialog gate = (AgeGateDialog) title.getFragmentManager().findFragmentByTag("Age Gate");
		((EditText) gate.getView().findViewById(R.id.AgeGateDialogInput)).setText(age);
		gate.getView().findViewById(R.id.AgeGateDialogOK).performClick();
		idle();
	}

	@Test
	public void anAgeOfThirteenOpensTheInfoScreen() {
		// 13 is accepted, while "12" is refused below.
		answerAgeGate("13");
		assertOpens(InfoActivity.class, started());
	}

	@Test
	public void emptyLettersOrUnderThirteenAreRefused() {
		for (String age : new String[] {"", "ten", "12"}) {
			// Clears the stored flag and rebuilds the screen so each answer starts with the info
			// button enabled.
			title.getSharedPreferences("poisonpill", 0).edit().clear().commit();
			setUpTitle();
			answerAgeGate(age);
			// A refused answer sets the "poisonpill" flag, shows "Not Eligible", opens nothing and
			// disables the info button.
			assertTrue(age, title.getSharedPreferences("poisonpill", 0).getBoolean("poisonpill", false));
			assertTrue(age, title.getFragmentManager().findFragmentByTag("Not Eligible") instanceof CustomDialog);
			assertNull(age, started());
			assertFalse(age, title.findViewById(R.id.TitleInfoButton).isEnabled());
			setUpTitle();
			// A rebuilt screen reads the stored flag, so the refusal persists.
			assertFalse(age, title.findViewById(R.id.TitleInfoButton).isEnabled());
		}
	}
}
