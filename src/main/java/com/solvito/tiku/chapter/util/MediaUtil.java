package com.solvito.tiku.chapter.util;

import com.solvito.newer.tiku.ExamApplication;

import java.io.File;

/** Files in the app's download folders; null when the folder can't be made. */
public class MediaUtil {
	public static File createVadioFile(String videoId) {
		return create("video", videoId + ".mp4");
	}

	public static File createPdfHandoutFile(String handoutId) {
		return create("handout", handoutId + ".pdf");
	}

	public static File createHandoutFile(String handoutId) {
		// Without an extension, unlike the pdf file in the same folder.
		return create("handout", handoutId);
	}

	private static File create(String folder, String name) {
		File dir = ExamApplication.getInstance().getExternalFilesDir(folder);
		// getExternalFilesDir gives null when external storage is unavailable; mkdirs recreates a
		// folder that was removed.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			return null;
		}
		return new File(dir, name);
	}
}
