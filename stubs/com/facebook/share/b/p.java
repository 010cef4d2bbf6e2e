/*
 * Stand-in for the Facebook SDK's photo content (outside code).
 */
package com.facebook.share.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Only photos; the SDK's content also carries a link and hashtag.
 */
public class p {
	private final List<o> photos;

	private p(List<o> photos) {
		this.photos = photos;
	}

	@Override
	public String toString() {
		return "photos " + photos;
	}

	public static class a_2 {
		private final List<o> photos = new ArrayList<o>();

		public a_2 a(o photo) {
			photos.add(photo);
			return this;
		}

		public p a() {
			return new p(photos);
		}
	}
}
