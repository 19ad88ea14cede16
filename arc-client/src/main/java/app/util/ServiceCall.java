/*
 * Declares a single callback, invoke, that handles a response object and may raise the checked
 * failures of the arc client libraries without wrapping them.
 */
package app.util;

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
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;

import java.io.IOException;

public interface ServiceCall
{
   /**
    * The throws clause covers transient failures, malformed DIME data, each authentication outcome
    * (failure, attempts remaining, locked, none remaining, expired password), a missing licence,
    * denied authorization, no connection, an output mismatch, server errors, an invalid session,
    * XML path and XPath syntax errors, a document without a root node, and I/O errors; callers
    * must catch or declare all of them.
    */
   void invoke( Object response ) throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
                       ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
                       ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
                       ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
                       ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
                        XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError,
                        XPath.ExInvalid, IOException;
}
