/*
 * Holds a server checksum lookup result: either existence alone, or an existing asset's checksum
 * with its stored length.
 */
package arc;

class ChecksumInfo {
	private boolean exists;
	private long checksum, length;

	public ChecksumInfo(boolean exists) {
		this.exists = exists;
	}

	public ChecksumInfo(long checksum, long length) {
		this.exists = true;
		this.checksum = checksum;
		this.length = length;
	}

	public boolean isExists() {
		return exists;
	}

	public long getChecksum() {
		return checksum;
	}

	public long getLength() {
		return length;
	}
}
