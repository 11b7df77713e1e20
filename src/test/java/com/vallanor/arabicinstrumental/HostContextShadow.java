package com.vallanor.arabicinstrumental;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Robolectric lists a bind intent among the started ones; this notes which intents were bound
 * only, so the Host does not deliver them to onStartCommand as a device would not.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
	static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		bound.add(intent);
		return super.bindService(intent, connection, flags);
	}
}
