/*
 * Stand-in for Google Play licensing's licence checker (outside code): no licence server is
 * reached, and the check always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class d {
	/** The reason that a refusal gives: not licensed. */
	public static final int NOT_LICENSED = 0x0231;

	public d(Context context, a_2 policy, String encodedPublicKey) {
	}

	public void a(e callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public void a() {
	}
}
