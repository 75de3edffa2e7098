/*
 * Stand-in for the maker's native-ad model (ad/CMS service library): plain fields behind the
 * members the app calls. The CMS stand-in never delivers one.
 */
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.view.View;

public class CMSAd {
	public String name;
	public String callToAction;
	public String iconLink;
	public String splashHorizontalLink;

	public String getName() {
		return name;
	}

	public String getCallToAction() {
		return callToAction;
	}

	public String iconLink() {
		return iconLink;
	}

	public String splashHorizontalLink() {
		return splashHorizontalLink;
	}

	public void registerViewForInteraction(Activity activity, View view) {
	}

	public View mustIncludeView(Activity activity) {
		return null;
	}
}
