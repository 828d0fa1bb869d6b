// Public face of an interstitial ad; the work is done by internal.Interstitial.
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.ArrayList;
import java.util.Map;

/**
 * Instances come from getInterstitial, which hands the context, ad unit id and parameters straight
 * to Interstitial.getInterstitial.
 */
public abstract class MWXInterstitial {
    /**
     * Public and set from outside; nothing in this class reads it.
     */
    public Activity unityActivity;
    /**
     * Bidders accumulate in the order added, repeats and nulls included, because addBidderInfo
     * checks nothing and nothing here removes entries.
     */
    protected ArrayList<MWXBidderInfo> bidderInfo = new ArrayList<>();

    public static MWXInterstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        return Interstitial.getInterstitial(context, adUnitId, parameters);
    }

    public void addBidderInfo(MWXBidderInfo info) {
        bidderInfo.add(info);
    }

    public abstract void setHostname(String hostname);

    public abstract void setListener(MWXInterstitialListener listener);

    public abstract boolean isAdReady();

    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> extraParams);

    public abstract void loadAdFromActivity(Activity activity);

    public abstract void loadAdPayload(String payload);

    public abstract void cleanup();

    public abstract AdResponse getAdResponse();

    public abstract void showAd();

    public abstract void sendWin(String price, String minToWin);

    public abstract void sendLoss(String price);

    public abstract String getMinToWin();
}
