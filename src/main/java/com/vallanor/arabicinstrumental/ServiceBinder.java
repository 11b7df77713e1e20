package com.vallanor.arabicinstrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the service to its clients; weak, so a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
