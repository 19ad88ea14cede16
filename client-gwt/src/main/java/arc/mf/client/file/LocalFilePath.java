/*
 * Wraps a bare path string as a LocalFile that can be transferred by its type key. It is neither a
 * file nor a directory, has no name, and has zero length and time. It never lists children, so a
 * LocalFileVisit walk visits it without descending and the statistics task counts nothing for it.
 * The path is stored in slot 0 of the transferable state and read back by the registered factory.
 */
package arc.mf.client.file;

import arc.mf.client.transferable.TransferableObject;
import arc.mf.client.transferable.TransferableObjectFactory;
import arc.mf.client.transferable.TransferableObjectRegistry;
import arc.mf.client.transferable.TransferableState;

public class LocalFilePath implements LocalFile, TransferableObject {

	public static final String TRANSFER_TYPE = "arc:local:filepath";

	private String _path;
	private TransferableState _ts;

	public LocalFilePath(String path) {
		_path = path;
	}

	/*
	 * LocalFile implementation
	 */

	@Override
	public boolean isBrowserObject() {
		return false;
	}

	@Override
	public String path() {
		return _path;
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public String description() {
		return null;
	}

	@Override
	public long length() {
		return 0L;
	}

	@Override
	public long lastModified() {
		return 0L;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public String iconURL(int size) {
		return null;
	}

	/**
	 * Never calls the handler, so a caller waiting for its result gets no callback.
	 */
	@Override
	public void files(Filter f, long start, long end, FileHandler fh) {
		// ignore
	}

	@Override
	public void consumed() {
		// ignore
	}

	/*
	 * TransferableObject implementation
	 */

	public static void declareTransferable() {
		TransferableObjectRegistry.declare(TRANSFER_TYPE,
				new TransferableObjectFactory() {
					@Override
					public TransferableObject create(TransferableState s) {
						// The factory calls toString on slot 0, which transferableState fills with
						// the path string.
						return new LocalFilePath(s.javaScriptObjectValue(0).toString());
					}
				});
	}

	@Override
	public String transferableObjectType() {
		return TRANSFER_TYPE;
	}

	@Override
	public TransferableState transferableState() {
		if (_ts == null) {
			_ts = new TransferableState(transferableObjectType());
			_ts.set(0, _path);
		}
		return _ts;
	}

}
