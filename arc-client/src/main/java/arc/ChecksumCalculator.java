package arc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The CRC32 checksum of a local file's content, the checksum the server keeps for an asset's
 * content.
 */
public class ChecksumCalculator {

    private final File file;

    public ChecksumCalculator(File file) {
        this.file = file;
    }

    /**
     * The checksum of the first length bytes of the file.
     */
    public long calculate(long length) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        InputStream in = new FileInputStream(this.file);
        try {
            // A length of zero or less reads nothing and yields the CRC of no bytes, which is 0.
            long left = length;
            while (left > 0) {
                // Reads no more than is still wanted, so bytes past length never enter the
                // checksum; the min is at most 8192, so the int cast cannot overflow.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // A file shorter than length ends the loop early, and the checksum covers only the
                // bytes present.
                if (n == -1) {
                    break;
                }
                crc.update(buffer, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }
}
