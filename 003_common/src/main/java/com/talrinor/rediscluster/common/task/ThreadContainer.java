package com.talrinor.rediscluster.common.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of named thread locals, copied from the dispatching thread onto pool threads.
 */
public class ThreadContainer {

	private static final Map<String, ThreadLocal<Object>> locals = new ConcurrentHashMap<String, ThreadLocal<Object>>();

	public static ThreadLocal<Object> getMyThreadLocal(String name) {
		ThreadLocal<Object> local = locals.get(name);
		if (local == null) {
			locals.putIfAbsent(name, new ThreadLocal<Object>());
			local = locals.get(name);
		}
		return local;
	}

	/**
	 * The calling thread's value of each name; names without a value are left out.
	 */
	public static Map<String, Object> getAllThreadLocalSnapshot() {
		Map<String, Object> snapshot = new HashMap<String, Object>();
		for (Map.Entry<String, ThreadLocal<Object>> entry : locals.entrySet()) {
			Object value = entry.getValue().get();
			if (value != null) {
				snapshot.put(entry.getKey(), value);
			}
		}
		return snapshot;
	}
}
