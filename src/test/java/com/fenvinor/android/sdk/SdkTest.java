/*
 * Robolectric tests that run the SDK against a local AdServerStub, which serves the inventory in
 * stubs/ads.txt or in lines a test supplies. The tests check the server's recorded requests, the
 * views and the callbacks. The test class is itself the icon and in-stream listener, so each
 * callback appends a string to events, and tests compare that list in order. Background work runs
 * on real threads, but main-thread posts run only when waitUntil idles the main looper, so every
 * wait goes through it. After each test, the loaders stop refreshing and the stub is stopped.
 */
package com.fenvinor.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.fenvinor.android.sdk.icon.*;
import com.fenvinor.android.sdk.instream.*;
import com.fenvinor.android.sdk.model.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The SDK's jobs against the stand-in ad server; the listeners record into events. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest implements ADVSIconAdLoadListener, ADVSInstreamAdPlacerListener {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final List<IconAdView> views = new ArrayList<>();
	private final List<IconAdLoaderImpl> loaders = new ArrayList<>();
	/**
	 * Every placer a test creates shares this one adjuster, so a second loadInstream works on the
	 * same adjuster.
	 */
	private final InstreamAdPositionAdjusterImpl adjuster = new InstreamAdPositionAdjusterImpl();
	private InstreamAdPlacerImpl placer;
	private AdServerStub stub;

	// The stub on stubs/ads.txt or the given lines, at the port of appdavis_server_url
	public static AdServerStub startServer(String... inventory) throws Exception {
		// Without lines, the checked-in stubs/ads.txt is served; with lines, they are written to a
		// temporary file that is deleted when the JVM exits.
		File file = new File("stubs/ads.txt");
		if (inventory.length > 0) {
			file = File.createTempFile("ads", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), List.of(inventory));
		}
		String server = RuntimeEnvironment.getApplication().getString(R.string.appdavis_server_url);
		// The stub listens on the port of the SDK's own server URL resource, so the requests
		// HttpRequest builds reach it.
		AdServerStub stub = new AdServerStub(Uri.parse(server).getPort(), file);
		stub.start();
		return stub;
	}

	private void startStub(String... inventory) throws Exception {
		stub = startServer(inventory);
		// The configuration fetch also goes to the stub, so init can finish only once the stub is
		// up; a failed fetch makes the wait time out.
		AppDavis.init(app, "test-media");
		waitUntil(() -> AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone);
	}

	@After
	public void stop() {
		loaders.forEach(IconAdLoaderImpl::stopAutoRefreshing);
		if (stub != null) {
			stub.stop();
		}
	}

	private List<String> requests(String path) {
		// Requests are matched by path prefix, so "/imp" picks out every impression request in
		// arrival order.
		return stub.requests().stream().filter(request -> request.startsWith(path)).collect(Collectors.toList());
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private void broadcastInstall(String packageName) throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		// A condition that is already true still idles the main looper once for 20 ms, and that
		// idle delivers the broadcast.
		waitUntil(() -> true);
	}

	// Runs the main looper until the condition holds, ten seconds at most
	public static void waitUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			// The deadline is checked before each round, so a condition that never holds fails the
			// test with "timed out" after about ten seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets the background threads make progress; idling then runs what they
			// posted to the main looper, such as onPostExecute.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (!condition.getAsBoolean());
	}

	@Override
	public void iconAdLoaderDidFailToLoadAdError(String error) {
		events.add(error);
	}

	@Override
	public void iconAdLoaderDisStartLoadingAd() {
		// The start callback must arrive on the main thread, or the test fails here.
		assertTrue(Looper.getMainLooper().isCurrentThread());
		events.add("start");
	}

	@Override
	public void iconAdLoaderDidFinishLoadingAd() {
		events.add("finish");
	}

	@Override
	public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items) {
		// Records whether the two loaded ads are the very objects the adjuster holds at positions
		// 2 and 7, the positions loadInstream asks for.
		events.add("at 2 and 7: " + (items.get(0) == adjuster.getAdData(2) && items.get(1) == adjuster.getAdData(7)));
	}

	@Override
	public void onAdsLoadedFail(String errorString) {
		events.add(errorString);
	}

	@Override
	public void onAdClicked(String redirectUrl) {
		events.add(redirectUrl);
	}


	/**
	 * Each call makes a new loader with viewCount fresh views and replaces the views that titles
	 * reads; earlier loaders stay in loaders so that stop can halt them.
	 */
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
		return views.stream().map(view -> text(view, R.id.appdavis_icon_ad_title)).collect(Collectors.toList());
	}

	@Test
	public void iconLoadWithoutViewsFails() {
		// Events are checked without waiting, so the missing-view error is expected to come
		// synchronously and without a start callback.
		loader(app, 0).loadAd();
		assertEquals(List.of("Need to set the ADVSIconAdView in advance"), events);
	}

	@Test
	public void initFailureReachesTheIconAndInstreamListeners() throws Exception {
		// No stub is running, so the configuration fetch fails and sets ADVSInitException.
		AppDavis.init(app, "test-media");
		waitUntil(() -> AppDavis.ADVSInitException != null);
		loader(app, 1).loadAd();
		waitUntil(() -> events.size() == 2);
		loadInstream();
		String error = AppDavis.ADVSInitException.getMessage();
		// The icon load gives start and then the init exception's message, and the in-stream load
		// reports the same message.
		assertEquals(List.of("start", error, error), events);
	}

	@Test
	public void loadsIconAdsIntoMaxNumViewsAndMeasuresEachImpressionOnce() throws Exception {
		startStub();
		// Five views against the configured maximum: the test expects four to be filled and the
		// fifth to keep an empty title.
		IconAdLoaderImpl loader = loader(app, 5);
		loader.loadAd();
		// A second loadAd right after the first gives a second start but only one finish.
		loader.loadAd();
		waitUntil(() -> requests("/imp").size() == 5
			&& ((ImageView)views.get(3).findViewById(R.id.appdavis_icon_ad_image)).getDrawable() != null);
		assertEquals(List.of("start", "start", "finish"), events);
		assertEquals(List.of("Star Quest", "Tiny Farm", "Word Rush", "Sky Race", ""), titles());
		String request = requests("/ad/icon").get(0);
		// The query follows serverUrl's order, with the common parameters first and then count and
		// sequence; sequence is 0 on a loader's first request and 1 on its second, as the refresh
		// test shows.
		assertTrue(request, request.matches(".*\\?sdk_version=1.2.1&media_id=test-media&os=android&os_version=[^&]+&language=[a-z]+"
			+ "&country=[A-Z]*&device=[^&]+&audience_id_type=android_id&audience_id=[^&]*&count=5&sequence=0"));

		// A new loader receives the same ads. Its start and finish bring events to five, and the
		// unchanged count of five impressions shows that ads already measured are not sent again.
		loader(app, 5).loadAd();
		waitUntil(() -> events.size() == 5);
		// The pause leaves time for any extra impression request before the count is checked.
		Thread.sleep(300);
		assertEquals(5, requests("/imp").size());
	}

	@Test
	public void inventoryWithoutAdsGivesNoAds() throws Exception {
		// A one-line inventory of "none" is expected to give no ads, so both loads report "No ads"
		// after the icon start.
		startStub("none");
		loader(app, 2).loadAd();
		waitUntil(() -> events.size() == 2);
		loadInstream();
		assertEquals(List.of("start", "No ads", "No ads"), events);
	}

	@Test
	public void refreshIntervalIsClampedAndReloadsByItself() throws Exception {
		startStub();
		IconAdLoaderImpl loader = loader(app, 3);
		// refreshInterval is private, so reflection reads the value the loader settles on.
		Field interval = IconAdLoaderImpl.class.getDeclaredField("refreshInterval");
		interval.setAccessible(true);
		// The test expects 100 to become 60, 5 to be kept and 0.2 to become 1 under the bounds in
		// force after init.
		loader.setRefreshInterval(100);
		loader.startAutoRefreshing();
		assertEquals(60f, interval.get(loader));
		loader.setRefreshInterval(5);
		loader.startAutoRefreshing();
		assertEquals(5f, interval.get(loader));

		loader.setRefreshInterval(0.2f);
		loader.loadAd();
		// With the interval clamped to one second, the loader refreshes on its own until the
		// titles change to the next three ads.
		waitUntil(() -> titles().equals(List.of("Sky Race", "Deep Sea", "Star Quest")));
		assertEquals(1f, interval.get(loader));
		assertTrue(requests("/ad/icon").get(1).endsWith("&count=3&sequence=1"));

		loader.stopAutoRefreshing();
		int loads = requests("/ad/icon").size();
		// For 1.5 seconds after stopping, longer than the one-second interval, no new icon request
		// may arrive.
		Thread.sleep(1500);
		assertEquals(loads, requests("/ad/icon").size());
	}

	@Test
	public void iconClickOpensTheAdAndReportsItsAppsInstall() throws Exception {
		startStub();
		// An Activity context lets the test read the started activity back from its shadow.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader(activity, 2).loadAd();
		waitUntil(() -> events.contains("finish"));
		// The second ad is expected to have no package name, so clicking it registers no receiver.
		views.get(1).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		// The first ad opens its redirect URL on the server and starts install monitoring for
		// com.example.starquest.
		views.get(0).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(app.getString(R.string.appdavis_server_url) + "click?id=0", opened.getDataString());
		broadcastInstall("com.example.starquest");
		waitUntil(() -> requests("/install").size() == 1);
		assertTrue(requests("/install").get(0).endsWith("&package_name=com.example.starquest"));
	}


	/**
	 * Sets up a 20-row list, asks for two ads at positions 2 and 7 for spot-1, and waits for the
	 * placer's first callback of this load, whether success or failure.
	 */
	private void loadInstream() throws Exception {
		int before = events.size();
		adjuster.setCurrentAdapterSize(20);
		placer = new InstreamAdPlacerImpl(app, adjuster, "spot-1", 2, List.of(2, 7));
		placer.setAdListener(this);
		placer.loadAd();
		waitUntil(() -> events.size() > before);
	}

	private View place(int position, View convertView) {
		// Takes the ad the adjuster holds at a list position and asks the placer for its view,
		// with no parent.
		return placer.placeAd((ADVSInstreamInfoModel)adjuster.getAdData(position), convertView, null);
	}

	@Test
	public void loadsInstreamAdsAtTheRequestedPositionsOrReportsTheFailure() throws Exception {
		startStub();
		loadInstream();
		assertEquals("at 2 and 7: true", events.get(0));
		assertTrue(requests("/ad/instream").get(0).endsWith("&ad_spot_id=spot-1&count=2&positions=2%2C7&sequence=0"));
		// With the stub stopped, the second load's request is refused and the placer reports the
		// connection error.
		stub.stop();
		loadInstream();
		assertTrue(events.get(1), events.get(1).contains("Connection refused"));
	}

	@Test
	public void placesEachFormatAndMeasuresItOnce() throws Exception {
		startStub();
		loadInstream();
		View nativeView = place(2, null);
		// Placing the same ad into its own view returns that view instead of inflating a new one.
		assertSame(nativeView, place(2, nativeView));
		// Position 7 holds the web-view ad, whose html is expected to mention Game Night.
		WebView web = place(7, null).findViewById(R.id.appdavis_instream_ad_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Game Night"));
		assertEquals("Chef Mate Recipes in ten minutes",
			text(nativeView, R.id.appdavis_instream_ad_title) + " " + text(nativeView, R.id.appdavis_instream_ad_text));
		waitUntil(() -> requests("/imp").size() == 2
			&& ((ImageView)nativeView.findViewById(R.id.appdavis_instream_ad_icon)).getDrawable() != null);

		((TextView)nativeView.findViewById(R.id.appdavis_instream_ad_title)).setText("");
		// After the title is cleared, placing the ad again into the same view is expected to leave
		// the title empty and add no impression, so a reused view of the same ad is neither
		// rebound nor measured twice.
		place(2, nativeView);
		Thread.sleep(300);
		assertEquals("", text(nativeView, R.id.appdavis_instream_ad_title));
		assertEquals(2, requests("/imp").size());
	}

	@Test
	public void registeredBinderMakesTheViewsAndGetsTheListener() throws Exception {
		startStub();
		loadInstream();
		// The custom binder subclasses InstreamAdViewBinderImpl, so the placer is also expected to
		// give it the listener that receives web-view clicks.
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
		// Calling the web view client directly acts as a link tap; it must return true and forward
		// the URL to onAdClicked.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/link"));
		assertEquals("http://localhost/link", events.get(1));
	}

	@Test
	public void instreamClicksReportTheRedirectUrlAndTheAppsInstallOnce() throws Exception {
		startStub();
		loadInstream();
		// The native ad is clicked through its view and the web ad by a touch on its web view;
		// both redirect URLs are expected, in that order.
		place(2, null).performClick();
		place(7, null).findViewById(R.id.appdavis_instream_ad_webview)
			.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		String server = app.getString(R.string.appdavis_server_url);
		assertEquals(List.of(server + "click?id=5", server + "click?id=6"), events.subList(1, 3));

		// An unclicked package is ignored, and the repeated install of the clicked package is
		// reported only once.
		broadcastInstall("com.example.other");
		broadcastInstall("com.example.game");
		broadcastInstall("com.example.game");
		waitUntil(() -> requests("/install").size() > 0);
		Thread.sleep(300);
		assertEquals(1, requests("/install").size());
		assertTrue(requests("/install").get(0).endsWith("&package_name=com.example.game"));
	}

	/**
	 * Builds a native ad with the given position and a redirect URL of "ad" plus that position, so
	 * mapping results can be told apart; the JSON parser accepts the unquoted keys and values.
	 */
	private static InstreamInfoModelImpl ad(int position) throws Exception {
		return new InstreamInfoModelImpl(new JSONObject("{position:" + position
			+ ",visual_format:native,title:t,text:t,icon_url:i,imp_url:i,redirect_url:ad" + position + "}"));
	}

	/**
	 * Lists the original row for each adjusted index; as the assertions show, -1 marks an ad slot.
	 */
	private List<Integer> originalPositions(int count) {
		return IntStream.range(0, count).map(adjuster::getOriginalPosition).boxed().collect(Collectors.toList());
	}

	@Test
	public void adjusterMapsPositionsOfAdsGivenInAnyOrder() throws Exception {
		adjuster.setCurrentAdapterSize(4);
		// The ads are given out of order and are expected to be placed by position; with 4 rows,
		// the ad at 30 lies beyond the list and is not placed.
		adjuster.insertAds(List.of(ad(3), ad(1), ad(30)));
		assertEquals(6, adjuster.getAdjustedCount(4));
		// Ads at 1 and 3 turn rows 0 to 3 into 0, ad, 1, ad, 2, 3, which is six items.
		assertEquals(List.of(0, -1, 1, -1, 2, 3), originalPositions(6));
		assertEquals("ad1 ad3", adjuster.getAdData(1).redirect_url() + " " + adjuster.getAdData(3).redirect_url());
		assertFalse(adjuster.isAd(30));

		// 4 more rows: the next batch's positions follow the 6 items of the first
		adjuster.setCurrentAdapterSize(10);
		adjuster.insertAds(List.of(ad(1)));
		// The new ad's position 1 is counted from index 6, so it lands at 7, and 8 rows plus three
		// ads give 11.
		assertEquals(11, adjuster.getAdjustedCount(8));
		assertEquals(List.of(0, -1, 1, -1, 2, 3, 4, -1, 5, 6, 7), originalPositions(11));
		assertTrue(adjuster.isAd(7));
		assertEquals("ad1", adjuster.getAdData(7).redirect_url());
	}
}
