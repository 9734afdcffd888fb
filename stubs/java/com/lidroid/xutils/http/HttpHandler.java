/*
 * Stand-in for xUtils 2, which no reachable registry serves: only the members this app calls.
 * One request running on HttpUtils' pool; cancel stops it and drops its remaining callbacks.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {

	private volatile boolean mCancelled;

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
