// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: impression and loaded events, counted on their session.
package com.iab.omid.library.mobilityware.adsession;

public final class AdEvents {
	private final AdSession session;

	private AdEvents(AdSession session) {
		this.session = session;
	}

	public static AdEvents createAdEvents(AdSession session) {
		return new AdEvents(session);
	}

	/**
	 * No started-session check here; OM SDK throws IllegalStateException.
	 */
	public void impressionOccurred() {
		session.impressions++;
	}

	public void loaded() {
		session.loaded++;
	}
}
