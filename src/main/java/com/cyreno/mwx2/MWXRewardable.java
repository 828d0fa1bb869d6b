// Public face of a rewarded ad; the work is done by internal.Rewardable.
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Same shape as MWXInterstitial minus sendWin, sendLoss and getMinToWin; instances come from
 * Rewardable.getRewardable, which receives the arguments unchanged.
 */
public abstract class MWXRewardable {
    /**
     * Public and set from outside; nothing in this class reads it.
     */
    public Activity unityActivity;
    /**
     * Bidders accumulate in the order added, repeats and nulls included, because addBidderInfo
     * checks nothing and nothing here removes entries.
     */
    protected ArrayList<MWXBidderInfo> bidderInfo = new ArrayList<>();

    public static MWXRewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        return Rewardable.getRewardable(context, adUnitId, parameters);
    }

    public void addBidderInfo(MWXBidderInfo info) {
        bidderInfo.add(info);
    }

    public abstract void setHostname(String hostname);

    public abstract void setListener(MWXRewardableListener listener);

    public abstract boolean isAdReady();

    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> extraParams);

    public abstract void loadAdFromActivity(Activity activity);

    public abstract void loadAdPayload(String payload);

    public abstract void cleanup();

    public abstract AdResponse getAdResponse();

    public abstract void showAd();
}
