package com.solvito.tiku.chapter.util;

import com.google.gson.reflect.TypeToken;
import com.network.common_http.util.CommonUtil;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.chapter.download.DownloadInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A download list kept by id, in the order items entered, saved as JSON in the app's files. */
class DownloadList {
	private final String fileName;
	private final Function<DownloadInfo, String> idOf;
	/**
	 * LinkedHashMap keeps entry order; putting an id that is already there keeps its first place.
	 */
	private final Map<String, DownloadInfo> infos = new LinkedHashMap<>();

	DownloadList(String fileName, Function<DownloadInfo, String> idOf) {
		this.fileName = fileName;
		this.idOf = idOf;
	}

	synchronized List<DownloadInfo> getAll() {
		// A copy, so callers can iterate it while others update the list.
		return new ArrayList<>(infos.values());
	}

	synchronized DownloadInfo get(String id) {
		return infos.get(id);
	}

	synchronized void update(DownloadInfo info) {
		infos.put(idOf.apply(info), info);
	}

	private File file() {
		// Needs ExamApplication.onCreate to have run first, since getInstance() is null before it.
		return new File(ExamApplication.getInstance().getFilesDir(), fileName);
	}

	synchronized void load() {
		// Cleared first, so items missing from the file are dropped, and a missing file leaves the
		// list empty.
		infos.clear();
		if (!file().exists()) {
			return;
		}
		try (Reader reader = new FileReader(file())) {
			List<DownloadInfo> saved = CommonUtil.getGsonInstance().fromJson(reader,
					new TypeToken<List<DownloadInfo>>() {}.getType());
			// saved is null when the file holds no JSON value.
			if (saved != null) {
				// Goes through update, so when the file repeats an id the last record wins.
				saved.forEach(this::update);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + fileName, e);
		}
	}

	synchronized void save() {
		try (Writer writer = new FileWriter(file())) {
			// Writes the whole list in entry order, replacing the file.
			CommonUtil.getGsonInstance().toJson(infos.values(), writer);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + fileName, e);
		}
	}
}
