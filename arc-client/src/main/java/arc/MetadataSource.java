package arc;

import arc.file.matching.ConstructMetadata;

/**
 * Supplies the metadata rules merged into each asset's request.
 */
public interface MetadataSource {

    /**
     * The rules are returned as they are; this interface does not merge them.
     */
    public ConstructMetadata getMetadata();
}
