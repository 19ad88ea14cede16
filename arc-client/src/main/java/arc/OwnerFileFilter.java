/*
 * A FileAcceptor that rejects every file; ServerAssetSink.begin passes it to FileUtil.sizeOf when
 * measuring.
 */
package arc;

import java.io.File;

class OwnerFileFilter implements FileAcceptor {

    OwnerFileFilter(ServerAssetSink s) {
        this.owner = s;
    }

    final ServerAssetSink owner;

    @Override
    public boolean accept(File f) {
        // no file is accepted
        return false;
    }

}
