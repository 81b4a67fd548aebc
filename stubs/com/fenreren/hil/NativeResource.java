/*
 * Stand-in for the simulator host's native resource handle; the real one comes with the host.
 */
package com.fenreren.hil;

import java.io.Closeable;

/**
 * A resource registered with the host under an ID.
 */
public class NativeResource {

	private final int resourceId;
	private final Closeable resource;

	NativeResource(final int resourceId, final Closeable resource) {
		this.resourceId = resourceId;
		this.resource = resource;
	}

	/**
	 * Gets the ID the resource is registered under.
	 *
	 * @return the resource ID.
	 */
	public int getResourceId() {
		return this.resourceId;
	}

	/**
	 * Gets the registered resource.
	 *
	 * @return the resource.
	 */
	public Closeable getResource() {
		return this.resource;
	}
}
