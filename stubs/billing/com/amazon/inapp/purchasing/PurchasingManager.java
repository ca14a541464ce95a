// Stand-in for the store's billing library, for runs and tests: not the store's code.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes the billing requests and answers each one later on the main thread through the
 * registered observer. Nothing is ever bought: a purchase answers FAILED, unless a test has called
 * answerPaidForTests for that SKU first. Requests made with no observer registered are dropped.
 */
public class PurchasingManager {
	private final static String TAG = "DEBUG -- PurchasingManager" ;

	/** The user id of every answer. */
	final static String USER_ID = "stand-in-user" ;

	private static PurchasingObserver mObserver = null ;
	private static int mRequestCounter = 0 ;
	/** SKUs whose next purchase request answers paid, set only by tests. */
	private final static Set<String> mPaidSkus = new HashSet<String>() ;

	private PurchasingManager() {
	}

	/**
	 * Replaces any earlier observer, then tells it the (sandbox) store is available.
	 */
	public static synchronized void registerObserver(final PurchasingObserver aObserver) {
		mObserver = aObserver ;
		Log.d(TAG, "Observer registered [" + aObserver + "]") ;
		post(aObserver, new Runnable() {
			public void run() {
				aObserver.onSdkAvailable(true) ;
			}
		}) ;
	}

	/**
	 * Answers SUCCESSFUL with no item data: the stand-in sells nothing.
	 */
	public static synchronized String initiateItemDataRequest(Collection<String> aSkus) {
		final String requestId = nextRequestId() ;
		final PurchasingObserver observer = mObserver ;
		Log.d(TAG, "Item data request [" + aSkus + "]") ;
		post(observer, new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(
						ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, new HashMap<String, Item>())) ;
			}
		}) ;
		return requestId ;
	}

	/**
	 * Answers FAILED, or SUCCESSFUL with an entitlement receipt once if a test called
	 * answerPaidForTests(aSku) before.
	 */
	public static synchronized String initiatePurchaseRequest(final String aSku) {
		final String requestId = nextRequestId() ;
		final PurchasingObserver observer = mObserver ;
		final boolean paid = mPaidSkus.remove(aSku) ;
		Log.d(TAG, "Purchase request [" + aSku + "] paid [" + paid + "]") ;
		post(observer, new Runnable() {
			public void run() {
				final PurchaseResponse response ;
				if (paid) {
					final Receipt receipt = new Receipt(aSku, Item.ItemType.ENTITLED, "token-" + requestId, null) ;
					response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, USER_ID, receipt) ;
				}
				else {
					response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, USER_ID, null) ;
				}
				observer.onPurchaseResponse(response) ;
			}
		}) ;
		return requestId ;
	}

	/**
	 * Answers SUCCESSFUL with no receipts, no revoked SKUs and nothing more to fetch.
	 */
	public static synchronized String initiatePurchaseUpdatesRequest(final Offset aOffset) {
		final String requestId = nextRequestId() ;
		final PurchasingObserver observer = mObserver ;
		post(observer, new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						new HashSet<Receipt>(), new HashSet<String>(), Offset.BEGINNING, false)) ;
			}
		}) ;
		return requestId ;
	}

	/**
	 * For tests only: the next purchase request for aSku answers paid. Nothing in the app calls
	 * this.
	 */
	public static synchronized void answerPaidForTests(String aSku) {
		mPaidSkus.add(aSku) ;
	}

	private static String nextRequestId() {
		mRequestCounter++ ;
		return "stand-in-request-" + mRequestCounter ;
	}

	private static void post(PurchasingObserver aObserver, Runnable aAnswer) {
		if (aObserver == null) {
			Log.e(TAG, "No observer registered, request dropped") ;
			return ;
		}
		new Handler(Looper.getMainLooper()).post(aAnswer) ;
	}
}
