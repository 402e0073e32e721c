/*
 * Tests the gallery screen through its real entry point. setUp leaves empty take files under
 * files/gallery and records in the savedfiles preferences which song asset each belongs to. open()
 * starts the title screen, follows its gallery button and idles. Tests then drive the list, the
 * ribbon dialogs, the carousel or the grid, and check started intents, files and preferences.
 * Dialogs are looked up by fragment tag only after idling, since fragment transactions run on the
 * main looper.
 */
package com.zenravik.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinonor.disneykaraokefrozen_goo.R;
import com.jess.ui.TwoWayGridView;
import com.zenravik.Device;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;
import com.zenravik.player.Mp3ExportIntentService;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Mibblet first = MibbletManager.getMibblets()[0], second = MibbletManager.getMibblets()[1];
	private GalleryActivity gallery;

	@Before
	public void setUp() throws Exception {
		Device.setUp(app);
		// In code-point order 'B' (66) sorts before 'a' (97); the gallery listing apple first
		// shows that its order ignores case.
		save("Banana", first);
		save("apple", second);
	}

	private String path(String name) {
		return app.getFilesDir() + "/gallery/" + name + ".wav";
	}

	private void save(String name, Mibblet m) throws Exception {
		File file = new File(path(name));
		file.getParentFile().mkdirs();
		file.createNewFile();
		// A take with no entry counts as unknown to the gallery unless its path is in the export
		// service's set of files being saved.
		if (m != null)
			app.getSharedPreferences("savedfiles", 0).edit().putString(path(name), m.getAssetName()).commit();
	}

	private void open() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.TitleGalleryButton).performClick();
		gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(title).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private View row(int i) {
		// getChildAt counts from the first visible row, so index i is position i only while the
		// list is unscrolled.
		return ((ListView) gallery.findViewById(R.id.GalleryListView)).getChildAt(i);
	}

	private void tap(int i) {
		ListView list = (ListView) gallery.findViewById(R.id.GalleryListView);
		list.performItemClick(row(i), i, list.getItemIdAtPosition(i));
	}

	private DialogFragment dialog(String tag) {
		ShadowLooper.idleMainLooper();
		return (DialogFragment) gallery.getFragmentManager().findFragmentByTag(tag);
	}

	private void ribbon(int i, int choice) {
		row(i).findViewById(R.id.GalleryListItemBreadcrumb).performClick();
		// The ribbon button opens a dialog tagged Breadcrumb; choice is the id of one of its
		// buttons.
		dialog("Breadcrumb").getView().findViewById(choice).performClick();
	}

	private void assertListens(String name, Mibblet m) {
		Intent i = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ListenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(path(name), i.getStringExtra("recordingPath"));
		// The extra must be the very Mibblet object from MibbletManager, not just an equal one.
		assertSame(m, i.getSerializableExtra("mibblet"));
	}

	private int image(int i) {
		return shadowOf(((ImageView) row(i).findViewById(R.id.GalleryListItemImage)).getDrawable()).getCreatedFromResId();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTakesByNameWithTheirSongsAndPrunesUnknownFiles() throws Exception {
		save("cherry", null);
		open();
		// cherry has a file but no song, so it is left out and its file deleted; apple and Banana
		// remain.
		assertEquals(2, ((ListView) gallery.findViewById(R.id.GalleryListView)).getCount());
		assertEquals("apple", text(row(0), R.id.GalleryListItemText));
		assertEquals(second.getTitleImageId(), image(0));
		assertEquals("Banana", text(row(1), R.id.GalleryListItemText));
		assertEquals(first.getTitleImageId(), image(1));
		assertFalse(new File(path("cherry")).exists());
	}

	@Test
	public void tapOpensTheTake() {
		open();
		tap(1);
		assertListens("Banana", first);
	}

	@Test
	public void ribbonListens() {
		open();
		ribbon(0, R.id.BreadcrumbListen);
		assertListens("apple", second);
	}

	@Test
	public void ribbonRenamesUnlessTheNameIsTaken() {
		open();
		// Renaming apple to Banana collides with an existing take, so the Cannot Rename dialog
		// shows and the file stays.
		rename(0, "Banana");
		assertEquals(gallery.getString(R.string.unable_to_rename_song),
				text(dialog("Cannot Rename").getView(), R.id.CustomDialogMessageView));
		assertTrue(new File(path("apple")).exists());
		// Worked example: ' cherry/2 ' is trimmed and its slash replaced, giving cherry_2.wav. The
		// song entry moves to the new path, and the take now sorts after Banana as row 1.
		rename(0, " cherry/2 ");
		assertFalse(new File(path("apple")).exists());
		assertTrue(new File(path("cherry_2")).exists());
		assertEquals(second.getAssetName(), app.getSharedPreferences("savedfiles", 0).getString(path("cherry_2"), null));
		assertFalse(app.getSharedPreferences("savedfiles", 0).contains(path("apple")));
		assertEquals("cherry_2", text(row(1), R.id.GalleryListItemText));
		// a name the file system refuses
		rename(1, new String(new char[300]).replace('\0', 'x'));
		// The long name clears the collision check, so this dialog comes from the failed rename,
		// and the row keeps its old name.
		assertTrue(dialog("Cannot Rename").isAdded());
		assertTrue(new File(path("cherry_2")).exists());
		assertEquals("cherry_2", text(row(1), R.id.GalleryListItemText));
	}

	private void rename(int i, String name) {
		ribbon(i, R.id.BreadcrumbRename);
		View view = dialog("Gallery Rename").getView();
		((EditText) view.findViewById(R.id.RenameDialogInput)).setText(name);
		view.findViewById(R.id.RenameDialogSave).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void ribbonDeletesAfterConfirmation() {
		open();
		ribbon(0, R.id.BreadcrumbDelete);
		((CustomDialog) dialog("Gallery Delete")).okButton.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(path("apple")).exists());
		assertEquals(1, ((ListView) gallery.findViewById(R.id.GalleryListView)).getCount());
		assertEquals("Banana", text(row(0), R.id.GalleryListItemText));
	}

	@Test
	public void exportCompleteEnablesTheSavingTake() throws Exception {
		// The export service's static set of paths still being written; a path in it shows as
		// saving even without a song entry.
		Set<String> saving = ReflectionHelpers.getStaticField(Mp3ExportIntentService.class, "savedFiles");
		save("cherry", null);
		saving.add(path("cherry"));
		try {
			open();
		} finally {
			// Removed in finally because the set is static and would otherwise carry into later
			// tests.
			saving.remove(path("cherry"));
		}
		// cherry sorts after apple and Banana, so it is row 2.
		assertEquals(R.drawable.gallery_saving_thumb, image(2));
		tap(2);
		// Tapping a saving take starts nothing and shows an untagged message dialog instead.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(gallery.getString(R.string.sorry_this_recording_is_not_yet_available),
				text(dialog("").getView(), R.id.CustomDialogMessageView));
		save("cherry", first);
		// With the song now recorded, the export-complete broadcast makes the gallery refresh row
		// 2 into an ordinary take.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("export-complete"));
		ShadowLooper.idleMainLooper();
		assertEquals(first.getTitleImageId(), image(2));
		tap(2);
		assertListens("cherry", first);
	}

	@Test
	public void listButtonShowsTheCarouselWhoseCentredItemOpens() {
		open();
		gallery.findViewById(R.id.GalleryListButton).performClick();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.GalleryCarouselLayout).getVisibility());
		ViewPager pager = gallery.findViewById(R.id.GalleryViewPager);
		pager.setCurrentItem(1);
		// the frames of the scroll, which settles on the last page and shows it at full size
		for (int frame = 0; frame < 60; frame++) {
			// computeScroll is called by hand each 16 ms frame to advance the scroller; 60 frames
			// cover about a second.
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
		// Pages are fragments tagged android:switcher:<pager id>:<position>, as
		// FragmentPagerAdapter names them; page 1's root must be at scale exactly 1.
		assertEquals(1f, gallery.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.root).getScaleX(), 0);
		// Page 1 holds Banana, second in name order, so its image opens that take; apple's page is
		// off-centre and its image starts nothing.
		pager.findViewById(first.getTitleImageId()).performClick();
		assertListens("Banana", first);
		pager.findViewById(second.getTitleImageId()).performClick();
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void gridTapOpensTheTake() {
		open();
		gallery.findViewById(R.id.GalleryListButton).performClick();
		TwoWayGridView grid = gallery.findViewById(R.id.GalleryGridView);
		ShadowLooper.idleMainLooper();
		// Grid child 1 is Banana, the second take in name order; the id argument is 0 because only
		// the started intent is checked.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertListens("Banana", first);
	}
}
