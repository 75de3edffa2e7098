/*
 * Contract for screens that ask for native ads, accept each one, and learn none remain.
 */
package com.cydaren.livewidget.customComponents;

import com.kovacnicaCmsLibrary.models.CMSAd;

public interface FillableWithNativeAds {
	public boolean needsNativeAd();

	public void submitNativeAd(CMSAd nativeAd);

	public void noMoreAds();
}
