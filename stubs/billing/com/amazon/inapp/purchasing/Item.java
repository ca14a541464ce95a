// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

/**
 * One product of the store as an item data request describes it, and the kinds of product a
 * receipt names.
 */
public class Item {

	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	Item(String aSku, String aTitle, String aDescription, String aPrice) {
		mSku = aSku;
		mTitle = aTitle;
		mDescription = aDescription;
		mPrice = aPrice;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
