// Stand-in for Unity Ads (com.unity3d.ads), not the real SDK: load options carrying a bid's ad markup.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
	private String adMarkup;

	public void setAdMarkup(String adMarkup) {
		this.adMarkup = adMarkup;
	}

	public String getAdMarkup() {
		return adMarkup;
	}
}
