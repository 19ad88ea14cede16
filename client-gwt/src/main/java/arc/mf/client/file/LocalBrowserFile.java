/*
 * Adapts a browser-supplied file object to LocalFile and makes it transferable. It is always a
 * plain file with no children, and both path and name come from the browser file's name. Size and
 * modification time are parsed back from the strings BrowserFile builds. The transferable state
 * carries the wrapped BrowserFile in slot 0, which the registered factory reads back to rebuild a
 * wrapper.
 */
package arc.mf.client.file;

import arc.mf.client.transferable.TransferableObject;
import arc.mf.client.transferable.TransferableObjectFactory;
import arc.mf.client.transferable.TransferableObjectRegistry;
import arc.mf.client.transferable.TransferableState;

public class LocalBrowserFile implements LocalFile, TransferableObject {

	public static final String TRANSFER_TYPE = "arc:browser:file";

	private BrowserFile _f;
	private TransferableState _ts;

	public LocalBrowserFile(BrowserFile f) {
		_f = f;
	}

	public BrowserFile file() {
		return _f;
	}

	/*
	 * LocalFile implementation
	 */

	@Override
	public boolean isBrowserObject() {
		return true;
	}

	@Override
	public String path() {
		return _f.name();
	}

	@Override
	public String name() {
		return _f.name();
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public String description() {
		return null;
	}

	@Override
	public long length() {
		// BrowserFile.length() returns the size as a decimal string, for example "1024", which is
		// parsed back to 1024 here.
		return Long.parseLong(_f.length());
	}

	@Override
	public long lastModified() {
		return Long.parseLong(_f.lastModifiedTime());
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public String iconURL(int size) {
		return null;
	}

	@Override
	public void files(LocalFile.Filter filter, long start, long end,
			FileHandler fh) {
		// Reports an empty result at once, with a zero total and a null list, so a caller waiting
		// on the handler still gets one callback.
		fh.process(start, end, 0, null);
	}

	@Override
	public void consumed() {
		// ignore
	}

	/*
	 * Transferrable object implementation
	 */

	public static void declareTransferable() {
		TransferableObjectRegistry.declare(TRANSFER_TYPE,
				new TransferableObjectFactory() {
					@Override
					public TransferableObject create(TransferableState s) {
						return new LocalBrowserFile(
								(BrowserFile) s.javaScriptObjectValue(0));
					}
				});
	}

	@Override
	public String transferableObjectType() {
		return TRANSFER_TYPE;
	}

	@Override
	public TransferableState transferableState() {
		// Built on the first request and cached, so repeated calls return the same state object.
		if (_ts == null) {
			_ts = new TransferableState(transferableObjectType());
			_ts.set(0, _f);
		}
		return _ts;
	}

}
