// Registry of the interstitial controllers being shown; the id is the "interstitial" Intent extra.
package com.cyreno.mwx2.internal.mraid;

import java.util.Collections;
import java.util.HashMap;

/**
 * A process-wide singleton; every method is synchronized, so ids can be issued and looked up from
 * any thread.
 */
public class MraidData {
    private static MraidData instance;
    private final HashMap<Integer, MraidInterstitialViewController> controllers = new HashMap<>();
    private int nextId;

    public static synchronized MraidData getInstance() {
        if (instance == null) {
            instance = new MraidData();
        }
        return instance;
    }

    public synchronized int set(MraidInterstitialViewController controller) {
        // Ids start at 1 and are never reused, so the default of 0 for a missing extra can never
        // match a controller.
        int id = ++nextId;
        controllers.put(id, controller);
        return id;
    }

    public synchronized MraidInterstitialViewController get(int id) {
        return controllers.get(id);
    }

    public synchronized void remove(MraidInterstitialViewController controller) {
        // Removes by value, so every id that maps to this controller is dropped; a controller that
        // was never registered changes nothing.
        controllers.values().removeAll(Collections.singleton(controller));
    }
}
