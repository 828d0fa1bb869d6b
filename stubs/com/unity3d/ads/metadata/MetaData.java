// Stand-in for Unity Ads' MetaData (com.unity3d.ads.metadata), not the real SDK: keeps the values set;
// commit() has nothing to send them to.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public MetaData(Context context) {
	}

	public boolean set(String key, Object value) {
		values.put(key, value);
		return true;
	}

	public void commit() {
	}
}
