/* Stand-in for the video cloud SDK's exception (the SDK is served by no registry). */
package com.bokecc.sdk.mobile.exception;

public class HuodeException extends Exception {
	public enum ErrorCode {
		/** the server answered, but not with the video */
		INVALID_REQUEST(101),
		/** the connection or the file failed */
		NETWORK_ERROR(102);

		private final int value;

		ErrorCode(int value) {
			this.value = value;
		}

		public int Value() {
			return value;
		}
	}

	private final ErrorCode errorCode;

	public HuodeException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
