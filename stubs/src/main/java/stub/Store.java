package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Stands in for the server's database: the namespaces (and, as the services need them, the
 * assets and named tasks) kept in memory. Every method is synchronized: the ports serve each
 * client on its own thread.
 */
public class Store {

    private final TreeSet<String> namespaces = new TreeSet<String>();

    public Store() {
        namespaces.add("/");
    }

    /**
     * "/a/b/" and "a/b" both become "/a/b".
     */
    public static String normalize(String path) {
        String p = path.trim().replaceAll("/+", "/");
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static String parentOf(String ns) {
        int slash = ns.lastIndexOf('/');
        return slash <= 0 ? "/" : ns.substring(0, slash);
    }

    public synchronized boolean namespaceExists(String ns) {
        return namespaces.contains(normalize(ns));
    }

    /**
     * Creates the namespace; with all, its missing parents too.
     *
     * @throws Services.Fault if it exists, or a parent is missing and all is false.
     */
    public synchronized void createNamespace(String ns, boolean all) throws Services.Fault {
        String path = normalize(ns);
        if (namespaces.contains(path)) {
            throw new Services.Fault("arc.mf.server.Services$ExNamespaceExists",
                    "The namespace '" + path + "' already exists");
        }
        String parent = parentOf(path);
        if (!namespaces.contains(parent)) {
            if (!all) {
                throw new Services.Fault("arc.mf.server.Services$ExNoNamespace",
                        "The parent namespace '" + parent + "' does not exist");
            }
            createNamespace(parent, true);
        }
        namespaces.add(path);
    }

    /**
     * An asset: where it is, its content (null when it has none) with the CRC32 checksum of that
     * content, and what else was sent for it.
     */
    public static class Asset {
        public final long id;
        public String namespace;
        public String name;
        public boolean collection;
        public long parentId = -1;
        public byte[] content;
        public long csum;
        public String mimeType;
        public String type;
        public String lctype;
        public String ext;
        public String meta;

        Asset(long id) {
            this.id = id;
        }

        void setContent(byte[] data, String mimeType) {
            CRC32 crc = new CRC32();
            crc.update(data);
            this.content = data;
            this.csum = crc.getValue();
            this.mimeType = mimeType;
        }
    }

    /**
     * A named server task and the counts reported to it.
     */
    public static class Task {
        public final long id;
        public final String name;
        public final long total;
        public final long removeAfter;
        public long completed;
        public boolean ended;

        Task(long id, String name, long total, long removeAfter) {
            this.id = id;
            this.name = name;
            this.total = total;
            this.removeAfter = removeAfter;
        }
    }

    private final Map<Long, Asset> assets = new LinkedHashMap<Long, Asset>();
    private final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
    private final Map<String, String> stores = new LinkedHashMap<String, String>();
    private long nextId = 1;

    /**
     * The store a namespace puts content in: its own, or that of its nearest existing ancestor.
     * The root namespace uses the store "data".
     */
    public synchronized String storeOf(String ns) {
        String path = normalize(ns);
        while (!stores.containsKey(path) && !path.equals("/")) {
            path = parentOf(path);
        }
        String store = stores.get(path);
        return store == null ? "data" : store;
    }

    public synchronized Asset createAsset(String ns, String name) throws Services.Fault {
        String path = normalize(ns);
        if (name != null && findAsset(path, name) != null) {
            throw new Services.Fault("arc.mf.server.Services$ExAssetExists",
                    "An asset named '" + name + "' already exists in '" + path + "'");
        }
        Asset a = new Asset(nextId++);
        a.namespace = path;
        a.name = name;
        assets.put(a.id, a);
        return a;
    }

    private Asset findAsset(String ns, String name) {
        for (Asset a : assets.values()) {
            if (a.namespace.equals(ns) && name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The asset with a numeric id or "path=NAMESPACE/NAME", or null.
     */
    public synchronized Asset asset(String id) {
        if (id.startsWith("path=")) {
            String path = normalize(id.substring("path=".length()));
            return findAsset(parentOf(path), path.substring(path.lastIndexOf('/') + 1));
        }
        try {
            return assets.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized void destroyAsset(long id) {
        assets.remove(id);
    }

    public synchronized List<Asset> assets() {
        return new ArrayList<Asset>(assets.values());
    }

    public synchronized Task beginTask(String name, long total, long removeAfter) {
        Task t = new Task(nextId++, name, total, removeAfter);
        tasks.put(t.id, t);
        return t;
    }

    public synchronized List<Task> tasks() {
        return new ArrayList<Task>(tasks.values());
    }

    /**
     * Adds nb to the task's completed count; end also marks it ended.
     */
    public synchronized Task reportTask(long id, long nb, boolean end) throws Services.Fault {
        Task t = tasks.get(id);
        if (t == null || t.ended) {
            throw new Services.Fault("arc.mf.server.Services$ExInvalidArgument", "No active task " + id);
        }
        t.completed += nb;
        t.ended = end;
        return t;
    }
}
