/*
 * One test that finds the launcher activity through the package manager, builds it with that
 * launch intent and waits until the track list shows rows. It then walks the view tree for its
 * text and renders the decor view into a PNG.
 */
package com.vallanor.arabicinstrumental;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the manifest's launcher activity, lets the host
 * deliver the services' intents, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		// The first activity matching the launcher intent; get(0) throws if the manifest declares
		// none.
		ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(host.app, info.activityInfo.name);
		// The class is loaded by the resolved name, so the launcher activity is not named in the
		// test.
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.await(() -> list.getAdapter() != null && list.getChildCount() > 0, 20000);
		host.settle(300);

		View root = activity.getWindow().getDecorView();
		print(root);
		// Drawing into a real bitmap relies on the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	/**
	 * Pre-order walk; an invisible view hides its whole subtree, and a TextView with empty text
	 * falls back to its content description.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
