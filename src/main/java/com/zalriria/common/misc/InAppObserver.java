/*
 * Receives in-app purchasing SDK callbacks for the playground activity and sends purchase tokens
 * to the server for validation through ApiRequestTask, with itself as the delegate for the
 * replies. A successful single purchase starts one request. A purchase-updates sync sets
 * updatePurchases and stores the receipt count in receiptCounter. It then starts one request per
 * entitled receipt, or per subscription receipt with no end date, and asks for further pages while
 * more remain. onApiRequestResult lowers the counter during a sync and onApiErrorResult lowers it
 * on every error; at zero the flag is cleared and the activity's purchaseUpdateReturn runs. Sync
 * requests send the user id stored by onGetUserIdResponse, which is null unless that response
 * succeeded first.
 */
package com.zalriria.common.misc;

import android.app.AlertDialog;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundActivity;

import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Amazon InAppObserver receipt class that validates the receipt tokens in-app
 * to RVS server.
 */
public class InAppObserver extends PurchasingObserver implements ApiRequestDelegate {

	/** Class members */
	private String										currentUserID					= null;
	private boolean										rvsProductionMode				= false;
	/**
	 * True from the start of a purchase-updates sync until onApiRequestResult sees the counter at
	 * zero; it tells each reply whether it belongs to a sync or to a single purchase.
	 */
	private boolean										updatePurchases					= false;
	/**
	 * Replies still expected in a sync. It is lowered for each sync reply, for each error and for
	 * each subscription receipt that has an end date.
	 */
	private int											receiptCounter					= 0;
	/** Create an instance so we can tag our messages */
	private final String								TAG								= "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Passed to the superclass and used as the dialog context, the request tasks' context, the
	 * source of the platform id string and the target of the reload and update calls.
	 */
	private final PlaygroundActivity baseActivity;

	/**
	 * Constructor
	 * 
	 * @param buyerActivity
	 */
	public InAppObserver(PlaygroundActivity buyerActivity) {
		super(buyerActivity);
		this.baseActivity = buyerActivity;
	}

	/**
	 * Stores the Amazon user id when the request succeeds.
	 * 
	 * @param response
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// On failure currentUserID keeps its previous value, null if no request has succeeded, and
		// that value is still logged below.
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			this.currentUserID = response.getUserId();
		} else {
			Log.e("InAppObserver--", "currentUserID [ Cannot be determined ]");
		}
		Log.d("InAppObserver--", "currentUserID [" + this.currentUserID + "]");
	}

	/**
	 * Logs the returned item data.
	 * 
	 * @param itemDataResponse
	 */

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {

		final ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();

		// Only logs: the failure statuses, or the title, description, price and SKU of every
		// returned item.
		switch (status) {

		case FAILED:
			Log.e("DEBUG:--InAppObserver", "[ onItemDataResponse Failed! ]");
			break;

		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			Log.e("DEBUG:--InAppObserver", "[ SUCCESSFUL_WITH_UNAVAILABLE_SKUS ]");
			break;

		case SUCCESSFUL:
			Item i;
			final Map<String, Item> iapItems = itemDataResponse.getItemData();
			for (final String key : iapItems.keySet()) {
				i = iapItems.get(key);
				Log.d("DEBUG:--InAppObserver", "Title [" + i.getTitle() + "]");
				Log.d("DEBUG:--InAppObserver", "Description [" + i.getDescription() + "]");
				Log.d("DEBUG:--InAppObserver", "Price [" + i.getPrice() + "]");
				Log.d("DEBUG:--InAppObserver", "SKU [" + i.getSku() + "]");
			}
			break;
		}
	}

