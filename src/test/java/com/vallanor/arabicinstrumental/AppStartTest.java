/*
 * Robolectric test that starts the main activity and checks its first screen: every shipped title
 * is listed in order, the action bar title is set, and no track is shown as current.
 */
package com.vallanor.arabicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsTheShippedTracks() {
		Host host = new Host();
		Audio625021 activity = Robolectric.buildActivity(Audio625021.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio625021_track_titles);
		// The list fills in asynchronously, so the test waits until the adapter holds one row per
		// title in the array and at least one row view has been laid out.
		assertTrue(host.await(() -> list.getAdapter() != null
				&& list.getAdapter().getItemCount() == titles.length && list.getChildCount() > 0, 20000));

		assertEquals("Arabic Instrumental", activity.getSupportActionBar().getTitle().toString());
		// Only the rows on screen are checked. Child i is compared with titles[i], which assumes
		// the list is still scrolled to the top.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.row_title);
			assertEquals(titles[i], title.getText().toString());
		}
		// Before any track is chosen, the track title view shows the no_track string.
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}
}
