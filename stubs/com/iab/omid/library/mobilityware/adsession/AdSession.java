// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: a measurement session that records its state for tests
// (every created session is kept in sessions; started, finished, impressions, loaded, events).
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdSession {
	public static final List<AdSession> sessions = new ArrayList<AdSession>();

	public final AdSessionConfiguration configuration;
	public final AdSessionContext context;
	public View adView;
	public final List<View> friendlyObstructions = new ArrayList<View>();
	public boolean started;
	public boolean finished;
	public int impressions;
	public int loaded;
	/** Media event names in the order they were sent. */
	public final List<String> events = new ArrayList<String>();

	private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
		this.configuration = configuration;
		this.context = context;
	}

	/**
	 * Does not check that Omid is active, whereas OM SDK throws IllegalStateException when it is
	 * not.
	 */
	public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
		if (configuration == null || context == null) {
			throw new IllegalArgumentException("configuration and context are required");
		}
		AdSession session = new AdSession(configuration, context);
		synchronized (sessions) {
			sessions.add(session);
		}
		return session;
	}

	public void start() {
		started = true;
	}

	public void finish() {
		finished = true;
	}

	public void registerAdView(View adView) {
		this.adView = adView;
	}

	public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
		friendlyObstructions.add(view);
	}
}
