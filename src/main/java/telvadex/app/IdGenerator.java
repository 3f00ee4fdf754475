/*
 * Returns 1, 2, 3 and so on, one number per call from any thread, never repeating until the int
 * counter wraps around.
 */
package telvadex.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the process, so PendingIntents that differ only in
 * their extras are not taken for one another.
 */
final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return next.getAndIncrement();
	}
}
