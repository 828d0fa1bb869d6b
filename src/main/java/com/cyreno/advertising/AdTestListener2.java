package com.cyreno.advertising;

// Test mode listener: told of each source request result.

public interface AdTestListener2 {

	void requestSuccessfull(String sourceName);

	void requestFailed(String sourceName, String errorMsg);
}
