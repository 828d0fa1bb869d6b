// One bidder's token and settings, sent in the ad request POST body under the bidder's name.
package com.cyreno.mwx2;

import org.json.JSONException;
import org.json.JSONObject;

public class MWXBidderInfo {
    public String name;
    public JSONObject values = new JSONObject();

    /**
     * The settings go into values under "token", "placement" and "appid", while name stays outside
     * values.
     */
    public MWXBidderInfo(String name, String token, String placement, String appId) {
        this.name = name;
        add("token", token);
        add("placement", placement);
        add("appid", appId);
    }

    /**
     * A null value leaves the key out.
     */
    public void add(String key, Object value) {
        try {
            // Putting a key again replaces its earlier value, so add("token", "b") after
            // construction overrides the constructor's token.
            values.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
