// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * The answer to PurchasingManager.initiateItemDataRequest: the items found, by SKU.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(ItemDataRequestStatus aStatus, Map<String, Item> aItemData) {
		mStatus = aStatus;
		mItemData = aItemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
