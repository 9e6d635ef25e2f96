/*
 * Stand-in for the Siemens file API's FileConnection (com.siemens.mp.io.file), which
 * MicroEmulator does not have: the members SiemensFileAccess calls. SiemensFileAccess calls
 * create, mkdir, delete, exists, fileSize and isDirectory outside any try, so those declare no
 * checked exception.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    boolean exists();

    boolean isDirectory();

    long fileSize();

    void create();

    void mkdir();

    void delete();

    void rename(String newName) throws IOException;

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
