/*
 * A StreamEntry whose data comes from an OutputSink. ServerAssetSink.execute builds one for each
 * transfer that carries data, using the FileInfo's encapsulation type and size with a null path,
 * MD5 and second type, and sets it as the ServiceCall input. When the entry is written, writeTo
 * hands the target stream and progress straight to the sink. The sink therefore produces the bytes
 * at write time, and any of its failures propagate unchanged.
 */
package arc;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;
import arc.archive.ArchiveXmlOutput.ExInvalidType;
import arc.file.matching.FileSystemCompiler.ExTerminated;
import arc.message.DimeRecord.ExInvalidDIMEFormat;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailureAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationFailureLocked;
import arc.mf.client.ServerClient.ExAuthenticationFailureZeroAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationPasswordExpired;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExOutputMismatch;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

class DelegatingOutput extends StreamEntry {

    /**
     * The first five arguments go to StreamEntry in the same order; the owning sink and the data
     * sink are kept for writing.
     */
    DelegatingOutput(ServerAssetSink s, String enceCtype, String path, String md5, long size, String encapsCtye, OutputSink out) throws IOException {
        super(enceCtype, path, md5, size, encapsCtye);
        this.owner = s;
        this.delegate = out;
    }

    final ServerAssetSink owner;

    /**
     * Nothing is buffered or counted here, so progress reporting is whatever the sink does with
     * prog.
     */
    @Override
    protected void writeTo(OutputStream out, CopyProgress prog) throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated,
            DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException,
            DataFormatException {
        // this is just a passthrough to the delegate
        delegate.write(out, prog);
    }

    final OutputSink delegate;

}
