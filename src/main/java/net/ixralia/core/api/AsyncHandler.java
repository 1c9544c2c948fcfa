/*
 * A callback that receives either a result through success or an error through failure.
 */
package net.ixralia.core.api;

public interface AsyncHandler<T> {

	void success(T value);

	void failure(Throwable e);
}
