// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: the status handed to the initialisation listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
