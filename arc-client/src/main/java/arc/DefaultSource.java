package arc;

import app.util.XmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

/**
 * A configuration: an XML document and the directory that relative names resolve against.
 */
public class DefaultSource implements XmlConfig {

    /**
     * The name of the configuration document in its directory.
     */
    public static final String FILE_NAME = "config.xml";

    private final File directory;
    private final XmlElement root;

    /**
     * The configuration in the working directory; with no configuration document there, every
     * lookup finds nothing.
     */
    public DefaultSource() {
        // A missing document leaves the root null and every lookup empty, but a document that
        // exists and cannot be read fails construction with UncheckedIOException.
        this(new File("."), read(new File(FILE_NAME)));
    }

    public DefaultSource(File directory, XmlElement root) {
        this.directory = directory;
        this.root = root;
    }

    /**
     * Returns null for a path that is not a regular file, such as a directory.
     */
    private static XmlElement read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return XmlElement.parse(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The elements at the path below the document's root element.
     */
    public Matches lookup(String path) {
        // An empty match is returned rather than null, so element() and first() return null.
        if (root == null) {
            return new Matches(Collections.<XmlElement>emptyList());
        }
        return new Matches(root.elements(path));
    }

    @Override
    public Matches elements(String path) {
        return lookup(path);
    }

    /**
     * The named file in the configuration's directory.
     */
    public File file(String name) {
        // The file need not exist; nothing is checked here.
        return new File(directory, name);
    }

    @Override
    public File directory(String name) {
        // The same as file(name); no check is made that the result is a directory.
        return file(name);
    }

    /**
     * The elements a lookup found, in document order.
     */
    public static class Matches {
        private final List<XmlElement> elements;

        Matches(List<XmlElement> elements) {
            this.elements = elements;
        }

        /**
         * The first element found, or null.
         */
        public XmlElement element() {
            return elements.isEmpty() ? null : elements.get(0);
        }

        public XmlElement first() {
            return element();
        }
    }
}
