// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: an error with a code and message.
package com.vungle.ads;

public class VungleError extends Exception {
	private final int code;

	public VungleError(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
