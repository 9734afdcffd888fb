/*
 * Runs tasks on one process-wide cached pool, which creates threads on demand and reuses idle
 * ones.
 */
package com.garsavel.jxwbook.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/**
	 * 在共用的后台线程池中执行
	 */
	public static void post(Runnable runnable) {
		POOL.execute(runnable);
	}
}
