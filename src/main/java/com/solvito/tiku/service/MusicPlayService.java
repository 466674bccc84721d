/*
 * Plays one audio track at a time in the background with a MediaPlayer; it is controlled by
 * broadcasts and reports back by broadcasts. The receiver sets the current path and an optional
 * start offset, then calls play, which either resumes a paused track or loads a new one, preparing
 * remote URLs asynchronously and local files synchronously. A worker thread broadcasts the
 * playback position every second while audio is playing and otherwise waits on its own monitor;
 * play, seekTo, onPrepared and onDestroy wake it with notify. isPause, needUpdate and isLooper are
 * shared between the receiver, the player callbacks and that thread.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 说明：       音频播放后台服务
 *
 */
public class MusicPlayService extends Service {

    /**
     * Created in onCreate and released in onDestroy; it is reused for every track through reset
     * and setDataSource.
     */
    private MediaPlayer player;
    /**
     * 网络音频缓冲进度
     */
    private int currentPrecent = 0;

    /**
     * Keeps the worker's outer loop running; only onDestroy clears it.
     */
    private boolean isLooper;

    private Thread workThread;

    /**
     * Permits progress broadcasts; PLAY_STOP_SERVICE and onDestroy clear it, after which the
     * worker only waits.
     */
    private boolean needUpdate;
    /**
     * Set by pause() only when a track was playing. It lets a PLAY with newmedia false resume
     * playback instead of reloading, and lets seekTo restart playback.
     */
    private boolean isPause;

    /**
     * Empty until a PLAY with newmedia sets it; play returns early while it is empty.
     */
    private String currentPath = "";
    private int totalDuration = 0;

