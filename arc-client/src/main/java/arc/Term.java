package arc;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This class defines terms for matching files.
 */
public abstract class Term implements MetadataSource {

	/**
	* Checks whether the given item matches this term.
	*/
	public abstract boolean matches(FileSystemCompiler tree, CompileCallback callback);

	/**
	* This constructor will create a new term instance.
	*/
	public Term(String name) {
		this.name = name;
		this.displayName = null;
		this.namespace = null;
		// hasValue is stored but hasValue() ignores it and tests only whether value is null.
		this.hasValue = true;
		// Starts with a false value, so hasValue() returns true and compile does nothing until the
		// value becomes true.
		this.value = false;
		this.archiveType = -1;
		this.children = null;
		this.metadata = null;
		this.matcher = null;
		this.action = null;
		this.copier = null;
	}

	/**
	* This method supplies the name of the term.
	*/
	public String getName() {
		return this.name;
	}

	/**
	* This method supplies the name of the term, or a placeholder if unnamed.
	*/
	public String getDisplayName() {

		if (getName() == null) {
			return "<unnamed>";
		}
		return getName();
	}

	/**
	* Does this term have a value?
	*/
	public boolean hasValue() {

		if (this.value == null) {
			return false;
		}
		return true;
	}

	/**
	* This method will return true if the term has a value
	* that is true.
	*/
	public boolean getBooleanValue() {
		if (this.value == null) {
			return false;
		}
		return this.value.booleanValue();
	}

	/**
	* Set the value associate with this term.
	*/
	public void setValue(Boolean value) {
		this.value = value;
	}

	/**
	* Get the metadata associated with this term.
	*/
	public ConstructMetadata getMetadata() {
		return this.metadata;
	}

	/**
	* Should this term have any files copied from it?
	*/
	public boolean isEnabled() {

		if ((copier == null) || (!copier.supportsCopy())) {
			return false;
		}
		return true;
	}

	/**
	* This method will return true if the term packs its items into archives.
	*
	* @return <code>true</code> if the term has an archive type, false otherwise.
	*/
	public boolean isArchive() {

		// Any negative archive type means no archive; getArchiveType then reports 0.
		if (this.archiveType <= -1) {
			return false;
		}
		return true;
	}

	/**
	* This method returns the archive type associated with the term.
	*
	* @return The archive type associated with the term or <code>0</code> if no
	*         archive type is specified.
	*/
	public int getArchiveType() {

		if (this.archiveType < 0) {
			return 0;
		}
		return this.archiveType;
	}

	/**
	* This method retrieves the namespace the term's items go to.
	*
	* @return The namespace of the term.
	*/
	public String getNamespace() {

		return this.namespace;
	}

	/**
	* This method retrieves the MIME type of the term's items.
	*/
	public String getMimeType() {

		return this.mimeType;
	}

	/**
	* Accessor method to retrieve the match test associated with this term.
	*/
	public Matcher getMatcher() {

		return this.matcher;
	}

	/**
	* This accessor method can be used to retrieve the action that will be
	* carried out if a match is made.
	*
	* @return an action or <code>null</code> if none.
	*/
	public Action getAction() {

		return this.action;
	}

	/**
	* Checks if the specified file will be accepted by this term.
	* This means that one of the children must match it.
	* If no children then all readable files will be selected.
	*/
	public boolean accepts(FileSystemCompiler tree, File file) {

		// Unreadable files are rejected before the children are consulted.
		if (! file.canRead()) {
			return false;
		}
		// A null child list accepts every readable file; an empty list accepts none.
		if (this.children == null) {
			return true;
		}
		FileEntry item = new FileEntry(file);

		for (int i=0; i < this.children.size(); i++) {
			Term child = (Term)this.children.get(i);
			if (child.matches(tree, item)) {
				return true;
			}
		}
		return false;
	}

	/**
	* If this term's value is true, collects the metadata for the callback's
	* file and passes the file to the compiler.
	*/
	public boolean compile(
		FileSystemCompiler tree, 
		CompileCallback callback, 
		TermCompiler imp,
		boolean ignoreHidden,
		boolean followLinks) 
			throws ConstructMetadataException, ExTerminated {

		File file = callback.getFile();
		// The file is processed only when the value is true; the method returns true either way.
		if (this.getBooleanValue()) {
			FileInfo iset = new FileInfo();
			// Metadata is gathered before processing so iset already holds it when the compiler
			// runs.
			collectMetadata(this, file, iset);
			tree.processFile(this, file.getAbsolutePath(), file, imp, iset, ignoreHidden, followLinks);
		}
		return true;
	}
	public static void collectMetadata(Term term, File file, ImportSettings iset) throws ConstructMetadataException {
	
		ConstructMetadata metadata = term.getMetadata();
		if (metadata == null) {
			return;
		}
		try {
			metadata.populate(file, iset);
		} catch (Throwable t) {
			// Any metadata failure is wrapped with the file so the caller knows which file failed.
			throw new ConstructMetadataException(file, t);
		}
	}
    public void copyFiles(File root, List files) throws IOException {
        // Throws NullPointerException when no copier is set; isEnabled reports whether copying is
        // possible.
        this.copier.copyFiles(root, files);
    }
	private String name;
	private String displayName;
	private String namespace;
	private boolean hasValue;
	private Boolean value;
	private int archiveType;
	private List children;
	private Action action;
	private ConstructMetadata metadata;
	private Matcher matcher;
	private FileCopier copier;
	private String mimeType;
	private ServiceDefinition serviceDefinition;
	private boolean tracked;
	private long resultBytes;
	private long resultCount;

	/**
	* Sets the namespace the term's items go to, and the MIME type of their content.
	*/
	public void setNamespace(String namespace, String mimeType) {
		this.namespace = namespace;
		this.mimeType = mimeType;
	}

	/**
	* Packs what the term takes into archives of the given type; a negative type sends each
	* file by itself.
	*/
	public void setArchiveType(int archiveType) {
		this.archiveType = archiveType;
	}

	/**
	* Adds a term that a file must match to be accepted. With no children every readable file
	* is accepted.
	*/
	public void addChild(Term child) {
		if (this.children == null) {
			this.children = new java.util.ArrayList();
		}
		this.children.add(child);
	}

	public void setMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	/**
	* The service that imports the term's items, or null to import them as assets.
	*/
	public ServiceDefinition getServiceDefinition() {
		return this.serviceDefinition;
	}

	public void setServiceDefinition(ServiceDefinition definition) {
		this.serviceDefinition = definition;
	}

	/**
	* Whether the bytes and files sent for the term are added up.
	*/
	public boolean hasResult() {
		return this.tracked;
	}

	/**
	* Adds the bytes and files sent for one item.
	*/
	public synchronized void setResult(long bytes, long count) {
		this.resultBytes += bytes;
		this.resultCount += count;
	}
}
