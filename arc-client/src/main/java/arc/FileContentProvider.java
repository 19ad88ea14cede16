/*
 * Streams one file's bytes into the output of the service call that imports it, and reports the
 * bytes written and a file count of one. The constructor keeps only the compiler and the file.
 * write opens the file, copies it through the compiler's output wrapper with progress reporting,
 * flushes, and then closes the file.
 */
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
import java.util.zip.DataFormatException;

/**
 * The content of one file, written when the service call that imports it sends its input.
 */
public class FileContentProvider implements OutputSink {

    private final FileSystemCompiler compiler;
    private final File file;
    private long written;

    public FileContentProvider(FileSystemCompiler compiler, File base, File file, Term term, String fileString, long fileSize,
                               boolean warnOnError, boolean ignoreErrors, String parentRelative) {
        this.compiler = compiler;
        this.file = file;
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
        // The bytes go to the stream the compiler wraps around out, not to out itself.
        OutputStream os = FileSystemCompiler.invokeWrapOutput(this.compiler, out);
        FileStream in = new FileStream(this.file);
        try {
            // The count is added to, so if write is called twice on a 100-byte file, getResult
            // reports 200.
            this.written += StreamCopier.copyWithProgress(in, os, progress);
            // Any bytes the wrapper still holds are pushed out before write returns.
            os.flush();
        } finally {
            // Only the file is closed, even when the copy fails; the output stream is left to the
            // caller.
            in.close();
        }
    }

    /**
     * The bytes written.
     */
    @Override
    public long getResult() {
        return this.written;
    }

    /**
     * The number of files written: one.
     */
    @Override
    public long getResultDetail() {
        return 1;
    }
}
