/*
 * A lone static field, shared by package code and subclasses.
 */
package com.cyreno.advertising;

// Holds the Unity app id the controller clears; this code holds no Unity adapter.

public class MWUnityAdapter {

	protected static String unityAppID;
}
