/*
 * Reads resource ids and colors from a context's theme. Every color helper goes through getColor,
 * which resolves one attribute and falls back to a default; getAttrColor uses 0 and getTextColor
 * uses black.
 */
package com.vallanor.arabicinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id that the theme attribute points to, or 0 when it is unset.
	 */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId names the final resource
		// rather than an intermediate attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemeContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	static int getSecondaryTextColor(Context context, int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, defaultColor);
		// TypedArray instances are pooled, so this one is recycled as soon as its color has been
		// read.
		a.recycle();
		return color;
	}
}
