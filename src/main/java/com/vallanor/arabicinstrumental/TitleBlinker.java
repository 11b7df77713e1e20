package com.vallanor.arabicinstrumental;

import android.os.Handler;

/**
 * Runs the given step every interval while running; the owner starts it by posting task.
 */
final class TitleBlinker {
	boolean running;
	final Handler handler = new Handler();
	final long interval = 500L;
	final Runnable task;

	TitleBlinker(final Runnable step) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					step.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(task);
	}
}
