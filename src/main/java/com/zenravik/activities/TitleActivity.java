/*
 * Runs the song-choosing title screen, which shows the songs either as a grid or as a paged
 * carousel with a slide-down shelf of buttons. onCreate picks the layout from the root view's tag.
 * Choosing a song, the gallery or approved info starts another activity and logs a
 * "navigation_action" analytics event. A static flag lets only one such launch happen until
 * onResume runs again. finish() and the age-gate and custom dialogs form a callback loop: each
 * dialog is shown with a preferred response, and that response comes back through
 * onCustomDialogMessage or onAgeGateDialogMessage.
 */
package com.zenravik.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.disneymobile.analytics.DMOAnalytics;
import com.zenravik.adapters.TitleGridAdapter;
import com.zenravik.derivedviews.SpannableTextView;
import com.zenravik.dialog.AgeGateDialog;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.models.FrozenDMOAnalytics;
import com.zenravik.models.MibbletManager;
import com.prinonor.disneykaraokefrozen_goo.R;

import net.beltevia.android.simpleinfinitecarousel.MyPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleActivity extends FragmentActivity implements AgeGateDialog.AGDCommunicator, CustomDialog.CDCommunicator
{

    public static final float SMALL_SCALE = 0.7f;
    /**
     * Read once when the class is initialised, so songs added to MibbletManager later do not
     * change this count.
     */
    public static final int PAGES = MibbletManager.getMibblets().length;
    public static final int LOOPS = 10000;
    /**
     * Integer arithmetic. For example, with PAGES = 5 this is 5 * 10000 / 2 + 4 = 25004. Because
     * LOOPS is even, PAGES * LOOPS / 2 is a multiple of PAGES, so FIRST_PAGE % PAGES equals 4 %
     * PAGES.
     */
    public static final int FIRST_PAGE = PAGES * LOOPS / 2 + 4;
    /**
     * Not final: onCreate overwrites both values from a dimension resource. Since they are static,
     * that overwrite is shared by every reader of TitleActivity.BIG_SCALE and DIFF_SCALE.
     */
    public static float BIG_SCALE = 1.0f;
    public static float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    public MyPagerAdapter adapter;
    public ViewPager pager;
    TitleGridAdapter gridAdapter;

    private enum ScreenSize {UNDEFINED, SMALL, BIG}

    private enum ShelfState {UP, MOVING, DOWN}

    ScreenSize screenSize = ScreenSize.UNDEFINED;
    ShelfState shelfState = ShelfState.UP;
    ImageView shelfBackground;
    ImageView shelfButton;
    ImageView fadedImg;
    ImageView galleryButton;
    ImageView infoButton;
    ImageView helpButton;
    ImageView coachImg;
    SpannableTextView chooseSongText;
    /**
     * Static, so the one-launch guard is shared by all instances. shouldTransition clears it and
     * onResume sets it again.
     */
    private static boolean canTransition = true;
    /**
     * A distance in dp that every shelf movement uses. It is turned into pixels by
     * scaleFromDPToPixels at each use.
     */
    private static int SHELF_OFFSET = 80;
    /**
     * Screen density. It is set in onCreate before any dp-to-pixel conversion needs it.
     */
    float SCALE;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        //extract the big_scale from the resources
        TypedValue outValue = new TypedValue();
        // resolveRefs is true, so a reference in the resource is followed to the final float
        // before getFloat reads it.
        getResources().getValue(R.dimen.title_carousel_center_item_scale, outValue, true);
        TitleActivity.BIG_SCALE = outValue.getFloat();
        // Recomputed here because the static initialiser used the default BIG_SCALE of 1.0.
        TitleActivity.DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

        // This must come before initSmallScreenViews, which converts SHELF_OFFSET with this
        // density.
        SCALE = getResources().getDisplayMetrics().density;

        initSharedViews();

        // If the tag matches neither value, no grid or carousel is set up and screenSize stays
        // UNDEFINED.
        if (findViewById(R.id.title_activity).getTag().equals("big_screen"))
        {
            initGrid();
            screenSize = ScreenSize.BIG;
        }
        else if (findViewById(R.id.title_activity).getTag().equals("small_screen"))
        {
            initSmallScreenViews();
            initCarousel();
            screenSize = ScreenSize.SMALL;
        }
    }

    @Override
    public void onDestroy()
    {
        DMOAnalytics analytics = FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext());
        analytics.stop();
        super.onDestroy();
    }

    public void clearToPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // need to check if info button disable
        if (getSharedPreferences("poisonpill", Context.MODE_PRIVATE).getBoolean("poisonpill", false))
        {
            // the info button is only looked up on small screens
            if (infoButton != null)
                infoButton.setEnabled(false);
        }
        // Lets the next launch through once the user is back on this screen.
        canTransition = true;

    }

    void initGrid()
    {
        GridView gridview = (GridView) findViewById(R.id.TitleGridView);
        // The grid and onItemSelected index the same MibbletManager array, so a grid position maps
        // directly to a song.
        gridAdapter = new TitleGridAdapter(this, MibbletManager.getMibblets());
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                onItemSelected(position);
            }
        });

    }

    void initCarousel()
    {
        pager = (ViewPager) findViewById(R.id.myviewpager);
        adapter = new MyPagerAdapter(this, this.getFragmentManager());
        pager.setAdapter(adapter);
        // The adapter also receives the page-change callbacks.
        pager.setOnPageChangeListener(adapter);

        //set current item
        pager.setCurrentItem(FIRST_PAGE);

        // Keeps three pages alive on each side of the current one.
        pager.setOffscreenPageLimit(3);
    }

    void initSharedViews()
    {
        chooseSongText = (SpannableTextView) findViewById(R.id.TitleChooseSongText);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.custom_font));
        chooseSongText.setTypeface(typeFace);
        chooseSongText.setText(getResources().getString(R.string.choose_a_song));
        chooseSongText.setLetterSpacing(10);

        coachImg = (ImageView) findViewById(R.id.TitleCoachImage);
    }

    void initSmallScreenViews()
    {
        shelfBackground = (ImageView) findViewById(R.id.TitleShelfBackground);
        shelfButton = (ImageView) findViewById(R.id.TitleShelfButton);
        galleryButton = (ImageView) findViewById(R.id.TitleGalleryButton);
        infoButton = (ImageView) findViewById(R.id.TitleInfoButton);
        helpButton = (ImageView) findViewById(R.id.TitleHelpButton);
        fadedImg = (ImageView) findViewById(R.id.TitleFadedImage);

        // Shifts the shelf background and the three buttons up by the offset, so the shelf starts
        // hidden. For example, at density 2 each view moves up by 160 px. shelfButton is not
        // shifted here, but it does move in moveShelfDown and moveShelfUp.
        shelfBackground.setY((shelfBackground.getY() - scaleFromDPToPixels(SHELF_OFFSET)));
        galleryButton.setY((galleryButton.getY() - scaleFromDPToPixels(SHELF_OFFSET)));
        infoButton.setY((infoButton.getY() - scaleFromDPToPixels(SHELF_OFFSET)));
        helpButton.setY((helpButton.getY() - scaleFromDPToPixels(SHELF_OFFSET)));

    }

    public void updateAdapters()
    {
        // With UNDEFINED, nothing is refreshed.
        if (screenSize == ScreenSize.SMALL)
            adapter.notifyDataSetChanged();
        else if (screenSize == ScreenSize.BIG)
            gridAdapter.notifyDataSetChanged();
    }

    public void onFadedTouch(View v)
    {
        // A tap on the faded overlay toggles the shelf just like the shelf button. While the shelf
        // is down, that tap raises it.
        onShelfButtonClicked(v);
    }

    public void onShelfButtonClicked(View v)
    {
        // While the state is MOVING, taps are ignored. This stops a second move from stacking onto
        // an animation that is still running.
        if (shelfState == ShelfState.UP)
            moveShelfDown();
        else if (shelfState == ShelfState.DOWN)
            moveShelfUp();
    }

    void moveShelfDown()
    {
        shelfState = ShelfState.MOVING;

        // The faded overlay is shown while the shelf is down, so taps outside the shelf reach
        // onFadedTouch.
        fadedImg.setVisibility(View.VISIBLE);

        // translationYBy is relative. A down move followed by an up move therefore brings every
        // view back to where it started.
        shelfBackground.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        galleryButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        infoButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        helpButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));
        shelfButton.animate().translationYBy(scaleFromDPToPixels(SHELF_OFFSET));

        // The 500 ms timer is separate from the animations. The state becomes DOWN after this
        // delay, whether or not the animations have finished.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                shelfState = ShelfState.DOWN;
                // Once the shelf is down, the button shows the up arrow, which points to the next
                // action.
                shelfButton.setImageDrawable(getResources().getDrawable(R.drawable.title_shelf_btn_up));
            }
        }, 500);

    }

    void moveShelfUp()
    {
        shelfState = ShelfState.MOVING;

        fadedImg.setVisibility(View.INVISIBLE);

        shelfBackground.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        galleryButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        infoButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        helpButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));
        shelfButton.animate().translationYBy(-scaleFromDPToPixels(SHELF_OFFSET));

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                shelfState = ShelfState.UP;
                // Once the shelf is back up, the button shows the down arrow again.
                shelfButton.setImageDrawable(getResources().getDrawable(R.drawable.title_shelf_btn_down));
            }
        }, 500);

    }

    public void onItemSelected(int pos)
    {
        // Only the first selection passes until onResume. This stops a double tap from opening two
        // song screens.
        if (shouldTransition())
        {
            Intent i = new Intent(this, MibbletActivity.class);
            i.putExtra("mibblet", MibbletManager.getMibblets()[pos]);

            startActivity(i);

            // The event is logged after startActivity. If a put throws, the exception is swallowed
            // and the event is sent with whatever context was added.
            JSONObject requestContext = new JSONObject();
            try
            {
                requestContext.put("from", "choose_song");
                requestContext.put("to", MibbletManager.getMibblets()[pos].getTitleString());
            } catch (JSONException e)
            {
            }

            DMOAnalytics analytics = FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext());
            analytics.logAnalyticsEventWithContext("navigation_action", requestContext);
        }
    }

    public void onGalleryPressed(View v)
    {
        // Uses the same shared guard as song selection, so the gallery and a song cannot both
        // launch from quick taps.
        if (shouldTransition())
        {
            Intent i = new Intent(this, GalleryActivity.class);

            startActivity(i);

            JSONObject requestContext = new JSONObject();
            try
            {
                requestContext.put("from", "choose_song");
                requestContext.put("to", "gallery");
            } catch (JSONException e)
            {
            }

            DMOAnalytics analytics = FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext());
            analytics.logAnalyticsEventWithContext("navigation_action", requestContext);
        }
    }

    public void onInfoPressed(View v)
    {

        // Once the "poisonpill" preference is true, the info button does nothing.
        if (!getSharedPreferences("poisonpill", Context.MODE_PRIVATE).getBoolean("poisonpill", false))
        {
            AgeGateDialog agDialog = new AgeGateDialog();
            // The dialog reports APPROVED_FOR_INFO on success. onAgeGateDialogMessage then opens
            // InfoActivity.
            agDialog.registerPreferredAffirmativeResponse(AgeGateDialog.AGDResponse.APPROVED_FOR_INFO);
            agDialog.show(getFragmentManager(), "Age Gate");
        }
    }

    private boolean shouldTransition()
    {
        // Consumes the flag: the first call returns true and sets canTransition to false, and
        // every later call returns false until onResume.
        boolean result = false;
        if (canTransition)
        {
            canTransition = false;
            result = true;
        }

        return result;
    }

    public void onHelpPressed(View v)
    {
        // The coach image stays visible until it is tapped, which calls onCoachPressed.
        coachImg.setVisibility(View.VISIBLE);
    }

    public void onCoachPressed(View v)
    {
        coachImg.setVisibility(View.INVISIBLE);
    }

    public int scaleFromDPToPixels(float dps)
    {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 80 dp at density 1.5 gives 120.5, which becomes 120.
        return (int) (dps * SCALE + 0.5f);
    }


    @Override
    public void finish()
    {
        // Any call to finish() shows a leave confirmation instead of closing the activity. The
        // activity only closes when LEAVE_OK comes back.
        FragmentManager manager = getFragmentManager();

        CustomDialog dialog = new CustomDialog();
        dialog.setDialog(true, getResources().getString(R.string.are_you_sure_you_want_to_leave), "", false);
        // this tells the listener how to interpret the communicated message
        dialog.registerPreferredResponse(CustomDialog.CDResponse.LEAVE_OK);

        dialog.show(manager, "Leave Confirmation");

    }


    @Override
    public void onCustomDialogMessage(CustomDialog.CDResponse message, Object... tags)
    {
        if (message == CustomDialog.CDResponse.LEAVE_OK)
        {
            // super.finish() skips the override above and actually ends the activity.
            super.finish();
        }
        else if (message == CustomDialog.CDResponse.PRE_CONFIRM_BUY_OK)
        {
            // A confirmed purchase goes through the age gate, with download approval as the
            // response to report.
            AgeGateDialog agDialog = new AgeGateDialog();
            agDialog.registerPreferredAffirmativeResponse(AgeGateDialog.AGDResponse.APPROVED_FOR_DOWNLOAD);
            agDialog.show(getFragmentManager(), "Age Gate");
        }
    }

    @Override
    public void onAgeGateDialogMessage(AgeGateDialog.AGDResponse message)
    {
        if (message == AgeGateDialog.AGDResponse.APPROVED_FOR_DOWNLOAD)
        {
            // Only the case with no account is handled here. If an account exists, nothing more
            // happens in this method.
            if (!deviceHasGoogleAccount())
            {
                // display a dialogue of "you need a google account"
                CustomDialog dialog = new CustomDialog();
                dialog.setDialog(false, getResources().getString(R.string.your_device_is_not_logged_in_to_a_google_account), getResources().getString(R.string.no_google_account_detected), false);
                // this tells the listener how to interpret the communicated message
                dialog.registerPreferredResponse(CustomDialog.CDResponse.OK);

                dialog.show(getFragmentManager(), "No Google Account Dialog");
            }
        }
        else if (message == AgeGateDialog.AGDResponse.APPROVED_FOR_INFO)
        {
            if (shouldTransition())
            {
                Intent i = new Intent(this, InfoActivity.class);
                startActivity(i);

                JSONObject requestContext = new JSONObject();
                try
                {
                    requestContext.put("from", "choose_song");
                    requestContext.put("to", "credits");
                } catch (JSONException e)
                {
                }

                DMOAnalytics analytics = FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext());
                analytics.logAnalyticsEventWithContext("navigation_action", requestContext);
            }
        }
        else if (message == AgeGateDialog.AGDResponse.UNAPPROVED)
        {
            // Looked up again here because infoButton is only assigned in the small-screen layout.
            // The null check covers a layout that has no such view.
            infoButton = (ImageView) findViewById(R.id.TitleInfoButton);
            if (infoButton != null)
                infoButton.setEnabled(false);

            // The same OK-only dialog pattern is used for the not-eligible message.
            CustomDialog dialog = new CustomDialog();
            dialog.setDialog(false, getResources().getString(R.string.you_are_not_eligible_for_this_area), "", false);
            // this tells the listener how to interpret the communicated message
            dialog.registerPreferredResponse(CustomDialog.CDResponse.OK);

            dialog.show(getFragmentManager(), "Not Eligible");
        }
    }

    /**
     * Checks whether at least one Google account is registered on the device.
     *
     * @return false if no account or true if one or more found
     */
    private boolean deviceHasGoogleAccount()
    {
        AccountManager accMan = AccountManager.get(this);
        // "com.google" is the account type used to detect Google accounts.
        Account[] accArray = accMan.getAccountsByType("com.google");
        return accArray.length >= 1;
    }
}
