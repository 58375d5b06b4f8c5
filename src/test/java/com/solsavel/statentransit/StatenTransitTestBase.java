package com.solsavel.statentransit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.FeedStub;

/** Starts the feed stand-in once and points the app's feed setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StatenTransitTestBase {
	private static HttpServer feed;

	@Before
	public void pointFeedAtStub() throws Exception {
		if (feed == null) {
			feed = FeedStub.start(0);
		}
		System.setProperty("statentransit.feed", "http://localhost:" + feed.getAddress().getPort() + "/service/publicXMLFeed");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the activity started last, application-wide. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
