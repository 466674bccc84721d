/*
 * Drives the audio service through broadcast actions on Robolectric's shadow media player and
 * checks the state and progress broadcasts it sends back. The clip durations and preparation
 * delays come from registered media info. Time passes only when the main looper is advanced, so
 * tests idle it for set amounts to move playback, to let preparation finish or to reach the end of
 * a clip. The last player created is captured so its position and playing state can be checked
 * directly.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.WTKjianzao.tiku.action.";
	private static final String LOCAL = "/sdcard/audio/lesson.mp3";
	private static final String ONLINE = "http://127.0.0.1/audio/lesson.mp3";
	private static final String SECURE = "https://127.0.0.1/audio/lesson.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new CopyOnWriteArrayList<>();
	private MediaPlayer player;
	private ServiceController<MusicPlayService> service;

	@Before
	public void setUp() {
		// The local clip lasts 60 000 ms and prepares at once; both online clips last 100 000 ms
		// and take 10 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60_000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONLINE), new MediaInfo(100_000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(100_000, 10));
		// A new player is made for each clip, so this field always holds the newest one.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		IntentFilter filter = new IntentFilter();
		for (String action : List.of("PLAY_STATE", "PLAY_UPDATE_PROGRESS")) {
			filter.addAction(ACTION + action);
		}
		// A CopyOnWriteArrayList lets last() and waitUntil read the intents while new ones are
		// still being added.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@Test
	public void playsPausesResumesCompletesAndStops() throws Exception {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", LOCAL));
		Intent started = last("PLAY_STATE");
		// playState 1 is the value expected right after playback starts, and the duration is the
		// 60 000 ms registered for LOCAL.
		assertEquals(1, started.getIntExtra("playState", 0));
		assertEquals(60_000, started.getIntExtra("playduration", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int count = heard.size();
		// Five seconds of looper time move the position to about 5 000 ms; only a progress
		// broadcast heard after count proves that it was reported.
		Helpers.waitUntil(() -> heard.size() > count && last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", 0) >= 5_000);

		send(new Intent(ACTION + "PAUSE"));
		int pausedAt = player.getCurrentPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Another five seconds pass while paused, and the position must stay the same.
		assertEquals(pausedAt, player.getCurrentPosition());
		// newmedia set to false resumes the current clip rather than loading a new one.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());

		// A full minute goes past the end of the 60 000 ms clip, so state 4, sent on completion,
		// is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

		// The progress thread is taken before the stop so the test can still check that it ends
		// after destroy.
		Thread progress = ReflectionHelpers.getField(service.get(), "workThread");
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		progress.join(3_000);
		assertFalse(progress.isAlive());
	}

	@Test
	public void seekLimitsAndEmptyPath() {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", LOCAL));
		send(new Intent(ACTION + "PAUSE"));
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 50_000));
		assertEquals(50_000, player.getCurrentPosition());
		assertTrue(player.isPlaying()); // a seek resumes a pause
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 70_000));
		// 70 000 ms is beyond the 60 000 ms duration, so the seek is refused and the position
		// stays put.
		assertEquals(50_000, player.getCurrentPosition());

		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", ONLINE));
		// The 10 ms idle covers ONLINE's preparation delay, and only after it is the duration
		// broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(100_000, last("PLAY_STATE").getIntExtra("playduration", 0));
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// Forty percent of 100 000 ms is 40 000 ms, so the 45 000 ms seek below falls past the
		// buffered part and the 35 000 ms one within it.
		buffering.onBufferingUpdate(player, 40);
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 45_000));
		assertTrue(player.getCurrentPosition() < 45_000);
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 35_000));
		assertEquals(35_000, player.getCurrentPosition());

		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", SECURE));
		assertFalse(player.isPlaying()); // prepared off the main thread
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(player.isPlaying());

		int states = heard.size();
		// An empty path stops playback and sends no state broadcast, so the count of heard intents
		// stays unchanged.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", ""));
		assertFalse(player.isPlaying());
		assertEquals(states, heard.size());
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : heard) {
			if ((ACTION + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
