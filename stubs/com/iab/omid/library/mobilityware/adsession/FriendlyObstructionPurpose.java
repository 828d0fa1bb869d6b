// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: obstruction purposes the code uses.
package com.iab.omid.library.mobilityware.adsession;

public enum FriendlyObstructionPurpose {
	CLOSE_AD
}
