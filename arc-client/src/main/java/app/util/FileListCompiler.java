/*
 * Imports a fixed list of files instead of walking a directory tree. CompilerTask.execute still
 * drives the run and calls the overridden compileTo, which drains the cursor given at construction
 * into a list and hands that list, with the one construct, to the compiler's compileFiles.
 */
package app.util;

import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This task imports a list of files into an asset.
 */
public class FileListCompiler extends CompilerTask {
    // The constructs to match with the files to import.
    private Construct construct;

    /**
     * Construct a new task for importing a file list.
     */
    public FileListCompiler(FileSystemCompiler compiler,
                            Construct construct, Spec spec, FileCursor cursor) {
        // The cursor is stored as fileSource, and execute passes it back to compileTo as its
        // cursor argument, so it must not be null here.
        super(compiler, spec, cursor);
        this.construct = construct;
    }

    /**
     * Do the compilation process.
     */
    @Override
    protected void compileTo(FileSystemCompiler compiler,
                             ConstructHandler consumer, Spec spec,
                             FileCursor cursor)
            throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        // All files are collected before compiling starts; an empty cursor yields an empty list.
        List list = new ArrayList();
        File cfile = cursor.next();
        // The cursor signals its end by returning null.
        while (cfile != null) {
            list.add(cfile);
            cfile = cursor.next();
        }
        // The recursion and ignore-errors flags come from the spec.
        compiler.compileFiles(construct, list, consumer, null,
                spec.isRecursive(), spec.isIgnoreErrors());
    }
}
