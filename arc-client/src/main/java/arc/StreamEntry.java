/*
 * Base for named stream resources of a known length. The constructor gives Resource the parent
 * path and extension, keeps name and length itself and sets the class name. Subclasses supply
 * writeTo, which writes the content to a stream while reporting to a CopyProgress; ContentWriter
 * forwards its own writeTo to it.
 */
package arc;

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

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

public abstract class StreamEntry extends Resource {

    private String name;
    private long length;

    public StreamEntry(String parentPath, String name, String extension,
            long length, String className) throws IOException {
        // The name is not passed up; getName returns the field set below instead.
        super(parentPath, null, extension);

        this.name = name;
        this.length = length;
        // Runs after the fields are set, so the object is fully built apart from this call.
        setClassName(className);
    }

    @Override
    public long getLength() {
        return this.length;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Protected, so outside subclasses only code in this package such as ContentWriter calls it;
     * the throws list is what ContentWriter and its callers must declare in turn.
     */
    abstract protected void writeTo(OutputStream out, CopyProgress progress)
            throws ArchiveXmlOutput.ExInvalidType,
            FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            Job.ExTerminated,
            ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch,
            ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid,
            IOException, InterruptedException, DataFormatException;
}
