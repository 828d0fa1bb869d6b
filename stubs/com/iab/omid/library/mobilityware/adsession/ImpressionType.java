// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: impression kinds the code uses.
package com.iab.omid.library.mobilityware.adsession;

public enum ImpressionType {
	BEGIN_TO_RENDER
}
