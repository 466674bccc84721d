/* Stand-in for the video cloud SDK's download listener (the SDK is served by no registry). */
package com.bokecc.sdk.mobile.download;

import com.bokecc.sdk.mobile.exception.HuodeException;

public interface DownloadListener {
	void handleStatus(String videoId, int status);

	void handleProcess(long done, long total, String videoId);

	void handleException(HuodeException exception, int status);

	void handleCancel(String videoId);

	void getFormat(String videoId);
}
