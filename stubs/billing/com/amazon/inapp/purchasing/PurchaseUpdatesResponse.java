// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * The answer to PurchasingManager.initiatePurchaseUpdatesRequest: the receipts and revoked SKUs
 * from the given offset on, the offset to continue from, and whether more remain.
 */
public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mMore;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus aStatus, Set<Receipt> aReceipts,
			Set<String> aRevokedSkus, Offset aOffset, boolean aMore) {
		mStatus = aStatus;
		mReceipts = aReceipts;
		mRevokedSkus = aRevokedSkus;
		mOffset = aOffset;
		mMore = aMore;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return mMore;
	}
}
