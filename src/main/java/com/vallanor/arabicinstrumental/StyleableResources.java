package com.vallanor.arabicinstrumental;

/**
 * Attribute sets read by index by the app's custom views.
 */
final class StyleableResources {

	private StyleableResources() {
	}

	static final class Styleable {
		/**
		 * 0 aspectMode (flags 1 heightFromWidth, 2 widthFromHeight), 1 heightRatio, 2 parentId,
		 * 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = {
				R.attr.aspectMode, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio};

		private Styleable() {
		}
	}
}