	/**
	 * 
	 * @param purchaseResponse - The returned response of an in-app purchasing call.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

		final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();

		// Failure and invalid SKU each only show a dialog on baseActivity, with no server request;
		// any other status is ignored.
		switch (status) {

		case FAILED:
			final AlertDialog.Builder builderFailed = new AlertDialog.Builder(baseActivity);
			builderFailed.setMessage("Purchase Failed").setTitle("Please try again or contact support");
			final AlertDialog dialogFailed = builderFailed.create();
			dialogFailed.show();
			Log.d("DEBUG:--InAppObserver", "[Purchase Failed]");
			break;

		case INVALID_SKU:
			final AlertDialog.Builder builderInvalidSKU = new AlertDialog.Builder(baseActivity);
			builderInvalidSKU.setMessage("Invalid Product SKU").setTitle("Please try again or contact support");
			final AlertDialog dialogInvalidSKU = builderInvalidSKU.create();
			dialogInvalidSKU.show();
			break;

		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();

			final Item.ItemType itemType = receipt.getItemType();
			final String sku = receipt.getSku();
			final String purchaseToken = receipt.getPurchaseToken();
			Log.d("DEBUG:--InAppObserver", "UserID [" + purchaseResponse.getUserId() + "]");
			Log.d("DEBUG:--InAppObserver", "Receipt [" + receipt + "]");
			Log.d("DEBUG:--InAppObserver", "itemType [" + itemType + "]");
			Log.d("DEBUG:--InAppObserver", "sku [" + sku + "]");
			Log.d("DEBUG:--InAppObserver", "purchaseToken [" + purchaseToken + "]");		

			Log.i("DEBUG:--InAppObserver", "[Purchase Successful] [ Reloading Playground..]");
			Log.i("DEBUG:--InAppObserver", "[ Verifying the receipt token from server ]");

			// Start RVS validation
			final ApiRequestTask mPlaygroundTask = new ApiRequestTask(this.baseActivity);
			// Replies arrive at onApiRequestResult or onApiErrorResult; this path changes neither
			// updatePurchases nor receiptCounter.
			mPlaygroundTask.setDelegate(this);
			// After the URL and method come name and value strings in turn: the purchase token,
			// this response's user id, the SKU, the current playground's playpack id, the platform
			// id resource and a fixed device key.
			mPlaygroundTask.execute("https://store.example/api//amazon_purchase", "GET", 
					
					"receipt", purchaseToken, 
					"amazon_id", purchaseResponse.getUserId(), 									
					"sku", sku, 
					"playpack_id", PlaygroundActivity.mCurrentPlayground.playpackID(), 
					"platformId", baseActivity.getString(R.string._platformId),
					"device_key",  "kindle-fire");
			
			break;
		}
	}

	/**
	 * Validates every synced receipt against the RVS server.
	 * 
	 * @param response
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

		Item.ItemType productType;
		ApiRequestTask mUpdateTask;

		/* Set flag so Asynch callback know where it came from */
		updatePurchases = true;

