/*
 * Stand-in for Google Play licensing's licence checker callback (outside code).
 */
package com.google.android.vending.licensing;

public interface e {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
