// Stand-in for the BidMachine SDK's TargetingParams (not the real SDK): app targeting values, kept as set.
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

public class TargetingParams {
	public boolean paid;
	public String storeUrl;
	public String storeCategory;
	public final List<String> blockedAdvertiserIABCategories = new ArrayList<String>();

	public TargetingParams setPaid(boolean paid) {
		this.paid = paid;
		return this;
	}

	public TargetingParams setStoreUrl(String url) {
		storeUrl = url;
		return this;
	}

	public TargetingParams setStoreCategory(String category) {
		storeCategory = category;
		return this;
	}

	public TargetingParams addBlockedAdvertiserIABCategory(String category) {
		blockedAdvertiserIABCategories.add(category);
		return this;
	}
}
