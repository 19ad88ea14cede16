package app.util;

import arc.AssetOptions;

/**
 * The import options under the names the app classes use; the options themselves are an
 * arc.AssetOptions.
 */
public class Spec {

    private final AssetOptions options;

    public Spec(AssetOptions options) {
        // The options are kept, not copied, so changes made on either side are seen by both.
        this.options = options;
    }

    public AssetOptions getOptions() {
        return this.options;
    }

    /**
     * The collection asset the items go under, or -1.
     */
    public long getAssetId() {
        return this.options.getParentId();
    }

    public void setAssetId(long id) {
        // Writes through to the shared options.
        this.options.setParentId(id);
    }

    public boolean isCreateAsset() {
        return this.options.isCreateCollection();
    }

    /**
     * The parent's namespace, distinct from getNamespace, which is the collection's.
     */
    public String getParentNamespace() {
        return this.options.getNamespace();
    }

    /**
     * The namespace of the collection asset.
     */
    public String getNamespace() {
        return this.options.getCollectionNamespace();
    }

    /**
     * The name of the collection asset.
     */
    public String getName() {
        return this.options.getCollectionName();
    }

    public String getTaskName() {
        return this.options.getAction();
    }

    public boolean isCountBytes() {
        // Byte counting reads the measured flag.
        return this.options.isMeasured();
    }

    public long getRemoveAfter() {
        return this.options.getRemoveAfter();
    }

    public int getNotifyInterval() {
        // The notify interval is the options' batch size.
        return this.options.getBatchSize();
    }

    public boolean isAllowCreate() {
        // Reads the preview flag, not isCreateCollection.
        return this.options.isPreview();
    }

    public boolean isRecursive() {
        return this.options.isRecursive();
    }

    public boolean isIgnoreErrors() {
        return this.options.isIgnoreErrors();
    }
}
