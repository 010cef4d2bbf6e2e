/*
 * Stand-in for Google Play licensing's obfuscator (outside code).
 */
package com.google.android.vending.licensing;

public interface h {
	String obfuscate(String original, String key);

	String unobfuscate(String obfuscated, String key);
}
