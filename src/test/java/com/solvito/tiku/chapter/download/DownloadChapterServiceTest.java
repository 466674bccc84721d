package com.solvito.tiku.chapter.download;

import static com.solvito.Helpers.broadcasts;
import static com.solvito.Helpers.bytes;
import static com.solvito.Helpers.serving;
import static com.solvito.Helpers.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.chapter.util.DataSetVadio;
import com.solvito.tiku.chapter.util.MediaUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadChapterServiceTest {
	/**
	 * 1,572,864 bytes is exactly 1.5 MiB, so the text reads "1.50 M / 1.50 M".
	 */
	private static final byte[] V1 = bytes(1_572_864, 1);
	/**
	 * 40,000 bytes.
	 */
	private static final byte[] V2 = bytes(40_000, 2);

	@Rule
	public MockWebServer server = new MockWebServer();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void pointAtServer() {
		// Set before any service starts; video downloads are fetched under this server's /video/
		// path.
		System.setProperty("cc.video.url", server.url("/video/").toString());
		server.setDispatcher(serving(Map.of("/video/v1", V1, "/video/v2", V2), false));
	}

	@Test
	public void downloadsTheQueueThenStops() throws Exception {
		DownloadInfo first = queue("v1");
		DownloadInfo second = queue("v2");
		ServiceController<DownloadChapterService> service = start("v1");
		// Status changes on the same DownloadInfo object that was queued.
		waitUntil(() -> first.getStatus() == 400);
		assertArrayEquals(V1, Files.readAllBytes(MediaUtil.createVadioFile("v1").toPath()));
		// Each status is broadcast once, in order: 100, 200, then 400.
		assertEquals(List.of(100, 200, 400), statuses("v1"));
		assertEquals(100, first.getProgress());
		assertEquals("1.50 M / 1.50 M", first.getProgressText());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 holds the download's notification.
		assertNotNull(shadowOf(notifications).getNotification(1));

		// On finishing, the service starts itself for the next listed item; the test hands that
		// Intent back in.
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals("v2", next.getStringExtra("videoId"));
		// Start id 2 for the second command.
		service.withIntent(next).startCommand(0, 2);
		waitUntil(() -> second.getStatus() == 400);
		assertArrayEquals(V2, Files.readAllBytes(MediaUtil.createVadioFile("v2").toPath()));
		// With the queue done, the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// onCreate reloads from the saved file, so the list holds new objects with the saved
		// values.
		app.onCreate(); // the app's next start reads the saved list back
		assertNotSame(first, DataSetVadio.getDownloadInfo("v1"));
		assertEquals("1.50 M / 1.50 M", DataSetVadio.getDownloadInfo("v1").getProgressText());
		assertEquals(400, DataSetVadio.getDownloadStateById("v2"));
	}

	@Test
	public void priorityErrorAndPauseBranches() throws Exception {
		DownloadInfo first = queue("v1");
		queue("missing");
		// The priority item is started next, ahead of "missing", though it was queued after it.
		ExamApplication.setVadioPriorityDownload(queue("v2"));
		start("v1");
		waitUntil(() -> first.getStatus() == 400);
		assertEquals("v2", shadowOf(app).getNextStartedService().getStringExtra("videoId"));

		DownloadChapterService.DownloadBinder binder = binder(start("missing"));
		// The server answers 404 for "missing"; the failure comes as a broadcast carrying
		// errorCode 101.
		waitUntil(() -> broadcasts("chapter.service.downloading").stream().anyMatch(i -> i.hasExtra("errorCode")));
		Intent error = broadcasts("chapter.service.downloading").stream().filter(i -> i.hasExtra("errorCode")).findFirst().get();
		assertEquals(101, error.getIntExtra("errorCode", 0));
		assertEquals("missing", error.getStringExtra("videoId"));
		// After the failure the binder reports 100, not started.
		assertEquals(100, binder.getDownloadStatus());

		// Throttled now, so a pause can land in the middle of the download.
		server.setDispatcher(serving(Map.of("/video/v1", V1), true));
		// Reset so v1 counts as not started again.
		first.setStatus(100);
		first.setCreateTime(System.currentTimeMillis());
		DownloadChapterService.DownloadBinder slow = binder(start("v1"));
		waitUntil(() -> slow.getProgress() > 0);
		slow.pause();
		waitUntil(() -> first.getStatus() == 300);
		// download() resumes, and the finished file must still equal V1 whole.
		slow.download();
		waitUntil(() -> first.getStatus() == 400);
		assertArrayEquals(V1, Files.readAllBytes(MediaUtil.createVadioFile("v1").toPath()));

		server.setDispatcher(serving(Map.of("/video/unlisted", V1), true));
		DownloadChapterService.DownloadBinder unlisted = binder(start("unlisted")); // no record in the list
		waitUntil(() -> unlisted.getProgress() > 0);
		unlisted.pause();
		// With no record in the list, status can only be read from the binder.
		waitUntil(() -> unlisted.getDownloadStatus() == 300);
		unlisted.download();
		waitUntil(() -> statuses("unlisted").contains(400));
		assertArrayEquals(V1, Files.readAllBytes(MediaUtil.createVadioFile("unlisted").toPath()));
	}

	private static DownloadInfo queue(String videoId) {
		DownloadInfo info = new DownloadInfo();
		info.setVideoId(videoId);
		DataSetVadio.updateDownloadInfo(info);
		return info;
	}

	private ServiceController<DownloadChapterService> start(String videoId) {
		Intent intent = new Intent(app, DownloadChapterService.class).putExtra("videoId", videoId);
		return Robolectric.buildService(DownloadChapterService.class, intent).create().startCommand(0, 1);
	}

	private static DownloadChapterService.DownloadBinder binder(ServiceController<DownloadChapterService> service) {
		return (DownloadChapterService.DownloadBinder) service.get().onBind(null);
	}

	private static List<Integer> statuses(String videoId) {
		return broadcasts("chapter.service.downloading").stream().filter(i -> videoId.equals(i.getStringExtra("videoId")))
				.map(i -> i.getIntExtra("status", -1)).collect(Collectors.toList());
	}
}
