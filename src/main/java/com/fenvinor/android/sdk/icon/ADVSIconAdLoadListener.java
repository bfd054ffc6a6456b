package com.fenvinor.android.sdk.icon;

/** The listener of icon ad loads. */
public interface ADVSIconAdLoadListener {

	void iconAdLoaderDidFailToLoadAdError(String error);

	/**
	 * Called on the main thread; the test checks this.
	 */
	void iconAdLoaderDisStartLoadingAd();

	void iconAdLoaderDidFinishLoadingAd();
}
