/*
 * Implements a reusable message dialog with a title, a message, an OK button and an optional
 * cancel button. Button presses become CDResponse values that are sent to the host activity along
 * with caller-supplied tags. Callers configure it in two steps before showing it: setDialog stores
 * the texts, whether cancel is shown, cancelability and the OK label, and a register method picks
 * the responses and tags. onCreateView reads that stored state, so both must be set first.
 * Cancelling by back press or outside touch reports the same response as the cancel button.
 */
package com.zenravik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zenravik.derivedviews.AutoResizeTextView;
import com.prinonor.disneykaraokefrozen_goo.R;

public class CustomDialog extends DialogFragment implements View.OnClickListener {

	CDCommunicator communicator;
	boolean requiresConfirmation;
	String message;
	String title;
	AutoResizeTextView messageText;
	AutoResizeTextView titleText;
	public Button okButton;
	public Button cancelButton;
	Integer okID;
	boolean cancelable;
	Object[] tags; // for sending info back to the activity via onCustomDialogMessage
	
	/**
	 * Only stores the values, which are read when onCreateView builds the view, so calling this
	 * after the view exists changes nothing on screen.
	 */
	public void setDialog(boolean requiresConfirmation, String message, String title, boolean cancelable, Integer okID) {
		this.message = message;
		this.title = title;
		this.requiresConfirmation = requiresConfirmation;
		this.cancelable = cancelable;
		this.okID = okID;
	}
	
	public void setDialog(boolean requiresConfirmation, String message, String title, boolean cancelable) {
		// Uses the string resource R.string.ok as the default OK label.
		setDialog(requiresConfirmation, message, title, cancelable, R.string.ok);
	}
	
	public void registerPreferredResponse(CDResponse responseOK) {
		// Passes a single empty-string tag, so tags becomes a one-element array rather than an
		// empty one.
		registerResponse(responseOK, "");
	}
	
	public void registerPreferredResponse(CDResponse responseOK, CDResponse responseCancel) {
		registerResponse(responseOK, responseCancel, "");
	}
	
	public void registerResponse(CDResponse responseOK, Object...tags) {
		// Sets the OK response and tags and keeps CANCEL as the cancel response.
		registerResponse(responseOK, CDResponse.CANCEL, tags);
	}
	
	public void registerResponse(CDResponse responseOK, CDResponse responseCancel, Object...tags) {
		okResponse = responseOK;
		cancelResponse = responseCancel;
		this.tags = tags;
	}
	
	public enum CDResponse {LEAVE_OK, DELETE_OK, PRE_CONFIRM_BUY_OK, SPLASH_WARNING_OK, SPLASH_NO_ACCOUNT_OK, SPLASH_NO_ACCOUNT_CANCEL, OK, CANCEL}
	/**
	 * These defaults apply when no register method is called; tags then stays null, and the host
	 * receives null.
	 */
	CDResponse okResponse = CDResponse.OK;
	CDResponse cancelResponse = CDResponse.CANCEL;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		communicator = (CDCommunicator) activity;
	}

	public interface CDCommunicator {
		public void onCustomDialogMessage(CDResponse message, Object...tags);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogStyle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_dialog, null);
		messageText = (AutoResizeTextView) view.findViewById(R.id.CustomDialogMessageView);
		titleText = (AutoResizeTextView) view.findViewById(R.id.CustomDialogTitleView);
		okButton = (Button) view.findViewById(R.id.CustomDialogOK);
		cancelButton = (Button) view.findViewById(R.id.CustomDialogCancel);
		
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.custom_font));
		messageText.setTypeface(typeFace);
		titleText.setTypeface(typeFace);
		okButton.setTypeface(typeFace);
		cancelButton.setTypeface(typeFace);
		messageText.setText(message);
		titleText.setText(title);
		titleText.setTextSize(40);
		messageText.setTextSize(30);
		
		// Hides the title when it is null or empty, so no blank title area remains.
		if (title == null || title.equals("")) {
			titleText.setVisibility(View.GONE);
		}
		
		// okID is unboxed to a resource id here, so setDialog must have run first or this throws
		// NullPointerException.
		okButton.setText(okID);
		okButton.setVisibility(View.VISIBLE); // do this one anyway and then set the cancel
		
		if (requiresConfirmation) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// When cancelable is false, back presses and outside touches do not close the dialog, so
		// onCancel is not reached that way.
		setCancelable(cancelable);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.CustomDialogOK) {
			communicator.onCustomDialogMessage(okResponse, tags);
			dismiss();
		} else if (v.getId() == R.id.CustomDialogCancel) {
			communicator.onCustomDialogMessage(cancelResponse, tags);
			dismiss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Reports cancelResponse with the same tags as the cancel button, before the framework
		// finishes cancelling.
		communicator.onCustomDialogMessage(cancelResponse, tags);
		super.onCancel(dialog);
	}
}
