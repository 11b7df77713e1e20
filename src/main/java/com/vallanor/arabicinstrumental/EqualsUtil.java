package com.vallanor.arabicinstrumental;

final class EqualsUtil {

	private EqualsUtil() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
