// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: an ad's options (none are used).
package com.vungle.ads;

public class AdConfig {
}
