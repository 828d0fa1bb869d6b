// Stand-in for the IronSource Ad Quality SDK's ISAdQualityLogLevel (not the real SDK): the log level.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityLogLevel {
	INFO
}
