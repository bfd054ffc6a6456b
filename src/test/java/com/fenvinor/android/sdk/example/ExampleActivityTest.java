/*
 * Starts the stub ad server, runs the example screen and waits until the last icon ad and the
 * web-view ad have both appeared. It then checks the first fourteen texts on screen, in order: the
 * four icon titles from the header, then the rows, with the native ad's title and text at list
 * position 2 and the web ad at position 7. The read helper gathers these texts depth-first from
 * the view tree.
 */
package com.fenvinor.android.sdk.example;

import static com.fenvinor.android.sdk.SdkTest.startServer;
import static com.fenvinor.android.sdk.SdkTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The 800dp-high screen lets the list lay out enough rows to reach Row 6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ExampleActivityTest {

	@Test
	public void showsInventoryAdsInIconRowAndList() throws Exception {
		AdServerStub stub = startServer();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		View screen = controller.get().findViewById(android.R.id.content);
		// These two titles are awaited because "Sky Race" is the fourth icon and "Game Night" is
		// the web ad, so both loads have been answered and drawn.
		waitUntil(() -> read(screen, new ArrayList<>()).containsAll(List.of("Sky Race", "Game Night")));
		List<String> shown = read(screen, new ArrayList<>());
		System.out.println(String.join("\n", shown));
		assertEquals(List.of("Star Quest", "Tiny Farm", "Word Rush", "Sky Race", "Row 0", "Row 1", "Chef Mate",
			"Recipes in ten minutes", "Row 2", "Row 3", "Row 4", "Row 5", "Game Night", "Row 6"), shown.subList(0, 14));
		// The activity is destroyed first, so icon refreshing stops before the server goes away.
		controller.destroy();
		stub.stop();
	}

	// The texts the views show, in order; a web view's is its page's
	private static List<String> read(View view, List<String> shown) {
		// A web view has no child text views, so its last loaded HTML is read with the tags
		// stripped, turning the stub's web ad page into "Game Night".
		if (view instanceof WebView && shadowOf((WebView)view).getLastLoadDataWithBaseURL() != null) {
			shown.add(shadowOf((WebView)view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", ""));
		} else if (view instanceof TextView) {
			shown.add(((TextView)view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			read(((ViewGroup)view).getChildAt(i), shown);
		}
		return shown;
	}
}
