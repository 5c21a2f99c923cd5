// Stand-in for the script-runner host's classpath resource handle: only what QueryXMLSupport needs.
package oracle.dbtools.common.utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class MetaResource {
    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    public InputStream openStream() throws FileNotFoundException {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("Resource not found: " + path);
        }
        return in;
    }

    @Override
    public String toString() {
        return path;
    }
}
