package com.solvito.tiku.chapter.download;

import static com.solvito.Helpers.broadcasts;
import static com.solvito.Helpers.bytes;
import static com.solvito.Helpers.serving;
import static com.solvito.Helpers.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvito.tiku.chapter.util.DataSetHandout;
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
public class DownloadHandoutServiceTest {
	/**
	 * 2048 bytes, shown as "2.00 K".
	 */
	private static final byte[] PDF = bytes(2048, 3);
	private static final byte[] DOC = bytes(5000, 4);

	@Rule
	public MockWebServer server = new MockWebServer();

	@Before
	public void serve() {
		// Any other path, e.g. /gone.pdf, gets a 404.
		server.setDispatcher(serving(Map.of("/h1.pdf", PDF, "/h2.doc", DOC), false));
	}

	@Test
	public void downloadsTheQueueThenStops() throws Exception {
		DownloadInfo first = queue("h1", "/h1.pdf");
		DownloadInfo second = queue("h2", "/h2.doc");
		ServiceController<DownloadHandoutService> service = start("h1", first.getHandoutURL());
		// Waiting on the second item shows the service moved on by itself.
		waitUntil(() -> second.getStatus() == 400);
		assertArrayEquals(PDF, Files.readAllBytes(MediaUtil.createPdfHandoutFile("h1").toPath()));
		// A .pdf address is saved to the pdf file; other addresses go to the file without an
		// extension.
		assertArrayEquals(DOC, Files.readAllBytes(MediaUtil.createHandoutFile("h2").toPath()));
		// h1 broadcasts only 200 and 400, with no 100; the id travels in an extra named videoId.
		assertEquals(List.of(200, 400), broadcasts("handout.service.downloading").stream()
				.filter(i -> "h1".equals(i.getStringExtra("videoId"))).map(i -> i.getIntExtra("status", -1))
				.collect(Collectors.toList()));
		assertEquals(400, first.getStatus());
		assertEquals(100, first.getProgress());
		assertEquals("2.00 K / 2.00 K", first.getProgressText());
		// chapterSize is the written file's length.
		assertEquals(2048, first.getChapterSize());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void failureAndUnlistedHandoutMoveOnAndMissingUrlStartsNothing() throws Exception {
		DownloadInfo broken = queue("h0", "/gone.pdf");
		DownloadInfo second = queue("h2", "/h2.doc");
		start("h0", broken.getHandoutURL());
		waitUntil(() -> second.getStatus() == 400);
		// A failed handout does not stay at 100, and the queue still moves on.
		assertNotEquals(100, broken.getStatus());
		assertArrayEquals(DOC, Files.readAllBytes(MediaUtil.createHandoutFile("h2").toPath()));

		DownloadInfo third = queue("h3", "/h1.pdf");
		start("unlisted", server.url("/h2.doc").toString()); // its finish still starts the next one
		waitUntil(() -> third.getStatus() == 400);

		// Counted before the start, so any request it made would show.
		int requests = server.getRequestCount();
		Intent noUrl = new Intent(RuntimeEnvironment.getApplication(), DownloadHandoutService.class).putExtra("handoutId", "h2");
		DownloadHandoutService idle = Robolectric.buildService(DownloadHandoutService.class, noUrl).create().startCommand(0, 1).get();
		// Without a downloadUrl the service stays at 100 and sends no request.
		assertEquals(100, ((DownloadHandoutService.DownloadBinder) idle.onBind(null)).getDownloadStatus());
		assertEquals(requests, server.getRequestCount());
	}

	private DownloadInfo queue(String handoutId, String path) {
		DownloadInfo info = new DownloadInfo();
		info.setHandoutId(handoutId);
		info.setHandoutURL(server.url(path).toString());
		DataSetHandout.updateDownloadInfo(info);
		return info;
	}

	private static ServiceController<DownloadHandoutService> start(String handoutId, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadHandoutService.class)
				.putExtra("handoutId", handoutId).putExtra("downloadUrl", url);
		return Robolectric.buildService(DownloadHandoutService.class, intent).create().startCommand(0, 1);
	}
}
