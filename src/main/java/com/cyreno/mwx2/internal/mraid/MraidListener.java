// Callbacks a MraidViewController hands on to its owner.
package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * T is the controller type passed back to the callbacks, so each kind of controller gets typed
 * callbacks.
 */
public interface MraidListener<T> {
    void onLoaded(T controller);

    void onFailed(T controller);

    void onBridge(T controller, String name, Map<String, String> params);
}
