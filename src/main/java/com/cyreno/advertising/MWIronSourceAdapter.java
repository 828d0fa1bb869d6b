/*
 * A lone static field, shared by package code and subclasses.
 */
package com.cyreno.advertising;

// Holds the ironSource app id the controller clears; this code holds no ironSource adapter.

public class MWIronSourceAdapter {

	protected static String isAppID;
}
