/*
 * Lets the user enter a new name for an item, showing its current title in an editable field
 * beside its image, and sends the cleaned name back to the host with the caller's tag. setTags
 * must be called before the dialog is shown, because onCreateView reads the title and image id
 * from it. Saving trims the text. An empty result sends nothing; otherwise slashes and pairs of
 * single quotes become underscores. The dialog always closes.
 */
package com.zenravik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.prinonor.disneykaraokefrozen_goo.R;

public class RenameDialog extends DialogFragment implements View.OnClickListener {
	
	RDCommunicator communicator;
	String title;
	int imageResourceID;
	private Object tag = null;
	EditText editText;
	
	public interface RDCommunicator {
		public void onRenameDialogMessage(Object tag, String message);
	}
	
	public void setTags(Object tag, String title, int resourceID) {
		this.tag = tag;
		this.title = title;
		this.imageResourceID = resourceID;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement RDCommunicator.
		communicator = (RDCommunicator) activity;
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
		View view = inflater.inflate(R.layout.rename_dialog, null);
		Button save = (Button) view.findViewById(R.id.RenameDialogSave);
		save.setOnClickListener(this);
		
		editText = (EditText) view.findViewById(R.id.RenameDialogInput);
		editText.setText(title);
		
		ImageView iv = (ImageView) view.findViewById(R.id.RenameDialogImage);
		iv.setImageResource(imageResourceID);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.RenameDialogSave) {
			String toSend = editText.getText().toString();
			toSend = toSend.trim();
			
			// Example: "  a/b  " trims to "a/b" and is sent as "a_b", while input of only spaces
			// trims to "" and sends nothing.
			if (!toSend.equals("")) {
				toSend = toSend.replace("/", "_").replace("''", "_");
				communicator.onRenameDialogMessage(tag, toSend);
			}
			
			// Runs whether or not a name was sent, so an empty entry just closes the dialog.
			dismiss();
		}
	}
}
