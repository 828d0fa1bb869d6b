// Stand-in for the Audience Network SDK's AdError (not the real SDK): code and message of a failed load.
package com.facebook.ads;

public class AdError {
	public static final int NO_FILL_ERROR_CODE = 1001;

	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}

	static AdError noFill() {
		return new AdError(NO_FILL_ERROR_CODE, "No fill");
	}
}
