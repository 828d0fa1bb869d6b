/*
 * A plain holder set once by its constructor; its protected fields are read directly by package
 * code.
 */
package com.cyreno.advertising;

// One weighted source of a tier: the adapter, its weight and the running weight limit used by findSourceByWeight.

public class MWTierSource {

	protected MWAdNetAdapter adapter;
	protected int weight;
	protected int weightLimit;

	public MWTierSource(MWAdNetAdapter a, int weight, int weightLimit) {
		adapter = a;
		this.weight = weight;
		this.weightLimit = weightLimit;
	}
}
