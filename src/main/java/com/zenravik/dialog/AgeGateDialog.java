/*
 * Shows a title-less dialog that asks the user to type an age and reports the outcome to the host
 * activity through AGDCommunicator. The host must implement that interface, since onAttach casts
 * to it. Before the dialog is shown, the host may call registerPreferredAffirmativeResponse to
 * choose which approval value a passing age sends. Pressing OK parses the trimmed input:
 * non-numeric, empty or under-13 input writes a flag to private preferences and reports
 * UNAPPROVED, anything else reports the registered approval, and either way the dialog closes.
 */
package com.zenravik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenravik.derivedviews.AutoResizeTextView;
import com.prinonor.disneykaraokefrozen_goo.R;

public class AgeGateDialog extends DialogFragment implements View.OnClickListener {
	
	public enum AGDResponse {APPROVED_FOR_DOWNLOAD, APPROVED_FOR_INFO, UNAPPROVED}
	AGDCommunicator communicator;
	EditText editText;
	Integer timesTried = 0;
	/**
	 * Sent for a passing age unless the host registers another value; the default is approval for
	 * download.
	 */
	AGDResponse affirmativeResponse = AGDResponse.APPROVED_FOR_DOWNLOAD;
	
	public void registerPreferredAffirmativeResponse(AGDResponse response) {
		affirmativeResponse = response;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement AGDCommunicator.
		communicator = (AGDCommunicator) activity;
	}
	
	public interface AGDCommunicator {
		public void onAgeGateDialogMessage(AGDResponse message);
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
		View view = inflater.inflate(R.layout.agegate_dialog, null);
		setCancelable(true);
		
		editText = (EditText) view.findViewById(R.id.AgeGateDialogInput);
		ImageView okButton = (ImageView) view.findViewById(R.id.AgeGateDialogOK);
		
		AutoResizeTextView titleText = (AutoResizeTextView) view.findViewById(R.id.AgeGateTitleView);
		AutoResizeTextView textText = (AutoResizeTextView) view.findViewById(R.id.AgeGateTextView);
		
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.custom_font));
		
		titleText.setText(view.getResources().getString(R.string.grown_ups_only));
		titleText.setTypeface(typeFace);
		titleText.setTextSize(40);
		
		textText.setText(view.getResources().getString(R.string.type_your_age));
		textText.setTypeface(typeFace);
		textText.setTextSize(30);
		
		okButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.AgeGateDialogOK) {
			String toCheck = editText.getText().toString();
			toCheck = toCheck.trim();
			
			boolean validNumber = true;
			Integer age = 0;
			
			try {
				// A non-integer such as "twelve" or "12.5" throws here and leaves age at 0.
				age = Integer.parseInt(toCheck);
			} catch (NumberFormatException nfe) {
				validNumber = false;
			}
			
			// Example: the input " 12 " trims to "12", parses to 12 and fails because 12 < 13,
			// while "13" passes and sends affirmativeResponse.
			if (!validNumber || toCheck.equals("") || age < 13) {
				SharedPreferences.Editor spe = getActivity().getSharedPreferences("poisonpill", Context.MODE_PRIVATE).edit();
				spe.putBoolean("poisonpill", true);
				// commit writes synchronously, so the flag is stored before the host hears
				// UNAPPROVED.
				spe.commit();
				
				communicator.onAgeGateDialogMessage(AGDResponse.UNAPPROVED);
				dismiss();
			}
			else {
				communicator.onAgeGateDialogMessage(affirmativeResponse);
				dismiss();
			}
		}
	}
}
