/*
 * Runs one video download at a time through the SDK Downloader, started by an intent carrying a
 * videoId and controlled by bound clients through DownloadBinder. onStartCommand creates the
 * target file and the downloader, posts an ongoing progress notification and broadcasts status
 * 100. The DownloadListener then receives progress and status callbacks, writes them into the
 * DownloadInfo record held by DataSetVadio, refreshes the notification and broadcasts each change.
 * On status 400 it shows a completion notification and restarts itself with the next queued
 * videoId, or stops when none is left. The fields videoId, downloader, progress, progressText and
 * stop are shared by the binder, listener and lifecycle methods, and resetDownloadService clears
 * them between items.
 */
package com.solvito.tiku.chapter.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.bokecc.sdk.mobile.download.Downloader;
import com.bokecc.sdk.mobile.exception.HuodeException;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.chapter.util.DataSetVadio;
import com.solvito.tiku.chapter.util.MediaUtil;
import com.solvito.tiku.chapter.util.ParamsUtil;
import com.gensee.rtlib.R;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.util.List;

public class DownloadChapterService extends Service {
	/**
	 * Id of the ongoing progress notification; every progress repaint reuses it, and it is
	 * cancelled on completion, on error and on task removal.
	 */
	private final int NOTIFY_ID = 10;

	private final String TAG = "com.bokecc.sdk.mobile.demo.download.DownloadService";

	private Notification notification;
	private NotificationManager notificationManager;

	private String videoId;

	private File file;
	private Downloader downloader;

	private int progress;
	/**
	 * True while no download is being tracked. onStartCommand sets it false only at the end of a
	 * successful start, resetDownloadService sets it back to true, and while it is true
	 * handleProcess drops progress callbacks.
	 */
	private boolean stop = true;
	private String progressText;
	private DownloadBinder binder = new DownloadBinder();

	/**
	 * One intent is reused for every progress broadcast, so its Downloading and Progress extras
	 * are overwritten on each callback.
	 */
	private Intent chapterIntent = new Intent("com.solvito.WTKjianzao.tiku.chapter.folder.notifyKJlist");

	/**
	 * Holds the videoId reported by the latest progress callback; updateDownloadInfoByStatus
	 * compares it with videoId to decide whether progress belongs to the current record.
	 */
	private String videoIdHandProgress = "";

	/**
	 * Returned from onBind so a bound client can read the shared fields and pause, resume, cancel
	 * or reset the current download; each control call does nothing while downloader is null.
	 */
	public class DownloadBinder extends Binder {
		public String getVideoId() {
			return videoId;
		}

		public String getHandVideoIdProgess() {
			return videoIdHandProgress;
		}

		public int getProgress() {
			return progress;
		}

        public void setProgress(int pProgress){
        	progress = pProgress;
        }

		public String getProgressText() {
			return progressText;
		}

		public boolean isStop() {
			return stop;
		}

		/*** 暂停下载 ***/
		public void pause() {
			if (downloader == null) {
				return;
			}
			downloader.pause();
		}

		/*** 开始下载 ***/
		public void download() {
			if (downloader == null) {
				return;
			}

			// 如果是还未进行的状态，那就开始下载视频
			if (downloader.getStatus() == 100) {
				downloader.start();
			}

			// 如果是暂停状态：创建超过5小时则重新开始下载，否则继续下载
			if (downloader.getStatus() == 300) {
				DownloadInfo downloadInfo = DataSetVadio
						.getDownloadInfo(videoId);
				// A pause older than 5 hours restarts from scratch (5 * 1000 * 3600 = 18,000,000
				// ms); a shorter one resumes, as does one with no record for videoId.
				if (downloadInfo != null && (System.currentTimeMillis() - downloadInfo.getCreateTime()) > (5 * 1000 * 3600)) {
					downloader.start();
				} else {
					downloader.resume();
				}
			}
		}

		/*** 停止下载 ***/
		public void cancel() {
			if (downloader == null) {
				return;
			}
			downloader.cancel();
			Log.v("DownloadChapterService", "downloader.cancel()");
		}

