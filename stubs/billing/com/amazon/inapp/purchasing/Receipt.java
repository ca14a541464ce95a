// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

/**
 * Proof of one purchase: the SKU, its kind, the token the server checks and, for a
 * subscription, its period.
 */
public class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;
	private final SubscriptionPeriod mSubscriptionPeriod;

	Receipt(String aSku, Item.ItemType aItemType, String aPurchaseToken, SubscriptionPeriod aSubscriptionPeriod) {
		mSku = aSku;
		mItemType = aItemType;
		mPurchaseToken = aPurchaseToken;
		mSubscriptionPeriod = aSubscriptionPeriod;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	/**
	 * Null unless the item is a subscription.
	 */
	public SubscriptionPeriod getSubscriptionPeriod() {
		return mSubscriptionPeriod;
	}

	@Override
	public String toString() {
		return "Receipt sku [" + mSku + "] type [" + mItemType + "] token [" + mPurchaseToken + "]";
	}
}
