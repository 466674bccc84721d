package com.solvito;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class Helpers {
	private Helpers() {
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier done) {
		// Ten seconds of wall time.
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Under Robolectric, callbacks posted to the main looper run only when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives worker threads time to progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Every broadcast this test's application has sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	public static byte[] bytes(int size, long seed) {
		byte[] data = new byte[size];
		// A fixed seed gives the same bytes on every run, so downloads can be compared byte for
		// byte.
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Serves each path's bytes (throttled to 64 KiB a 20 ms when slow) and 404 elsewhere. */
	public static Dispatcher serving(Map<String, byte[]> files, boolean slow) {
		return new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				byte[] body = files.get(request.getPath());
				if (body == null) {
					return new MockResponse().setResponseCode(404);
				}
				MockResponse response = new MockResponse().setBody(new Buffer().write(body));
				// 64 KiB every 20 ms: 1.5 MiB takes 24 chunks, about half a second, which leaves
				// time to pause midway.
				return slow ? response.throttleBody(64 * 1024, 20, TimeUnit.MILLISECONDS) : response;
			}
		};
	}
}
