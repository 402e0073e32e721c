/*
 * Presents a three-row menu of listen, rename and delete actions and passes the chosen action back
 * to the host activity together with an opaque tag. The caller sets the tag with setTag before
 * showing the dialog; the dialog never reads it and only hands it back. The host must implement
 * BDCommunicator because onAttach casts to it. Each row click sends one message and then dismisses
 * the dialog.
 */
package com.zenravik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinonor.disneykaraokefrozen_goo.R;

public class BreadcrumbDialog extends DialogFragment implements View.OnClickListener {
	TextView listenText;
	TextView renameText;
	TextView deleteText;
	TableRow listenRow;
	TableRow renameRow;
	TableRow deleteRow;
	BDCommunicator communicator;
	public enum BDResponse {LISTEN, RENAME, DELETE}
	/**
	 * Stays null unless setTag is called, and is passed back unchanged with every response.
	 */
	private Object tag = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement BDCommunicator.
		communicator = (BDCommunicator) activity;
	}
	
	public interface BDCommunicator {
		public void onBreadcrumbDialogMessage(BDResponse message, Object tag);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.breadcrumb_dialog, null);
		
		listenText = (TextView) view.findViewById(R.id.BreadcrumbDialogTextListen);
		renameText = (TextView) view.findViewById(R.id.BreadcrumbDialogTextRename);
		deleteText = (TextView) view.findViewById(R.id.BreadcrumbDialogTextDelete);
		
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.custom_font));
		listenText.setTypeface(typeFace);
		renameText.setTypeface(typeFace);
		deleteText.setTypeface(typeFace);
		
		listenRow = (TableRow) view.findViewById(R.id.BreadcrumbListen);
		renameRow = (TableRow) view.findViewById(R.id.BreadcrumbRename);
		deleteRow = (TableRow) view.findViewById(R.id.BreadcrumbDelete);
		
		// The listeners sit on the table rows rather than on the text views, so onClick matches
		// the row ids.
		listenRow.setOnClickListener(this);
		renameRow.setOnClickListener(this);
		deleteRow.setOnClickListener(this);
		
		return view;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks on views with any other id are ignored; each matching branch sends exactly one
		// message before it dismisses.
		if (id == R.id.BreadcrumbListen) {
			communicator.onBreadcrumbDialogMessage(BDResponse.LISTEN, tag);
			dismiss();
		} else if (id == R.id.BreadcrumbRename) {
			communicator.onBreadcrumbDialogMessage(BDResponse.RENAME, tag);
			dismiss();
		} else if (id == R.id.BreadcrumbDelete) {
			communicator.onBreadcrumbDialogMessage(BDResponse.DELETE, tag);
			dismiss();
		}
	}
}
