/*
 * Shows the recordings kept as .wav files in the app's private gallery folder and lets the user
 * play, rename or delete them. onCreate reads the folder into the shared static galleryItems list,
 * sorts it, and binds that same list to a ListView plus either a paged carousel (layout tagged
 * "small_screen") or a two-way grid (tagged "big_screen"). Each recording path maps, through the
 * "savedfiles" preferences, to an asset name that resolves to a Mibblet for its thumbnail and
 * playback. Items still being exported stay disabled until onResume or an "export-complete" local
 * broadcast refreshes them. Every list change goes through refreshAdapters, so sorting and
 * redrawing stay in step.
 */
package com.zenravik.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenravik.adapters.GalleryGridAdapter;
import com.zenravik.adapters.GalleryListAdapter;
import com.zenravik.derivedviews.SpannableTextView;
import com.zenravik.dialog.BreadcrumbDialog;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.dialog.RenameDialog;
import com.zenravik.models.FrozenDMOAnalytics;
import com.zenravik.models.GalleryItem;
import com.zenravik.models.Mibblet;
import com.zenravik.models.MibbletManager;
import com.zenravik.player.Mp3ExportIntentService;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.beltevia.android.simpleinfinitecarousel.GalleryCarouselPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of its own breadcrumb, confirmation and rename dialogs through the three
 * communicator callbacks further down.
 */
