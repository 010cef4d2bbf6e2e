/*
 * Stand-in for the Facebook SDK's link content (outside code).
 */
package com.facebook.share.b;

import android.net.Uri;

public class g {
	private final Uri link;

	private g(Uri link) {
		this.link = link;
	}

	@Override
	public String toString() {
		return "link " + link;
	}

	public static class a_2 {
		private Uri link;

		public a_2 a(Uri link) {
			this.link = link;
			return this;
		}

		public g a() {
			return new g(link);
		}
	}
}
