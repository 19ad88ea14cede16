package arc;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes archive streams. An archive consists of a header, followed by
 * entries and, for random access archives, an index of entry offsets.
 *
 * Each entry looks like
 *
 * [Entry Cookie][Entry Name][Entry Owner][Flag][Size]<data>[Trailer Cookie][Data Start]
 */

public class ArchiveWriter extends ArchiveStream {
	public ArchiveWriter(OutputStream out, int flags, boolean all) {
		// Passes a null name, so the header records an empty name.
		this(out, flags, null, all);
	}
	public ArchiveWriter(OutputStream out, int flags, String name, boolean creatingIndex) { 
		try {
			// Negative flags are clamped to 0 before they are written to the header.
			if (flags <= 0) {
				flags = 0;
			}
			sink = new ArchiveOutput(out, flags);
			archiveName = name;
			archiveFlags = flags;
			entrySize = -1;
			headerWritten = false;
			indexOffset = -1;
			// Offsets are buffered 10000 at a time and written out as an index block each time the
			// buffer fills.
			entryOffsets = new long[10000];
			offsetCount = 0;
			if (creatingIndex) {
				randomAccess = sink.supportsSeek();
				if (! randomAccess) {
					// An index needs back-patching, so a sink without seek support is rejected at
					// construction.
					throw new Exception("Random access archive requested, but output stream does not support random access. Excpected LongOutputStream");
				}
			} else {
				randomAccess = false;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	@Override
	public void startEntry(String owner, String name, long size) {
		try {
			// Unknown sizes need a seekable sink so the size can be patched when the entry closes.
			if ((size == -1) && (!supportsRandomAccess())) {
				throw new Exception("Acmeware Archive Format only supports entries of a known size. Cannot add " + name);
			}
			// Writes the archive header only on the first call to startEntry.
			writeHeader();
			entryStart = sink.position();
			// entry cookie
			sink.writeLong(280379743338240L);
			sink.writeString(name);
			sink.writeString(owner);
			sink.writeBoolean(false);
			entrySize = size;
			if ((size == -1) && (supportsRandomAccess())) {
				// Records where the size long sits so closeEntry can overwrite the -1 placeholder.
				setHeaderOffset(sink.position());
			}
			sink.writeLong(size);
			if (size == -1) {
				// The size framing is given Long.MAX_VALUE as an upper limit when the real size is
				// not yet known.
				size = Long.MAX_VALUE;
			}
			sink.startData(size);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	public boolean supportsRandomAccess() {
		return randomAccess;
	}
	/**
	 * Seek to a position in the archive output.
	 */
	protected void seek(long offset) throws IOException {
		// Only a random access archive moves back to patch what it wrote; the sink does the move.
		if (!supportsRandomAccess()) throw new IOException("Cannot seek - not a random access archive.");
	}
	protected void setHeaderOffset(long offset) {
		this.headerOffset = offset;
	}
	// Writes the value at the header offset, then returns to the current position
	protected void patchSize(long size) throws IOException {
		long endOfCurrent = sink.position();
		flushAndSeek(headerOffset);
		sink.writeLong(size);
		flushAndSeek(endOfCurrent);
	}
	private void flushAndSeek(long offset) throws IOException {
		// Flush before moving so buffered bytes land at the old position.
		sink.flush();
		seek(offset);
		sink.seek(offset);
	}
	@Override
	public void closeEntry() {
		try {
			sink.alignEntry();
			// Read after alignment so the recorded start of data and the byte count reflect the
			// aligned entry.
			long startOfData = sink.dataStart();
			long size = sink.bytesWritten();
			if (entrySize != -1) {
				if (entrySize != size) {
					// Any mismatch is rejected, including too many bytes, despite what the message
					// says.
					throw new Exception("Insufficient data written for archive entry. Expected " + entrySize + " byte(s), " + size + " byte(s) written");
				}
			} else {
				// Then patch the size
				patchSize(size);
			}
			// trailer cookie
			sink.writeLong(280379743338241L);
			sink.writeLong(startOfData);
			if (supportsRandomAccess()) {
				addEntryOffset();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	private void addEntryOffset() throws IOException {
		// The offset is stored first, so the buffer is flushed exactly when it holds 10000
		// entries.
		entryOffsets[offsetCount++] = entryStart;
		if (offsetCount < 10000) {
			return;
		}
		flushOffsets();
		offsetCount = 0;
	}
	private void flushOffsets() throws IOException {
		if (offsetCount == 0) {
			return;
		}
		long endOfCurrent = sink.position();
		// Chains the blocks: the previous index pointer is patched to point at this new block.
		flushAndSeek(indexOffset);
		sink.writeLong(endOfCurrent);
		flushAndSeek(endOfCurrent);
		// index cookie
		sink.writeLong(280379743338242L);
		sink.writeInt(1);
		indexOffset = sink.position();
		// Placeholder for the next index block, patched on the next flush.
		sink.writeLong(-1L);
		// Now write all of the offsets set
		sink.writeInt(offsetCount);
		for(int i = 0; i < offsetCount; i++) {
			sink.writeLong(entryOffsets[i]);
		}
		// index tail cookie
		sink.writeLong(280379743338243L);
	}
	@Override
	public OutputStream getOutputStream() {
		return sink;
	}
	// Finish the archive
	@Override
	public void finish() throws IOException {
		flushOffsets();
		// A -1 long marks the end of the archive after the last index block.
		sink.writeLong(-1L);
		// The end marker fills a whole entry header: the -1 long, then an int.
		sink.writeInt(0);
		sink.close();
	}
	private void writeHeader() throws IOException {
		if (headerWritten) {
			return;
		}
		// header cookie
		sink.writeLong(132623518077183L);
		sink.writeInt(2);
		SimpleDateFormat engFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH);
		sink.writeString(engFormat.format(Clock.now()));
		if (archiveName == null) {
			sink.writeString("");
		} else {
			sink.writeString(archiveName);
		}
		sink.writeInt(archiveFlags);
		// The first index pointer follows the header and starts as -1 until an index block is
		// written.
		indexOffset = sink.position();
		sink.writeLong(-1L);
		headerWritten = true;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	private ArchiveOutput sink;
	private int archiveFlags;
	private boolean headerWritten;
	private String archiveName;
	private long entrySize;
	private long headerOffset;
	private long indexOffset;
	private long entryStart;
	private long[] entryOffsets;
	private int offsetCount;
	private boolean randomAccess;
}
