/*
 * Wraps a JSR-75 FileConnection behind the FileAccess calls. open or openPath sets the connection
 * and currentPath, and the other calls then act on that connection. When no connection is open,
 * most of them return a default such as false, null or -1 instead of throwing. Both listing
 * methods pass their names through StringUtil.convertNames before caching them in the shared
 * table, so cached and fresh results have the same form.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A FileAccess backed by a JSR-75 FileConnection. Only one connection is open at a time. Directory
 * listings are cached per path and filter until a create, mkdir, delete or rename clears the
 * cache.
 */
public final class FileConnectionAccess
implements FileAccess {
    /**
     * The single open connection. It is null before any open, after a successful close, and after
     * a failed open.
     */
    private FileConnection connection;
    /**
     * Path of the last successful open. It starts as "/" and close does not reset it, so it keeps
     * keying the listing cache after the connection is gone.
     */
    private String currentPath;
    // directory listings by path; "roots" holds the file system roots
    private Hashtable cache;

    public FileConnectionAccess() {
        this.currentPath = "/";
        this.cache = new Hashtable();
    }

    @Override
    public final boolean open(String path, int mode) {
        boolean opened = true;
        try {
            this.connection = (FileConnection)Connector.open("file:///" + path, mode);
            this.currentPath = path;
        }
        catch (Exception e) {
            this.connection = null;
            System.err.println("Open connection '" + path + "' failed: " + e.getMessage());
            opened = false;
        }
        return opened;
    }

    @Override
    public final boolean openPath(String path) {
        boolean opened = true;
        try {
            // Same as open, but uses Connector's default access mode.
            this.connection = (FileConnection)Connector.open("file:///" + path);
            this.currentPath = path;
        }
        catch (Exception e) {
            this.connection = null;
            System.err.println("Open connection '" + path + "' failed: " + e.getMessage());
            opened = false;
        }
        return opened;
    }

    @Override
    public final boolean close() {
        boolean closed = true;
        try {
            // With no open connection this call throws NullPointerException, which is caught, so
            // close returns false. If close itself throws, the connection field keeps its old
            // value.
            this.connection.close();
            this.connection = null;
        }
        catch (Exception e) {
            System.err.println("Close connection failed: " + e.getMessage());
            closed = false;
        }
        return closed;
    }

    @Override
    public final String[] listEntries(String filter) {
        // This empty array is what the error paths return. It is never cached, so the next call
        // tries the listing again.
        String[] items = new String[]{};
        // Listings are cached by path and filter. A cached listing is also returned when no
        // connection is open.
        if (this.cache.containsKey(this.currentPath + filter)) {
            return (String[])this.cache.get(this.currentPath + filter);
        }
        if (this.connection != null) {
            Vector vector = new Vector();
            try {
                // The second argument asks the file system to include hidden entries as well.
                Enumeration enumeration = this.connection.list(filter, true);
                while (enumeration.hasMoreElements()) {
                    vector.addElement(enumeration.nextElement());
                }
            }
            catch (Exception e) {
                System.err.println("Can't list the directory: " + e.getMessage());
                return items;
            }
            // A listing that finds nothing gives a zero-length array, and that empty result is
            // cached like any other.
            items = new String[vector.size()];
            vector.copyInto(items);
            vector.removeAllElements();
        } else {
            System.err.println("List failed: connection is null ");
            return items;
        }
        items = StringUtil.convertNames(items);
        if (!this.cache.containsKey(this.currentPath + filter)) {
            this.cache.put(this.currentPath + filter, items);
        }
        return items;
    }

    @Override
    public final String[] listRoots() {
        String[] roots;
        // Roots are cached under the fixed key "roots". Any create, mkdir, delete or rename
        // empties the whole table, so the roots are listed again after that too.
        if (this.cache.containsKey("roots")) {
            roots = (String[])this.cache.get("roots");
            return roots;
        }
        Vector vector = new Vector();
        try {
            Enumeration enumeration = FileSystemRegistry.listRoots();
            while (enumeration.hasMoreElements()) {
                vector.addElement((String)enumeration.nextElement());
            }
        }
        catch (Exception e) {
            // A registry failure gives an empty array that is not cached, so the next call queries
            // the registry again.
            return new String[0];
        }
        roots = new String[vector.size()];
        vector.copyInto(roots);
        vector.removeAllElements();
        roots = StringUtil.convertNames(roots);
        if (!this.cache.containsKey("roots")) {
            this.cache.put("roots", roots);
        }
        return roots;
    }

    @Override
    public final boolean isDirectory() {
        // Returns false when no connection is open, whatever the path points to.
        boolean is = false;
        if (this.connection != null) {
            is = this.connection.isDirectory();
        }
        return is;
    }

    @Override
    public final InputStream openInputStream() {
        // The stream is null when no connection is open or the open fails, so callers must check
        // for null before reading.
        InputStream stream = null;
        if (this.connection != null) {
            try {
                stream = this.connection.openInputStream();
            }
            catch (Exception e) {
                stream = null;
                System.out.println("openInputStream from '" + this.currentPath + "' failed: " + e.getMessage());
            }
        }
        return stream;
    }

    @Override
    public final OutputStream openOutputStream() {
        OutputStream stream = null;
        if (this.connection != null) {
            try {
                stream = this.connection.openOutputStream();
            }
            catch (Exception e) {
                stream = null;
                System.out.println("openOutputStream from '" + this.currentPath + "' failed: " + e.getMessage());
            }
        }
        return stream;
    }

    @Override
    public final boolean create() throws IOException {
        boolean ok = false;
        // Returns false and changes nothing if the file already exists. Callers such as
        // SpeechRecognizer delete the file first.
        if (this.connection != null && !this.connection.exists()) {
            this.connection.create();
            this.cache.clear();
            ok = true;
        }
        return ok;
    }

    @Override
    public final boolean mkdir() throws IOException {
        boolean ok = false;
        // Returns false when anything already exists at the path, whether a file or a directory.
        if (this.connection != null && !this.connection.exists()) {
            this.connection.mkdir();
            this.cache.clear();
            ok = true;
        }
        return ok;
    }

    @Override
    public final boolean delete() throws IOException {
        boolean ok = false;
        // Returns false and leaves the cache untouched when nothing exists at the path.
        if (this.connection != null && this.connection.exists()) {
            this.connection.delete();
            this.cache.clear();
            ok = true;
        }
        return ok;
    }

    @Override
    public final boolean exists() {
        boolean exist = false;
        if (this.connection != null) {
            exist = this.connection.exists();
        }
        return exist;
    }

    @Override
    public final long fileSize() throws IOException {
        // Returns -1 when no connection is open.
        long size = -1L;
        if (this.connection != null) {
            size = this.connection.fileSize();
        }
        return size;
    }

    @Override
    public final boolean rename(String newName) {
        // With no connection the call throws and is caught, so rename returns false. The cache is
        // cleared only when the rename succeeds.
        boolean ok = true;
        try {
            this.connection.rename(newName);
            this.cache.clear();
        }
        catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
