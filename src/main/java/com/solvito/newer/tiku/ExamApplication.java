package com.solvito.newer.tiku;

import android.app.Application;

import com.example.networkRequest.base.http.HttpMethodsMainCenter;
import com.solvito.tiku.chapter.download.DownloadInfo;
import com.solvito.tiku.chapter.util.DataSetHandout;
import com.solvito.tiku.chapter.util.DataSetVadio;

public class ExamApplication extends Application {
	/** 是否有界面在前台: 有时下载进度不逐次写盘 */
	public static boolean bActivityIsAction;

	private static ExamApplication instance;
	/**
	 * The video download to start next, ahead of list order; null when there is none.
	 */
	private static DownloadInfo vadioPriorityDownload;
	private static DownloadInfo handoutPriorityDownload;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the loads below, since DownloadList finds its files through getInstance().
		instance = this;
		HttpMethodsMainCenter.Companion.getInstance().init(this);
		DataSetVadio.loadData();
		DataSetHandout.loadData();
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static DownloadInfo getVadioPriorityDownload() {
		return vadioPriorityDownload;
	}

	public static void setVadioPriorityDownload(DownloadInfo downloadInfo) {
		vadioPriorityDownload = downloadInfo;
	}

	public static DownloadInfo getHandoutPriorityDownload() {
		return handoutPriorityDownload;
	}

	public static void setHandoutPriorityDownload(DownloadInfo downloadInfo) {
		handoutPriorityDownload = downloadInfo;
	}
}
