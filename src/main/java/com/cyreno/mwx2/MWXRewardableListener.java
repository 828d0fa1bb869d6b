// Callbacks of an MWXRewardable.
package com.cyreno.mwx2;

public interface MWXRewardableListener {
    void onRewardableLoaded(MWXRewardable rewardable);

    void onRewardableFailed(MWXRewardable rewardable);

    void onRewardableShow(MWXRewardable rewardable);

    void onRewardableShown(MWXRewardable rewardable);

    void onRewardableClicked(MWXRewardable rewardable);

    void onRewardableDismissed(MWXRewardable rewardable);

    /**
     * Besides the lifecycle callbacks that match MWXInterstitialListener in form, this one hands
     * over the reward, whose type and amount are plain strings.
     */
    void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward);
}
