package com.vallanor.arabicinstrumental;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content layout and the title, and holds the hooks that
 * each activity fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A value worked out once and then reused.
	 */
	static final class CachedFlag {
		boolean resolved;
		boolean value;
	}

	protected abstract boolean hasAdNetwork();

	protected abstract String getActivityTitle();

	protected abstract void setContentLayout();

	protected abstract String getActivityType();

	protected abstract void applyPlayerColors(int backgroundColor, int customColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		setTitle(getActivityTitle());
	}

	/**
	 * Forgets the banner shown, so that the next loadBanner asks for a new one.
	 */
	public void refreshAds() {
		AdManager.reset();
	}

	/**
	 * The app adds no menu items of its own to those of each activity.
	 */
	protected boolean addCommonMenuItems(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
