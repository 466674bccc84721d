package com.solvito.newer.tiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.solvito.tiku.chapter.download.DownloadChapterService;
import com.solvito.tiku.chapter.download.DownloadHandoutService;
import com.solvito.tiku.chapter.download.DownloadInfo;
import com.solvito.tiku.chapter.util.DataSetHandout;
import com.solvito.tiku.chapter.util.DataSetVadio;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (mvn -q test -Dtest=AppStart): Robolectric, the app's host here, builds the
 * manifest's Application and each of the four services from an Intent it accepts, then prints
 * the broadcasts that came back. The two downloads are first queued, as the app's screens do. The settings in the README point the services at a server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		DownloadInfo video = new DownloadInfo(); // queued as the app's screens queue them
		video.setVideoId("video1");
		DataSetVadio.updateDownloadInfo(video);
		DownloadInfo handout = new DownloadInfo();
		handout.setHandoutId("handout1");
		DataSetHandout.updateDownloadInfo(handout);
		// Services take the item's id from the extra, so video1 and handout1 have to be listed
		// first.
		start(DownloadChapterService.class, new Intent().putExtra("videoId", "video1"));
		start(DownloadHandoutService.class, new Intent().putExtra("handoutId", "handout1")
				.putExtra("downloadUrl", System.getProperty("downloadUrl", "http://127.0.0.1:8080/handout1.pdf")));
		start(LiveDownloadService.class, new Intent());
		start(MusicPlayService.class, new Intent());
		// Sent after every service has been created and started.
		app.sendBroadcast(new Intent("com.solvito.WTKjianzao.tiku.live.vod.notifylist.service"));
		// Twenty rounds of 100 ms, about two seconds: real time for worker threads, and looper
		// time for posted callbacks.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
		}
		// The queued objects themselves are read back, since the services update the listed items
		// in place.
		System.out.println("video1: status " + video.getStatus() + ", " + video.getProgressText());
		System.out.println("handout1: status " + handout.getStatus() + ", " + handout.getChapterSize() + " bytes");
	}

	private static void start(Class<? extends Service> service, Intent intent) {
		// create() and then startCommand with flags 0 and start id 1, the order the system uses.
		Robolectric.buildService(service, intent.setClass(RuntimeEnvironment.getApplication(), service)).create().startCommand(0, 1);
		System.out.println("started: " + service.getName());
	}
}
