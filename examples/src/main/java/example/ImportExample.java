package example;

import app.util.NamespaceCreator;
import app.util.NoOpListener;
import app.util.RemoteServerCache;
import app.util.ServerCall;
import app.util.ServerConnection;
import arc.AssetCompiler;
import arc.AssetOptions;
import arc.CompileNode;
import arc.FileTerm;
import arc.file.matching.FileSystemCompiler;
import arc.mf.client.RemoteServer;

import java.io.File;

/**
 * The Java client library's example. Usage:
 * <pre>
 *   ImportExample [--http|--ssl] HOST PORT NAMESPACE [FOLDER]
 * </pre>
 * Connects to the server at HOST:PORT over the plain framing (--http: the HTTP framing; --ssl: the
 * HTTP framing over SSL, checking the server's key against the JVM's trust store), creates
 * NAMESPACE (with its missing parents) unless it exists, and prints what the server answered.
 * Given a FOLDER, then imports its files into NAMESPACE and prints how many were imported: a file
 * whose length and checksum match the server's copy is not sent again.
 */
public class ImportExample
{
    public static void main(String[] args) throws Throwable
    {
        // Only a first argument starting with "--" is taken as the framing; it is dropped, so HOST
        // is args[0] either way.
        String framing = args.length > 0 && args[0].startsWith("--") ? args[0] : "";
        if (!framing.isEmpty())
            args = java.util.Arrays.copyOfRange(args, 1, args.length);
        // The empty alternative in the pattern allows no flag; any other "--" word is a usage
        // error.
        if (args.length < 3 || args.length > 4 || !framing.matches("|--http|--ssl"))
        {
            System.err.println("usage: ImportExample [--http|--ssl] HOST PORT NAMESPACE [FOLDER]");
            System.exit(2);
        }
        // Both flags select the HTTP framing; only --ssl adds SSL.
        RemoteServer server = RemoteServerCache.getServer(args[0], Integer.parseInt(args[1]), !framing.isEmpty(),
                framing.equals("--ssl"));
        ServerConnection connection = new ServerConnection(server, new NoOpListener());
        try
        {
            // A null call means the namespace already exists, so there is nothing to execute or
            // close.
            ServerCall create = NamespaceCreator.createNamespace(connection, null, args[2]);
            if (create == null)
            {
                System.out.println("The namespace exists already.");
            }
            else
            {
                System.out.println("asset.namespace.create: " + create.execute());
                create.close();
            }
            System.out.println("asset.namespace.exists: "
                    + connection.invoke("asset.namespace.exists", "<namespace>/" + args[2] + "</namespace>"));
            if (args.length == 4)
            {
                CompileNode node = new CompileNode("root");
                node.add(new FileTerm("all"));
                AssetOptions options = new AssetOptions();
                options.setNamespace("/" + args[2]);
                Long imported = new AssetCompiler(new FileSystemCompiler(new File(args[3]), node, 1), options)
                        .ingest(connection);
                System.out.println("imported: " + imported);
            }
        }
        finally
        {
            // In finally, so the connection is discarded even when a call or the import throws.
            connection.discard();
        }
    }
}
