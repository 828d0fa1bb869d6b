// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: what a rewarded load reports.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
