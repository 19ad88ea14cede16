package app.util;

import arc.LogBuilder;

/**
 * Characters live in chars[0..count); offset is set but never read, and reads go through the
 * cached string once toString has filled it.
 */
public class CharBuilder implements CharSequence, LogBuilder {

	/**
	 * Buffer where the characters are stored.
	 */
	private char[] chars;

	/**
	 * Offset at which data is stored.
	 */
	private int offset;

	/**
	 * Number of characters that have been stored.
	 */
	private int count;

	/**
	 * Cached string value.
	 */
	private String cached;

	/**
	 * Default constructor.
	 */
	public CharBuilder() {
		// Unlike the sized constructor this leaves offset at its default of zero rather than
		// assigning it.
		chars = BufferPool.resize(null, 64);
		count = 0;
		cached = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param capacity
	 *            Initial capacity for the buffer.
	 */
	public CharBuilder(int capacity) {
		chars = BufferPool.resize(null, capacity);
		offset = 0;
		count = 0;
		cached = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param buffer
	 *            Character buffer to copy from.
	 * @param offset
	 *            Offset in buffer where data is found.
	 * @param length
	 *            Number of characters to use.
	 */
	public CharBuilder(char[] buffer, int offset, int length) {
		chars = BufferPool.resize(null, length);
		// Copies only the requested slice, so the new builder shares no array with buffer.
		System.arraycopy(buffer, offset, chars, 0, length);
		this.offset = 0;
		count = length;
		cached = null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public synchronized String toString() {
		if (cached == null) {
			if (count == 0) {
				// An empty builder is never cached, so each call returns a fresh empty string.
				return new String();
			}
			cached = new String(chars, 0, count);
		}
		return cached;
	}

	/**
	 * @see java.lang.CharSequence#charAt(int)
	 */
	public char charAt(int index) {
		if (cached == null) {
			// Reads the raw array, so an index from count up to the array length returns stale
			// data rather than failing.
			return chars[index];
		} else {
			return cached.charAt(index);
		}
	}

	/**
	 * @see java.lang.CharSequence#length()
	 */
	public int length() {
		if (cached == null) {
			return count;
		} else {
			return cached.length();
		}
	}

	/**
	 * Reset the buffer, leaving the stored capacity unaffected.
	 */
	public synchronized void reset() {
		offset = 0;
		count = 0;
		cached = null;
	}

	/**
	 * @see java.lang.CharSequence#subSequence(int, int)
	 */
	public synchronized CharSequence subSequence(int start, int end) {
		// Copies the range into a new builder; end - start gives the length, for example start 2
		// and end 5 copy 3 characters.
		return new CharBuilder(chars, start, end - start);
	}

	/**
	 * Ensure that the buffer is at least the specified length.
	 * 
	 * @param minCapacity
	 *            Desired target length
	 */
	public void ensureCapacity(int minCapacity) {
		ensureCapacity(minCapacity, 64);
	}

	/**
	 * Ensure that the buffer is at least the specified length.
	 * 
	 * @param minCapacity
	 *            Desired target length
	 * @param growth
	 *            Number of characters buffer should grow.
	 */
	public synchronized void ensureCapacity(int minCapacity, int growth) {
		// Any capacity check drops the cached string, so every append goes through here before
		// writing.
		if (cached != null) {
			cached = null;
		}
		if (chars.length < minCapacity) {
			// Grows past the minimum by growth so repeated small appends do not resize each time,
			// for example minCapacity 70 with growth 64 asks for 134.
			chars = BufferPool.resize(chars, minCapacity + growth);
		}
	}

	/**
	 * Append the string value of an object.
	 * 
	 * @param value
	 *            Object whose string value should be appended.
	 */
	public void append(Object value) {
		// A null value throws here rather than appending anything.
		append(value.toString());
	}

	/**
	 * Append a character to the buffer.
	 * 
	 * @param c
	 *            Character to store.
	 */
	public synchronized void append(char c) {
		ensureCapacity(count + 1);
		chars[count] = c;
		count++;
	}

	/**
	 * Append a string.
	 * 
	 * @param str
	 *            String whose characters should be appended.
	 */
	public synchronized void append(String str) {
		append(str, 64);
	}

	/**
	 * Append a string.
	 * 
	 * @param str
	 *            String whose characters should be appended.
	 * @param growth
	 *            Number of characters buffer should grow if necessary.
	 */
	public synchronized void append(String str, int growth) {
		if (str == null || str.length() == 0) {
			return;
		}
		// length() is safe here because ensureCapacity clears the cache before the copy moves
		// count.
		ensureCapacity(length() + str.length(), growth);
		str.getChars(0, str.length(), chars, count);
		count += str.length();
	}

	/**
	 * Append a sequence of characters.
	 * 
	 * @param src
	 *            Source data
	 * @param srcOffset
	 *            Position in source data from where copy should begin.
	 * @param len
	 *            Number of characters to copy.
	 */
	public synchronized void append(char src[], int srcOffset, int len) {
		// An empty source array is skipped, but a len of zero on a non-empty array still reaches
		// the copy.
		if (src == null || src.length == 0) {
			return;
		}
		ensureCapacity(length() + len);
		System.arraycopy(src, srcOffset, chars, count, len);
		count += len;
	}
}
