/*
 * Downloads handouts one at a time with DownloaderHandout, started by an intent carrying handoutId
 * and downloadUrl and controlled by bound clients through DownloadBinder. The listener keeps
 * progress and progressText, copies them with each status into the DownloadInfo record in
 * DataSetHandout and broadcasts the change. On completion (400), or on an exception, it starts the
 * next queued handout inside the same service instance, and it stops the service when the queue
 * yields nothing. The fields handoutId, downloader, progress, progressText and stop are shared by
 * the binder, listener and lifecycle methods, and resetDownloadService clears them.
 */
package com.solvito.tiku.chapter.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.chapter.util.DataSetHandout;
import com.solvito.tiku.chapter.util.MediaUtil;
import com.solvito.tiku.chapter.util.ParamsUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.util.List;

public class DownloadHandoutService extends Service {
    private final String TAG = "com.solvito.tiku.chapter.download.DownloadHandoutService";
	private File file;
	private DownloaderHandout downloader;

	private String handoutId;
	private String downloadUrl;
	private String CourseName;

	private int progress;
	/**
	 * True whenever no download is tracked; handleProcess ignores callbacks while it is set, and
	 * it is cleared just before each downloader.start().
	 */
	private boolean stop = true;
	private String progressText;
	private DownloadBinder binder = new DownloadBinder();

	public class DownloadBinder extends Binder {
		public String getDownloadUrl() {
			return downloadUrl;
		}

		public String getHandoutId() {
			return handoutId;
		}

		public int getProgress() {
			return progress;
		}

		public String getProgressText() {
			return progressText;
		}

		public boolean isStop() {
			return stop;
		}

		/*** 暂停下载 ***/
		public void pause() {
            if(downloader == null){
                return;
            }
            downloader.pause();
        }

		/*** 开始下载 ***/
		public void download() {
            if(downloader == null){
                return;
            }
			// Calls start whatever the current status, including after a pause; there is no
			// separate resume branch.
			downloader.start();
        }
		
		/*** 取消下载 ***/
		public void cancel() {
			if (downloader == null) {
				return;
			}
			downloader.cancel();
		}

		/*** 获取下载器状态 ***/
		public int getDownloadStatus() {
            if(downloader == null){
                // Returns 100 when no downloader exists, so callers cannot tell an idle service
                // from a download that has not started yet.
                return 100;
            }
            return downloader.getStatus();
        }
		
