package arc;

import app.util.BufferPool;
import app.util.CharBuilder;

/**
 * Hands out log builders from the BufferPool.
 */
public class BuilderPool
{
	public static LogBuilder acquire()
	{
		// 128 is passed to BufferPool.acquire as the size asked for.
		return BufferPool.acquire(128);
	}

	public static void release(LogBuilder b)
	{
		// Only builders that are CharBuilders can be released; any other LogBuilder throws
		// ClassCastException.
		BufferPool.release((CharBuilder) b);
	}
}
