/*
 * Declares the file operations callers need. SpeechRecognizer opens a path in a mode, then checks,
 * deletes, creates, sizes or streams it through this object, and closes it when done.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAccess {
    public String[] listEntries(String filter);
    public String[] listRoots();
    public boolean open(String path, int mode);
    public boolean openPath(String path);
    public boolean close();
    public boolean isDirectory();
    public InputStream openInputStream();
    public OutputStream openOutputStream();
    public boolean create() throws IOException;
    public boolean delete() throws IOException;
    public boolean exists();
    public long fileSize() throws IOException;
    public boolean mkdir() throws IOException;
    public boolean rename(String newName);
}
