// What a MraidView reports: page load, load failure and the calls of its mraid JavaScript object.
package com.cyreno.mwx2.internal.mraid;

import android.net.Uri;

import java.util.Map;

public interface MraidViewListener {
    void onLoaded(MraidView view);

    void onFailed(MraidView view);

    /**
     * A bridge call arrives here by name, with its arguments as pairs of strings.
     */
    void onBridge(MraidView view, String name, Map<String, String> params);

    void onClose(MraidView view);

    /**
     * onOpen and onExpand carry the URI that the call gave; onResize and onReorient carry only the
     * view.
     */
    void onOpen(MraidView view, Uri uri);

    void onExpand(MraidView view, Uri uri);

    void onResize(MraidView view);

    void onReorient(MraidView view);
}
