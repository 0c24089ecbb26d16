package com.alnerio.slaterlib.utils;

/** Store stand-in (the store's billing service can't be had here): one purchase of a sku. */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * The real class parses these from purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
