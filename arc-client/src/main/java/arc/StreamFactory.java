package arc;

import java.io.OutputStream;

/**
 * Builds ArchiveStream instances over an output stream.
 */
public class StreamFactory {

	/**
	 * Creates a new archive stream writing to the given output stream.
	 * 
	 * @param out The stream to write the packets to.
	 * @param bufferSize The buffer size of the send buffer.
	 */
	public static ArchiveStream newStream(OutputStream out, int bufferSize, boolean chunkMode) {
		// Delegates with no mime type.
		return newStream(out, bufferSize, null, chunkMode);
	}

	/**
	 * Creates a new archive stream writing to the given output stream.
	 * 
	 * @param out
	 *            The stream to write the packets to.
	 * @param bufferSize
	 * @param mime
	 *            The mime type of the stream.
	 * @param chunkMode
	 */
	public static ArchiveStream newStream(OutputStream out, int bufferSize,
			String mime, boolean chunkMode) {
		return new ArchiveStreamImpl(out, bufferSize, mime, chunkMode);
	}

}
