/*
 * Lazily creates one shared fixed-size thread pool, sized to the number of available processors,
 * using double-checked locking.
 */
package com.ixtavan.storm.sun.common.util.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyExecutorService {

	private static volatile ExecutorService executorService;

	public static ExecutorService getInstance() {
		// The volatile field is read once into a local, so the fast path costs a single volatile
		// read.
		ExecutorService es = executorService;
		if (es == null) {
			synchronized (LazyExecutorService.class) {
				es = executorService;
				if (es == null) {
					executorService = es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
				}
			}
		}
		return es;
	}
}
