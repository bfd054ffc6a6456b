/*
 * A vertical layout inflated from appdavis_icon_ad that shows one icon ad's title and image and
 * opens its redirect URL when tapped. setItem stores the ad for the click handler, sets the title
 * at once and loads the image in the background through ImageLoadTask. A click before setItem does
 * nothing. After it, a click starts an ACTION_VIEW activity and hands the ad to
 * AppInstallationMonitor, so a later install of its package can be reported.
 */
package com.fenvinor.android.sdk.icon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.ImageLoadTask;

/** A view that shows an icon ad: its image and title. */
public class IconAdView extends LinearLayout {

	private IconInfoModelImpl item;

	public IconAdView(Context context) {
		this(context, null);
	}

	public IconAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.appdavis_icon_ad, this);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.redirect_url())));
					AppInstallationMonitor.getInstance().addMonitorAppClickInfo(getContext(), item);
				}
			}
		});
	}

	public void setItem(IconInfoModelImpl item) {
		this.item = item;
		((TextView)findViewById(R.id.appdavis_icon_ad_title)).setText(item.title());
		new ImageLoadTask((ImageView)findViewById(R.id.appdavis_icon_ad_image)).execute(item.iconUrl());
	}
}