		// The flag is set before the status is checked, so it is true even when the request failed
		// and no replies will come.
		switch (response.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:

			for (final String revokedSku : response.getRevokedSkus()) {
				Log.v("InAppObserver--", "Revoked Sku:" + revokedSku);
			}

			// Keep tracking requests so we do a page update after the last call
			Log.d(TAG, "[Number of receipts [" + response.getReceipts().size() + "]");
			// Assigned, not added, so each page replaces the earlier count. Example: two entitled
			// receipts and one subscription with an end date give 3, then 2 after the
			// subscription; two replies bring it to 0 and purchaseUpdateReturn runs.
			this.receiptCounter = response.getReceipts().size();
			for (final Receipt receipt1 : response.getReceipts()) {
				Log.v("InAppObserver--", "Sync Sku:" + receipt1);
				productType = receipt1.getItemType();
				switch (productType) {
				// Unlike the single-purchase path, the user id sent here is the stored
				// currentUserID, not one from this response.
				case ENTITLED:

					Log.e(TAG, "[ENTITLEMENT]");
					mUpdateTask = new ApiRequestTask(this.baseActivity);
					mUpdateTask.setDelegate(this);
					mUpdateTask.execute("https://store.example/api//amazon_purchase", "GET", 
							
							"receipt", receipt1.getPurchaseToken(),
							"amazon_id", currentUserID, 									
							"sku", receipt1.getSku(),									
							"playpack_id", PlaygroundActivity.mCurrentPlayground.playpackID(),
							"platformId", baseActivity.getString(R.string._platformId),
							"device_key",  "kindle-fire");
					
					break;
				// Consumable receipts are only logged: no request is sent and the counter is not
				// lowered.
				case CONSUMABLE:

					Log.e(TAG, "[CONSUMABLE]");

					break;
				case SUBSCRIPTION:

					Log.e(TAG, "[SUBSCRIPTION]");
					
					// A null end date is treated as an active subscription and validated like an
					// entitlement. One with an end date counts as handled by lowering
					// receiptCounter.
					if(receipt1.getSubscriptionPeriod().getEndDate() == null){
						
						Log.e(TAG, "[Subscription Receipt is valid]");
						mUpdateTask = new ApiRequestTask(this.baseActivity);
						mUpdateTask.setDelegate(this);
						mUpdateTask.execute("https://store.example/api//amazon_purchase", "GET", 
								
								"receipt", receipt1.getPurchaseToken(),
								"amazon_id", currentUserID, 									
								"sku", receipt1.getSku(),									
								"playpack_id", PlaygroundActivity.mCurrentPlayground.playpackID(),
								"platformId", baseActivity.getString(R.string._platformId),
								"device_key",  "kindle-fire");
						
					}else{
						
						this.receiptCounter--;
					}					
					break;
				}
			}

			final Offset newOffset = response.getOffset();

			// The next page is requested from the returned offset; its response re-enters this
			// method and resets receiptCounter.
			if (response.isMore()) {
				Log.v("InAppObserver--", "Initiating Another Purchase Updates with offset: " + newOffset.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				break;
			} else{
				Log.e(TAG, "Synced all purchases");
			}
		}
	}

	/**
	 * 
	 * @param isSandBox - A boolean from Amazon Sandbox mode.
	 */
	@Override
	public void onSdkAvailable(boolean isSandBox) {
		Log.d("InAppObserver--", "isSandboxMode [" + isSandBox + "]");
	}

	/**
	 * Always returns the beginning offset, that is, the whole purchase history.
	 */
	private Offset getPersistedOffset() {
		return Offset.BEGINNING;
	}

	@Override
	public void onApiRequestResult(ApiRequestTask aTask, String aJson) {

		Log.d(TAG, "Returned RVS validation check [" + aJson + "]");

		/* Returning from an RVS check on each receipt from Amazon */
		if (updatePurchases) {

			// Only sync replies lower the counter; a single-purchase reply leaves it unchanged.
			this.receiptCounter--;
		}

		// Zero ends the sync: the flag is cleared and the activity notified. The check also runs
		// outside a sync, so a single-purchase reply arriving with the counter at zero calls
		// purchaseUpdateReturn instead of being parsed.
		if (receiptCounter == 0) {

			this.updatePurchases = false;
			baseActivity.purchaseUpdateReturn();

		} else {
			/* Returning from a PURCHASE_SUCCESS */
			if (this.updatePurchases == false) {

				try {
					final JSONObject obj = new JSONObject(aJson);
					// check the status.
					if (obj.getBoolean("status")) {
						Log.d(TAG, "[RVS validation successful]");
						baseActivity.reloadPlay();
					} else {
						Log.e(TAG, "[RVS validation failed]");
					}
				} catch (final JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Unable to parse JSON String [" + e.getMessage() + "]");
				}
			}
		}
	}

	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String errorMessage) {

		Log.e(TAG, "Returned RVS validation error [" + errorMessage + "]");
		// Errors lower the counter whether or not a sync is running, but never call
		// purchaseUpdateReturn; only a later successful result checks for zero.
		this.receiptCounter--;
	}
}
