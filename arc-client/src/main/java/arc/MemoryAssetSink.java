/*
 * Acts as an asset sink that sends nothing: each item's content is written in full into a byte
 * array and kept under the item's name, in the order the items arrive. The contents and their
 * count can be read back afterwards. Every access to the map holds its lock, so items may be run
 * from several threads at once.
 */
package arc;

import arc.archive.ArchiveXmlOutput;
import arc.exception.TransientFailure;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the content of each item in memory instead of sending it: a dry run of an import.
 */
public class MemoryAssetSink implements AssetSink {

    /**
     * Keeps insertion order; a second item with the same name replaces the earlier content but
     * keeps the earlier position.
     */
    private final Map<String, byte[]> items = new LinkedHashMap<String, byte[]>();

    @Override
    public boolean execute(Term term, String name, FileInfo config, OutputSink sink)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // No progress is reported; the writer's checked failures that execute does not declare
            // are rethrown wrapped in an IOException.
            sink.write(out, null);
        } catch (ArchiveXmlOutput.ExInvalidType | FileSystemCompiler.ExTerminated | InterruptedException | java.util.zip.DataFormatException e) {
            throw new IOException(e);
        }
        synchronized (this.items) {
            this.items.put(name, out.toByteArray());
        }
        // Every item that is written without an exception counts as taken.
        return true;
    }

    /**
     * The content kept for an item, by the name the import gave it.
     */
    public byte[] getContent(String name) {
        synchronized (this.items) {
            return this.items.get(name);
        }
    }

    /**
     * The number of items kept.
     */
    public Long getResult() {
        synchronized (this.items) {
            return Long.valueOf(this.items.size());
        }
    }

    @Override
    public void close() {
    }
}
