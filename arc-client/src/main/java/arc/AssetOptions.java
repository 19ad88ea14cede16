/*
 * Holds the settings for moving items into a server as assets: the constructor sets the defaults,
 * and copy() gives a separate options object. ServerAssetSink reads the action, measured flag,
 * remove-after delay, batch size and preview flag to run its named task. ServiceCallFactory reads
 * the namespace, name, type, model, description, geoShape, meta and variables to fill template
 * service arguments. Several fields have getters but no setters, so their values come only from
 * defaults or copy().
 */
package arc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This provides the options that are used when transferring assets via an
 * optional server instance which provides asset management. The items can be
 * placed under a new collection asset or not.
 */
public class AssetOptions {

    /**
     * Whether a collection asset is created for the items.
     */
    private boolean createCollection;

    /**
     * Like collectionName, this has a getter but no setter; apart from the constructor's null,
     * only copy() assigns it.
     */
    private String collectionNamespace;

    private String collectionName;

    /**
     * -1 marks "no session"; hasSessionId() tests for exactly that value, so any other number,
     * including 0, counts as a session.
     */
    private long sessionId;

    private long parentId;

    /**
     * ServiceCallFactory joins this with the matched path and takes the split parent of the result
     * as the template's namespace, while "root.namespace" receives this value unchanged.
     */
    private String namespace;

    /**
     * When non-null, this overrides the name that ServiceCallFactory would otherwise take from the
     * split path.
     */
    private String name;

    private String type;

    private String model;

    private String description;

    private boolean silent;

    private boolean enabled = true;

    private boolean verbose;

    private XmlElement geoShape;

    private XmlElement meta;

    private XmlElement postMeta;

    private boolean metaInherited;

    private boolean recursive;

    private boolean followLinks;

    private boolean hidden;

    private boolean system;

    private String pattern;

    /**
     * Raw map read through getVariable(), which casts each value to String; ServiceCallFactory
     * resolves "variable:" argument and service names from it.
     */
    private Map variables;

    private List filters;

    private boolean overwrite;

    private boolean verify;

    private boolean strict;

    private boolean ignoreErrors;

    /**
     * ServerAssetSink.begin sends this as the named task's "name", and it skips the task entirely
     * when this is null.
     */
    private String action;

    /**
     * Like batchSize, set only here, since there is no setter.
     */
    private int maxDepth = 1;

    private long removeAfter;

    /**
     * When true, begin sizes the input directory first and sends that size as "nb".
     */
    private boolean measured;

    /**
     * Threshold for progress reports: ServerAssetSink.advance adds up bytes and, once the total
     * reaches this, sends "server.task.named.complete" and resets the count; for example,
     * advance(60) then advance(50) reaches 110 and reports 110.
     */
    private int batchSize = 100;

    /**
     * When set, ServerAssetSink.execute turns a non-archive item of negative size whose term has
     * no service definition into a namespace-creation call instead of dropping it.
     */
    private boolean preview;

    /**
     * verbose, system, pattern and postMeta keep the Java defaults of false or null; recursion,
     * link following, overwrite, verify, strict and ignoreErrors start true.
     */
    public AssetOptions() {
        super();

        this.parentId = -1;
        this.createCollection = false;
        this.collectionNamespace = null;
        this.collectionName = null;
        this.sessionId = -1;
        this.namespace = null;
        this.name = null;
        this.type = null;
        this.model = null;
        this.description = null;
        this.geoShape = null;
        this.meta = null;
        this.metaInherited = false;

        this.recursive = true;
        this.followLinks = true;

        this.hidden = false;
        this.variables = null;
        this.silent = false;
        this.filters = null;
        this.overwrite = true;
        this.verify = true;
        this.strict = true;
        this.ignoreErrors = true;

        this.action = "import";
        this.measured = false;
        this.removeAfter = 0;

        this.preview = false;
    }

