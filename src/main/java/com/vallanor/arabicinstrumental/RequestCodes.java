package com.vallanor.arabicinstrumental;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made from similar intents stay apart.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(100);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
