// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers to the PurchasingManager requests, on the main thread. Register one with
 * PurchasingManager.registerObserver.
 */
public abstract class PurchasingObserver {

	/**
	 * The context is not needed by the stand-in, which answers on the main looper.
	 */
	public PurchasingObserver(Context aContext) {
	}

	/**
	 * Sent once after registerObserver. The stand-in always reports sandbox mode.
	 */
	public abstract void onSdkAvailable(boolean aIsSandBox);

	public abstract void onGetUserIdResponse(GetUserIdResponse aResponse);

	public abstract void onItemDataResponse(ItemDataResponse aResponse);

	public abstract void onPurchaseResponse(PurchaseResponse aResponse);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse aResponse);
}
