/*
 * Stand-in for the simulator host's HIL engine interface; the real one comes with the host.
 */
package com.fenreren.hil;

import java.io.Closeable;

/**
 * The services the host's HIL engine gives to native implementations written in Java.
 */
public interface NativeInterface {

	/**
	 * Registers a native resource.
	 *
	 * @param resource
	 * 		the resource to register.
	 * @return the handle of the registered resource.
	 */
	NativeResource registerNativeResource(Closeable resource);

	/**
	 * Gets a registered native resource.
	 *
	 * @param resourceId
	 * 		the resource ID.
	 * @return the handle of the resource.
	 * @throws IllegalArgumentException
	 * 		when no resource is registered with this ID.
	 */
	NativeResource getNativeResource(int resourceId);

	/**
	 * Unregisters a native resource.
	 *
	 * @param resourceId
	 * 		the resource ID.
	 * @throws IllegalArgumentException
	 * 		when no resource is registered with this ID.
	 */
	void unregisterNativeResource(int resourceId);

	/**
	 * Gets the ID of the function that closes native resources.
	 *
	 * @return the close function ID.
	 */
	int getNativeResourceCloseFunctionId();

	/**
	 * Sends the content of an array back to the native side.
	 *
	 * @param array
	 * 		the array written by the Java side.
	 */
	void flushContent(byte[] array);

	/**
	 * Sends a part of an array back to the native side.
	 *
	 * @param array
	 * 		the array written by the Java side.
	 * @param offset
	 * 		the first byte to send.
	 * @param length
	 * 		the number of bytes to send.
	 */
	void flushContent(byte[] array, int offset, int length);

	/**
	 * Reads the content of an array from the native side.
	 *
	 * @param array
	 * 		the array to refresh.
	 */
	void refreshContent(char[] array);

	/**
	 * Tells the host that the calling native may take some time.
	 */
	void notifySuspendStart();

	/**
	 * Tells the host that the long call begun by {@link #notifySuspendStart()} is over.
	 */
	void notifySuspendEnd();
}
