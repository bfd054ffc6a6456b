package com.fenvinor.android.sdk.icon;

/** This is an interface to load icon ads into IconAdViews. */
public interface ADVSIconAdLoader {

	void addIconView(IconAdView adView);

	void loadAd();

	void startAutoRefreshing();

	void stopAutoRefreshing();

	/**
	 * The value is clamped to the configured refresh range.
	 */
	void setRefreshInterval(float interval);

	void setOnIconAdLoadListener(ADVSIconAdLoadListener listener);
}
