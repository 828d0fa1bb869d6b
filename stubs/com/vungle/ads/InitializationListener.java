// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: the initialisation listener.
package com.vungle.ads;

public interface InitializationListener {
	void onSuccess();

	void onError(VungleError vungleError);
}
