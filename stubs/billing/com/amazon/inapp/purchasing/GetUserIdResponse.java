// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

/**
 * The answer to PurchasingManager.initiateGetUserIdRequest.
 */
public class GetUserIdResponse {

	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(GetUserIdRequestStatus aStatus, String aUserId) {
		mStatus = aStatus;
		mUserId = aUserId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}
}
