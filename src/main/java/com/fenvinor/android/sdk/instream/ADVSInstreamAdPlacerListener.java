package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

/** The listener of in-stream ad loads and clicks. */
public interface ADVSInstreamAdPlacerListener {

	void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items);

	void onAdsLoadedFail(String errorString);

	/**
	 * The ad's click URL or, for a web view ad, the tapped link.
	 */
	void onAdClicked(String redirectUrl);
}
