/*
 * Stand-in for the live-class platform SDK's recording downloader (the SDK is served by no registry
 * and its servers can't be had). Its task list lasts as long as the process, so a new instance
 * finds the unfinished ones. A recording's address is the setting gensee.vod.url (a system
 * property) followed by its id; one recording at a time is fetched over HTTP into a local file on
 * a worker thread, and the listener hears on the main thread, from which this class is called.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VodDownLoader {
	public interface OnDownloadListener {
		void onDLPrepare(String downloadId);

		void onDLStart(String downloadId);

		void onDLPosition(String downloadId, int percent);

		void onDLFinish(String downloadId, String localPath);

		void onDLStop(String downloadId);

		void onDLError(String downloadId, int errCode);
	}

	private static final List<VodDownLoadEntity> TASKS = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File dir;
	private OnDownloadListener listener;
	private boolean autoDownloadNext;
	private final Deque<VodDownLoadEntity> queue = new ArrayDeque<>();
	private VodDownLoadEntity running;
	/** Each task taken up, stopped or released begins a new run; a worker whose run is over stops unheard. */
	private final AtomicInteger run = new AtomicInteger();

	private VodDownLoader(File dir, OnDownloadListener listener) {
		this.dir = dir;
		this.listener = listener;
	}

	/** dir: where recordings go; null for the app's external files. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(dir != null ? new File(dir) : context.getExternalFilesDir("vod"), listener);
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(TASKS);
	}

	/** 0 accepted, 1 already queued, 3 storage unusable, 5 empty id, 6 no address. */
	public int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		if (System.getProperty("gensee.vod.url", "http://127.0.0.1:8080/vod/").isEmpty()) {
			return 6;
		}
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			return 3;
		}
		VodDownLoadEntity task = find(id);
		if (task != null && (task == running || queue.contains(task))) {
			return 1;
		}
		if (task == null) {
			task = new VodDownLoadEntity(id, new File(dir, id + ".mp4"));
			TASKS.add(task);
		}
		task.status = VodDownLoadStatus.WAIT.getStatus();
		queue.add(task);
		if (running == null) {
			next();
		}
		return 0;
	}

	public void stop(String id) {
		VodDownLoadEntity task = find(id);
		if (task == null || task != running && !queue.remove(task)) {
			return;
		}
		task.status = VodDownLoadStatus.STOP.getStatus();
		listener.onDLStop(id);
		if (task == running) {
			endRunning();
		}
	}

	public void delete(List<String> ids) {
		boolean wasRunning = false;
		for (String id : ids) {
			VodDownLoadEntity task = find(id);
			if (task != null) {
				wasRunning |= task == running;
				queue.remove(task);
				TASKS.remove(task);
				task.file.delete();
			}
		}
		if (wasRunning) {
			endRunning();
		}
	}

	public void release() {
		run.incrementAndGet();
		running = null;
		queue.clear();
		listener = null;
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity task : TASKS) {
			if (task.downLoadId.equals(id)) {
				return task;
			}
		}
		return null;
	}

	private void next() {
		VodDownLoadEntity task = running = queue.poll();
		if (task == null) {
			return;
		}
		int myRun = run.incrementAndGet();
		task.status = VodDownLoadStatus.BEGIN.getStatus();
		task.percent = 0;
		listener.onDLPrepare(task.downLoadId);
		new Thread(() -> fetch(task, myRun), "vod-download-" + task.downLoadId).start();
	}

	private void endRunning() {
		run.incrementAndGet();
		running = null;
		if (autoDownloadNext) {
			next();
		}
	}

	private void onMain(int myRun, Runnable step) {
		handler.post(() -> {
			if (run.get() == myRun) {
				step.run();
			}
		});
	}

	private void end(int myRun, VodDownLoadEntity task, VodDownLoadStatus status, Runnable callback) {
		onMain(myRun, () -> {
			task.status = status.getStatus();
			callback.run();
			endRunning();
		});
	}

	private void fetch(VodDownLoadEntity task, int myRun) {
		String id = task.downLoadId;
		try {
			URL url = new URL(System.getProperty("gensee.vod.url", "http://127.0.0.1:8080/vod/") + id);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					end(myRun, task, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, code));
					return;
				}
				long total = connection.getContentLengthLong();
				onMain(myRun, () -> {
					task.status = VodDownLoadStatus.START.getStatus();
					task.length = total;
					listener.onDLStart(id);
				});
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(task.file)) {
					byte[] buffer = new byte[8192];
					long done = 0;
					int shown = 0;
					for (int n; (n = in.read(buffer)) != -1; ) {
						if (run.get() != myRun) {
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						int percent = total > 0 ? (int) (done * 100 / total) : 0;
						if (percent != shown) {
							shown = percent;
							onMain(myRun, () -> {
								task.percent = percent;
								listener.onDLPosition(id, percent);
							});
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			end(myRun, task, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, task.file.getAbsolutePath()));
		} catch (IOException e) {
			end(myRun, task, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, -1));
		}
	}
}
