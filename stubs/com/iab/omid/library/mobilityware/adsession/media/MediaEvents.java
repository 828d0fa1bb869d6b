// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: video events, recorded by name in their session's events list.
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

public final class MediaEvents {
	private final AdSession session;

	private MediaEvents(AdSession session) {
		this.session = session;
	}

	public static MediaEvents createMediaEvents(AdSession session) {
		return new MediaEvents(session);
	}

	private void record(String name) {
		session.events.add(name);
	}

	public void loaded(VastProperties properties) { record("loaded"); }

	/**
	 * Arguments are ignored; OM SDK rejects a non-positive duration or a volume outside 0 to 1.
	 */
	public void start(float duration, float mediaPlayerVolume) { record("start"); }

	public void firstQuartile() { record("firstQuartile"); }

	public void midpoint() { record("midpoint"); }

	public void thirdQuartile() { record("thirdQuartile"); }

	public void complete() { record("complete"); }

	public void pause() { record("pause"); }

	public void resume() { record("resume"); }

	public void skipped() { record("skipped"); }

	public void adUserInteraction(InteractionType interactionType) { record("adUserInteraction"); }

	public void volumeChange(float mediaPlayerVolume) { record("volumeChange"); }
}
