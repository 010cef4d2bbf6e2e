/*
 * Stand-in for the Google Play Store's in-app billing service (outside code, a billing service),
 * bound by a test or the start as the service for IabHelperV3's bind intent. It takes no payment:
 * its catalogue and owned purchases start empty, and only a test's own call adds to them; a buy
 * intent leads nowhere, so a purchase result comes only from a test's own activity result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.a_2 {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** The store's own key, which signs the purchase data. */
	private final KeyPair key;
	/** Product id to its details. */
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Purchase token to {product id, purchase data, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public PlayBillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		// A new key pair is made for every instance, so these signatures never match the app's own
		// licence public key, which a real purchase signature does.
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Adds a product to the catalogue, priced in millionths of the currency. */
	public synchronized void addProduct(String productId, long priceAmountMicros, String currencyCode)
			throws JSONException {
		NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
		price.setCurrency(Currency.getInstance(currencyCode));
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price.format(priceAmountMicros / 1e6)).put("title", productId)
				.put("description", productId).put("price_amount_micros", priceAmountMicros)
				.put("price_currency_code", currencyCode));
	}

	/** Records an owned purchase and answers its purchase data and signature. */
	public synchronized String[] addPurchase(String productId, String purchaseToken) throws Exception {
		// The purchase data holds only productId and purchaseToken, with no orderId, purchaseTime,
		// purchaseState or developerPayload as in the store's real purchase JSON.
		String data = new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		String[] purchase = { data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP) };
		owned.put(purchaseToken, new String[] { productId, purchase[0], purchase[1] });
		return purchase;
	}

	public synchronized boolean owns(String purchaseToken) {
		return owned.containsKey(purchaseToken);
	}

	public int a(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * The type and continuation token are ignored, and every owned purchase comes back in one page
	 * with no INAPP_CONTINUATION_TOKEN.
	 */
	public synchronized Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			items.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(productId)) {
				details.add(catalogue.get(productId).toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}
}
