/*
 * Makes and fills the view for one in-stream ad in one of two layouts, chosen by the ad's visual
 * format. createView inflates the web-view layout for "webview" and the native layout for any
 * other value, without attaching it to the parent. bindAdData then tells the two apart by the root
 * view's id. It either loads the ad's html into the web view or fills the title, text and icon.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;
import com.fenvinor.android.sdk.util.ImageLoadTask;

/** Creates and fills the views of in-stream ads: native (icon, title, text) or web view. */
public class InstreamAdViewBinderImpl implements ADVSInstreamAdViewBinder {

	private final Context context;
	private ADVSInstreamAdPlacerListener listener;

	public InstreamAdViewBinderImpl(Context context) {
		this.context = context;
	}

	public void setAdListener(ADVSInstreamAdPlacerListener listener) {
		this.listener = listener;
	}

	public View createView(ViewGroup parent, String visualFormat) {
		int layout = "webview".equals(visualFormat) ?
			R.layout.appdavis_instream_ad_webview : R.layout.appdavis_instream_ad;
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	public void bindAdData(View view, InstreamInfoModelImpl adData) {
		// Relies on the web-view layout's root having the id appdavis_instream_ad_webview_frame;
		// any other view is taken as native and must contain the title, text and icon views.
		if (view.getId() == R.id.appdavis_instream_ad_webview_frame) {
			WebView webView = (WebView)view.findViewById(R.id.appdavis_instream_ad_webview);
			// A link in the ad is reported as a click instead of opening in the small view
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					if (listener != null) {
						listener.onAdClicked(url);
					}
					// Returning true keeps the web view from navigating, even when no listener is
					// set.
					return true;
				}
			});
			webView.loadDataWithBaseURL(null, adData.html(), "text/html", "UTF-8", null);
		} else {
			((TextView)view.findViewById(R.id.appdavis_instream_ad_title)).setText(adData.title());
			((TextView)view.findViewById(R.id.appdavis_instream_ad_text)).setText(adData.text());
			new ImageLoadTask((ImageView)view.findViewById(R.id.appdavis_instream_ad_icon)).execute(adData.iconUrl());
		}
	}
}
