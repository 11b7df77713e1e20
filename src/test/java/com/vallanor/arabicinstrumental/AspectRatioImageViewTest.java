package com.vallanor.arabicinstrumental;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	// ic_prev is 48 x 36 px at the default density
	private static AspectRatioImageView view(String mode, String widthRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_prev")
				.addAttribute(R.attr.aspectMode, mode)
				.addAttribute(R.attr.parentId, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void measuresEachMode() {
		AspectRatioImageView view = view("heightFromWidth", "1");
		measure(view, 96, 500);
		assertEquals(72, view.getMeasuredHeight());

		view = view("widthFromHeight", "1");
		measure(view, 500, 72);
		assertEquals(96, view.getMeasuredWidth());

		// both: the drawable fits inside both limits
		view = view("heightFromWidth|widthFromHeight", "1");
		measure(view, 480, 36);
		assertEquals(48, view.getMeasuredWidth());
		assertEquals(36, view.getMeasuredHeight());

		// the ancestor's explicit width, times widthRatio, clamps the width the height comes from
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.music_controls);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		view = view("heightFromWidth", "0.24");
		ancestor.addView(view);
		measure(view, 300, 500);
		assertEquals(72, view.getMeasuredHeight());

		// no ancestor has the id: the search ends at the window's root, whose parent is no View
		view = view("heightFromWidth", "0.24");
		Robolectric.buildActivity(Activity.class).setup().visible().get().setContentView(view);
		measure(view, 96, 500);
		assertEquals(72, view.getMeasuredHeight());
	}
}