public class GalleryActivity extends FragmentActivity implements BreadcrumbDialog.BDCommunicator,
        CustomDialog.CDCommunicator, RenameDialog.RDCommunicator {
    private enum ViewMode {
        LIST, GRID
    };

    private enum ScreenSize {
        UNDEFINED, SMALL, BIG
    };

    private enum ShelfState {
        UP, MOVING, DOWN
    };

    /**
     * Measured in dp and converted per device by scaleFromDPToPixels; at density 2.0 the shelf
     * moves 160 px.
     */
    private static int SHELF_OFFSET = 80;
    public final static float BIG_SCALE = 1.0f;
    public final static float SMALL_SCALE = 0.7f;
    /**
     * Works out to about 0.3, the gap between the full and reduced scales.
     */
    public final static float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    public final static int FIRST_PAGE = 0;
    public final static int LOOPS = 1;

    /**
     * Static, so it outlives a single activity instance; the list and grid adapters hold this same
     * list, so changes must be followed by refreshAdapters.
     */
    public static List<GalleryItem> galleryItems = new ArrayList<GalleryItem>();

    RelativeLayout listLayout;
    RelativeLayout gridLayout;
    ImageView coachImage;
    SpannableTextView chooseSongText;
    ListView list;
    GalleryListAdapter listAdapter;
    TwoWayGridView grid;
    GalleryGridAdapter gridAdapter;

    public ViewPager pager;
    public GalleryCarouselPagerAdapter carouselAdapter;
    ImageView shelfBackground;
    ImageView shelfButton;
    ImageView fadedImage;
    ImageView homeImage;
    ImageView listImage;
    RelativeLayout coachSearchContainer;

    /**
     * Screen density, set in initSharedViews; scaleFromDPToPixels multiplies by it.
     */
    float SCALE;

    /**
     * While MOVING, onShelfButtonClicked does nothing, so taps during the 500 ms animation window
     * are ignored.
     */
    ShelfState shelfState = ShelfState.UP;
    ScreenSize screenSize = ScreenSize.UNDEFINED;
    ViewMode currentView = ViewMode.LIST;

    /**
     * Assigned only in initLists when the gallery folder can be listed; it stays null otherwise.
     */
    Comparator<GalleryItem> ALPHABETICAL_ORDER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        initLists();

        // Must run before either branch: it sets SCALE for the pixel conversions and creates
        // chooseSongText, whose text initSmallScreenViews then replaces.
        initSharedViews();

        // The layout's root tag picks the screen variant; if neither tag matches, screenSize stays
        // UNDEFINED and only the list is set up.
        if (findViewById(R.id.gallery_activity).getTag()
                .equals("big_screen")) {
            screenSize = ScreenSize.BIG;
            initGrid();
        } else if (findViewById(R.id.gallery_activity).getTag()
                .equals("small_screen")) {
            screenSize = ScreenSize.SMALL;
            initSmallScreenViews();
            initCarousel();
        }
    }

    void initLists() {
        String recordingDirPath = getFilesDir().getAbsolutePath() + "/gallery/";
        File recordingDir = new File(recordingDirPath);
        // list() gives null when the folder is missing or unreadable; the static list then keeps
        // whatever it held before.
        String[] recordingList = recordingDir.list();

        if (recordingList != null) {
            galleryItems.clear();
            for (String recordingName : recordingList) {
                GalleryItem galleryItem = new GalleryItem();
                // The export service is asked about the full file name, extension included.
                galleryItem.enabled = !Mp3ExportIntentService.isSaving(recordingDirPath + recordingName);
                // Looked up before the extension is stripped, because the preference keys are full
                // paths ending in ".wav".
                Mibblet m = getMibbletForPath(recordingDirPath + recordingName);
                recordingName = recordingName.replace(".wav", "");
                galleryItem.name = recordingName;
                galleryItem.image = m == null
                        ? R.drawable.gallery_saving_thumb
                        : m.getTitleImageId();

                // Three outcomes: a file still saving is kept but disabled with the saving
                // thumbnail; a finished file with a known Mibblet is kept with its title image; a
                // finished file with no Mibblet is deleted and left out.
                if (galleryItem.enabled && m == null) {
                    // treat it like a failed recording and prune it from the gallery.
                    // this should rarely happen, but at least it won't be a permanent
                    // condition at that point.
                    deleteMp3File(recordingDirPath + recordingName + ".wav");
                } else {
                    galleryItems.add(galleryItem);
                }
            }

            // Orders names ignoring case first, then breaks ties case-sensitively so "ABC" and
            // "abc" always sort the same way, with "ABC" first because uppercase letters have
            // smaller char codes.
            ALPHABETICAL_ORDER = new Comparator<GalleryItem>() {
                public int compare(GalleryItem g1, GalleryItem g2) {
                    int res = String.CASE_INSENSITIVE_ORDER.compare(g1.name, g2.name);
                    if (res == 0) {
                        res = g1.name.compareTo(g2.name);
                    }
                    return res;
                }
            };
            sortList();
        }
    }

    /**
     * Recomputes enabled and thumbnail for items already in the list without rereading the folder,
     * so files added on disk after onCreate do not appear here.
     */
    private void refreshGalleryItems() {
        String recordingDirPath = getFilesDir().getAbsolutePath() + "/gallery/";

        for (GalleryItem gi : galleryItems) {
            gi.enabled = true;
            if (Mp3ExportIntentService.isSaving(recordingDirPath + gi.name + ".wav")) {
                gi.enabled = false;
            }
            Mibblet m = getMibbletForPath(recordingDirPath + gi.name + ".wav");
            gi.image = m == null ? R.drawable.gallery_saving_thumb
                    : m.getTitleImageId();
        }
    }

    void initSharedViews() {
        // Must run before any scaleFromDPToPixels call; SCALE is 0 until then, so every converted
        // size would be 0.
        SCALE = getResources().getDisplayMetrics().density;
        // On big screens initGrid later repoints gridLayout at the grid layout; onListPressed
        // toggles whichever layout it holds.
        listLayout = (RelativeLayout) findViewById(R.id.GalleryListLayout);
        gridLayout = (RelativeLayout) findViewById(R.id.GalleryCarouselLayout);
        coachImage = (ImageView) findViewById(R.id.GalleryCoachImage);
        chooseSongText = (SpannableTextView) findViewById(R.id.GalleryChooseSongText);
        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.custom_font));
        chooseSongText.setTypeface(typeFace);
        chooseSongText.setText(R.string.gallery_choose_a_song);
        chooseSongText.setLetterSpacing(10.0f);

        list = (ListView) findViewById(R.id.GalleryListView);
        // The adapter works over the shared galleryItems list, so later edits show only after
        // notifyDataSetChanged.
        listAdapter = new GalleryListAdapter(this, galleryItems);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemSelected(position);
            }
        });
    }

    void initSmallScreenViews() {
        // The small layout replaces the title text set in initSharedViews.
        chooseSongText.setText(R.string.your_gallery);
        shelfBackground = (ImageView) findViewById(R.id.GalleryShelfBackground);
        shelfButton = (ImageView) findViewById(R.id.GalleryShelfButton);
        homeImage = (ImageView) findViewById(R.id.GalleryHomeButton);
        listImage = (ImageView) findViewById(R.id.GalleryListButton);
        fadedImage = (ImageView) findViewById(R.id.GalleryFadedImage);
        coachSearchContainer = (RelativeLayout) findViewById(R.id.GalleryCoachNSearch);

        // Starts these views raised by SHELF_OFFSET; moveShelfDown and moveShelfUp then translate
        // by the same amount, so the UP state matches this raised position. shelfButton is not
        // raised here but moves with them when animated.
        shelfBackground.setY(shelfBackground.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        homeImage.setY(homeImage.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        listImage.setY(listImage.getY() - scaleFromDPToPixels(SHELF_OFFSET));
        coachSearchContainer.setY(coachSearchContainer.getY() - scaleFromDPToPixels(SHELF_OFFSET));
    }

    void initCarousel() {
        pager = (ViewPager) findViewById(R.id.GalleryViewPager);
        carouselAdapter = new GalleryCarouselPagerAdapter(this, getFragmentManager());
        pager.setAdapter(carouselAdapter);
        pager.setOnPageChangeListener(carouselAdapter);
        pager.setCurrentItem(FIRST_PAGE);
        // Keeps three pages on each side of the current one alive, so neighbouring carousel pages
        // stay drawn.
        pager.setOffscreenPageLimit(3);
        // A negative margin makes pages overlap; at density 2.0 that is -400 px.
        pager.setPageMargin(-scaleFromDPToPixels(200));
    }

    void initGrid() {
        // Replaces the carousel layout found in initSharedViews with the grid layout.
        gridLayout = (RelativeLayout) findViewById(R.id.GalleryGridLayout);
        grid = (TwoWayGridView) findViewById(R.id.GalleryGridView);
        gridAdapter = new GalleryGridAdapter(this, galleryItems);
        grid.setAdapter(gridAdapter);

        grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
                onItemSelected(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exports may have finished while the activity was hidden, so enabled states and
        // thumbnails are recomputed before the receiver starts listening.
        refreshGalleryItems();
        refreshAdapters();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("export-complete"));
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so broadcasts are handled only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // dismiss a breadcrumb dialog left open so it is not orphaned
        BreadcrumbDialog dialog = (BreadcrumbDialog) getFragmentManager().findFragmentByTag(
                "Breadcrumb");
        if (dialog != null)
            dialog.dismiss();
        super.onPause();
    }

    private void sortList() {
        Collections.sort(galleryItems, ALPHABETICAL_ORDER);
    }

    // ==============CALLBACKS==============
    public void onItemSelected(int pos) {
        // pos indexes the sorted galleryItems, which is the order every adapter shows, because all
        // share the list and refreshAdapters sorts before notifying.
        if (galleryItems.get(pos).enabled) {
            listen(pos);
        } else {
            CustomDialog dialog = new CustomDialog();
            dialog.setDialog(false,
                    getResources().getString(
                            R.string.sorry_this_recording_is_not_yet_available),
                    "",
                    false);
            // The dialog is informational only; its OK response has no branch in
            // onCustomDialogMessage.
            dialog.registerPreferredResponse(CustomDialog.CDResponse.OK);
            dialog.show(getFragmentManager(), "");
        }
    }

    public void onFadedTouch(View v) {
        onShelfButtonClicked(v);
    }

    public void onShelfButtonClicked(View v) {
        // A MOVING state falls through both branches, so the tap is dropped.
        if (shelfState == ShelfState.UP) {
            moveShelfDown();
        } else if (shelfState == ShelfState.DOWN) {
            moveShelfUp();
        }
    }

    void moveShelfDown() {
        shelfState = ShelfState.MOVING;
        fadedImage.setVisibility(View.VISIBLE);
        shelfBackground.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        homeImage.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        listImage.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        coachSearchContainer.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        shelfButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));

        // After 500 ms on the main thread the state settles and the button icon flips to point the
        // other way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shelfState = ShelfState.DOWN;
                shelfButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.title_shelf_btn_up));
            }
        }, 500);
    }

    void moveShelfUp() {
        shelfState = ShelfState.MOVING;
        // Hides the dimming overlay that moveShelfDown showed and that onFadedTouch uses to close
        // the shelf.
        fadedImage.setVisibility(View.INVISIBLE);
        shelfBackground.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        homeImage.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        listImage.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        coachSearchContainer.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        shelfButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shelfState = ShelfState.UP;
                shelfButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.title_shelf_btn_down));
            }
        }, 500);
    }

    public void onBreadcrumbPressed(View v) {
        FragmentManager manager = getFragmentManager();
        BreadcrumbDialog dialog = new BreadcrumbDialog();
        // The pressed view's tag carries the item position, which onBreadcrumbDialogMessage casts
        // back to Integer.
        dialog.setTag(v.getTag());
        // The "Breadcrumb" tag is what onPause searches for to dismiss a dialog still open.
        dialog.show(manager, "Breadcrumb");
    }

    public void onListPressed(View v) {
        // The first press switches from the starting LIST mode to GRID; each later press swaps
        // again.
        if (currentView == ViewMode.LIST) {
            listLayout.setVisibility(View.INVISIBLE);
            gridLayout.setVisibility(View.VISIBLE);
            currentView = ViewMode.GRID;
        } else {
            gridLayout.setVisibility(View.INVISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            currentView = ViewMode.LIST;
        }
    }

    public void onCoachButtonPressed(View v) {
        coachImage.setVisibility(View.VISIBLE);
    }

    public void onCoachImagePressed(View v) {
        coachImage.setVisibility(View.INVISIBLE);
    }

    public void onHomePressed(View v) {
        finish();
    }

    // ===========HELPER FUNCTIONS===========
    public int scaleFromDPToPixels(float dps) {
        // Adds 0.5 before truncating to round to the nearest pixel; at density 1.33, 80 dp gives
        // 106.4 + 0.5 = 106.9, truncated to 106.
        return (int) (SCALE * dps + 0.5f);
    }

    void listen(int pos) {
        Intent i = new Intent(this, ListenActivity.class);
        // The path is rebuilt from the item name, the same form used as the preference key.
        Mibblet m = getMibbletForPath(getFilesDir().getAbsolutePath() + "/gallery/" +
                galleryItems.get(pos).name + ".wav");
        // May put a null Mibblet when the path has no preference entry.
        i.putExtra("mibblet", m);
        i.putExtra("recordingPath", getFilesDir().getAbsolutePath() + "/gallery/" +
                galleryItems.get(pos).name + ".wav");
        startActivity(i);
    }

    private Mibblet getMibbletForPath(String path) {
        // Keys are full recording paths and values are asset names; a missing key gives null, and
        // so a null Mibblet.
        String asset = getSharedPreferences("savedfiles", Context.MODE_PRIVATE)
                .getString(path, null);
        Mibblet m = null;
        if (asset != null) {
            m = MibbletManager.getMibbletWithAssetName(asset);
        }

        return m;
    }

    // ==============CALLBACKS==============
    @Override
    public void onBreadcrumbDialogMessage(BreadcrumbDialog.BDResponse message, Object tag) {
        FragmentManager manager = getFragmentManager();
        JSONObject requestContext = new JSONObject();
        CustomDialog dialog;
        Mibblet m;
        // tag is the item position set on the view in onBreadcrumbPressed.
        switch (message) {
            case LISTEN:
                listen((Integer) tag);
                // Each branch logs a navigation event after acting; a JSONException is ignored, so
                // the event may be sent with partial context.
                try {
                    requestContext.put("from", "gallery_submenu");
                    requestContext.put("to", "listen");
                } catch (JSONException e) {
                }
                FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext())
                        .logAnalyticsEventWithContext("navigation_action", requestContext);
                break;
            case RENAME:
                m = getMibbletForPath(getFilesDir().getAbsolutePath() + "/gallery/" +
                        galleryItems.get((Integer) tag).name + ".wav");
                RenameDialog renameDialog = new RenameDialog();
                // Passes the position through so onRenameDialogMessage knows which item to rename.
                renameDialog.setTags(tag, galleryItems.get((Integer) tag).name, m.getGalleryImageId());
                renameDialog.show(manager, "Gallery Rename");
                try {
                    requestContext.put("from", "gallery_submenu");
                    requestContext.put("to", "rename");
                } catch (JSONException e) {
                }
                FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext())
                        .logAnalyticsEventWithContext("navigation_action", requestContext);
                break;
            case DELETE:
                dialog = new CustomDialog();
                dialog.setDialog(
                        true,
                        getResources().getString(
                                R.string.delete_recording_are_you_sure),
                        "",
                        false);
                // The position rides along with DELETE_OK so onCustomDialogMessage can find the
                // item once the user confirms.
                dialog.registerResponse(CustomDialog.CDResponse.DELETE_OK, tag);
                dialog.show(manager, "Gallery Delete");
                try {
                    requestContext.put("from", "gallery_submenu");
                    requestContext.put("to", "delete");
                } catch (JSONException e) {
                }
                FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext())
                        .logAnalyticsEventWithContext("navigation_action", requestContext);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRenameDialogMessage(Object tag, String newTitle) {
        // The rename succeeds only if the file moves; the item and preferences change only after
        // that.
        int pos = (Integer) tag;
        String fromString = getFilesDir().getAbsolutePath() + "/gallery/" + galleryItems.get(pos).name
                + ".wav";
        File from = new File(fromString);

        String toString = getFilesDir().getAbsolutePath() + "/gallery/" + newTitle + ".wav";
        File to = new File(toString);
        // Refuses to overwrite an existing recording, and a rename that fails, and leaves the
        // item, file and preferences untouched.
        if (to.exists() || !from.renameTo(to)) {
            FragmentManager manager = getFragmentManager();
            CustomDialog dialog = new CustomDialog();
            dialog.setDialog(false,
                    getResources().getString(
                            R.string.unable_to_rename_song), "",
                    false);
            dialog.registerResponse(CustomDialog.CDResponse.OK, tag);
            dialog.show(manager, "Cannot Rename");
        } else {
            GalleryItem galleryItem = galleryItems.get(pos);
            galleryItem.name = newTitle;
            galleryItems.set(pos, galleryItem);
            SharedPreferences sp = getSharedPreferences("savedfiles", Context.MODE_PRIVATE);
            // Moves the path-to-asset mapping to the new path so getMibbletForPath still resolves
            // the renamed file; when value is null, putString with null removes the key.
            String value = sp.getString(fromString, null);
            SharedPreferences.Editor spe = sp.edit();
            if (value != null) {
                spe.remove(fromString);
            }
            spe.putString(toString, value);
            // commit writes synchronously, so the new key is readable right away.
            spe.commit();
            // The new name may change the item's place in alphabetical order, so the list is
            // re-sorted and redrawn.
            refreshAdapters();
        }
    }

    @Override
    public void onCustomDialogMessage(CustomDialog.CDResponse message, Object... tags) {
        switch (message) {
            case DELETE_OK:
                // The position was attached when the delete dialog was shown in
                // onBreadcrumbDialogMessage.
                int pos = (Integer) tags[0];
                String filename = getFilesDir().getAbsolutePath() + "/gallery/" +
                        galleryItems.get(pos).name + ".wav";
                // The file goes first, then the item; remove(int) drops by index because pos is an
                // int.
                deleteMp3File(filename);
                galleryItems.remove(pos);
                refreshAdapters();
                break;
            default:
                break;
        }
    }

    public void deleteMp3File(String filename) {
        File goodbye = new File(filename);
        if (goodbye != null && goodbye.exists()) {
            goodbye.delete();
        }
    }

    public void refreshAdapters() {
        // Sorting before notifying keeps adapter positions matching galleryItems indexes, which
        // onItemSelected and the dialogs rely on.
        sortList();
        listAdapter.notifyDataSetChanged();
        // With UNDEFINED, only the list adapter exists, so only it is notified.
        if (screenSize == ScreenSize.SMALL) {
            carouselAdapter.notifyDataSetChanged();
        } else if (screenSize == ScreenSize.BIG) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    // listen for export complete messages to refresh item enabling
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGalleryItems();
            refreshAdapters();
        }
    };
}
