/*
 * Shows the help screen with buttons for an explanation screen, a more-apps link and the privacy
 * policy, plus one native ad slot. Ads come through the FillableWithNativeAds methods, before or
 * after the view exists. submitNativeAd binds an ad at once when rootView is set. onCreateView
 * binds any ad that arrived earlier and hides the slot otherwise. The static instance field is
 * overwritten by each new fragment and on each view creation.
 */
package com.cydaren.livewidget.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydaren.livewidget.ExplanationActivity;
import com.cydaren.livewidget.R;
import com.cydaren.livewidget.customComponents.AutoResizeTextView;
import com.cydaren.livewidget.customComponents.FillableWithNativeAds;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HelpFragment extends Fragment  implements FillableWithNativeAds {
	public static final String LOG_TAG = "HelpFragment";
	static HelpFragment instance;
	View rootView;
	View[] nativeAdMainContainer;
	public ArrayList<CMSAd> nativeAds = new ArrayList<>();
	/**
	 * This must match the containers that onCreateView fills, which is one.
	 */
	int maxNumOfNativeAds = 1; // number of native ads shown on the help screen

	public HelpFragment() {
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = HelpFragment.this;
		rootView = inflater.inflate(R.layout.fragment_help, container, false);
		rootView.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent explanation = new Intent(getActivity(), ExplanationActivity.class);
				// Started through the activity, so request code 233 returns to the activity's
				// onActivityResult rather than this fragment's.
				getActivity().startActivityForResult(explanation, 233);
			}
		});

		rootView.findViewById(R.id.more_apps_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.more_apps)));
				startActivity(intent);
			}
		});

		rootView.findViewById(R.id.privacy_policy_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty policy string makes the button do nothing. Any exception from starting
				// the browser, such as no app handling the link, is dropped.
				String url = getString(R.string.privacyPolicyUrl);
				if (url != null && url.length() > 0) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
					}
				}
			}
		});
		nativeAdMainContainer = new View[maxNumOfNativeAds];
		// The slot is the layout's nativeAdContainer; binding later looks inside it for
		// llNativeItemRoot.
		nativeAdMainContainer[0] = rootView.findViewById(R.id.nativeAdContainer);

		for (int i = 0; i < nativeAdMainContainer.length; i++) {
			if (nativeAds.size() > 0 && i < nativeAds.size() && nativeAds.get(i) != null) {
				updateNativeAdLayout(i);
			}

			else {
				nativeAdMainContainer[i].setVisibility(View.GONE);
			}
		}
		return rootView;
	}


	@Override
	public boolean needsNativeAd() {
		return nativeAds.size() < maxNumOfNativeAds;
	}

	@Override
	public void submitNativeAd(CMSAd nativeAd) {
		nativeAds.add(nativeAd);
		// Before onCreateView runs, rootView is null, so the ad is only stored and gets bound when
		// the view is created.
		if (rootView != null) {
			int nativeAdContainerIndex = nativeAds.size() - 1;
			if (nativeAdContainerIndex < nativeAdMainContainer.length) {
				updateNativeAdLayout(nativeAdContainerIndex);
			}
		}
	}

	@Override
	public void noMoreAds() {
	}


	/**
	 * Binds the ad at index into its slot. It loads the ad's horizontal splash image rather than
	 * its icon, sets the title and call-to-action, and registers the inner root for clicks. It
	 * then inserts any required view first in its holder and shows the outer container. Image
	 * failures are only logged.
	 */
	public void updateNativeAdLayout(int index) {
		CMSAd nativeAd = nativeAds.get(index);
		LinearLayout container = (LinearLayout) nativeAdMainContainer[index].findViewById(R.id.llNativeItemRoot);
		// Populate image
		ImageView iconI = (ImageView) container.findViewById(R.id.imgNativeAd);
		try {
			ImageLoader.getInstance().displayImage(nativeAd.splashHorizontalLink(), iconI);
		} catch (Exception e) {
			Log.i(LOG_TAG, "Greska pri ucitavanju nativa ad slike!");
		}
		AutoResizeTextView adTitle = (AutoResizeTextView) container.findViewById(R.id.txtNativeAdTitle);
		adTitle.setText(nativeAd.getName());
		AutoResizeTextView buttonAd = (AutoResizeTextView) container.findViewById(R.id.txtNativeAdButtonTitle);
		buttonAd.setText(nativeAd.getCallToAction());
		nativeAd.registerViewForInteraction(getActivity(), container);
		View mustView = nativeAd.mustIncludeView(getActivity());
		LinearLayout mustViewHolder = (LinearLayout) container.findViewById(R.id.llMustViewAdTextHolder);
		if (mustView != null) {
			mustViewHolder.addView(mustView, 0);
		}
		nativeAdMainContainer[index].setVisibility(View.VISIBLE);
	}
}
