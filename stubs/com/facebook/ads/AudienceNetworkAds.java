// Stand-in for the Audience Network SDK's AudienceNetworkAds (not the real SDK): initialisation that
// reports success to its listener, posted on the main thread.
package com.facebook.ads;

import android.content.Context;

import com.cyreno.standin.StandInAds;

public class AudienceNetworkAds {
	private static volatile boolean initialized;

	public static boolean isInitialized(Context context) {
		return initialized;
	}

	public static InitSettingsBuilder buildInitSettings(Context context) {
		return new InitSettingsBuilder();
	}

	public interface InitListener {
		void onInitialized(InitResult initResult);
	}

	public static class InitResult {
		private final boolean success;

		InitResult(boolean success) {
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}
	}

	public static class InitSettingsBuilder {
		private InitListener listener;

		public InitSettingsBuilder withInitListener(InitListener listener) {
			this.listener = listener;
			return this;
		}

		public void initialize() {
			initialized = true;
			final InitListener l = listener;
			if (l != null) {
				StandInAds.post(new Runnable() {
					public void run() {
						l.onInitialized(new InitResult(true));
					}
				});
			}
		}
	}
}
