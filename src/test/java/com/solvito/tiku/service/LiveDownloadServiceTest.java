/*
 * Drives the recording-download service only through broadcasts and checks its results in the
 * download table, in the downloaded files and in the last task-list broadcast. Each test builds a
 * service over a mock HTTP server that serves the recordings, and a table holding rows for r1 and
 * r2. Tasks live in a list shared across service instances, so teardown deletes them before the
 * next test starts.
 */
package com.solvito.tiku.service;

import static com.solvito.Helpers.broadcasts;
import static com.solvito.Helpers.bytes;
import static com.solvito.Helpers.serving;
import static com.solvito.Helpers.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.WTKjianzao.tiku.live.vod.";
	private static final byte[] R1 = bytes(300_000, 5);
	private static final byte[] R2 = bytes(70_000, 6);

	@Rule
	public MockWebServer server = new MockWebServer();

	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseUtil db;
	private ServiceController<LiveDownloadService> service;

	@Before
	public void setUp() {
		// Recordings are fetched from this address followed by the id, so "r1" is fetched from
		// "/vod/r1" on the mock server, which is the key the dispatcher below answers.
		System.setProperty("gensee.vod.url", server.url("/vod/").toString());
		server.setDispatcher(serving(Map.of("/vod/r1", R1, "/vod/r2", R2, "/vod/r3", R2), true));
		db = new DatabaseUtil(app);
		// Only r1 and r2 get rows, with status "0"; r3 is left out so a later download runs
		// without a row to update.
		for (String vodId : List.of("r1", "r2")) {
			ContentValues row = new ContentValues();
			row.put("vodId", vodId);
			row.put("status", "0");
			db.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVE_VOD, null, row);
		}
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	/** The task list outlives a service: each test deletes what it left. */
	@After
	public void deleteTasks() {
		// The ids come from the last list broadcast; if none was sent, an empty delete list goes
		// out.
		ArrayList<String> ids = lastList().stream().map(e -> e.getDownloadId).collect(Collectors.toCollection(ArrayList::new));
		send(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", ids));
		service.destroy();
		db.close();
	}

	@Test
	public void downloadsAddedRecordingsOneAfterAnother() throws Exception {
		send(new Intent(ACTION + "add").putExtra("vodId", "r1"));
		send(new Intent(ACTION + "add").putExtra("vodId", "r2"));
		// r2 was added after r1, so once r2 is finished r1 should already be finished as well.
		waitUntil(() -> status("r2").equals(finish()));
		assertEquals(finish(), status("r1"));
		assertArrayEquals(R1, Files.readAllBytes(new File(db.queryByVodId("r1").localPath).toPath()));
		assertArrayEquals(R2, Files.readAllBytes(new File(db.queryByVodId("r2").localPath).toPath()));
		List<VodDownEntity> list = lastList();
		assertEquals(List.of("r1", "r2"), list.stream().map(e -> e.getDownloadId).collect(Collectors.toList()));
		assertEquals(List.of(100, 100), list.stream().map(e -> e.getnPercent).collect(Collectors.toList()));

		send(new Intent(ACTION + "add").putExtra("vodId", "r3")); // no row in the table for r3
		// With no row for r3, completion can only be seen in the list broadcast at 100 percent.
		waitUntil(() -> lastList().stream().anyMatch(e -> "r3".equals(e.getDownloadId) && e.getnPercent == 100));
	}

	@Test
	public void refusalsStopDeleteAndResume() {
		send(new Intent(ACTION + "add").putExtra("vodId", ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(new Intent(ACTION + "add").putExtra("vodId", "r1"));
		// The second add comes while r1 is still queued or running, so it is refused with the
		// already-queued toast.
		send(new Intent(ACTION + "add").putExtra("vodId", "r1"));
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());

		send(new Intent(ACTION + "stop").putExtra("vodId", "r1"));
		// The table holds the status number as text, here STOP's 6 as "6".
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", status("r1"));
		ArrayList<String> r1 = new ArrayList<>(List.of("r1"));
		send(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", r1));
		assertTrue(lastList().isEmpty());

		send(new Intent(ACTION + "add").putExtra("vodId", "r2"));
		service.destroy(); // r2 is left unfinished
		// The fresh service is expected to take up the unfinished r2 and see it through to FINISH.
		service = Robolectric.buildService(LiveDownloadService.class).create();
		waitUntil(() -> status("r2").equals(finish()));
	}

	/**
	 * Idling the main looper runs the receivers and any callbacks posted to the main thread before
	 * the caller asserts.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String vodId) {
		return db.queryByVodId(vodId).status;
	}

	/**
	 * The number is stored as text, so FINISH's 5 is compared as "5".
	 */
	private static String finish() {
		return VodDownLoadStatus.FINISH.getStatus() + "";
	}

	@SuppressWarnings("unchecked")
	private static List<VodDownEntity> lastList() {
		List<Intent> lists = broadcasts(ACTION + "notifyWTKlist");
		// Only the newest list counts; with no list broadcast yet, the result is an empty list.
		return lists.isEmpty() ? List.of() : (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}
}
