/*
 * Shows an info screen with two panels, connect and credits, inside one parent layout whose
 * background is swapped to match the visible panel. onCreate binds the views, writes the installed
 * version name into the credits text, applies one asset font and opens on the connect panel. The
 * public handlers are wired by name from the layout. Links that leave the app first pass through a
 * confirmation CustomDialog, registered with the URL as the payload of its OK response; the answer
 * comes back through onCustomDialogMessage, which opens the URL only when a network is active. The
 * store and share actions are gated on connectivity in the same way.
 */
package com.zenravik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravik.dialog.CustomDialog;
import com.zenravik.dialog.WebDialog;
import com.prinonor.disneykaraokefrozen_goo.R;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;

/**
 * Implements CDCommunicator so that dialogs shown from here report their answer through
 * onCustomDialogMessage instead of returning a value.
 */
public class InfoActivity extends FragmentActivity implements CustomDialog.CDCommunicator {

	/**
	 * Holds both panels; connectPressed and creditsPressed change its background to match the
	 * panel they show.
	 */
	RelativeLayout parentLayout = null;
	RelativeLayout connectLayout = null;
	RelativeLayout creditsLayout = null;
	
	ScrollView creditsScroll = null;
	
	Button connectButton = null;
	Button creditsButton = null;
	Button moreDisneyButton = null;
	
	TextView receiveText = null;
	TextView shareLongText = null;
	TextView shareShortText = null;
	TextView availableText = null;
	TextView dvdText = null;
	TextView soundtrackText = null;
	TextView disneyMusicText = null;
	TextView versionText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		parentLayout = (RelativeLayout)findViewById(R.id.ConnectParentLayout);
		connectLayout = (RelativeLayout)findViewById(R.id.ConnectLayout);
		creditsLayout = (RelativeLayout)findViewById(R.id.CreditsLayout);
		
		creditsScroll = (ScrollView)findViewById(R.id.CreditsScroll);
		
		connectButton = (Button)findViewById(R.id.connectButton);
		creditsButton = (Button)findViewById(R.id.creditsButton);
		moreDisneyButton = (Button)findViewById(R.id.moreDisneyButton);
		
		receiveText = (TextView)findViewById(R.id.receive_updates_tv);
		shareLongText = (TextView)findViewById(R.id.share_email_long_tv);
		shareShortText = (TextView)findViewById(R.id.share_email_short_tv);
		availableText = (TextView)findViewById(R.id.available_now_tv);
		dvdText = (TextView)findViewById(R.id.frozen_tv);
		soundtrackText = (TextView)findViewById(R.id.frozen_soundtrack_tv);
		disneyMusicText = (TextView)findViewById(R.id.disney_music_tv);
		versionText = (TextView)findViewById(R.id.CreditsVersionText);
		
		// The version view may be missing from the layout. If the lookup of this app's own package
		// throws, pInfo stays null and the label keeps its layout text; otherwise a versionName of
		// 1.2 shows as v1.2.
		if(versionText != null){
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(pInfo != null)
				versionText.setText("v" + pInfo.versionName);
		}
		
		// Must run after all findViewById calls, because it reads the bound fields.
		setFonts();
		
