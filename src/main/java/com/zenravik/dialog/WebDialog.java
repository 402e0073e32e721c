/*
 * Opens a title-less dialog holding a JavaScript-enabled WebView that loads a fixed remote page
 * and closes itself when the page signals it. A WebViewClient restricts link navigation to a short
 * allow-list. Popup windows the page requests are given fresh WebViews. Any page start or resource
 * URL ending in "close" dismisses the dialog, and a close request for the page's window also
 * dismisses it through the WebChromeClient.
 */
package com.zenravik.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinonor.disneykaraokefrozen_goo.R;

public class WebDialog extends DialogFragment {
	
	Activity activity;
	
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
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_dialog, null);
		WebView webView = (WebView) view.findViewById(R.id.WebView);
		
		WebSettings ws = webView.getSettings();
		// Scripts are enabled before loadUrl, so the first page already runs with them.
		ws.setJavaScriptEnabled(true);
		
		webView.loadUrl("https://static.reader-portal.example/app/email/default.html");
		WebChromeClient wcc = new WebChromeClient() {
			
			@Override
			public void onCloseWindow(WebView window) {
				dismiss();
			}
	        
	        @Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				WebView newWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	            transport.setWebView(newWebView);
	            resultMsg.sendToTarget();
	            return true;
			}

		};
		
		webView.setWebChromeClient(wcc);
		WebViewClient wvc = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// only the privacy, terms and close links load in the web view; all other links are blocked.
				return (
					!url.equalsIgnoreCase("https://policy.parent-company.example/legal/pp.html") &&
					!url.endsWith("privacy-hub.example/") &&
					!url.equalsIgnoreCase("https://terms-of-use.example/") &&
					!url.endsWith("#close")
				);
			}
			
	        @Override
			public void onLoadResource(WebView view, String url) {
				// Runs for every resource the page fetches, so a resource URL ending in "close"
				// dismisses the dialog even without a navigation.
				if (url.endsWith("close")) {
					dismiss();
				}
				
				if (url.equals("https://reader-portal.example/en-US/?#close")) {
					dismiss();
				}
			}
	        
	        @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// URLs ending in "#close" pass shouldOverrideUrlLoading, so their navigation
				// starts and is dismissed here.
				if (url.endsWith("close")) {
					dismiss();
				}
	        	
	        	super.onPageStarted(view, url, favicon);
			}
		};
		
		webView.setWebViewClient(wvc);
		
		setCancelable(true);
		return view;
	}
}
