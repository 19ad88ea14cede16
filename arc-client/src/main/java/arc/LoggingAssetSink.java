/*
 * Decorates another asset sink: each call passes through unchanged, and when the wrapped sink
 * reports the item as taken, the item's name is printed on its own line to a print stream. Closing
 * closes the wrapped sink.
 */
package arc;

import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Prints the name of each item another sink takes.
 */
public class LoggingAssetSink implements AssetSink {

    /**
     * May be null, in which case nothing is printed.
     */
    private final PrintStream log;
    private final AssetSink sink;

    public LoggingAssetSink(PrintStream log, AssetSink sink) {
        this.log = log;
        this.sink = sink;
    }

    @Override
    public boolean execute(Term term, String name, FileInfo config, OutputSink out)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Only taken items are logged; if the wrapped sink throws, nothing is printed.
        boolean taken = this.sink.execute(term, name, config, out);
        if (taken && this.log != null) {
            // Printing under the stream's lock keeps each name on a whole line when several
            // threads share this stream.
            synchronized (this.log) {
                this.log.println(name);
            }
        }
        return taken;
    }

    @Override
    public void close() {
        this.sink.close();
    }
}
