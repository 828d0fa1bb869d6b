/*
 * A lone static list, null until assigned; no instance state.
 */
package com.cyreno.advertising;

// Holds the MAX ad unit ids the controller clears; this code holds no MAX adapter.

import java.util.ArrayList;

public class MWMAXAdapter {

	protected static ArrayList<String> adUnitIDs;
}
