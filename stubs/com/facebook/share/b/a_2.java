/*
 * Stand-in for the Facebook SDK's app invite content (outside code).
 */
package com.facebook.share.b;

/**
 * Only two URLs, as public fields; the SDK exposes them through getters.
 */
public class a_2 {
	public final String appLinkUrl;
	public final String previewImageUrl;

	private a_2(String appLinkUrl, String previewImageUrl) {
		this.appLinkUrl = appLinkUrl;
		this.previewImageUrl = previewImageUrl;
	}

	public static class a_3 {
		private String appLinkUrl;
		private String previewImageUrl;

		public a_3 a(String appLinkUrl) {
			this.appLinkUrl = appLinkUrl;
			return this;
		}

		public a_3 b(String previewImageUrl) {
			this.previewImageUrl = previewImageUrl;
			return this;
		}

		public a_2 a() {
			return new a_2(appLinkUrl, previewImageUrl);
		}
	}
}
