package com.zenravik.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenravik.derivedviews.AutoResizeTextView;
import com.zenravik.dialog.CustomDialog;
import com.zenravik.dialog.CustomDialog.CDResponse;
import com.zenravik.expansion.FrozenDownloaderService;
import com.zenravik.expansion.FrozenExpansionFileVersion;
import com.zenravik.expansion.XAPKFile;
import com.zenravik.models.FrozenDMOAnalytics;
import com.prinonor.disneykaraokefrozen_goo.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.kochava.android.tracker.Feature;
import com.muzhiwan.sdk.utils.Env;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements SurfaceHolder.Callback, CustomDialog.CDCommunicator, IDownloaderClient
{
	// Constants and Enums
	private static int SPLASH_VIDEO_DELAY_TIMER = 3750;
	/**
	 * Times are in milliseconds.
	 */
	private static int SPLASH_IMAGE_DELAY_TIMER = 2000;
	private static int SPLASH_FADE_TIMER = 250;

	//desired size of expansion files
	private static final XAPKFile[] xAPKS = {
		new XAPKFile(
			true, // true signifies a main file
			FrozenExpansionFileVersion.getVersion(), // the version of the APK that the file was uploaded against
			381615345L // the length of the file in bytes
		)
	};

	private enum SplashState
	{
		BEGIN, BOOKS, RECORDS, VIDEO, TRANSITION, SKIP, LEAVE;

		/**
		 * Returns null when called on LEAVE, the last value.
		 */
		public SplashState getNext()
		{
			// Return either the next element in the enum, or null if we're
			// at the last element.
			return ( this.ordinal() < values().length - 1 ) ? values()[ this.ordinal() + 1 ] : null;
		}
	}

	// Member Variables
	private SurfaceView sView;
	private SurfaceHolder sHolder;
	private MediaPlayer mediaPlayer;
	private ImageView splashImage;
	SplashState state = SplashState.BEGIN;

	// set once the title screen has been started
	private boolean readyToExit = false;

	private boolean alreadyStartedApp = false;

	private void startApp() {
		// startApp can be reached from onCreate or from a completed download. This guard makes the
		// layout, analytics and state machine start only once.
		if(!alreadyStartedApp) {
			alreadyStartedApp = true;
			setContentView(R.layout.activity_splash);

			FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext()).startAutoEventService();
			FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext()).logAnalyticsEventAppStart();
			if (!checkIfLanguageTracked()) {
				// The flag is saved before the event is logged, so the language event is sent at
				// most once per install.
				saveLanguageTracked();
				JSONObject requestContext = new JSONObject();
				try {
					// The language name is given in English whatever the device locale, e.g.
					// "German" rather than "Deutsch".
					requestContext.put("first_language", Locale.getDefault().getDisplayLanguage(Locale.ENGLISH));
				} catch (JSONException e) { }
				FrozenDMOAnalytics.getAnalyticsInstance(getApplicationContext()).logAnalyticsEventWithContext("language_action", requestContext);
			}
			setupResources();
			nextState();
		}
	}

	/**
	 * progress bar showing the expansion file download progress
	 */
	private ProgressBar progressBar = null;
	/**
	 * used for communication with download service
	 */
	private IStub mDownloaderClientStub;
	/**
	 * used to send commands to the downloader service
	 */
	private IDownloaderService mRemoteService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Env.checkSign(this);
		new Feature(this, "YOUR_KOCHAVA_APP_ID");

		// Clear the poison pill flag.
		final SharedPreferences poisonPill = getSharedPreferences("poisonpill", Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = poisonPill.edit();

		spe.putBoolean("poisonpill", false);
		// commit writes synchronously, so the cleared flag is stored before the download check
		// runs.
		spe.commit();

		// Start the app if all expansion files are there; if not, set up
		// the downloader.
		if(!expansionFilesDelivered())
		{
			// tests if user is logged in to Google account
			if(deviceHasGoogleAccount())
			{

				// Build an Intent to start this activity from the Notification
				Intent notifierIntent = new Intent(this, getClass());
				// CLEAR_TOP brings back an existing instance of this activity when the
				// notification is tapped, instead of stacking a new one.
				notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
				// request code 0 rather than making another.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Start the download service (if required)
				int startResult = -1;
				try
				{
					startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, FrozenDownloaderService.class);
				}
				catch(PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				// If download has started, initialize this activity to show
				// download progress
				if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{

					// Instantiate a member instance of IStub
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FrozenDownloaderService.class);
					// Inflate layout that shows download progress
					setContentView(R.layout.downloader_ui);
					// Set only in the download layout. Stays null when the files are already
					// present.
					progressBar = (ProgressBar) findViewById(R.id.DownloaderProgress);

					//set typeface
					AutoResizeTextView messageText = (AutoResizeTextView)findViewById(R.id.DownloaderMessage);

					//set the custom font
					Typeface typeFace = Typeface.createFromAsset(getAssets(),getResources().getString(R.string.custom_font));
					messageText.setTypeface(typeFace);

				}
			}
			else //no google account found
			{
				final CustomDialog customDialog = new CustomDialog();
				customDialog.setDialog(false,getResources().getString(R.string.your_device_is_not_logged_in_to_a_google_account),getResources().getString(R.string.no_google_account_detected),false);

				customDialog.registerPreferredResponse(
					CDResponse.SPLASH_NO_ACCOUNT_OK,
					CDResponse.SPLASH_NO_ACCOUNT_CANCEL
				);

				customDialog.show(getFragmentManager(), "No Google Account Dialog");
			}
		}
		else//expansion files already there
		{
			startApp();
		}

	}

	//see below for download progress and complete methods
	@Override
	protected void onResume() {
		// The stub exists only while a download was needed. Connect here and disconnect in onStop
		// keep the two calls paired.
		if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Once the activity is finishing, no posted step touches the player again (see nextState).
		if (isFinishing() && mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	// Initialize needed resources
	void setupResources()
	{
		// Setup ImageView
		splashImage = (ImageView) findViewById(R.id.splash_image);
		splashImage.setVisibility( View.VISIBLE);
		splashImage.setAlpha( 1.0f);

		// Initialize MediaPlayer
		mediaPlayer = MediaPlayer.create(this, R.raw.splash_video);

		// Initialize Surface, including all callbacks
		sView = (SurfaceView) findViewById(R.id.videoSurface);
		sHolder = sView.getHolder();
		// surfaceCreated arrives later, after layout, through this callback.
		sHolder.addCallback(this);
	}

	// Perform the given splash state after wait ms.
	void performState( int milliseconds )
	{
		// The Handler is created on the main thread, so the runnable runs on the UI thread and may
		// touch views.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				nextState();

			}
		}, milliseconds );
	}

	void nextState()
	{
		// Steps posted before the user left do nothing once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		// Steps run in the enum's declaration order, so reordering SplashState reorders the
		// splash. startApp's first call moves BEGIN to BOOKS.
		state = state.getNext();

		switch ( state )
		{
			case BOOKS:
				performState( SPLASH_IMAGE_DELAY_TIMER );
				break;
			case RECORDS:
				// Fade to the "Disney Records..." graphic.
				Drawable d = getResources().getDrawable( R.drawable.splash_disney_records );
				setImageDrawableWithFade( splashImage, d );

				// Fade between the "Disney Books" and "Disney Records" stages.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						performState( SPLASH_IMAGE_DELAY_TIMER );
					}
				}, SPLASH_FADE_TIMER );

				break;
			case VIDEO:

				// Fade out the current image (either the "Disney Books" or "Disney Records" graphic).
				Animation animFadeOut = new AlphaAnimation( 1.f, 0.f );
				animFadeOut.setDuration( SPLASH_FADE_TIMER );
				splashImage.startAnimation( animFadeOut );

				// Fade in the video stage.
				Animation animFadeIn = new AlphaAnimation( 0.f, 1.f );
				animFadeIn.setDuration( SPLASH_FADE_TIMER );
				sView.startAnimation( animFadeIn );
				sView.setVisibility( View.VISIBLE );

				// Start playing the video. This is done AFTER making the surface visible to
				// get the video playing to fill the surface immediately.
				mediaPlayer.start();

				// Fade in the Frozen karaoke logo to the foreground after a bit of a delay (once the
				// video is in the foreground).
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						splashImage.setImageResource( R.drawable.splash_frozen_karaoke_logo );
						splashImage.setScaleType( ImageView.ScaleType.FIT_CENTER );

						// The layout background is cleared so the video stays visible behind the
						// logo.
						findViewById( R.id.SplashView ).setBackgroundColor( android.graphics.Color.TRANSPARENT );

						// Fade in
						Animation animFadeIn = new AlphaAnimation( 0.f, 1.f );
						animFadeIn.setDuration( SPLASH_FADE_TIMER );
						splashImage.startAnimation( animFadeIn );
					}
				}, SPLASH_FADE_TIMER );

				// TRANSITION starts 3750 ms after the video, and the logo fade-in starts 250 ms
				// into that span.
				performState( SPLASH_VIDEO_DELAY_TIMER );
				break;

			case TRANSITION:
				// Fade out the frozen karaoke logo.
				Animation animDeleteLogoZoomFadeOut = new AlphaAnimation( 1.f, 0.f );
				animDeleteLogoZoomFadeOut.setDuration( SPLASH_FADE_TIMER );
				splashImage.startAnimation( animDeleteLogoZoomFadeOut );

				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// Fade out the video.
						Animation animFadeOut = new AlphaAnimation( 1.f, 0.f );
						animFadeOut.setDuration( SPLASH_FADE_TIMER );
						sView.startAnimation( animFadeOut );

						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								splashImage.setVisibility( View.INVISIBLE );
								sView.setVisibility( View.INVISIBLE );
								goToTitle();
							}
						},(int) ( SPLASH_FADE_TIMER * 0.5f ) );

					}
				},(int) ( SPLASH_FADE_TIMER * 0.5f ) );

				break;
			case SKIP:
			// Both states open the title screen and finish this activity.
			case LEAVE:
				Intent intent = new Intent( this, TitleActivity.class );
				startActivity( intent );
				finish();
				break;
		}
	}

	// MediaPlayer ignores non-standard aspect ratios from its video input, so we
	// need to compensate for this.
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Due to MediaPlayer insanity, we must init the aspect ratio AFTER the view has
		// been laid out, which is in surfaceCreated. Notably, we can't call handleAspectRatio
		// from onCreate.
		handleAspectRatio(sView, mediaPlayer);
		// The display can only be attached once the surface exists, which is why this happens here
		// and not in setupResources.
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){}

	// Standard practice for getting a MediaPlayer object to maintain
	// its aspect ratio for display on an arbitrary sized surface.
	public void handleAspectRatio( SurfaceView surfaceView, MediaPlayer mediaPlayer)
	{
		int surfaceView_Width = surfaceView.getWidth();
		int surfaceView_Height = surfaceView.getHeight();
		float video_Width = mediaPlayer.getVideoWidth();
		float video_Height = mediaPlayer.getVideoHeight();

		// The video sizes are floats, so these divisions keep their fraction. With int operands,
		// any ratio below 1 would become 0.
		float ratio_width = surfaceView_Width / video_Width;
		float ratio_height = surfaceView_Height / video_Height;
		float aspectratio = video_Width / video_Height;

		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

		// The smaller of the two scales decides the size, so the video fits inside the surface.
		// For example, surface 1080x1920 and video 1280x720 give 0.84 against 2.67, so the size is
		// 1080 x (int)(1080 / 1.778) = 1080x607.
		if ( ratio_width > ratio_height )
		{
			layoutParams.width = (int) ( surfaceView_Height * aspectratio );
			layoutParams.height = surfaceView_Height;
		}
		else
		{
			layoutParams.width = surfaceView_Width;
			layoutParams.height = (int) ( surfaceView_Width / aspectratio );
		}

		// Commit the layout parameters
		surfaceView.setLayoutParams( layoutParams );

		surfaceView.invalidate();
	}

	// Fades from between the current image data and the given one.
	void setImageDrawableWithFade( ImageView imageView, Drawable d)
	{
		// Get the current image for the old image.
		Drawable oldImage = imageView.getDrawable();

		if ( oldImage != null )
		{
			// Crossfade makes the old image fade out as the new one fades in. Without it, the new
			// image draws over the old one.
			Drawable[] arrayDrawable = new Drawable[2];
			arrayDrawable[0] = oldImage;
			arrayDrawable[1] = d;

			TransitionDrawable transitionDrawable = new TransitionDrawable( arrayDrawable );
			transitionDrawable.setCrossFadeEnabled( true );

			imageView.setImageDrawable( transitionDrawable );
			transitionDrawable.startTransition( SPLASH_FADE_TIMER );
		}
		else
		{
			// With no current image, there is nothing to fade from, so the new one is set at once.
			imageView.setImageDrawable( d );
		}
	}

	private void goToTitle()
	{
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent( this, TitleActivity.class );
		startActivity( intent );
		finish();
		// Set after finish() has been requested for this activity.
		readyToExit = true;
	}

	@Override
	public void onCustomDialogMessage(CDResponse message, Object... tags)
	{
		switch(message)
		{
			// Without a Google account, the activity just closes and the title screen is never
			// opened.
			case SPLASH_NO_ACCOUNT_OK:
			case SPLASH_NO_ACCOUNT_CANCEL:
				// exit activity
				finish();
				break;

			// These responses go on to the title screen rather than closing the app.
			case SPLASH_WARNING_OK:
			case CANCEL:
				goToTitle();
				break;
		}
	}

	// save that we tracked language on first launch
	private void saveLanguageTracked(){
		SharedPreferences sp = getSharedPreferences("language", Context.MODE_PRIVATE);
		sp.edit().putBoolean("trackedLanguage", true).apply();
	}

	// looks at whether we already tracked the language or not
	private boolean checkIfLanguageTracked(){
		SharedPreferences sp = getSharedPreferences("language", Context.MODE_PRIVATE);
		return sp.getBoolean("trackedLanguage", false);
	}


	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Asset delivery file methods
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	/**
	 * Checks each of the Expansion APK files.
	 *
	 * @return true if every expansion file exists with its expected size, false if not.
	 */
	boolean expansionFilesDelivered() {
		boolean check = false;
		// The first missing or wrongly sized file returns false. With an empty list, the result is
		// true.
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			check = Helpers.doesFileExist(this, fileName, xf.mFileSize, false);
			if (!check)
				return check;
		}
		return true;
	}

	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// The stub is non-null here, since connect is only called from onResume when the stub
		// exists.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if (newState == IDownloaderClient.STATE_IDLE) {
			// In the idle state, the service is told it may use cellular data, so the download
			// does not wait for Wi-Fi.
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		} else if (newState == IDownloaderClient.STATE_COMPLETED) {
			beginAfterDownloadCompleted();
		}

	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (progressBar != null) {
			// The cast to int holds for this file, since 381615345 bytes is below
			// Integer.MAX_VALUE (2147483647).
			progressBar.setMax((int) progress.mOverallTotal);
			progressBar.setProgress((int) progress.mOverallProgress);
		}
	}

	private void beginAfterDownloadCompleted() {
		// invalidate the progress bar
		progressBar = null;
		startApp();
	}

	/**
	 * @return a boolean value stating whether the device has a valid Google account
	 */
	private boolean deviceHasGoogleAccount() {
		AccountManager mAccountManager = AccountManager.get(this);
		Account[] accArray = mAccountManager.getAccountsByType("com.google");
		// True when at least one account of type "com.google" is registered.
		return accArray.length >= 1;
	}
}
