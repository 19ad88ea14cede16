/*
 * Turns a relative directory path into an absolute server namespace and asks the server whether it
 * exists, returning a namespace-creation call only when it does not. The existence query runs at
 * once over the connection, while the creation call is handed back unexecuted so the caller can
 * queue it. A null result means there is nothing to create. A refused connection during the query
 * surfaces as TransientFailure.
 */
package arc;

import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;

/**
 * Utility class for creating namespaces on the Arc server.
 * 
 */
public class NamespaceCreator {

	/**
	 * Checks if the namespace exists. If not, returns a service call object which creates it and should be added to the queue.
	 */
	public static ServiceCall createNamespace(ServerConnection connection, AssetOptions parentOptions, String relPath)
			throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
			ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

		// Server namespaces use forward slashes, so Windows-style separators are converted first,
		// e.g. "a\b" becomes "a/b".
		if (File.separator.equals("\\")) {
			relPath = relPath.replace("\\", "/");
		}
		if (parentOptions != null && parentOptions.getNamespace() != null) {

			// With parent namespace "/data" and relPath "a/b" this gives "/data/a/b"; without a
			// parent namespace the path is rooted at "/", giving "/a/b".
			relPath = parentOptions.getNamespace() + "/" + relPath;
		} else {
			relPath = "/" + relPath;
		}
		ServiceArgs sa = new ServiceArgs();
		sa.add("namespace", new String[] { "all", "true" }, relPath);
		if (!namespaceExists(connection, relPath)) {
			return new ServiceCall(connection, "asset.namespace.create", sa.getArgs(), 0);
		}
		return null;
	}

	/**
	 * Return true if the namespace exists.
	 */

	private static boolean namespaceExists(ServerConnection connection, String relPath) throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
			ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
			XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
		try {
			ServiceArgs sa = new ServiceArgs();
			sa.add("namespace", relPath);
			XmlElement result = connection.invoke("asset.namespace.exists", sa.getArgs());
			// An absent "exists" value reads as false, so the namespace is then treated as missing
			// and the creation call is returned.
			return result.getBoolean("exists", false);
		} catch (ConnectException e) {
			// Only connection refusals are wrapped; other failures propagate as declared.
			throw new TransientFailure(e);
		}
	}
}
