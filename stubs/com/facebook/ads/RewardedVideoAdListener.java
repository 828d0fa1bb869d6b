// Stand-in for the Audience Network SDK's RewardedVideoAdListener (not the real SDK): adds completed/closed.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
	void onRewardedVideoCompleted();

	void onRewardedVideoClosed();
}
