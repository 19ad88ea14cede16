package app.util;

import java.util.Stack;

/**
 * Pool of character builders, so short-lived text building reuses its buffers.
 */
public class BufferPool {

	/**
	 * Most builders kept in the pool; further released builders are dropped.
	 */
	private static final int MAX_POOLED = 32;

	/**
	 * Released builders, ready for reuse.
	 */
	private static Stack<CharBuilder> pool = new Stack<CharBuilder>();

	/**
	 * Obtain an empty builder with room for at least the given number of characters.
	 */
	public static CharBuilder acquire(int capacity) {
		CharBuilder b = null;
		// Only the pop is locked; a new builder is created outside the lock.
		synchronized (pool) {
			if (!pool.isEmpty()) {
				b = pool.pop();
			}
		}
		if (b == null) {
			return new CharBuilder(capacity);
		}
		// A reused builder may already be larger than asked; it grows only when smaller.
		b.ensureCapacity(capacity);
		return b;
	}

	/**
	 * Return a builder to the pool; it is emptied first. The caller must not use it afterwards.
	 */
	public static void release(CharBuilder b) {
		// Reset before pooling, so a pooled builder is always empty; b must not be null.
		b.reset();
		synchronized (pool) {
			// Once 32 builders are pooled, further ones are not kept.
			if (pool.size() < MAX_POOLED) {
				pool.push(b);
			}
		}
	}

	/**
	 * A buffer of at least min characters holding the content of old (which may be null).
	 */
	public static char[] resize(char[] old, int min) {
		if (old != null && old.length >= min) {
			return old;
		}
		// The new buffer holds exactly min characters, with old content at the front.
		char[] chars = new char[min];
		if (old != null) {
			System.arraycopy(old, 0, chars, 0, old.length);
		}
		return chars;
	}
}
