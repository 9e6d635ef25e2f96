/*
 * Stand-in for a Siemens FileConnection: one file or folder of the machine (see
 * SiemensFileSystem). Folders are listed with a trailing "/".
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

final class LocalFileConnection implements FileConnection {
    private File file;

    LocalFileConnection(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long fileSize() {
        return file.isFile() ? file.length() : -1;
    }

    public void create() {
        try {
            if (!file.createNewFile()) {
                throw new IllegalStateException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file + ": " + e.getMessage());
        }
    }

    public void mkdir() {
        if (!file.mkdir()) {
            throw new IllegalStateException("Cannot make the folder " + file);
        }
    }

    public void delete() {
        if (!file.delete()) {
            throw new IllegalStateException("Cannot delete " + file);
        }
    }

    public void rename(String newName) throws IOException {
        File renamed = new File(file.getParentFile(), newName);
        if (!file.renameTo(renamed)) {
            throw new IOException("Cannot rename " + file + " to " + newName);
        }
        file = renamed;
    }

    /**
     * The names in the folder that match the filter, where "*" stands for any run of characters.
     */
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("Not a folder: " + file);
        }
        Arrays.sort(names);
        String pattern = filter.replace(".", "\\.").replace("*", ".*");
        Vector entries = new Vector();
        for (int i = 0; i < names.length; i++) {
            if (names[i].matches(pattern) && (includeHidden || !new File(file, names[i]).isHidden())) {
                entries.addElement(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
            }
        }
        return entries.elements();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public void close() {
    }
}
