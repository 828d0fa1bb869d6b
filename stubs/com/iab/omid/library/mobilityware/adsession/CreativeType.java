// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: creative kinds the code uses.
package com.iab.omid.library.mobilityware.adsession;

public enum CreativeType {
	HTML_DISPLAY, VIDEO
}
