/* Stand-in for the live-class platform SDK's download task (the SDK is served by no registry). */
package com.gensee.download;

import java.io.File;

public class VodDownLoadEntity {
	final String downLoadId;
	final File file;
	int status = VodDownLoadStatus.WAIT.getStatus();
	int percent;
	long length;

	VodDownLoadEntity(String downLoadId, File file) {
		this.downLoadId = downLoadId;
		this.file = file;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return status;
	}

	/** The recording's owner and subject come from the platform's records, which this stand-in lacks. */
	public String getNickName() {
		return null;
	}

	public String getVodSubject() {
		return null;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}
}
