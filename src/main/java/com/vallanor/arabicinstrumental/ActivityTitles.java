package com.vallanor.arabicinstrumental;

import android.content.Context;

final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The title string of the activity at index in activity_000_classes (NAME_activity_title), or
	 * the app name when there is none.
	 */
	static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
					"string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
