/*
 * Stand-in for Google Play licensing's expansion-file policy (outside code): as no licence server
 * answers, it holds no expansion file URL.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class a_2 {
	public a_2(Context context, h obfuscator) {
	}

	public String a(int index) {
		return null;
	}
}
