// Stand-in for the BidMachine SDK's BMError (not the real SDK): code and message of a failed load or show.
package io.bidmachine.utils;

public class BMError {
	public static final int NO_FILL = 103;
	public static final int SHOW_FAILED = 108;

	public static final BMError NoFill = new BMError(NO_FILL, "No fill");
	public static final BMError ShowFailed = new BMError(SHOW_FAILED, "Ad can't be shown");

	private final int code;
	private final String message;

	public BMError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BMError{code=" + code + ", message=" + message + "}";
	}
}
