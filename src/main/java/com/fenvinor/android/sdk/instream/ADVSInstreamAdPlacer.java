package com.fenvinor.android.sdk.instream;

import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

/**
 * This is an interface to place the in-stream Ad.
 * 
 */
public interface ADVSInstreamAdPlacer {
	
	/**
	 * Load the ad.
	 *
	 * Execute ADRequest to fetch ads and set those ads on the return information.
	 * The information of Ad contained in the response is notified by
	 * ADVSInstreamAdPlacerListener#onAdsLoaded(List) or
	 * ADVSInstreamAdPlacerListener#onAdsLoadedFail(String).
	 */
	void loadAd(); 
	
	/**
	 * Place an ad.
	 *
	 * Associate the information given with the View.
	 * To place an ad, use the parameter "convertView" of BaseAdapter#getView().
	 * 
	 * @param adInfo        The information of the ad to place
	 * @param convertView   The cache of Views when ListView or GridView are used.
	 * @param parent        The view's parent
	 * @return              The view corresponding to adInfo
	 */
	View placeAd(
		ADVSInstreamInfoModel adInfo,
		View convertView,
		ViewGroup parent
	);
	
	/**
	 * Include a view binder.
	 *
	 * ADVSInstreamAdViewBinder is the View to display the ad.
	 * Include it when you want to display a View that was different from the default.
	 * 
	 * @param binder    The binder which renders Views
	 */
	void registerAdViewBinder(ADVSInstreamAdViewBinder binder);
	
	/**
	 * Set the listener of ad downloads.
	 *
	 * If there's an ADVSInstreamAdPlacerListener specified, that is notified.
	 *
	 * @param listener  The listener to receive ad status
	 */
	void setAdListener(ADVSInstreamAdPlacerListener listener); 
	
	/**
	 * Measure impressions
	 *
	 * @param adInfo    The information of the ad
	 */
	void measureImp(ADVSInstreamInfoModel adInfo);	
	
	/**
	 * Send click event.
	 *
	 * @param adInfo    The information of the ad
	 */
	void sendClickEvent(ADVSInstreamInfoModel adInfo);	
}
