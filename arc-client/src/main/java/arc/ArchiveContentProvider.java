package arc;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * The content of an archive of files and folder trees, written when the service call that
 * imports it sends its input. The archive type is written as the archive's flags.
 */
public class ArchiveContentProvider implements OutputSink {

    private final FileSystemCompiler compiler;
    private final List files;
    private final int archiveType;
    private final Term term;
    private final ChunkProcessor callback;
    /**
     * Counts bytes passing through the wrapper, so getResult covers the header and end marker as
     * well as entries.
     */
    private long written;

    public ArchiveContentProvider(FileSystemCompiler compiler, File base, List files, int archiveType, Term term, ChunkProcessor callback, String mimeType) {
        this.compiler = compiler;
        this.files = files;
        this.archiveType = archiveType;
        this.term = term;
        this.callback = callback;
        this.written = 0;
    }

    @Override
    public void write(OutputStream out, CopyProgress progress)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException {
        // Finishing the archive closes its output; the call's stream stays open.
        OutputStream counted = new OutputWrapper(out) {
            // Each byte is counted after it is written, so a failed write is not counted.
            public void write(int b) throws IOException {
                out.write(b);
                written++;
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written += len;
            }
        };
        // No name and no index, so every entry must have a known size or startEntry throws.
        ArchiveStream as = new ArchiveWriter(counted, this.archiveType, null, false);
        // Entries are written in list order; the compiler call writes each file or folder tree.
        for (int i = 0; i < this.files.size(); i++) {
            FileSystemCompiler.invokeAddToArchive(this.compiler, this.term, this.callback, as, null, (File) this.files.get(i), null);
        }
        // Must run after the last entry; it writes the end marker and closes counted.
        as.finish();
        // The archive is one imported asset.
        FileSystemCompiler.invokeIncrementProcessedCount(this.compiler);
    }

    /**
     * The bytes of the archive.
     */
    @Override
    public long getResult() {
        return this.written;
    }

    /**
     * The number of files and folders packed at the top of the archive.
     */
    @Override
    public long getResultDetail() {
        // Counts only the top-level items of the list, not the files inside folders.
        return this.files.size();
    }
}
