package arc;

import arc.exception.TransientFailure;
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

/**
 * This interface defines various template methods that can be used to
 * perform import operations.
 */
public interface TermCompiler {

	/**
	* This  method will perform the actual import for the supplied file
	* using the supplied settings.
	*
	* @param term     The term being executed.
	* @param name     The name of the execution.
	* @param config   The configurable settings.
	* @param sink     The output sink to write to.
 	*/
	public boolean execute(Term term, String name, FileInfo config, OutputSink sink) throws TransientFailure,
			ExInvalidDIMEFormat, ExAuthenticationFailure,
			ExAuthenticationFailureAttemptsRemain,
			ExAuthenticationFailureLocked,
			ExAuthenticationFailureZeroAttemptsRemain,
			ExAuthenticationPasswordExpired, ExNoLicence, ExNotAuthorized,
			ExNotConnected, ExOutputMismatch, ExServer, ExSessionInvalid,
			ExInvalidPathSyntax, ExSyntaxError, ExInvalid, IOException;
	/**
	 * Releases resources once the import is finished; declares no checked exceptions.
	 */
	public void close();
}
