package com.fenvinor.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test against the stand-in ad server on the port of appdavis_server_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected AdServerStub stub;

	/** Starts the stub on stubs/ads.txt, or on the given inventory lines. */
	protected AdServerStub startStub(String... inventory) throws Exception {
		File file = new File("stubs/ads.txt");
		if (inventory.length > 0) {
			file = File.createTempFile("ads", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), List.of(inventory));
		}
		stub = new AdServerStub(Uri.parse(app.getString(R.string.appdavis_server_url)).getPort(), file);
		stub.start();
		return stub;
	}

	@After
	public void stopStub() {
		if (stub != null) {
			stub.stop();
		}
	}

	protected void initSdk() {
		AppDavis.init(app, "test-media");
		waitUntil(() -> AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone);
	}

	/** The stub's requests whose path starts with the given one. */
	protected List<String> requests(String path) {
		List<String> found = new ArrayList<>();
		for (String request : stub.requests()) {
			if (request.startsWith(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
