/* Stand-in for the live-class platform SDK's download states (the SDK is served by no registry). */
package com.gensee.download;

public enum VodDownLoadStatus {
	/** bytes are arriving */
	START(1),
	/** taken up, asking for the recording */
	BEGIN(2),
	/** queued behind another */
	WAIT(3),
	/** refused for a while; taken up again on the next start */
	DENY(4),
	FINISH(5),
	STOP(6),
	FAILED(7);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
