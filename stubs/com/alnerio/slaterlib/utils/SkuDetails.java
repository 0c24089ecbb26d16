package com.alnerio.slaterlib.utils;

/** Store stand-in (the store's billing service can't be had here): what the store lists of a sku. */
public class SkuDetails {
	private static final String CREDIT_SKU_PREFIX = "slates_simple_";
	private final String sku;
	private final String title;
	private final String price;

	/**
	 * The real class parses these from the store's JSON.
	 */
	public SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	/** The credit a sku id such as slates_simple_20 gives; 0 for an id this app doesn't know. */
	public static int getCreditFromSku(String sku) {
		if (sku != null && sku.startsWith(CREDIT_SKU_PREFIX)) {
			try {
				return Integer.parseInt(sku.substring(CREDIT_SKU_PREFIX.length()));
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