		/*** 重置 ***/
		public void resetDowloadService() {
			// stopSelf only requests the stop, so the fields are cleared right away; handoutId and
			// downloadUrl remain, but downloader is null for any later start intent.
			stopSelf();
			resetDownloadService();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Keeps handoutId, downloadUrl and file, which the listener and the next start still read.
	 */
	public void resetDownloadService() {
		progress = 0;
		progressText = null;
		downloader = null;
		stop = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
		if (intent == null) {
            Log.i(TAG,"intent is null.");
			return Service.START_STICKY;
		}

        // An existing downloader means a download is in progress, and the new intent is dropped
        // rather than queued.
        if (downloader != null) {
            Log.i(TAG,"downloader exists.");
            return Service.START_STICKY;
        }

		if(binder.getDownloadStatus() == 200){
            Log.i(TAG,"downloader Downloading.");
            return Service.START_STICKY;
        }
        
        handoutId = intent.getStringExtra("handoutId");// 获取传入的讲义id
        downloadUrl = intent.getStringExtra("downloadUrl");// 获取传入的下载地址
        // Both extras are required; if either is missing, the service stays idle with no
        // downloader.
        if (handoutId == null) {
            Log.i(TAG,"handoutId is null");
            return Service.START_STICKY;
        }


        if (downloadUrl == null) {
            Log.i(TAG,"downloadUrl is null");
            return Service.START_STICKY;
        }

        // Any URL ending in "pdf" gets the file from createPdfHandoutFile; every other URL uses
        // createHandoutFile.
        if (downloadUrl.endsWith("pdf")) {
            file = MediaUtil.createPdfHandoutFile(handoutId);
        } else {
            file = MediaUtil.createHandoutFile(handoutId);
        }
        if (file == null) {
            Log.i(TAG,"File is null");
            return Service.START_STICKY;
        }
		Log.v("DownloadHandoutService", "file.path = "+file.getAbsolutePath()+" ,downloadUrl = "+downloadUrl);
		downloader = new DownloaderHandout(file, downloadUrl,handoutId);
		downloader.setDownloadListener(downloadListener);
		// stop is cleared before start so that the first progress callbacks are not dropped.
		stop = false;
		downloader.start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Progress is only stored here, never broadcast; each status change persists it through
	 * updateDownloadInfoByStatus.
	 */
	private DownloaderHandout.DownloadListener downloadListener = new DownloaderHandout.DownloadListener() {
        @Override
        public void handleProcess(long start, long end, String thehandoutId) {
            if(stop){
                return;
            }
            // The percentage is truncated: start 51,200 of end 204,800 gives 25, with the text
            // built from byteToKb. A value above 100 still lands in progress but leaves the
            // previous progressText.
            progress = (int) ((double) start / end * 100);
            if(progress <= 100){
				progressText = ParamsUtil.byteToKb(start).concat(" K / ")
						.concat(ParamsUtil.byteToKb(end).concat(" K"));
            }
			Log.v("handleProcess", "start = " + start + ",end = " + end + ",progress = " + progress + ",progressText = " + progressText);
        }

		@Override
		public void handleStatus(String thehandoutId, int statusCode,
				long chapterSize) {
			final Intent intent = new Intent("handout.service.downloading");
			intent.putExtra("status", statusCode);
			intent.putExtra("videoId", thehandoutId);
			Log.v("DownloadHandoutService", "handleStatus--- status= " + statusCode);
			updateDownloadInfoByStatus(statusCode);
			// 200 broadcasts the status, 400 saves the size and starts the next handout, and 300
			// only logs. Every code is persisted first and ends with the list-refresh broadcast.
			switch (statusCode) {
			case 200:
                sendBroadcast(intent);
                Log.i(TAG,"download");
				break;
			case 400:
				DownloadInfo downloadInfo = DataSetHandout
						.getDownloadInfo(thehandoutId);
				// The size is saved at once, whatever the activity state, when the handout still has
				// a DownloadInfo record.
				if (downloadInfo != null) {
					downloadInfo.setChapterSize(chapterSize);
					DataSetHandout.saveData();
				}

                sendBroadcast(new Intent("handout.service.downloaded"));
                sendBroadcast(intent);
                // Runs after the completion broadcasts, so receivers get them while handoutId
                // still names the finished handout.
                StartNextTask();
                Log.i(TAG,"download finished.");
              
				break;
                case 300:
                    Log.i(TAG,"pause");
                    break;
			}
			sendBroadcast(new Intent("com.solvito.WTKjianzao.tiku.chapter.folder.notifyKJlist"));
		}

		@Override
		public void handleException(Exception e, int statusCode) {
			// Broadcasts the status with no handout id extra, persists it for the current
			// handoutId, and then moves on to the next queued handout rather than stopping.
			Log.i("DownloadHandoutService",e.toString()+" : "+handoutId);
			Intent intentDownService = new Intent(
					"handout.service.downloading");
			intentDownService.putExtra("status", statusCode);

			sendBroadcast(intentDownService);

			updateDownloadInfoByStatus(statusCode);
			
			StartNextTask();
		}

		@Override
		public void handleCancel(String thehandoutId) {
			Log.i(TAG,"cancle download, videoId: "+thehandoutId);      
		}
		
	};

    /**
     * Writes the status, any positive progress and any non-null text onto the current handout's
     * record; it returns when DataSetHandout has no record. It saves to storage only when the
     * activity flag is false, even for 400, which handleStatus saves separately.
     */
    protected void updateDownloadInfoByStatus(int status) {
        DownloadInfo downloadInfo = DataSetHandout.getDownloadInfo(handoutId);
        if(downloadInfo == null){
            return;
        }
        downloadInfo.setStatus(status);
        if(progress > 0){
            downloadInfo.setProgress(progress);
        }
        if(progressText != null){
            downloadInfo.setProgressText(progressText);
        }
        DataSetHandout.updateDownloadInfo(downloadInfo);
        if (!ExamApplication.bActivityIsAction) {
            DataSetHandout.saveData();
        }
        Intent intent = new Intent("chapter.chapter.start");
        // Flag 1 tells receivers that the change came from the handout service.
        intent.putExtra("flag", 1);
        sendBroadcast(intent);
    }

    /**
     * Builds the next downloader directly in this instance instead of going through startService.
     * If no item is found the service stops; if the file cannot be made, state stays reset and no
     * download runs.
     */
    protected void StartNextTask() {
        DownloadInfo downloadInfo = getNextDownloadId();
        if (downloadInfo == null) {
            Log.v("DownloadHandoutService", "无任务下载");
            binder.resetDowloadService();
            return;
        }

        resetDownloadService();
        Log.v("DownloadHandoutService", "downlaod ：："+downloadInfo.getHandoutId());
        handoutId = downloadInfo.getHandoutId();
        downloadUrl = downloadInfo.getHandoutURL();
        // Makes the same pdf-or-not choice as onStartCommand, using the URL stored on the record.
        if (downloadUrl.endsWith("pdf")) {
            file = MediaUtil.createPdfHandoutFile(handoutId);
        } else {
            file = MediaUtil.createHandoutFile(handoutId);
        }
        if (file == null) {
            Log.v("DownloadHandoutService", "无创建文件");
            return;
        }
        Log.v("DownloadHandoutService", "file.path = " + file.getAbsolutePath());

        downloader = new DownloaderHandout(file, downloadUrl,handoutId);
        downloader.setDownloadListener(downloadListener);
        stop = false;
        downloader.start();
    }

    /* 获取下一个待下载的DownloadInfo */
    private DownloadInfo getNextDownloadId() {
        // A priority handout set on ExamApplication is taken once and cleared; otherwise the first
        // record with status 100 is chosen, so statuses [400, 100] give the second. A null list,
        // an empty list or no match gives null.
        List<DownloadInfo> downloadInfos = DataSetHandout.getDownloadInfos();

        if (downloadInfos == null)
            return null;
        if (downloadInfos.isEmpty())
            return null;

        //先下优先下载的
        if (ExamApplication.getHandoutPriorityDownload() != null) {
			final DownloadInfo downloadInfo = ExamApplication.getHandoutPriorityDownload();
            Log.v("DownloadedHandoutService", "getHandoutPriorityDownload() = "+ExamApplication.getHandoutPriorityDownload());
			ExamApplication.setHandoutPriorityDownload(null);
			return downloadInfo;

		} else {
			DownloadInfo info = null;
			for (int i = 0; i < downloadInfos.size(); i++) {
				info = downloadInfos.get(i);
				if (info.getStatus() == 100) {
					break;
				} else
					info = null;
			}
			return info;
		}

    }
}