		// Whatever was shown before, the screen opens on the connect panel with the credits
		// scrolled to the top.
		creditsScroll.scrollTo(0, 0);
		connectLayout.setVisibility(View.VISIBLE);
		creditsLayout.setVisibility(View.GONE);
	}
	
	public void setFonts(){
		// Loads the typeface named by the custom_font string from assets once and shares it across
		// every button and text below. The null checks let a layout leave out any of these views.
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.custom_font));
		
		if(connectButton != null)
			connectButton.setTypeface(font);
		
		if(creditsButton != null)
			creditsButton.setTypeface(font);
		
		if(moreDisneyButton != null)
			moreDisneyButton.setTypeface(font);
		
		if(receiveText != null)
			receiveText.setTypeface(font);
		
		if(shareLongText != null)
			shareLongText.setTypeface(font);
		
		if(shareShortText != null)
			shareShortText.setTypeface(font);
		
		if(availableText != null)
			availableText.setTypeface(font);
		
		if(dvdText != null)
			dvdText.setTypeface(font);
		
		if(soundtrackText != null)
			soundtrackText.setTypeface(font);
		
		if(disneyMusicText != null)
			disneyMusicText.setTypeface(font);
		
		if(versionText != null)
			versionText.setTypeface(font);
	}
	
	public void connectPressed(View v){
		connectLayout.setVisibility(View.VISIBLE);
		creditsLayout.setVisibility(View.GONE);
		
		parentLayout.setBackgroundResource(R.drawable.connect_background);
	}
	
	public void creditsPressed(View v){
		// Scrolling before showing the panel makes the credits reopen at the top, not where the
		// reader left them.
		creditsScroll.scrollTo(0, 0);
		creditsLayout.setVisibility(View.VISIBLE);
		connectLayout.setVisibility(View.GONE);
		
		parentLayout.setBackgroundResource(R.drawable.credits_background);
	}
	
	public void moreDisneyPressed(View v){
		// The store activity is started only when a network is active; otherwise a toast explains
		// why nothing happened.
		if(isConnected()){
			Intent intent = new Intent(this, DMNReferralStoreActivity.class);
			startActivity(intent);
		}else{
			showNotConnectedToast();
		}
	}
	
	public void closePressed(View v){
		finish();
	}
	
	public void connectTopBannerPressed(View v){
		// Each banner, product and social handler only hands a fixed URL to showLeavingDialog, so
		// nothing opens until the user confirms.
		showLeavingDialog("https://play.google.com/store/music/album/Various_Frozen_Original_Motion_Picture_Soundtrack?id=Bu7q2ux5x44ox7l57g77cdu3hai");
	}
	
	public void creditsTopBannerPressed(View v){
		showLeavingDialog("https://play.google.com/store/search?q=disney%20frozen");
	}
	
	public void storybookPressed(View v){
		showLeavingDialog("https://play.google.com/store/books/details/Disney_Book_Group_Frozen_Movie_Storybook?id=wYzVAAAAQBAJ");
	}
	
	public void soundtrackPressed(View v){
		showLeavingDialog("https://play.google.com/store/music/album/Various_Frozen_Original_Motion_Picture_Soundtrack?id=Bu7q2ux5x44ox7l57g77cdu3hai");
	}
	
	public void dvdPressed(View v){
		showLeavingDialog("https://play.google.com/store/movies/details/Frozen_2013?id=XfRY0ASZHuU");
	}
	
	public void giftPressed(View v){
		showLeavingDialog("https://play.google.com/about/giftcards/");
	}
	
	public void onTwitterPressed(View v){
		showLeavingDialog("https://twitter.com/DisneyMusic");
	}
	
	public void onFbPressed(View v){
		showLeavingDialog("https://www.facebook.com/disneymusic");
	}
	
	public void envelopePressed(View v){
		// The share dialog receives this activity through setActivity before it is shown, and with
		// no network it is never created.
		if(isConnected()){
			WebDialog webDialog = new WebDialog();
			webDialog.setActivity(this);
			webDialog.show(getFragmentManager(), "share email");
		}else{
			showNotConnectedToast();
		}
	}
	
	public void privacyPolicyPressed(View v){
		// These two links come from string resources rather than literals, but they take the same
		// confirmation path.
		showLeavingDialog(getResources().getString(R.string.privacy_policy_link));
	}
	
	public void termsOfUsePressed(View v){
		showLeavingDialog(getResources().getString(R.string.terms_of_use_link));
	}
	
	private void openUriString(String urlString){
		// Opens only after two checks: a network is active, and some installed app can handle
		// ACTION_VIEW for the URI. Without the resolveActivity check, startActivity would throw
		// ActivityNotFoundException when no app matches.
		if(isConnected()){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), "You do not have permission to access this link", Toast.LENGTH_SHORT).show();
			}
		}else{
			showNotConnectedToast();
		}
	}
	
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);        
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as connected. A null NetworkInfo means no
		// default network, so the result is false.
		return ni != null && ni.isConnectedOrConnecting();
	}
	
	private void showNotConnectedToast(){
		Toast.makeText(getApplicationContext(), "You are not connected to the internet", Toast.LENGTH_LONG).show();
	}
	
	private void showLeavingDialog(String url){
		CustomDialog cd = new CustomDialog();
		cd.setDialog(true, "You are opening a link outside of this app. Do you wish to continue?", "", true);
		// The URL is stored against the OK response. It arrives later as the first tag in
		// onCustomDialogMessage.
		cd.registerResponse(CustomDialog.CDResponse.OK, url);
		cd.show(getFragmentManager(), "");
	}

	@Override
	public void onCustomDialogMessage(CustomDialog.CDResponse message, Object... tags) {
		// Only OK opens anything and other responses are ignored; a null first tag is skipped.
		if(message == CustomDialog.CDResponse.OK){
			if(tags[0] != null){
				openUriString(tags[0].toString());
			}
		}
		
	}
}
