package arc;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Runs a FileSystemCompiler into an AssetSink. The sink is the server, or memory for a dry run,
 * with an optional log in front. The run can optionally be placed under a collection asset that
 * this class creates.
 */
public class AssetCompiler {

	private FileSystemCompiler compiler;
	private AssetSink sink;
	private AssetOptions options;

	private CompileCallback callback;
	private boolean inMemory;
	private boolean logging;
	private PrintStream logStream;

	public AssetCompiler(FileSystemCompiler compiler, AssetOptions options) {
		this(compiler, options, null);
	}

	public AssetCompiler(FileSystemCompiler compiler, AssetOptions options, CompileCallback callback) {
		this.compiler = compiler;
		this.options = options;
		this.callback = callback;

		this.inMemory = false;
		this.logging = false;
		this.logStream = null;
	}

	public boolean isInMemory() {
		return inMemory;
	}

	public boolean isLogging() {
		return logging;
	}

	public Long ingest(ServerConnection connection) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated,
			DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
			ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

		MemoryAssetSink memorySink = null;
		boolean collectionCreated = false;
		AssetSink sink;
		ChunkProcessor processor = null;
		// Create the asset sink
		if (isInMemory()) {
			// Save into memory
			memorySink = new MemoryAssetSink();
			sink = memorySink;
		} else {
			sink = new ServerAssetSink(connection, options);
			// Only the server sink is used as the chunk processor. In memory mode the processor
			// stays null, so the compiler is given a null callback.
			processor = (ChunkProcessor) sink;
		}
		// Optionally log the ingested assets as well
		if (isLogging()) {
			sink = new LoggingAssetSink(logStream, sink);
		}
		compiler.addListener(new ServerListener(connection));
		compiler.setCallback(processor);
		// Kept so that close() can close the outermost sink, which is the logging wrapper when
		// logging is on.
		this.sink = sink;
		// Create a collection asset now
		if (options.getParentId() == -1 && options.isCreateCollection()) {
			ServiceArgs sa = new ServiceArgs();
			String nameSpace = options.getNamespace() == null ? "/" : options.getNamespace();
			String collectionNamespace = options.getCollectionNamespace();
			if (StringUtil.isBlank(collectionNamespace))
				collectionNamespace = nameSpace;
			sa.addBoolean("collection", true);
			sa.add("namespace", new String[] { "create", "false" }, collectionNamespace);
			// Use the collection name as the collection asset name
			if (!StringUtil.isBlank(options.getCollectionName())) {
				sa.add("name", options.getCollectionName());
			}
			ServiceCall sc = new ServiceCall(connection, "asset.create", sa.getArgs(), 0);
			try {
				XmlElement output = sc.execute();
				// The new id becomes the parent id for every later request, so a second ingest
				// with the same options does not create another collection.
				options.setParentId(output.getLong("id"));
				collectionCreated = true;
			} finally {
				sc.close();
			}
		}
		// Process the files
		compileInto(compiler, sink, options, callback);
		// Make sure the last file gets through before we finish off.
		finishCompile();
		// A memory run returns here, before the empty-collection cleanup below runs.
		if (memorySink != null) {
			return memorySink.getResult();
		}
		// If no files processed (due to exclusion rules etc), clean up the collection asset
		if (compiler.getProcessedCount() == 0 && collectionCreated) {
			ServiceArgs sa = new ServiceArgs();
			sa.add("id", options.getParentId());
			ServiceCall sc = new ServiceCall(connection, "asset.destroy", sa.getArgs(), 0);
			try {
				sc.execute();
			} finally {
				sc.close();
			}
		}
		return compiler.getProcessedCount();
	}

	/**
	 * Wrapper for the actual call to compile so as to allow overriding of behaviour.
	 * 
	 * @param filesystemCompiler
	 * @param sink
	 * @param assetOptions
	 * @param callback
	 * 
	 * @throws ConstructMetadata.ConstructMetadataException
	 * @throws FileSystemCompiler.ExTerminated
	 */
	protected void compileInto(FileSystemCompiler filesystemCompiler, AssetSink sink, AssetOptions assetOptions, CompileCallback callback)
			throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
		// A null callback selects the compile overload that takes none.
		if (callback == null)
			filesystemCompiler.compile(sink, assetOptions.isFollowLinks(), assetOptions.isRecursive());
		else
			filesystemCompiler.compile(callback, sink, assetOptions.isFollowLinks(), assetOptions.isRecursive());
	}

	/**
	 * Allow all the pending operations to finish gracefully
	 */
	private void finishCompile() {
		compiler.finish();
	}

	/**
	 * Shuts down before closing the sink. The sink is null if ingest never ran. Any failure from
	 * the final finish() is swallowed.
	 */
	public void close() {
		compiler.shutdown();
		if (sink != null)
			sink.close();
		try {
			compiler.finish();
		} catch (Throwable t) {
			// Ignore, we're closing anyway
		}
	}
}
