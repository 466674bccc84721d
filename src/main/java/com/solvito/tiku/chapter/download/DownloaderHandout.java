package com.solvito.tiku.chapter.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 讲义下载器: fetches the address over HTTP into the file on a worker thread. Callbacks arrive on
 * the main thread. Status 100 not started, 200 downloading, 300 paused, 400 finished.
 */
public class DownloaderHandout {
	public interface DownloadListener {
		void handleProcess(long start, long end, String handoutId);

		void handleStatus(String handoutId, int statusCode, long chapterSize);

		void handleException(Exception e, int statusCode);

		void handleCancel(String handoutId);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File file;
	private final String url;
	private final String handoutId;
	private DownloadListener listener;
	/**
	 * Volatile because the worker sets 400 while other threads read and set it.
	 */
	private volatile int status = 100;
	/** Each start, pause and cancel begins a new run; a worker whose run is over stops unheard. */
	private final AtomicInteger run = new AtomicInteger();

	public DownloaderHandout(File file, String url, String handoutId) {
		this.file = file;
		this.url = url;
		this.handoutId = handoutId;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public int getStatus() {
		return status;
	}

	public void start() {
		// Take a new run number first, so any older worker sees it and stops at its next read.
		int myRun = run.incrementAndGet();
		status = 200;
		// Posted, so callbacks always arrive on the main thread, after start() returns.
		post(myRun, () -> listener.handleStatus(handoutId, 200, 0));
		new Thread(() -> fetch(myRun), "handout-" + handoutId).start();
	}

	public void pause() {
		// Only a running download pauses. Pausing ends the run, so the worker stops, and a later
		// start() writes the file again from byte zero.
		if (status == 200) {
			int myRun = run.incrementAndGet();
			status = 300;
			post(myRun, () -> listener.handleStatus(handoutId, 300, 0));
		}
	}

	public void cancel() {
		int myRun = run.incrementAndGet();
		status = 100;
		file.delete();
		post(myRun, () -> listener.handleCancel(handoutId));
	}

	private void post(int myRun, Runnable callback) {
		handler.post(() -> {
			// Callbacks of an ended run are dropped, and so is every callback while no listener is
			// set.
			if (run.get() == myRun && listener != null) {
				callback.run();
			}
		});
	}

	private void fetch(int myRun) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any answer outside 2xx, e.g. 404, goes to handleException without opening the
				// file.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				// -1 when the server sends no length; progress then stays at 0 percent.
				long total = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					long done = 0;
					long shown = -1;
					for (int n; (n = in.read(buffer)) != -1; ) {
						// Checked before writing, so a paused or cancelled run writes no more
						// bytes.
						if (run.get() != myRun) {
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						long percent = total > 0 ? done * 100 / total : 0;
						// Post at most once per percent, up to 101 calls for a known length, not
						// once per 8 KiB buffer.
						if (percent != shown) {
							shown = percent;
							// A final copy for the lambda, since done keeps changing.
							long now = done;
							post(myRun, () -> listener.handleProcess(now, total, handoutId));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			// Reached only when the loop ran to its end; this catches a pause or cancel that came
			// after the last read.
			if (run.get() == myRun) {
				status = 400;
				post(myRun, () -> listener.handleStatus(handoutId, 400, file.length()));
			}
		} catch (IOException e) {
			// The status when the error happened, e.g. 200. The callback is dropped if the run has
			// since ended.
			int stoppedIn = status;
			post(myRun, () -> listener.handleException(e, stoppedIn));
		}
	}
}
