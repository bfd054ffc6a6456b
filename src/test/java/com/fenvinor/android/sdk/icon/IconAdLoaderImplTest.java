package com.fenvinor.android.sdk.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.StubTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IconAdLoaderImplTest extends StubTest {

	private final List<IconAdView> views = new ArrayList<>();
	private final List<IconAdLoaderImpl> loaders = new ArrayList<>();

	private IconAdLoaderImpl loader(Context context, int viewCount) {
		IconAdLoaderImpl loader = new IconAdLoaderImpl(context);
		loaders.add(loader);
		views.clear();
		for (int i = 0; i < viewCount; i++) {
			views.add(new IconAdView(context));
			loader.addIconView(views.get(i));
		}
		loader.setOnIconAdLoadListener(this);
		return loader;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		views.forEach(view -> titles.add(text(view, R.id.appdavis_icon_ad_title)));
		return titles;
	}

	@After
	public void stopLoaders() {
		loaders.forEach(IconAdLoaderImpl::stopAutoRefreshing);
	}

	@Test
	public void loadWithoutViewsFails() {
		loader(app, 0).loadAd();
		assertEquals(List.of("Need to set the ADVSIconAdView in advance"), events);
	}

	@Test
	public void initFailureReachesTheListener() throws Exception {
		AppDavis.init(app, "test-media");
		waitUntil(() -> AppDavis.ADVSInitException != null);
		loader(app, 1).loadAd();
		waitUntil(() -> events.size() == 2);
		assertEquals(List.of("start", AppDavis.ADVSInitException.getMessage()), events);
	}

	@Test
	public void loadsAdsIntoViewsAndMeasuresEachImpressionOnce() throws Exception {
		startStub();
		loader(app, 3).loadAd();
		waitUntil(() -> requests("/imp").size() == 3
			&& ((ImageView)views.get(2).findViewById(R.id.appdavis_icon_ad_image)).getDrawable() != null);
		assertEquals(List.of("start", "finish"), events);
		assertEquals(List.of("Star Quest", "Tiny Farm", "Word Rush"), titles());
		String request = requests("/ad/icon").get(0);
		assertTrue(request, request.matches(".*\\?sdk_version=1.2.1&media_id=test-media&os=android&os_version=[^&]+&language=[a-z]+"
			+ "&country=[A-Z]*&device=[^&]+&audience_id_type=android_id&audience_id=[^&]*&count=3&sequence=0"));

		loader(app, 3).loadAd();
		waitUntil(() -> events.size() == 4);
		assertEquals(3, requests("/imp").size());
	}

	@Test
	public void fillsNoMoreViewsThanMaxNum() throws Exception {
		startStub();
		loader(app, 5).loadAd();
		waitUntil(() -> events.contains("finish"));
		assertEquals(List.of("Star Quest", "Tiny Farm", "Word Rush", "Sky Race", ""), titles());
	}

	@Test
	public void inventoryWithoutIconAdsGivesNoAds() throws Exception {
		startStub("native\tChef Mate\tRecipes\t#CC3333\t-");
		loader(app, 2).loadAd();
		waitUntil(() -> events.size() == 2);
		assertEquals(List.of("start", "No ads"), events);
	}

	@Test
	public void refreshIntervalIsClampedAndReloadsByItself() throws Exception {
		startStub();
		IconAdLoaderImpl loader = loader(app, 3);
		Field interval = IconAdLoaderImpl.class.getDeclaredField("refreshInterval");
		interval.setAccessible(true);
		loader.setRefreshInterval(100);
		loader.startAutoRefreshing();
		assertEquals(60f, interval.get(loader));
		loader.setRefreshInterval(5);
		loader.startAutoRefreshing();
		assertEquals(5f, interval.get(loader));

		loader.setRefreshInterval(0.2f);
		loader.loadAd();
		waitUntil(() -> titles().equals(List.of("Sky Race", "Deep Sea", "Star Quest")));
		assertEquals(1f, interval.get(loader));
		assertTrue(requests("/ad/icon").get(1).endsWith("&count=3&sequence=1"));

		loader.stopAutoRefreshing();
		int loads = requests("/ad/icon").size();
		Thread.sleep(1500);
		assertEquals(loads, requests("/ad/icon").size());
	}

	@Test
	public void clickOpensTheAdAndReportsItsAppsInstall() throws Exception {
		startStub();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader(activity, 2).loadAd();
		waitUntil(() -> events.contains("finish"));
		views.get(1).performClick();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		views.get(0).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(app.getString(R.string.appdavis_server_url) + "click?id=0", opened.getDataString());
		broadcastInstall("com.example.starquest");
		waitUntil(() -> requests("/install").size() == 1);
		assertTrue(requests("/install").get(0).endsWith("&package_name=com.example.starquest"));
	}
}
