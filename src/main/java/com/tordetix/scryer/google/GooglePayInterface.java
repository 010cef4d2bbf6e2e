/*
 * Connects Google Play in-app billing to the partner SDK: it registers itself as a charge SDK,
 * starts purchases through IabHelperV3, and posts each purchase and signature to a verify URL,
 * consuming every token the server sends back. placeOrder sets the verify URL and saves it to a
 * file, which onActivityCreate reloads so verification works after a restart. onActivityCreate
 * also starts a background loop that waits for the billing helper to become ready and then
 * re-verifies all owned purchases every minute. onActivityCreate must run first, since the price
 * and activity-result methods use iabHelp.
 */
package com.tordetix.scryer.google;

import android.content.Intent;
import android.util.Log;

import com.tordetix.scryer.Platform;
import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GooglePayInterface extends PartnerInterface implements IabHelperV3.PurchaseListener, Runnable {
	
	protected IabHelperV3 iabHelp;
	
	/**
	 * Full URL with query string: the part before '?' is the endpoint and the part after starts
	 * the form body. It is null until placeOrder runs or the saved file loads, and verifyReceipt
	 * does nothing while it is null.
	 */
	protected String verifyReceiptURL;

	public GooglePayInterface()
	{
		SDKManager.instance.registerChargeSDK(this);
	}

	@Override
	public String getCommandPrefix() {
		return "GOOGLEPAY:";
	}

	public String getItemLocalPrice(String commandId) {
		IabHelperV3.SkuDetail det = iabHelp.getSkuDetail(commandId);
		// Returns "???" when nothing is cached for this id, for example before requestItemPrices
		// has fetched it.
		return det == null ? "???" : det.price;
	}

	public void onActivityCreate() {
		iabHelp = new IabHelperV3(Platform.mainActivity, this);
		iabHelp.init();
		
		// load the verify receipt url
		File dir = Platform.mainActivity.getApplicationContext().getFilesDir();
		File file = new File(dir, "verify_receipt_url.dat");
		Log.i("scryer", "[DEBUG] try load verify url");
		try {
			// If the file does not exist yet, this throws and the empty catch leaves
			// verifyReceiptURL unchanged. Only the first line is read.
			InputStream is = new FileInputStream(file);
			Reader rd = new InputStreamReader(is, "UTF-8");
			BufferedReader brd = new BufferedReader(rd);
			verifyReceiptURL = brd.readLine();
			Log.i("scryer", "[DEBUG] verify url: " + verifyReceiptURL);
			brd.close();
		} catch (Exception e) {
		}
		
		// Runs run() on a new thread; each call to onActivityCreate starts one more such thread.
		new Thread(this).start();
	}

	public void onActivityDestroy() {
		IabHelperV3.dispose();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns false for any other request code, so those results go to the
		// superclass.
		if (!iabHelp.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onPurchaseOK(final String purchaseData, final String signature) {
		Log.i("scryer", "[DEBUG] onPurchaseOK: " + purchaseData + ", " + signature);
		// The result arrives on the main thread, where Android allows no network access.
		new Thread(new Runnable() {
			public void run() {
				verifyReceipt(purchaseData, signature);
			}
		}).start();
	}

	public String placeOrder(String url, String orderID, String productID, String commandId) {
		verifyReceiptURL = url;
		
		// save the verify receipt url to a persistence file
		File dir = Platform.mainActivity.getApplicationContext().getFilesDir();
		File file = new File(dir, "verify_receipt_url.dat");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Written with no trailing newline, so readLine at load time returns the whole URL.
			fos.write(verifyReceiptURL.getBytes("UTF-8"));
			fos.close();
			Log.i("scryer", "[DEBUG] save verify url: " + verifyReceiptURL);
		} catch (Exception e) {
		}
		
		// commandId is passed as the SKU with an empty extra parameter. "true" is returned at
		// once; the outcome arrives later through onActivityResult.
		IabHelperV3.purchase(Platform.mainActivity, commandId, "");
		return "true";
	}

	public String requestItemPrices(String itemIDs) {
		String[] ss = itemIDs.split(",");
		List<String> result = new ArrayList<String>();
		for (String s : ss) {
			// Empty entries are dropped, e.g. "a,,b" gives [a, b].
			if (!s.isEmpty())
				result.add(s);
		}
		// Details land in the helper's cache, which getItemLocalPrice reads.
		iabHelp.getSkuDetails(result);
		return "true";
	}

	public String requireOrderID() {
		return "true";
	}
	
	public void run() {
		// Polls every 3 seconds until the service connection sets the ready flag.
		while (!IabHelperV3.isReady()) {
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {}
		}
		// Never exits. Each pass re-verifies every owned purchase, so any purchase not yet
		// consumed is retried once a minute. A failed pass is only logged.
		while (true) {
			try {
				Vector<String[]> orders =  IabHelperV3.getPurchases();
				for (String[] order : orders) {
					verifyReceipt(order[0], order[1]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Thread.sleep(60000);
			} catch (Exception ex) {}
		}	
	}

	public String supportLocalPrice() {
		return "true";
	}

	protected void verifyReceipt(String purchaseData, String signature) {
		if (verifyReceiptURL == null) {
			Log.i("scryer", "[DEBUG] verifyReceipt: verify url is null, ignore");
			return;
		}
		Log.i("scryer", "verifyReceipt: url=" + verifyReceiptURL + ", purchaseData=" + purchaseData + ", signature=" + signature);
		HttpURLConnection uc = null;
		try {
			int pos = verifyReceiptURL.indexOf("?");
			String strURL = verifyReceiptURL.substring(0, pos);
			StringBuilder sb = new StringBuilder();
			sb.append(verifyReceiptURL.substring(pos + 1));
			sb.append("&");
			sb.append("receipt=");
			sb.append(URLEncoder.encode(purchaseData, "UTF-8"));
			sb.append("&");
			sb.append("signature=");
			sb.append(URLEncoder.encode(signature, "UTF-8"));
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();

			uc = (HttpURLConnection)conn;
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			OutputStream fout = uc.getOutputStream();
			fout.write(sb.toString().getBytes("UTF-8"));
			fout.close();
			// Any status other than 200 goes to the catch, so nothing is consumed.
			if (uc.getResponseCode() != 200)
				throw new IOException();
			
			InputStream is = uc.getInputStream();
			Reader rd = new InputStreamReader(is, "UTF-8");
			BufferedReader brd = new BufferedReader(rd);
			String token = null;
			// Each trimmed, non-empty response line is treated as a purchase token and consumed;
			// blank lines are skipped.
			while ((token = brd.readLine()) != null) {
				token = token.trim();
				if (!token.isEmpty()) {
					Log.i("scryer", "verify order ok, token=" + token);
					IabHelperV3.consumePurchases(token);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs in finally so the connection is released after success and after failure.
			if (uc != null) {
				try {
					uc.disconnect();
				} catch (Exception ex) {}
			}
		}
	}
}
