/*
 * Stand-in for the Siemens file API's FileSystemRegistry: the drives are the sub-folders of the
 * base folder named by the setting siemens.fs.root (default ~/.microemulator/siemens), so a
 * folder "0" is the drive "0:/".
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static File baseFolder() {
        return new File(System.getProperty("siemens.fs.root",
                System.getProperty("user.home") + "/.microemulator/siemens"));
    }

    public static Enumeration listRoots() {
        Vector roots = new Vector();
        String[] names = baseFolder().list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (new File(baseFolder(), names[i]).isDirectory()) {
                    roots.addElement(names[i] + ":/");
                }
            }
        }
        return roots.elements();
    }
}
