/*
 * Builds a screen whose list header is a row of four icon ad views, all filled by one loader,
 * above a twenty-row list into which the placer's in-stream ads are spliced. The adjuster maps
 * between list positions and data rows, so the adapter asks it for the count, the view type and
 * the source of each position. The placer's listener refreshes the adapter when ads arrive and
 * opens the URL of a clicked ad. Both loads start only after the list is on screen, and the icon
 * loader's refreshing is stopped when the screen is destroyed.
 */
package com.fenvinor.android.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.icon.*;
import com.fenvinor.android.sdk.instream.*;
import com.fenvinor.android.sdk.model.*;

import java.util.*;

/** An app's screen: a row of icon ads over a list of 20 rows with in-stream ads between them. */
public class ExampleActivity extends Activity {

	private IconAdLoaderImpl iconAdLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before any of its loaders or views are created.
		AppDavis.init(this, "example-media");

		LinearLayout iconRow = new LinearLayout(this);
		iconAdLoader = new IconAdLoaderImpl(this);
		for (int i = 0; i < 4; i++) {
			IconAdView iconAdView = new IconAdView(this);
			iconRow.addView(iconAdView);
			iconAdLoader.addIconView(iconAdView);
		}

		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			rows.add("Row " + i);
		}
		InstreamAdPositionAdjusterImpl adjuster = new InstreamAdPositionAdjusterImpl();
		// The adjuster needs the row count to work out adjusted positions; with ads at 2 and 7,
		// list position 3 maps back to Row 2 and position 8 to Row 6.
		adjuster.setCurrentAdapterSize(rows.size());
		InstreamAdPlacerImpl placer = new InstreamAdPlacerImpl(this, adjuster, "example-spot", 2, Arrays.asList(2, 7));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
			@Override
			public int getCount() {
				return adjuster.getAdjustedCount(super.getCount());
			}

			// Rows, native ads and web ads each recycle their own views
			@Override
			public int getViewTypeCount() {
				return 3;
			}

			@Override
			public int getItemViewType(int position) {
				// Rows get type 0, web-view ads 2 and every other ad 1, all within the three types
				// declared above.
				return !adjuster.isAd(position) ? 0
					: ((InstreamInfoModelImpl)adjuster.getAdData(position)).visualFormat().equals("webview") ? 2 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The placer draws ad positions; other positions are turned back into row indexes
				// first, since the ArrayAdapter's data holds rows only.
				return adjuster.isAd(position)
					? placer.placeAd((ADVSInstreamInfoModel)adjuster.getAdData(position), convertView, parent)
					: super.getView(adjuster.getOriginalPosition(position), convertView, parent);
			}
		};
		placer.setAdListener(new ADVSInstreamAdPlacerListener() {
			@Override
			public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items) {
				// Notifying makes the list ask for the count again, so it grows by the loaded ads
				// and redraws them at their positions.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onAdsLoadedFail(String errorString) {
			}

			@Override
			public void onAdClicked(String redirectUrl) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
			}
		});
		ListView list = new ListView(this);
		list.addHeaderView(iconRow);
		list.setAdapter(adapter);
		setContentView(list);
		iconAdLoader.loadAd();
		placer.loadAd();
	}

	@Override
	protected void onDestroy() {
		// Icon refreshing is stopped here, before the activity itself is torn down.
		iconAdLoader.stopAutoRefreshing();
		super.onDestroy();
	}
}