    public boolean hasSessionId() {
        if (sessionId == -1) {
            return false;
        }
        return true;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long id) {
        sessionId = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long id) {
        parentId = id;
    }

    public boolean isCreateCollection() {
        return createCollection;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String name) {
        this.namespace = name;
    }

    public String getCollectionNamespace() {
        return collectionNamespace;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAction() {
        return action;
    }

    public long getRemoveAfter() {
        return removeAfter;
    }

    public boolean isMeasured() {
        return measured;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public XmlElement getGeoShape() {
        return geoShape;
    }

    public void setGeoShape(XmlElement geoShape) {
        this.geoShape = geoShape;
    }

    public XmlElement getMeta() {
        return meta;
    }

    public boolean isMetaInherited() {
        return metaInherited;
    }

    /**
     * Sets meta and its inherited flag together, so the two are always replaced as a pair.
     */
    public void setMeta(XmlElement meta, boolean inherited) {
        this.meta = meta;
        this.metaInherited = inherited;
    }

    public XmlElement getPostMeta() {
        return postMeta;
    }

    public void setPostMeta(XmlElement postMeta) {
        this.postMeta = postMeta;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recurse) {
        this.recursive = recurse;
    }

    public boolean isFollowLinks() {
        return followLinks;
    }

    public void setFollowLinks(boolean follow) {
        this.followLinks = follow;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignore) {
        this.ignoreErrors = ignore;
    }

    public void setVariables(Map variables) {
        this.variables = variables;
    }

    /**
     * Returns null both when no map is set and when the name is absent; a value that is not a
     * String makes the cast throw ClassCastException.
     */
    public String getVariable(String name) {
        if (variables == null) {
            return null;
        }
        return (String) variables.get(name);
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isPreview() {
        return preview;
    }

    /**
     * Copies every field. Filters and geoShape share their references; meta and post-meta are
     * copied with copy(); variables go into a new HashMap.
     */
    public AssetOptions copy() {
        // Starts from the constructor defaults and then overwrites each field, so a field left out
        // here would quietly fall back to its default in the copy.
        AssetOptions ao = new AssetOptions();

        ao.setSessionId(this.sessionId);
        ao.setParentId(this.parentId);
        ao.setNamespace(this.namespace);
        ao.setName(this.name);
        ao.setType(this.type);
        ao.setModel(this.model);
        ao.setDescription(this.description);
        ao.setGeoShape(this.geoShape);
        // Because meta is copied, edits to the copy's element do not reach the original; the
        // inherited flag travels with it.
        ao.setMeta(this.meta==null?null:this.meta.copy(), this.metaInherited);
        ao.setRecursive(this.recursive);
        ao.setFollowLinks(this.followLinks);
        ao.setHidden(this.hidden);
        ao.setSystem(this.system);
        ao.setPattern(this.pattern);
        ao.setFilters(this.filters);
        ao.setOverwrite(this.overwrite);
        ao.setVerify(this.verify);
        ao.setStrict(this.strict);
        ao.setIgnoreErrors(this.ignoreErrors);
        if (this.variables != null) {
            // Only the map is new; its keys and values are shared. A null map stays null, since
            // that is the default.
            ao.setVariables(new HashMap(this.variables));
        }
        ao.setPreview(this.preview);
        // Fields without setters are assigned directly; maxDepth, which has no getter either, is
        // carried over only this way.
        ao.createCollection = this.createCollection;
        ao.collectionNamespace = this.collectionNamespace;
        ao.collectionName = this.collectionName;
        ao.silent = this.silent;
        ao.enabled = this.enabled;
        ao.verbose = this.verbose;
        ao.setPostMeta(this.postMeta == null ? null : this.postMeta.copy());
        ao.action = this.action;
        ao.maxDepth = this.maxDepth;
        ao.removeAfter = this.removeAfter;
        ao.measured = this.measured;
        ao.batchSize = this.batchSize;

        return ao;
    }
}
