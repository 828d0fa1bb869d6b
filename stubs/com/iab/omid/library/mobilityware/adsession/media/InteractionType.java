// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: user interaction kinds the code uses.
package com.iab.omid.library.mobilityware.adsession.media;

public enum InteractionType {
	CLICK
}
