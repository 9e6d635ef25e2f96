/*
 * Stand-in for the Siemens phone's file system, given to MicroEmulator with
 * --impl com.siemens.mp.io.file.SiemensFileSystem: it answers Connector.open for the "file"
 * scheme with a FileConnection over java.io.File, "file:///0:/a/b.txt" being
 * <siemens.fs.root>/0/a/b.txt.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SiemensFileSystem extends ConnectorAdapter implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String path = name.substring("file:///".length());
        int drive = path.indexOf(":/");
        if (drive < 1) {
            throw new IOException("Invalid path " + name);
        }
        return new LocalFileConnection(new java.io.File(new java.io.File(FileSystemRegistry.baseFolder(),
                path.substring(0, drive)), path.substring(drive + 2)));
    }
}
