package com.fenvinor.android.sdk.instream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.StubTest;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;

public class InstreamAdPlacerImplTest extends StubTest {

	private final InstreamAdPositionAdjusterImpl adjuster = new InstreamAdPositionAdjusterImpl();
	private InstreamAdPlacerImpl placer;

	private void load() throws Exception {
		int before = events.size();
		adjuster.setCurrentAdapterSize(20);
		placer = new InstreamAdPlacerImpl(app, adjuster, "spot-1", 2, List.of(2, 7));
		placer.setAdListener(this);
		placer.loadAd();
		waitUntil(() -> events.size() > before);
	}

	@Override
	public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items) {
		events.add("at 2 and 7: " + (items.get(0) == adjuster.getAdData(2) && items.get(1) == adjuster.getAdData(7)));
	}

	private View place(int position, View convertView) {
		return placer.placeAd((ADVSInstreamInfoModel)adjuster.getAdData(position), convertView, new ListView(app));
	}

	@Test
	public void loadsAdsAtTheRequestedPositions() throws Exception {
		startStub();
		load();
		assertEquals(List.of("at 2 and 7: true"), events);
		assertTrue(requests("/ad/instream").get(0).endsWith("&ad_spot_id=spot-1&count=2&positions=2%2C7&sequence=0"));
	}

	@Test
	public void loadFailuresReachTheListener() throws Exception {
		startStub();
		stub.stop();
		load();
		startStub("icon\tStar Quest\tSpace\t#3366CC\t-");
		load();
		assertTrue(events.get(0), events.get(0).contains("Connection refused"));
		assertEquals("No ads", events.get(1));
	}

	@Test
	public void placesEachFormatAndMeasuresItOnce() throws Exception {
		startStub();
		load();
		View nativeView = place(2, null);
		assertSame(nativeView, place(2, nativeView));
		WebView web = place(7, null).findViewById(R.id.appdavis_instream_ad_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Game Night"));
		assertEquals("Chef Mate Recipes in ten minutes",
			text(nativeView, R.id.appdavis_instream_ad_title) + " " + text(nativeView, R.id.appdavis_instream_ad_text));
		waitUntil(() -> requests("/imp").size() == 2
			&& ((ImageView)nativeView.findViewById(R.id.appdavis_instream_ad_icon)).getDrawable() != null);

		((TextView)nativeView.findViewById(R.id.appdavis_instream_ad_title)).setText("");
		place(2, nativeView);
		Thread.sleep(300);
		assertEquals("", text(nativeView, R.id.appdavis_instream_ad_title));
		assertEquals(2, requests("/imp").size());
	}

	@Test
	public void clicksAndReleasedTouchesReportTheRedirectUrl() throws Exception {
		startStub();
		load();
		place(2, null).performClick();
		place(7, null).findViewById(R.id.appdavis_instream_ad_webview)
			.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		String server = app.getString(R.string.appdavis_server_url);
		assertEquals(List.of(server + "click?id=5", server + "click?id=6"), events.subList(1, 3));
	}

	@Test
	public void registeredBinderMakesTheViewsAndGetsTheListener() throws Exception {
		startStub();
		load();
		placer.registerAdViewBinder(new InstreamAdViewBinderImpl(app) {
			@Override
			public View createView(ViewGroup parent, String visualFormat) {
				View view = super.createView(parent, visualFormat);
				view.setTag("custom");
				return view;
			}
		});
		View webFrame = place(7, null);
		assertEquals("custom", webFrame.getTag());
		WebView web = webFrame.findViewById(R.id.appdavis_instream_ad_webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/link"));
		assertEquals("http://localhost/link", events.get(1));
	}

	@Test
	public void clickedAdsInstallIsReportedOnce() throws Exception {
		startStub();
		load();
		place(7, null).performClick();
		broadcastInstall("com.example.other");
		broadcastInstall("com.example.game");
		broadcastInstall("com.example.game");
		waitUntil(() -> requests("/install").size() == 1);
		Thread.sleep(300);
		assertEquals(1, requests("/install").size());
		assertTrue(requests("/install").get(0).endsWith("&package_name=com.example.game"));
	}

	private static InstreamInfoModelImpl ad(int position) throws Exception {
		return new InstreamInfoModelImpl(new JSONObject("{position:" + position
			+ ",visual_format:native,title:t,text:t,icon_url:i,imp_url:i,redirect_url:ad" + position + "}"));
	}

	private List<Integer> originalPositions(int count) {
		return IntStream.range(0, count).map(adjuster::getOriginalPosition).boxed().collect(Collectors.toList());
	}

	@Test
	public void adjusterMapsPositionsOfAdsGivenInAnyOrder() throws Exception {
		adjuster.setCurrentAdapterSize(4);
		adjuster.insertAds(List.of(ad(3), ad(1), ad(30)));
		assertEquals(6, adjuster.getAdjustedCount(4));
		assertEquals(List.of(0, -1, 1, -1, 2, 3), originalPositions(6));
		assertEquals("ad1 ad3", adjuster.getAdData(1).redirect_url() + " " + adjuster.getAdData(3).redirect_url());
		assertFalse(adjuster.isAd(30));

		// 4 more rows: the next batch's positions follow the 6 items of the first
		adjuster.setCurrentAdapterSize(10);
		adjuster.insertAds(List.of(ad(1)));
		assertEquals(11, adjuster.getAdjustedCount(8));
		assertEquals(List.of(0, -1, 1, -1, 2, 3, 4, -1, 5, 6, 7), originalPositions(11));
		assertTrue(adjuster.isAd(7));
		assertEquals("ad1", adjuster.getAdData(7).redirect_url());
	}
}
