package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class SiemensFileAccess implements FileAccess {
	/**
	 * Null before a successful open, after a failed open and after a successful close.
	 */
	private FileConnection connection;
	private String path;

	/**
	 * With no connection open, the null reference throws inside the try, so this returns false;
	 * the field is cleared only when close succeeds.
	 */
	public final boolean close() {
		boolean result = true;
		try {
			connection.close();
			connection = null;
		} catch (Exception e) {
			System.err.println("Close connection failed: " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Same as open, except that mode is passed straight to Connector.open as its access mode.
	 */
	public final boolean open(String filepath, int mode) {
		boolean result = true;
		try {
			connection = (FileConnection) Connector.open("file:///" + filepath, mode);
			path = filepath;
		} catch (Exception e) {
			connection = null;
			System.err.println("Open connection '" + filepath + "' failed: " + e.getMessage());
			result = false;
		}
		return result;
	}

	public final boolean openPath(String filepath) {
		boolean result = true;
		try {
			connection = (FileConnection) Connector.open("file:///" + filepath);
			path = filepath;
		} catch (Exception e) {
			connection = null;
			System.err.println("Open connection '" + filepath + "' failed: " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Hidden entries are included because of the true flag; on a missing connection or a listing
	 * error, an empty array is what reaches StringUtil.convertNames.
	 */
	public final String[] listEntries(String startsWith) {
		String[] list = new String[0];
		if (connection != null) {
			Vector vlist = new Vector();
			try {
				Enumeration e = connection.list(startsWith, true);
				while (e.hasMoreElements()) {
					vlist.addElement(e.nextElement());
				}
				list = new String[vlist.size()];
				vlist.copyInto(list);
				vlist.removeAllElements();
			} catch (Exception e) {
				System.err.println("Can't list the directory: " + e.getMessage());
			}
		} else
		{
			System.err.println("List failed: connection is null ");
		}
		return StringUtil.convertNames(list);
	}

	/**
	 * Needs no open connection and never returns null; if enumeration throws part way, the roots
	 * gathered so far are still returned.
	 */
	public final String[] listRoots() {
		String[] list = null;
		Vector vlist = new Vector();
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				String item = (String) e.nextElement();
				vlist.addElement(item);
			}
		} catch (Exception e) {
		}
		list = new String[vlist.size()];
		vlist.copyInto(list);
		vlist.removeAllElements();
		return list;
	}

	public final boolean isDirectory() {
		boolean result = false;
		if (connection != null) {
			result = connection.isDirectory();
		}
		return result;
	}

	/**
	 * Null means no connection or a failed open; the caller owns any stream returned and must
	 * close it.
	 */
	public final InputStream openInputStream() {
		InputStream stream = null;
		if (connection != null) {
			try {
				stream = connection.openInputStream();
			} catch (Exception e) {
				stream = null;
				System.out.println("openInputStream from '" + path + "' failed: " + e.getMessage());
			}
		}
		return stream;
	}

	public final OutputStream openOutputStream() {
		OutputStream output = null;
		if (connection != null) {
			try {
				output = connection.openOutputStream();
			} catch (Exception e) {
				output = null;
				System.out.println("openOutputStream from '" + path + "' failed: " + e.getMessage());
			}
		}
		return output;
	}

	/**
	 * True only when nothing existed at the path and create was called; anything create throws
	 * reaches the caller.
	 */
	public final boolean create() {
		boolean result = false;
		if (connection != null) {
			if (!connection.exists()) {
				connection.create();
				result = true;
			}
		}
		return result;
	}

	public final boolean mkdir() {
		boolean result = false;
		if (connection != null) {
			if (!connection.exists()) {
				connection.mkdir();
				result = true;
			}
		}
		return result;
	}

	/**
	 * True only when something existed and delete was called.
	 */
	public final boolean delete() {
		boolean result = false;
		if (connection != null) {
			if (connection.exists()) {
				connection.delete();
				result = true;
			}
		}
		return result;
	}

	public final boolean exists() {
		boolean result = false;
		if (connection != null) {
			result = connection.exists();
		}
		return result;
	}

	public final long fileSize() {
		long result = -1;
		if (connection != null) {
			result = connection.fileSize();
		}
		return result;
	}

	/**
	 * Unlike the other operations this does not check for a connection; a missing one throws
	 * inside the try and yields false, the same as any rename failure.
	 */
	public final boolean rename(String newName) {
		boolean result = true;
		try{
			connection.rename(newName);
		} catch(Exception e) {
			result = false;
		}
		return result;
	}
}
