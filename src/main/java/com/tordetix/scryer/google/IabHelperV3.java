/*
 * Wraps the Android in-app billing service. init binds it, and when the check made in
 * onServiceConnected returns OK, the static ready flag is set. The service handle, connection,
 * context and ready flag are static and shared by all instances and threads, while the SKU cache
 * and listener belong to each instance. purchase launches the buy intent under REQUEST_CODE, and
 * handleActivityResult then hands the purchase data and signature to the listener or reports
 * failure through sendChargeFail. getPurchases pages through owned purchases using a continuation
 * token. When not ready, getPurchases and consumePurchases log and return an empty vector or 0.
 * dispose clears the flag and unbinds the service.
 */
package com.tordetix.scryer.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class IabHelperV3 {
	
	public static interface PurchaseListener {
		public void onPurchaseOK(String purchaseData, String signature);
	}

	// Constants for Billing V3 API
	public static final int BILLING_API_VERSION = 3;

	/**
	 * Returns non-zero if success. And 0 if fail.
	 */
	public static int consumePurchases(String token) {
		// Stays 0 when not ready, when the response is not OK, or on an exception; it becomes 1
		// only on an OK response.
		int result = 0;
		Log.i("IabeHelperV3", "consumePurchase " + token);
		if (ready) {
			try {
				int response = mService.b(BILLING_API_VERSION, packageName, token);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					Log.e("IabHelper", "consumePurchases result OK!");
					result = 1;
				} else {
					Log.e("IabHelper", "consumePurchases failure with error code " + response);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Log.e("consumePurchases", "GooglePlay service is not ready.");
		}
		return result;
	}

	public static void dispose() {
		// Cleared first, so isReady callers stop using mService. Unbinding happens only while a
		// connection exists, so a second dispose does nothing except clear the flag.
		ready = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
		}
	}

	public static Vector<String[]> getPurchases() {
		Log.i("IabeHelperV3", "call getPurchases.");
		// Returned empty when not ready or when the first page fails.
		Vector<String[]> result = new Vector<String[]>();
		if (ready) {
			try {
				String continueToken = null;

				while (true) {
					// continueToken is null for the first page; each later page passes the token
					// returned by the previous one.
					Bundle ownedItems = mService.a(BILLING_API_VERSION, packageName,
						ITEM_TYPE_INAPP, continueToken);

					int response = ownedItems.getInt("RESPONSE_CODE");

					if (response == BILLING_RESPONSE_RESULT_OK) {
						if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
								&& ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
								&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
							ArrayList<String> ownedSkus =
									ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList =
									ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList =
									ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

							// Data and signature are paired by index, so the two lists must have
							// the same length.
							for (int i = 0; i < purchaseDataList.size(); ++i) {
								String purchaseData = purchaseDataList.get(i);
								String signature = signatureList.get(i);

								result.addElement(new String[]{purchaseData, signature});
							}

							// if a continuation token is returned, call getPurchases again
							// and pass in the token to retrieve more items
							if (ownedItems.containsKey("INAPP_CONTINUATION_TOKEN")) {
								continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
							} else {
								break;
							}
						} else {
							Log.e("IabeHelperV3", "Bundle returned from getPurchases() doesn't contain required fields.");
							break;
						}
					} else {
						// A non-OK page ends paging and keeps the items gathered from earlier
						// pages.
						break;
					}
				}
			} catch (Exception ex) {
			}

			// The count includes pages read before any exception swallowed above.
			Log.i("IabeHelperV3", "getPurchases found " + result.size() + " orders");
		} else {
			Log.e("getPurchases", "GooglePlay service is not ready.");
		}
		return result;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void purchase(Activity activity, String sku, String extraParameter) {
		Log.e("google", "purchase start");
		try {
			if (!ready) {
				// Being not ready is reported as a charge failure, not thrown.
				sendChargeFail("GooglePlay service is not ready.");
			} else {
				Bundle buyIntentBundle = mService.a(
						BILLING_API_VERSION,
						mContext.getPackageName(),
						sku,
						ITEM_TYPE_INAPP,
						extraParameter);
				// Parsed through its string form, so an Integer or Long value both work. A missing
				// code parses "null", throws, and ends up as "Can't send purchase request."
				int response = Integer.parseInt(String.valueOf(buyIntentBundle.get("RESPONSE_CODE")));
				Log.e("google", "response = " + response);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					sendChargeFail("Can't initialize purchase. (response=" + response + ")");
				} else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// REQUEST_CODE lets handleActivityResult recognize this result when the
					// activity passes it on.
					activity.startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							REQUEST_CODE,
							new Intent(),
							0,
							0,
							0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sendChargeFail("Can't send purchase request.");
		}
	}

	protected static void sendChargeFail(final String reason) {
		// A null reason, used for a user cancel, shows no toast and logs nothing, but the event
		// below is still sent.
		if (reason != null) {
			Platform.invoke(new Runnable() {
				public void run() {
					Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
				}
			});
			Log.e("google", reason);
		}
		// Sent for every failure, cancel included, with a null payload.
		ScryerJNI.sendEvent(30012, null);
	}

	/**
	 * Every field is copied as a string from one DETAILS_LIST JSON entry; price is the string that
	 * GooglePayInterface.getItemLocalPrice returns.
	 */
	public static class SkuDetail {
		public String productId;
		public String type;
		public String price;
		public String title;
		public String description;
		public String priceAmountMicros;
		public String priceCurrencyCode;
	}

	public static final String ITEM_TYPE_INAPP = "inapp";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// results for Google Play Billing

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Error codes for IabHelper
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

	// request code without conflict with anything
	public static final int REQUEST_CODE = 10301;

	/**
	 * Static and shared: set in onServiceConnected, nulled on disconnect and by dispose.
	 */
	static IInAppBillingService mService;
	static ServiceConnection mServiceConn;
	static Context mContext;

	/**
	 * Per-instance cache keyed by productId; an entry, once stored, is never requeried.
	 */
	private Map<String, SkuDetail> skuDetails = new HashMap<String, SkuDetail>();
	private PurchaseListener listener;

	/**
	 * Set true only in onServiceConnected after an OK check and set false only by dispose. The
	 * polling thread in GooglePayInterface reads it.
	 */
	static boolean ready = false;

	public static String packageName = null;

	public IabHelperV3(Context activity, PurchaseListener listener) {
		// Stored in a static, so each new instance replaces the context used for binding,
		// unbinding and toasts.
		mContext = activity.getApplicationContext();
		packageName = mContext.getPackageName();
		this.listener = listener;
	}

	public void init() {
		// Returns at once when already ready, so a repeat init does not rebind.
		if (ready) return;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Asks whether any service in package com.android.vending answers the bind action. If none
		// does, it only logs and ready stays false.
		List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (intentServices != null && !intentServices.isEmpty())
		{
			// Any earlier connection is unbound before it is replaced.
			if (mServiceConn != null) {
				mContext.unbindService(mServiceConn);
			}
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IInAppBillingService.a_2.a(service);
					try {
						int response = mService.a(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP);
						Log.e("google" ,"response + " + response);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							Log.e("IabHelper", "In-app billing version " + BILLING_API_VERSION + " is not supported for " + packageName);
						} else {
							Log.d("IabHelper", "In-app billing version " + BILLING_API_VERSION + " supported for " + packageName);
							// The only place that sets ready to true.
							ready  = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};

			// The connection callback runs later, so ready is still false when init returns.
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		else {
			Log.e("IabHelper", "Billing service unavailable on device.");
		}
	}

	public SkuDetail getSkuDetail(String commandId) {
		return skuDetails.get(commandId);
	}

	public void getSkuDetails(List<String> productIds) {
		List<String> skusToQuery = new ArrayList<String>();
		for (String productId : productIds) {
			// Only uncached ids are queried: with a cached and [a, b] requested, only b is sent.
			// If every id is cached, the service is not called.
			if (! skuDetails.containsKey(productId))
				skusToQuery.add(productId);
		}
		if (skusToQuery.size() > 0) {
			Bundle querySkus = new Bundle();
			// The cast holds because skusToQuery was created as an ArrayList above.
			querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>)skusToQuery);
			try {
				// This local variable shadows the field; the cache is reached through
				// this.skuDetails.
				Bundle skuDetails = mService.getSkuDetails(
						BILLING_API_VERSION, 
						packageName, 
						IabHelperV3.ITEM_TYPE_INAPP, 
						querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
					for (String s : detailsList) {
						// getString throws on a missing key, which skips the remaining entries
						// through the catch and keeps those already stored.
						JSONObject obj = new JSONObject(s);
						SkuDetail det = new SkuDetail();
						det.productId = obj.getString("productId");
						det.type = obj.getString("type");
						det.price = obj.getString("price");
						det.title = obj.getString("title");
						det.description = obj.getString("description");
						det.priceAmountMicros = obj.getString("price_amount_micros");
						det.priceCurrencyCode = obj.getString("price_currency_code");
						this.skuDetails .put(det.productId, det);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the caller the result belongs to some other request.
		if (requestCode != REQUEST_CODE)
			return false;
		if (data == null)
			sendChargeFail("Null data in IAB result.");
		else {
			// The store can leave the response code out of a result; a missing one counts as OK.
			Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
			int responseCode = code == null ? BILLING_RESPONSE_RESULT_OK : Integer.parseInt(String.valueOf(code));
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Parse purchase result
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					sendChargeFail("Null purchase data or signature data.");
				} else {
					if (listener != null) {
						listener.onPurchaseOK(purchaseData, dataSignature);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				sendChargeFail("Problem purchashing item: " + responseCode);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				sendChargeFail(null);
			} else {
				sendChargeFail("Error: " + String.valueOf(resultCode));
			}
		}
		// True for every REQUEST_CODE result, failures included, so the caller never forwards
		// these to its superclass.
		return true;
	}

	public static final String CMD_GOOGLEPLAY_GETPURCHASE = "getpurchase";
}