		/*** 获取下载器状态 ***/
		public int getDownloadStatus() {
			if (downloader == null) {
				// Reports 100, the same value as a not-yet-started downloader, when no downloader
				// exists.
				return 100;
			}
			return downloader.getStatus();
		}

		/*** 重置 ***/
		public void resetDowloadService() {
			// stopSelf only requests the stop, so the fields are cleared at once; the binder and
			// any later onStartCommand then see no active downloader.
			stopSelf();
			resetDownloadService();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
		// A sticky restart by the system can deliver a null intent, and nothing is started in that
		// case.
		if (intent == null) {
			return Service.START_STICKY;
		}

		// Only one download runs at a time: a start request that arrives while a downloader exists
		// is dropped, not queued, so the next item has to come from StartNextTask.
		if (downloader != null) {
			return Service.START_STICKY;
		}
		videoId = intent.getStringExtra("videoId");// 获取到传递进来的videoId
		if (videoId == null) {
			return Service.START_STICKY;
		}
		file = MediaUtil.createVadioFile(videoId);
		if (file == null) {
			return Service.START_STICKY;
		}
		Log.v("DownloadChapterService", "onStartCommand = "+file.getAbsolutePath());
		downloader = new Downloader(file, videoId,
				"YOUR_CC_USER_ID", "YOUR_CC_API_KEY",
				"");
		
			
		downloader.setDownloadListener(downloadListener);

		downloader.start();
		// 立即回馈数据,
		Intent downloadIntent = new Intent("chapter.service.downloading");
		downloadIntent.putExtra(
				"status",
				100);
		// The videoId extra lets receivers match the status-100 broadcast to a list entry before
		// the first SDK callback arrives.
		downloadIntent.putExtra("videoId", videoId);
		sendBroadcast(downloadIntent);
		setUpNotification();
		// stop is cleared only after setUpNotification, because handleProcess reads
		// notification.contentView as soon as stop is false.
		stop = false;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Removing the task cancels and clears the current download, but no status is written to its
	 * DownloadInfo here.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		if (downloader != null) {
			downloader.cancel();
			resetDownloadService();
		}
		notificationManager.cancel(NOTIFY_ID);
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every status callback is first persisted through updateDownloadInfoByStatus, then broadcast
	 * where the code calls for it, and each handleStatus call ends with a list-refresh broadcast.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void handleStatus(String thisvideoId, int statusCode) {
			final Intent intentDownService = new Intent("chapter.service.downloading");
			intentDownService.putExtra("status", statusCode);
			intentDownService.putExtra("videoId", thisvideoId);
			Log.v("DownloadChapterService", "handleStatus--- status= " + statusCode);
			updateDownloadInfoByStatus(statusCode);
			// Only 200 and 400 send the status intent; other codes, such as the pause value 300,
			// are only persisted and then followed by the list refresh.
			switch (statusCode) {
			case 200:
				sendBroadcast(intentDownService);
				break;
			case 400:
				// The ongoing progress notification (NOTIFY_ID) is taken down. The completion message
				// is a separate notification with id 1.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView = null;
				notificationManager.cancel(NOTIFY_ID);
				NotificationManager mNotificationManagerSucess = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(getApplicationContext());
				builder.setContentTitle("下载完成");
				builder.setContentText("文件已下载完毕");
				builder.setSmallIcon(R.drawable.ic_launcher);
				Notification notification = builder.getNotification();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManagerSucess.notify(1, notification);
				PushAutoTrackHelper.onNotify(mNotificationManagerSucess, 1, notification);

				// 下载完成后自动开始下一个任务
				sendBroadcast(new Intent("chapter.service.downloaded"));
				sendBroadcast(intentDownService);
				// StartNextTask runs after the completion broadcasts, so receivers see the
				// finished videoId before state is cleared for the next item.
				StartNextTask();
				break;
			}

			sendBroadcast(new Intent("com.solvito.WTKjianzao.tiku.chapter.folder.notifyKJlist"));
		}

		// Either stops the service when getNextDownloadId finds nothing, or clears state and sends
		// a fresh start intent for the next videoId. onStartCommand accepts that intent because
		// resetDownloadService has nulled downloader. If the file cannot be created, state stays
		// reset with no downloader and nothing further starts.
		protected void StartNextTask() {
			DownloadInfo downloadInfo = getNextDownloadId();
			if (downloadInfo == null) {
				Log.v("DownloadChapterService", "无任务下载");
				binder.resetDowloadService();
				return;
			}

			resetDownloadService();
			videoId = downloadInfo.getVideoId();
			file = MediaUtil.createVadioFile(videoId);
			if (file == null) {
				Log.v("DownloadChapterService", "无创建文件");
				return;
			}
			Log.v("DownloadChapterService", "file.path = " + file.getAbsolutePath()+"downloadInfo.TeacherName = "+downloadInfo.getName());
			Intent intentserver = new Intent(DownloadChapterService.this,
					DownloadChapterService.class);
			intentserver.putExtra("videoId", videoId);
			startService(intentserver);
		}

		@Override
		public void handleProcess(long start, long end, String videoIdProgess) {
			if (stop) {
				return;
			}
			Log.v("handleProcess", "handleProcess--- progress= " + progress + " , -- videoIdProgress = "
					+ videoIdProgess + " , 状态== "
					+ DataSetVadio.getDownloadStateById(videoId) + ",binderID = "+ binder.getVideoId());
			videoIdHandProgress = videoIdProgess;
			// The percentage comes from double division and is then truncated: start 5,242,880 of
			// end 10,485,760 gives 50.0, hence 50; start 1 of end 3 gives 33.
			progress = (int) ((double) start / end * 100);
			// A value above 100 returns early; progress already holds it, while progressText, the
			// notification and the broadcast keep their last values.
			if ( progress > 100 )//效验数据
			{
				return;
			}
			progressText = ParamsUtil.byteToM(start).concat(" M / ")
					.concat(ParamsUtil.byteToM(end).concat(" M"));

			// Because progress is truncated, every callback that lands on an exact multiple of ten
			// repaints, so several callbacks at 50 each repaint, while 47 or 53 do not.
			if (progress % 10 == 0) {// 每10%更新一次通知视图，节省资源
				RemoteViews contentView = notification.contentView;
				contentView.setTextViewText(com.solvito.wantiku.R.id.progressRate, progress + "%");
				contentView.setProgressBar(com.solvito.wantiku.R.id.progress, 100, progress, false);
				notificationManager.notify(NOTIFY_ID, notification);
			}
			// 发广播更新界面进度条
			chapterIntent.putExtra("Downloading", true);
			chapterIntent.putExtra("Progress", progress);
			sendBroadcast(chapterIntent);
		}

		@Override
		public void handleException(HuodeException exception, int statusCode) {
			Log.e("handleException",exception.getErrorCode().Value()+" : "+videoId+",Message = "+exception.getMessage());
			// The service stops and its state is cleared before the status is persisted. videoId
			// survives the reset, so the record and the broadcast still name the failed item, and
			// the broadcast carries errorCode in place of a status extra.
			DownloadChapterService.this.stopSelf();
			binder.resetDowloadService();
			updateDownloadInfoByStatus(statusCode);
			Intent intentDownService = new Intent("chapter.service.downloading");
			intentDownService.putExtra("errorCode", exception.getErrorCode().Value());
			intentDownService.putExtra("videoId", videoId);
			sendBroadcast(intentDownService);
			
			notificationManager.cancel(NOTIFY_ID);
		}

		@Override
		public void handleCancel(String thisvideoId) {
		}

		@Override
		public void getFormat(String thisvideoId) {
		}

	};

