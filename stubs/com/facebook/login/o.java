/*
 * Stand-in for the Facebook SDK's login result (outside code).
 */
package com.facebook.login;

public class o {
	private final com.facebook.a accessToken;

	public o(com.facebook.a accessToken) {
		this.accessToken = accessToken;
	}

	public com.facebook.a a() {
		return accessToken;
	}
}
