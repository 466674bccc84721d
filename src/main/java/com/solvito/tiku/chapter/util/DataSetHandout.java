package com.solvito.tiku.chapter.util;

import com.solvito.tiku.chapter.download.DownloadInfo;

import java.util.List;

/** 讲义下载列表 */
public class DataSetHandout {
	/**
	 * Keyed by handoutId: a second item with the same id replaces the first and keeps its place.
	 */
	private static final DownloadList LIST = new DownloadList("handout_downloads.json", DownloadInfo::getHandoutId);

	public static List<DownloadInfo> getDownloadInfos() {
		return LIST.getAll();
	}

	public static DownloadInfo getDownloadInfo(String handoutId) {
		return LIST.get(handoutId);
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
