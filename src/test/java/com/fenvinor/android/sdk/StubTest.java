package com.fenvinor.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvinor.android.sdk.icon.ADVSIconAdLoadListener;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacerListener;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the SDK against the stand-in ad server, recording what it tells its listeners. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest implements ADVSIconAdLoadListener, ADVSInstreamAdPlacerListener {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<String> events = new ArrayList<>();
	protected AdServerStub stub;

	// The stub on stubs/ads.txt or the given lines, at appdavis_server_url, and the SDK started against it
	protected void startStub(String... inventory) throws Exception {
		File file = new File("stubs/ads.txt");
		if (inventory.length > 0) {
			file = File.createTempFile("ads", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), List.of(inventory));
		}
		stub = new AdServerStub(Uri.parse(app.getString(R.string.appdavis_server_url)).getPort(), file);
		stub.start();
		AppDavis.init(app, "test-media");
		waitUntil(() -> AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone);
	}

	@After
	public void stopStub() {
		if (stub != null) {
			stub.stop();
		}
	}

	protected List<String> requests(String path) {
		return stub.requests().stream().filter(request -> request.startsWith(path)).collect(Collectors.toList());
	}

	protected static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	protected void broadcastInstall(String packageName) throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		waitUntil(() -> true);
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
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
		events.add("start");
	}

	@Override
	public void iconAdLoaderDidFinishLoadingAd() {
		events.add("finish");
	}

	@Override
	public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items) {
	}

	@Override
	public void onAdsLoadedFail(String errorString) {
		events.add(errorString);
	}

	@Override
	public void onAdClicked(String redirectUrl) {
		events.add(redirectUrl);
	}
}
