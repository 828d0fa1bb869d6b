// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: skip offset, autoplay and position of a video.
package com.iab.omid.library.mobilityware.adsession.media;

public final class VastProperties {
	public final boolean skippable;
	public final float skipOffset;
	public final boolean autoPlay;
	public final Position position;

	private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
		this.skippable = skippable;
		this.skipOffset = skipOffset;
		this.autoPlay = autoPlay;
		this.position = position;
	}

	public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay, Position position) {
		return new VastProperties(true, skipOffset, isAutoPlay, position);
	}

	public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
		return new VastProperties(false, 0, isAutoPlay, position);
	}
}
