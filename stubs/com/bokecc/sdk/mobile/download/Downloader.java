/*
 * Stand-in for the video cloud SDK's Downloader (the SDK is served by no registry and its cloud
 * can't be had). The video's address is the setting cc.video.url (a system property) followed by
 * the videoId; the bytes are fetched over HTTP into the file on a worker thread and the listener
 * hears on the main thread. Status 100 not started, 200 downloading, 300 paused, 400 finished.
 * The user id, key and verification code are kept but nothing checks them.
 */
package com.bokecc.sdk.mobile.download;

import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.exception.HuodeException.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class Downloader {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File file;
	private final String videoId;
	private DownloadListener listener;
	private volatile int status = 100;
	private final AtomicInteger run = new AtomicInteger();

	public Downloader(File file, String videoId, String userId, String apiKey, String verificationCode) {
		this.file = file;
		this.videoId = videoId;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public int getStatus() {
		return status;
	}

	/** Downloads from the first byte. */
	public void start() {
		begin(false);
	}

	/** Goes on from the bytes that the file already holds. */
	public void resume() {
		begin(true);
	}

	public void pause() {
		if (status == 200) {
			setStatus(run.incrementAndGet(), 300);
		}
	}

	public void cancel() {
		int myRun = run.incrementAndGet();
		status = 100;
		post(myRun, () -> listener.handleCancel(videoId));
	}

	private void begin(boolean append) {
		int myRun = run.incrementAndGet();
		setStatus(myRun, 200);
		new Thread(() -> fetch(myRun, append), "cc-download-" + videoId).start();
	}

	private void setStatus(int myRun, int newStatus) {
		status = newStatus;
		post(myRun, () -> listener.handleStatus(videoId, newStatus));
	}

	private void post(int myRun, Runnable callback) {
		handler.post(() -> {
			if (run.get() == myRun && listener != null) {
				callback.run();
			}
		});
	}

	private void fetch(int myRun, boolean append) {
		long from = append ? file.length() : 0;
		try {
			URL url = new URL(System.getProperty("cc.video.url", "http://127.0.0.1:8080/video/") + videoId);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (from > 0) {
				connection.setRequestProperty("Range", "bytes=" + from + "-");
			}
			try {
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					throw new HuodeException(ErrorCode.INVALID_REQUEST, "HTTP " + code + " for " + url);
				}
				if (code != HttpURLConnection.HTTP_PARTIAL) {
					from = 0; // the server sent the whole video
				}
				long total = from + connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, from > 0)) {
					byte[] buffer = new byte[8192];
					long done = from;
					long shown = -1;
					for (int n; (n = in.read(buffer)) != -1; ) {
						if (run.get() != myRun) {
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						if (done * 100 / total != shown) {
							shown = done * 100 / total;
							long now = done;
							post(myRun, () -> listener.handleProcess(now, total, videoId));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			if (run.get() == myRun) {
				setStatus(myRun, 400);
			}
		} catch (IOException e) {
			fail(myRun, new HuodeException(ErrorCode.NETWORK_ERROR, e.toString()));
		} catch (HuodeException e) {
			fail(myRun, e);
		}
	}

	private void fail(int myRun, HuodeException e) {
		int stoppedIn = status;
		post(myRun, () -> listener.handleException(e, stoppedIn));
	}
}
