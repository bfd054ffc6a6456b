package com.fenvinor.android.sdk.icon;

/**
 * This is an interface to load icon ads into IconAdViews.
 *
 */
public interface ADVSIconAdLoader {

	/** Register a view to show an ad in. */
	void addIconView(IconAdView adView);

	/** Load as many ads as there are views. */
	void loadAd();

	/** Arm the timer of the next load. */
	void startAutoRefreshing();

	void stopAutoRefreshing();

	/** Set the refresh interval in seconds; it takes effect at the next startAutoRefreshing. */
	void setRefreshInterval(float interval);

	void setOnIconAdLoadListener(ADVSIconAdLoadListener listener);
}
