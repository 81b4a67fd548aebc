/*
 * Stand-in for the simulator host's HIL engine: a plain table of native resources in this JVM.
 * The real engine comes with the host, which is not on these machines.
 */
package com.fenreren.hil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the one {@link NativeInterface} of this JVM.
 */
public class HIL implements NativeInterface {

	private static final HIL INSTANCE = new HIL();

	private static final int CLOSE_FUNCTION_ID = 1;

	private final Map<Integer, NativeResource> resources = new HashMap<>();
	private int nextId;

	private HIL() {
	}

	/**
	 * Gets the HIL engine.
	 *
	 * @return the one {@link NativeInterface}.
	 */
	public static HIL getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized NativeResource registerNativeResource(final Closeable resource) {
		final NativeResource handle = new NativeResource(this.nextId++, resource);
		this.resources.put(Integer.valueOf(handle.getResourceId()), handle);
		return handle;
	}

	@Override
	public synchronized NativeResource getNativeResource(final int resourceId) {
		final NativeResource handle = this.resources.get(Integer.valueOf(resourceId));
		if (handle == null) {
			throw new IllegalArgumentException("No native resource " + resourceId); //$NON-NLS-1$
		}
		return handle;
	}

	@Override
	public synchronized void unregisterNativeResource(final int resourceId) {
		if (this.resources.remove(Integer.valueOf(resourceId)) == null) {
			throw new IllegalArgumentException("No native resource " + resourceId); //$NON-NLS-1$
		}
	}

	@Override
	public int getNativeResourceCloseFunctionId() {
		return CLOSE_FUNCTION_ID;
	}

	// Host and code share one JVM here, so the arrays are already the host's: flush and refresh
	// have nothing to copy.

	@Override
	public void flushContent(final byte[] array) {
	}

	@Override
	public void flushContent(final byte[] array, final int offset, final int length) {
	}

	@Override
	public void refreshContent(final char[] array) {
	}

	@Override
	public void notifySuspendStart() {
	}

	@Override
	public void notifySuspendEnd() {
	}
}
