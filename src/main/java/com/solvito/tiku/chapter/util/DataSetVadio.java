package com.solvito.tiku.chapter.util;

import com.solvito.tiku.chapter.download.DownloadInfo;

import java.util.List;

/** 视频下载列表 */
public class DataSetVadio {
	/**
	 * Keyed by videoId: updating an id already listed replaces that item and keeps its place.
	 */
	private static final DownloadList LIST = new DownloadList("vadio_downloads.json", DownloadInfo::getVideoId);

	public static List<DownloadInfo> getDownloadInfos() {
		return LIST.getAll();
	}

	/**
	 * Null when videoId isn't listed.
	 */
	public static DownloadInfo getDownloadInfo(String videoId) {
		return LIST.get(videoId);
	}

	/** The item's status, or -1 when the list has no such video. */
	public static int getDownloadStateById(String videoId) {
		DownloadInfo info = LIST.get(videoId);
		return info == null ? -1 : info.getStatus();
	}

	public static void updateDownloadInfo(DownloadInfo info) {
		LIST.update(info);
	}

	public static void saveData() {
		LIST.save();
	}

	public static void loadData() {
		LIST.load();
	}
}
