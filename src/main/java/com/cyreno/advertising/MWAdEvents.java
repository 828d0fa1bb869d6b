package com.cyreno.advertising;

// Optional interface of the game's MWActivity to receive ad clicks, ad events and display data.

import java.util.HashMap;

public interface MWAdEvents {

	void adClick(String sourceName, String netName, String placement);

	void logAdEvent(String event, HashMap<String, String> params);

	void logAdData(HashMap<String, Object> data);
}
