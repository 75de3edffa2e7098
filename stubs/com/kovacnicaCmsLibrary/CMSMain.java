/*
 * Stand-in for the maker's ad/CMS service library, which cannot be had here. It serves no ads:
 * resume reports "ready, no reward" and "loading done" on the main thread, banners and stickers
 * are absent, interstitials do nothing, and a rewarded video is ready only when a test says so.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Date;

public class CMSMain {

	public interface CMSMainInterface {
		void onCMSReady(boolean isRewardAvaliable);

		void bannerAvaiableForActionID(String actionId);

		void bannerUnavaibleForActionID(String actionId);

		void fullScreenADdisplayedForActionID(String actionId);

		void fullScreenADclosedForActionID(String actionId);

		void stickeeAvaiableForActionID(String actionId);

		void stickeeViewAvaiableForActionID(String actionId);

		void nativeAvaiableForActionID(String actionId);

		void onRewardForVideo();

		void onGetCurrentServerTime(Date currentTime);

		void hideLoading();
	}

	static CMSMainInterface listener;
	/** Set only by a test's own call; nothing in the app sets it. */
	public static boolean rewardedVideoReady = false;

	public static void resume(Activity activity, final CMSMainInterface cmsInterface) {
		listener = cmsInterface;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == cmsInterface) {
					cmsInterface.onCMSReady(false);
					cmsInterface.hideLoading();
				}
			}
		});
	}

	public static void pause(Activity activity) {
		listener = null;
	}

	public static boolean onBackPressed() {
		return false;
	}

	public static ViewGroup bannerViewForActionID(Activity activity, String actionId) {
		return null;
	}

	public static ViewGroup stickyViewForActionID(Activity activity, String actionId) {
		return null;
	}

	public static void showInterstitialForActionID(Activity activity, String actionId) {
	}

	public static void showStickeeForActionID(Activity activity, String actionId) {
	}

	public static boolean isADreadyForActionID(Activity activity, String actionId) {
		return rewardedVideoReady;
	}

	public static void showVideoRewardlForActionID(Activity activity, String actionId) {
		if (rewardedVideoReady && listener != null) {
			rewardedVideoReady = false;
			listener.onRewardForVideo();
		}
	}
}
