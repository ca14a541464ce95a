// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

/**
 * The answer to PurchasingManager.initiatePurchaseRequest. The receipt is null unless the status
 * is SUCCESSFUL.
 */
public class PurchaseResponse {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU }

	private final PurchaseRequestStatus mStatus;
	private final String mUserId;
	private final Receipt mReceipt;

	PurchaseResponse(PurchaseRequestStatus aStatus, String aUserId, Receipt aReceipt) {
		mStatus = aStatus;
		mUserId = aUserId;
		mReceipt = aReceipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