	/**
	 * Builds the ongoing notification whose RemoteViews handleProcess later edits in place.
	 * Assigning FLAG_ONGOING_EVENT replaces all flags, including the auto-cancel flag set on the
	 * builder.
	 */
	private void setUpNotification() {
		RemoteViews contentView = new RemoteViews(getPackageName(),
				com.solvito.wantiku.R.layout.notification_layout);// 通知视图
		contentView.setTextViewText(com.solvito.wantiku.R.id.fileName, videoId);

		Notification.Builder builer = new Notification.Builder(
				getApplicationContext());
		builer.setContentTitle("开始下载");
		builer.setContent(contentView);
		builer.setSmallIcon(R.drawable.ic_launcher);
		builer.setWhen(System.currentTimeMillis());
		builer.setAutoCancel(true);
		this.notification = builer.getNotification();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * Clears the per-download state but keeps videoId, file and videoIdHandProgress, which later
	 * steps still read.
	 */
	private void resetDownloadService() {
		progress = 0;
		progressText = null;
		downloader = null;
		stop = true;
	}

	/**
	 * Copies the status, and progress where it applies, onto the current video's DownloadInfo and
	 * tells listeners; it returns without doing anything when DataSetVadio has no record.
	 */
	private void updateDownloadInfoByStatus(int status) {
		DownloadInfo downloadInfo = DataSetVadio.getDownloadInfo(videoId);
		if (downloadInfo == null) {
			return;
		}
		downloadInfo.setStatus(status);
		Log.v("Handler", "updateDownloadInfoByStatus= " + progress + " , -- videoIdProgress = "
				+ binder.getHandVideoIdProgess() + " , 状态== "
				+ DataSetVadio.getDownloadStateById(videoId) + ",binderID = "+ binder.getVideoId());
		// 仅当进度回调的videoId与当前下载的videoId一致时才更新下载进度
		if ((binder.getHandVideoIdProgess().equals(binder.getVideoId()))) {

			// A progress of 0 is never written, so the record keeps its older progress until a
			// positive value arrives.
			if(progress > 0){
				downloadInfo.setProgress(progress);
			}
			if (progressText != null )
			{
				downloadInfo.setProgressText(progressText);
			}
		}
		DataSetVadio.updateDownloadInfo(downloadInfo);
		// The data set is saved to storage only when the activity flag is false or the download
		// has finished (400); otherwise only the in-memory record changes.
		if (!ExamApplication.bActivityIsAction || status == 400 )
		{
			DataSetVadio.saveData();
		}
		// Sent after every status change, with flag 0 marking the video service; the handout
		// service sends 1.
		Intent intentNotify = new Intent("chapter.chapter.start");
		intentNotify.putExtra("flag", 0);
		sendBroadcast(intentNotify);
	}

    /* 获取下一个待下载的DownloadInfo */
	public DownloadInfo getNextDownloadId() {
		List<DownloadInfo> downloadInfos = DataSetVadio.getDownloadInfos();

		if (downloadInfos == null) {
			Log.v("DownloadChapterService", "DownloadChapterService:: null ");
			return null;
		}

		if (downloadInfos.isEmpty())
		{
			Log.v("DownloadChapterService", "DownloadChapterService:: isEmpty ");
			return null;
		}
		Log.v("DownloadChapterService", "downloadInfos.size()::"+downloadInfos.size());
		//先下优先下载的
		if (ExamApplication.getVadioPriorityDownload() != null) {
			final DownloadInfo downloadInfo = ExamApplication.getVadioPriorityDownload();
			Log.v("DownloadedReceiver", "ExamApplication.getPriorityVideoId() = "
					+downloadInfo.getProgress()+" , VideoId = "+downloadInfo.getVideoId());
			ExamApplication.setVadioPriorityDownload(null);
			return downloadInfo;

		} else {
			DownloadInfo info = null;
			for (int i = 0; i < downloadInfos.size(); i++) {
				info = downloadInfos.get(i);
				if (info.getStatus() == 100 ) {
					break;
				}
				else
					info = null;
			}

			return info;
		}

	}

}
