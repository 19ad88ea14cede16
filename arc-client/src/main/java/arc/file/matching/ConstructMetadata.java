package arc.file.matching;

import arc.ImportSettings;
import arc.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata a term gives each file it takes: elements added to the asset's metadata, merged
 * field by field with the import options' metadata when merge is set, otherwise appended.
 */
public class ConstructMetadata {

    /**
     * Read only through isMerge; populate adds the elements the same way either way.
     */
    private final boolean merge;
    private final List<XmlElement> elements;

    public ConstructMetadata(boolean merge) {
        this.merge = merge;
        this.elements = new ArrayList<XmlElement>();
    }

    public void add(XmlElement element) {
        // Elements are added to each file's settings in the order they are added here.
        this.elements.add(element);
    }

    public boolean isMerge() {
        return this.merge;
    }

    /**
     * Adds a copy of each element to the settings of the given file.
     */
    public void populate(File file, ImportSettings settings) {
        for (XmlElement e : this.elements) {
            // Each file gets its own copy, so a change made for one file cannot reach another
            // file's metadata.
            settings.addMetaElement(e.copy());
        }
    }

    /**
     * Gathering the metadata of a file failed.
     */
    public static class ConstructMetadataException extends Exception {
        public ConstructMetadataException(File file, Throwable cause) {
            super("Failed to gather metadata for " + file + ": " + cause, cause);
        }
    }
}
