/*
 * Stand-in for the Facebook SDK's access token (outside code): the user id and the token that a
 * login result carried.
 */
package com.facebook;

public class a {
	private final String userId;
	private final String token;

	public a(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	/** The user id. */
	public String i() {
		return userId;
	}

	/** The token. */
	public String b() {
		return token;
	}
}
