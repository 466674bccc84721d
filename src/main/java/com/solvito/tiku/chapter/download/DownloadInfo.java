package com.solvito.tiku.chapter.download;

/**
 * One queued download: a video (videoId) or a handout (handoutId, handoutURL). Status 100 not
 * started, 200 downloading, 300 paused, 400 finished.
 */
public class DownloadInfo {
	/**
	 * The key in DataSetVadio's list. handoutId is the key in DataSetHandout's.
	 */
	private String videoId;
	private String name;
	private long createTime;
	private int status = 100;
	/**
	 * A percent from 0 to 100; a finished item holds 100.
	 */
	private int progress;
	/**
	 * Shown text, e.g. "1.50 M / 1.50 M" for a finished 1,572,864-byte video.
	 */
	private String progressText;
	private String handoutId;
	private String handoutURL;
	/**
	 * Byte length of the finished handout file, e.g. 2048.
	 */
	private long chapterSize;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getName() {
		return name;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}

	public String getHandoutId() {
		return handoutId;
	}

	public void setHandoutId(String handoutId) {
		this.handoutId = handoutId;
	}

	public String getHandoutURL() {
		return handoutURL;
	}

	public void setHandoutURL(String handoutURL) {
		this.handoutURL = handoutURL;
	}

	public long getChapterSize() {
		return chapterSize;
	}

	public void setChapterSize(long chapterSize) {
		this.chapterSize = chapterSize;
	}
}
