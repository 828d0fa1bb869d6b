// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: a request's agent, network extras and bid ad string.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
	private final String requestAgent;
	private final Map<Class<?>, Bundle> networkExtras;
	private final String adString;

	private AdRequest(Builder builder) {
		this.requestAgent = builder.requestAgent;
		this.networkExtras = builder.networkExtras;
		this.adString = builder.adString;
	}

	public String getRequestAgent() {
		return requestAgent;
	}

	public String getAdString() {
		return adString;
	}

	public static class Builder {
		private String requestAgent;
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();
		private String adString;

		public Builder setRequestAgent(String requestAgent) {
			this.requestAgent = requestAgent;
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public Builder setAdString(String adString) {
			this.adString = adString;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
