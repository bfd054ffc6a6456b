package com.fenvinor.android.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.StubTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h800dp")
public class ExampleActivityTest extends StubTest {

	@Test
	public void showsInventoryAdsInIconRowAndList() throws Exception {
		startStub();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		waitUntil(() -> activity.list.getCount() == 22 && activity.list.getChildCount() > 8
			&& !text(activity.iconRow.getChildAt(3), R.id.appdavis_icon_ad_title).isEmpty());
		assertEquals(1, AppDavis.getAppConfInfo().getIconAdConf().getRefreshMin());

		List<String> screen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			screen.add("icon: " + text(activity.iconRow.getChildAt(i), R.id.appdavis_icon_ad_title));
		}
		for (int i = 0; i < activity.list.getChildCount(); i++) {
			View row = activity.list.getChildAt(i);
			WebView web = row.findViewById(R.id.appdavis_instream_ad_webview);
			screen.add(row instanceof TextView ? ((TextView)row).getText().toString() : web != null
				? "web ad: " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "")
				: "ad: " + text(row, R.id.appdavis_instream_ad_title) + " / " + text(row, R.id.appdavis_instream_ad_text));
		}
		System.out.println(String.join("\n", screen));
		assertEquals(List.of("icon: Star Quest", "icon: Tiny Farm", "icon: Word Rush", "icon: Sky Race", "Row 0", "Row 1",
			"ad: Chef Mate / Recipes in ten minutes", "Row 2", "Row 3", "Row 4", "Row 5", "web ad: Game Night", "Row 6"),
			screen.subList(0, 13));
		controller.destroy();
	}
}
