/*
 * Stand-in for the Facebook SDK's shared photo (outside code).
 */
package com.facebook.share.b;

import android.graphics.Bitmap;

/**
 * Holds only a bitmap; the SDK's photo also carries an image URL and caption.
 */
public class o {
	private final Bitmap bitmap;

	private o(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public String toString() {
		return bitmap == null ? "no image" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	public static class a_2 {
		private Bitmap bitmap;

		public a_2 a(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public o c() {
			return new o(bitmap);
		}
	}
}
