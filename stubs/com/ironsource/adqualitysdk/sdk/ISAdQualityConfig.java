// Stand-in for the IronSource Ad Quality SDK's ISAdQualityConfig (not the real SDK): user id, test mode
// and log level, made by its Builder.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
	public final String userId;
	public final boolean testMode;
	public final ISAdQualityLogLevel logLevel;

	private ISAdQualityConfig(String userId, boolean testMode, ISAdQualityLogLevel logLevel) {
		this.userId = userId;
		this.testMode = testMode;
		this.logLevel = logLevel;
	}

	public static class Builder {
		private String userId;
		private boolean testMode;
		private ISAdQualityLogLevel logLevel;

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setTestMode(boolean testMode) {
			this.testMode = testMode;
			return this;
		}

		public Builder setLogLevel(ISAdQualityLogLevel logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		public ISAdQualityConfig build() {
			return new ISAdQualityConfig(userId, testMode, logLevel);
		}
	}
}
