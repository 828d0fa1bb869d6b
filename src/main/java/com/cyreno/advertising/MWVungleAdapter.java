/*
 * A lone static field, shared by package code and subclasses.
 */
package com.cyreno.advertising;

// Holds the Vungle app id the controller clears; this code holds no Vungle adapter.

public class MWVungleAdapter {

	protected static String vungleAppID;
}
