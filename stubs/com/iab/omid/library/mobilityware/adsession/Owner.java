// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: event owners.
package com.iab.omid.library.mobilityware.adsession;

public enum Owner {
	NATIVE, NONE
}