    /**
     * When the "fromanaly" extra sets this, the track starts at startMills and its length comes
     * from the intent's "playduration" rather than from the player.
     */
    private boolean isFromAnaly = false;
    private int startMills = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // The end of a track is reported as playState 4.
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent intent = new Intent("com.solvito.WTKjianzao.tiku.action.PLAY_STATE");
                intent.putExtra("playState", 4);
                sendBroadcast(intent);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Returning false leaves the error unhandled, so MediaPlayer then calls the completion
            // listener, which reports playState 4.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            // For fromanaly tracks this seeks to startMills and keeps the duration from the
            // intent; otherwise it reads the duration from the player and sends it as
            // "playduration" with playState 1. KaoBaPlayManager.pause() is called before start,
            // and the worker is then woken to send progress.
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isFromAnaly) {
                    player.seekTo(startMills);
                } else {
                    totalDuration = player.getDuration();
                }
                KaoBaPlayManager.pause();
                player.start();
                // workThread is the same object the worker locks with synchronized(this), so this
                // notify reaches its wait.
                synchronized (workThread) {
                    try {
                        //播放时恢复线程，给进度条刷新对象
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent("com.solvito.WTKjianzao.tiku.action.PLAY_STATE");
                intent.putExtra("playState", 1);
                if (!isFromAnaly) {
                    intent.putExtra("playduration", totalDuration);
                }
                sendBroadcast(intent);
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            // The buffered percent, 0 to 100, is kept for seekTo and broadcast as
            // secondaryProgress.
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                currentPrecent = percent;
                Intent intent = new Intent("com.solvito.WTKjianzao.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }
        });

        needUpdate = true;
        isLooper = true;

        workThread = new Thread() {
            @Override
            public void run() {
                // The inner loop sends getCurrentPosition in milliseconds once per second while
                // needUpdate holds and the player is playing. When either condition fails, the
                // outer loop drops into the wait below until notified.
                while (isLooper) {
                    while (needUpdate && player.isPlaying()) {
                        //刷新播放进度时间轴
                        Intent intent = new Intent("com.solvito.WTKjianzao.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress", player.getCurrentPosition());
                        sendBroadcast(intent);
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (this) {
                        try {
                            //播放暂停播放刷新进程阻塞
                            // Checked under the lock, so a notify sent before this wait is not lost.
                            if (isLooper && !(needUpdate && player.isPlaying())) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Started once per service instance; it exits only after onDestroy clears isLooper and
        // wakes it.
        workThread.start();

        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.WTKjianzao.tiku.action.PAUSE");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.STOP");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.PLAY");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.SEEKTO");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.WTKjianzao.tiku.action.ACTIVITY_STOP");
        // From API 33 the receiver is not exported; before that, senders must hold the custom
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
        }
    }

    /**
     * Resumes the current track only when isPause is set and newMedia is false; every other case
     * resets the player and reloads currentPath. As a result, play(false) after stop restarts the
     * track from the beginning. A path is treated as remote when it contains "http:" or "https:".
     */
    public void play(boolean newMedia) {
        if (isPause && !newMedia) {
            player.start();
        } else {
            try {
                player.reset();
                // With an empty path the player is left reset, and the method returns before
                // isPause is cleared or the worker is woken.
                if (currentPath.equals("")) return;
                currentPrecent = 0;
                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                //是否在线播放
                if (currentPath.contains("http:") || currentPath.contains("https:")) {
                    player.prepareAsync();
                } else {
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A source that can't be loaded is reported like a player error, as playState 4.
                Intent intent = new Intent("com.solvito.WTKjianzao.tiku.action.PLAY_STATE");
                intent.putExtra("playState", 4);
                sendBroadcast(intent);
            }
        }
        // For a remote source the player is not playing yet, so the worker goes back to waiting;
        // progress broadcasts then start from onPrepared's notify.
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A pause while stopped or still preparing does nothing and leaves isPause false.
     */
    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            isPause = true;
        }
    }

    /**
     * Clearing isPause makes the next PLAY without newmedia reload the file rather than call start
     * on a stopped player.
     */
    public void stop() {
        player.stop();
        isPause = false;
    }

    /**
     * 功能：      设置音频播放进度
     *
     * @param time 设置时间
     */
    public void seekTo(int time) {
        // A seek is accepted only if it falls inside the duration and inside the buffered share of
        // it. For example, totalDuration 60000 ms with 50 percent buffered gives a limit of 30000,
        // so 20000 is seeked to and 40000 is ignored. For a fromanaly track with startMills 10000,
        // the duration becomes 70000 and the limit 35000.
        int duration = totalDuration;
        int durtime = duration * currentPrecent / 100;
        if (isFromAnaly) {
            duration += startMills;
            durtime = duration * currentPrecent / 100;
        }

        // A path without "http" is treated as local and fully available, so only the duration
        // bound applies.
        if (!currentPath.contains("http")) {// 离线播放
            durtime = duration;
        }
        if (time >= 0 && time < duration && time < durtime) {
            player.seekTo(time);
            //时间拉动
            if (isPause) {
                player.start();
                isPause = false;
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The flags are cleared before the notify so the woken worker leaves both loops instead of
     * waiting again; the player is released after that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player.release();
        unregisterReceiver(receiver);
    }


    private InnerReceiver receiver;

    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if ("com.solvito.WTKjianzao.tiku.action.PLAY".equals(action)) {//播放
                // "newmedia" defaults to true, so a PLAY without it loads "newmediapath" as a new
                // track. A PLAY with newmedia false keeps the previous path, duration and start
                // offset.
                boolean newMedia = intent.getBooleanExtra("newmedia", true);
                if (newMedia) {
                    player.reset();
                }
                if (newMedia) {
                    currentPath = intent.getStringExtra("newmediapath");
                    // The flag is read again for every new track, so a normal track that follows a
                    // fromanaly one takes its duration from the player again.
                    isFromAnaly = intent.getBooleanExtra("fromanaly",false);
                    if (isFromAnaly) {
                        currentPath = intent.getStringExtra("newmediapath");
                        totalDuration = intent.getIntExtra("playduration",0);
                        startMills = intent.getIntExtra("playstartmills",0);
                    }
                }
                play(newMedia);
            } else if ("com.solvito.WTKjianzao.tiku.action.PAUSE".equals(action)) {//暂停
                pause();
            } else if ("com.solvito.WTKjianzao.tiku.action.STOP".equals(action)) {//停⽌
                stop();
            } else if ("com.solvito.WTKjianzao.tiku.action.SEEKTO".equals(action)) {//进度设置
                // Position in milliseconds, defaulting to 0.
                int time = intent.getIntExtra("currentProgress", 0);
                seekTo(time);
            } else if ("com.solvito.WTKjianzao.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
                // Stops progress broadcasts at once; stopSelf then leads to onDestroy, which ends
                // the worker and releases the player.
                needUpdate = false;
                stopSelf();
            }
        }
    }
}
