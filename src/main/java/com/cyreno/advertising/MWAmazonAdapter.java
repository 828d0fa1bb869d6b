/*
 * A lone static field, shared by package code and subclasses.
 */
package com.cyreno.advertising;

// Holds the Amazon app id the controller clears; this code holds no Amazon adapter.

public class MWAmazonAdapter {

	protected static String amAppID;
}
