// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: creative type, impression type and event owners of a session.
package com.iab.omid.library.mobilityware.adsession;

public final class AdSessionConfiguration {
	public final CreativeType creativeType;
	public final ImpressionType impressionType;
	public final Owner impressionOwner;
	public final Owner mediaEventsOwner;
	public final boolean isolateVerificationScripts;

	private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
		this.creativeType = creativeType;
		this.impressionType = impressionType;
		this.impressionOwner = impressionOwner;
		this.mediaEventsOwner = mediaEventsOwner;
		this.isolateVerificationScripts = isolateVerificationScripts;
	}

	/**
	 * No argument checks here; OM SDK rejects an impression owner of NONE with
	 * IllegalArgumentException.
	 */
	public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
		return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts);
	}
}
