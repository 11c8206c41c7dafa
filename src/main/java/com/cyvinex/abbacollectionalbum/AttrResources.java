package com.cyvinex.abbacollectionalbum;

/**
 * The app's styleables, as views read them by index.
 */
final class AttrResources {
	private AttrResources() {
	}

	static final class Styleable {
		/** 0 aspectFlags, 1 heightRatio, 2 ratioParent, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
