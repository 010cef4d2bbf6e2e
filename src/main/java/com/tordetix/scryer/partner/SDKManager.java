/*
 * Holds the login and charge partners set through the register methods. As the listener for
 * "SDK:", it rewrites a command into the chosen partner's own prefix and delegates to that
 * partner's handleCommand. The constructor also publishes itself in the static instance field.
 */
package com.tordetix.scryer.partner;

import com.tordetix.scryer.ScryerCommandListener;
import com.tordetix.scryer.ScryerJNI;

/**
 * Lets the Unity side log in and charge without naming the partner: "SDK:LOGIN:<method>" goes to
 * the registered login SDK and "SDK:CHARGE:<method>" to the charge SDK, as that SDK's own prefix
 * and the method would.
 */
public class SDKManager implements ScryerCommandListener {

	public static SDKManager instance;

	protected PartnerInterface loginSDK;
	protected PartnerInterface chargeSDK;

	public SDKManager() {
		instance = this;
		ScryerJNI.addCommandListener(this);
	}

	public String getCommandPrefix() {
		return "SDK:";
	}

	public String handleCommand(String command, String parameter) throws Exception {
		PartnerInterface sdk = null;
		String method = null;
		// Any other "SDK:" command, such as "SDK:SHARE:required", leaves sdk null.
		if (command.startsWith("SDK:LOGIN:")) {
			sdk = loginSDK;
			method = command.substring("SDK:LOGIN:".length());
		} else if (command.startsWith("SDK:CHARGE:")) {
			sdk = chargeSDK;
			method = command.substring("SDK:CHARGE:".length());
		}
		// "" when no SDK of that kind is registered.
		if (sdk == null) {
			return "";
		}
		// With a login SDK whose prefix is "P:", "SDK:LOGIN:required" becomes "P:required"; the
		// parameter passes through unchanged.
		return sdk.handleCommand(sdk.getCommandPrefix() + method, parameter);
	}

	public void registerChargeSDK(PartnerInterface sdk) {
		chargeSDK = sdk;
	}

	public void registerLoginSDK(PartnerInterface sdk) {
		loginSDK = sdk;
	}
}
