// Stand-in for Google Mobile Ads' AdMob adapter class (not the real SDK): only its class is used,
// as the key of a request's network extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
