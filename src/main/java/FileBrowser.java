/*
 * Lets the user browse the device file system in a List, load a chosen .txt file into the main
 * form's input text, or start translation when an .amr file is chosen. It also saves the current
 * texts and audio chunks under a base folder. The constructor builds the list, loads icons scaled
 * to the font height and creates one static file handler. Every method shares that handler,
 * opening, using and closing it in turn. resolveFolder picks the base folder from a stored record
 * or from device properties and stores it back, showBrowser reads it from the settings field, and
 * the save methods build their paths from it. Navigation changes currentPath and then refreshList
 * redraws the list, while Back returns to the screen given to showBrowser.
 */
import unnamed.*;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser implements Runnable, CommandListener  {

    /**
     * Default icon size in pixels. The constructor replaces it with the list font's height, so
     * each icon is a square one text line high.
     */
    private int height = 15;

    private List list;
    private Command backCommand;

    /**
     * The folder being shown. "/" means the list of storage roots; any other value is a path
     * ending in "/" that entry names are appended to.
     */
    public String currentPath = "/";
    /**
     * Screen shown again on Back, or when an .amr file is chosen.
     */
    private javax.microedition.lcdui.Displayable currentScreen;
    /**
     * Created on first need in iconFor, and caches one scaled icon per lower-case extension.
     */
    private Hashtable extensionIcons = null;
    /**
     * Lower-case root names that get the disk icon; other names ending in ":/" get the alternate
     * disk icon instead.
     */
    private Hashtable rootNames = new Hashtable();
    private Image fileIcon = null,
            folderIcon = null,
            diskIcon = null,
            altDiskIcon = null;
    /**
     * Base folder that the save methods put in front of names without adding a separator, so
     * "e:/Sounds/App/" plus "hello" gives "e:/Sounds/App/hello".
     */
    public String folderPath = "";
    /**
     * Static, so every instance and the static saveRecording share the handler made by the most
     * recent constructor.
     */
    private static FileAccess fileHandler;

    public FileBrowser() {
        rootNames.put("0:/", "0:/");
        rootNames.put("a:/", "a:/");
        rootNames.put("b:/", "b:/");
        rootNames.put("c:/", "c:/");
        rootNames.put("1:/", "1:/");
        rootNames.put("2:/", "2:/");
        rootNames.put("3:/", "3:/");

        // An IMPLICIT list sends List.SELECT_COMMAND to commandAction when an entry is chosen;
        // refreshList later replaces the placeholder title and the initial entry.
        list = new List("a", List.IMPLICIT);
        list.append(currentPath, null);

        backCommand = new Command("Back", Command.SCREEN, 4);
        list.addCommand(backCommand);

        list.setCommandListener(this);

        // If any image fails to load, the icons after it stay null and their entries show without
        // an image.
        try {
            height = list.getFont(0).getHeight();
            folderIcon = SpeechRecognizer.scaleImage(Image.createImage("/fs/img/folder.png"), height, height);
            fileIcon   = SpeechRecognizer.scaleImage(Image.createImage("/fs/img/file.png"),   height, height);
            diskIcon    = SpeechRecognizer.scaleImage(Image.createImage("/fs/img/disk.png"), height, height);
            altDiskIcon = SpeechRecognizer.scaleImage(Image.createImage("/fs/img/disk1.png"),height, height);
        } catch (Exception ex) {

        }

        fileHandler = StringUtil.createFileAccess();
    }

    /**
     * Reads the base folder from the settings field, remembers the calling screen for Back, lists
     * currentPath and shows the list.
     */
    public final void showBrowser(Displayable displayable) {
        folderPath = HelloWorld.instance.logFolder.getString();
        currentScreen = displayable;
        refreshList();
        HelloWorld.instance.display.setCurrent(list);
    }

    /**
     * Name of the last entry chosen in the list, set on each selection in commandAction.
     */
    String selectedName = "";

    /**
     * Renames the recording at recognizer.filePath after the input text, or after the translation
     * when the input is empty, cut to 32 characters, with ':' and '/' replaced as in the save
     * methods.
     */
    public static void saveRecording() {
        try {

            String s = HelloWorld.instance.inputText.getString().trim();
            if (s.length() == 0) {
                if (HelloWorld.instance.translation.trim().length() == 0) {
                    return;
                }

                s = HelloWorld.instance.translation;
            }

            if (s.length() > 32) s = s.substring(0, 32);
            s = StringUtil.replace(StringUtil.replace(s, ":", "."), "/", "_");

            // Any failure while opening or renaming is swallowed by the catch, so the caller gets
            // no signal.
            fileHandler.open(HelloWorld.instance.recognizer.filePath, Connector.READ_WRITE);
            fileHandler.rename(s + ".amr");
            fileHandler.close();

        } catch (Exception ex) {

        }
    }

    /**
     * Writes the input text, or the translation when the input is empty, to
     * folderPath/<name>/<name>.txt. The folder and the file name both come from the same text cut
     * to 32 characters, so "hello" is saved as "hello/hello.txt".
     */
    public final void saveText() {
        try {

            String s = HelloWorld.instance.inputText.getString().trim();
            if (s.length() == 0) {
                if (HelloWorld.instance.translation.trim().length() == 0) {
                    return;
                }

                s = HelloWorld.instance.translation;
            }

            if (s.length() > 32) s = s.substring(0, 32);

            String s2 = HelloWorld.instance.inputText.getString().trim();
            if (s2.length() == 0) {
                if (HelloWorld.instance.translation.trim().length() == 0) {
                    return;
                }
                s2 = HelloWorld.instance.translation;
            }

            if (s2.length() > 32) s2 = s2.substring(0, 32);

            // A colon or slash would read as a drive or path separator and a line break would
            // split the name, so "a:b/c\r\nd" becomes "a.b_c d".
            s = StringUtil.replace(s, ":", ".");
            s = StringUtil.replace(s, "/", "_");
            s = StringUtil.replace(s, "\n", " ");
            s = StringUtil.replace(s, "\r", "");

            s2 = StringUtil.replace(s2, ":", ".");
            s2 = StringUtil.replace(s2, "/", "_");
            s2 = StringUtil.replace(s2, "\n", " ");
            s2 = StringUtil.replace(s2, "\r", "");

            // Creates the folder when it is missing, or when the name exists but is not a
            // directory.
            fileHandler.open(folderPath + s, Connector.READ_WRITE);
            if (fileHandler.exists() &&
                fileHandler.isDirectory()) {

                fileHandler.close();
            } else {
                fileHandler.mkdir();
                fileHandler.close();
            }

            // An existing file is deleted and created again, so the save replaces its content
            // rather than appending to it.
            fileHandler.open(folderPath + s + "/" + s2 + ".txt", Connector.READ_WRITE);
            if (fileHandler.exists())
                fileHandler.delete();

            fileHandler.create();

            OutputStream output = fileHandler.openOutputStream();

            // The content written is the full text, not the 32-character name.
            if (HelloWorld.instance.inputText.getString().length() != 0)
                output.write(HelloWorld.instance.inputText.getString().getBytes("UTF-8"));
            else
                output.write(HelloWorld.instance.translation.getBytes("UTF-8"));

            output.flush();
            output.close();
            fileHandler.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Works like saveText, but the file name comes from the result text, or from outputText when
     * that is empty. Input "hello" with result "hola" is saved as "hello/hola.txt", and nothing is
     * written when either source is empty.
     */
    public final void saveTextNamed() {
        try {

            String s = HelloWorld.instance.inputText.getString().trim();
            if (s.length() == 0) {
                if (HelloWorld.instance.translation.trim().length() == 0) {
                    return;
                }

                s = HelloWorld.instance.translation;
            }

            if (s.length() > 32) s = s.substring(0, 32);

            String s2 = HelloWorld.instance.resultText.getString().trim();
            if (s2.length() == 0) {
                if (HelloWorld.instance.outputText.trim().length() == 0) {
                    return;
                }
                s2 = HelloWorld.instance.outputText;
            }

            if (s2.length() > 32) s2 = s2.substring(0, 32);


            s = StringUtil.replace(s, ":", ".");
            s = StringUtil.replace(s, "/", "_");
            s = StringUtil.replace(s, "\n", " ");
            s = StringUtil.replace(s, "\r", "");

            s2 = StringUtil.replace(s2, ":", ".");
            s2 = StringUtil.replace(s2, "/", "_");
            s2 = StringUtil.replace(s2, "\n", " ");
            s2 = StringUtil.replace(s2, "\r", "");

            fileHandler.open(folderPath + s, Connector.READ_WRITE);
            if (fileHandler.exists() &&
                fileHandler.isDirectory()) {

                fileHandler.close();
            } else {
                fileHandler.mkdir();
                fileHandler.close();
            }

            fileHandler.open(folderPath + s + "/" + s2 + ".txt", Connector.READ_WRITE);
            if (fileHandler.exists())
                fileHandler.delete();

            fileHandler.create();

            OutputStream output = fileHandler.openOutputStream();

            if (HelloWorld.instance.resultText.getString().length() != 0)
                output.write(HelloWorld.instance.resultText.getString().getBytes("UTF-8"));
            else
                output.write(HelloWorld.instance.outputText.getBytes("UTF-8"));

            output.flush();
            output.close();
            fileHandler.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Writes each non-empty byte array in settings.chunks as its own .mp3 file, inside the folder
     * named after the input text. Each file name is the chunk index, an underscore and the
     * result-text name.
     */
    public final void saveMp3Files() {
        try {

            String s = HelloWorld.instance.inputText.getString().trim();
            if (s.length() == 0) {
                if (HelloWorld.instance.translation.trim().length() == 0) {
                    return;
                }

                s = HelloWorld.instance.translation;
            }

            if (s.length() > 32) s = s.substring(0, 32);

            String s2 = HelloWorld.instance.resultText.getString().trim();
            if (s2.length() == 0) {
                if (HelloWorld.instance.outputText.trim().length() == 0) {
                    return;
                }
                s2 = HelloWorld.instance.outputText;
            }

            if (s2.length() > 32) s2 = s2.substring(0, 32);

            // With no chunks, returns before any folder is created.
            if (HelloWorld.instance.settings.chunks == null ||
                HelloWorld.instance.settings.chunks.length == 0) {

                return;
            }

            s = StringUtil.replace(s, ":", ".");
            s = StringUtil.replace(s, "/", "_");
            s = StringUtil.replace(s, "\n", " ");
            s = StringUtil.replace(s, "\r", "");

            s2 = StringUtil.replace(s2, ":", ".");
            s2 = StringUtil.replace(s2, "/", "_");
            s2 = StringUtil.replace(s2, "\n", " ");
            s2 = StringUtil.replace(s2, "\r", "");

            fileHandler.open(folderPath + s, Connector.READ_WRITE);

            if (fileHandler.exists() &&
                fileHandler.isDirectory()) {

                fileHandler.close();
            } else {
                fileHandler.mkdir();
                fileHandler.close();
            }

            // Empty chunks are skipped but keep their index, so three chunks with the second one
            // empty give 0_name.mp3 and 2_name.mp3.
            for (int i = 0; i < HelloWorld.instance.settings.chunks.length; ++i) {

                if (HelloWorld.instance.settings.chunks[i].length == 0)
                    continue;

                fileHandler.open(folderPath + s + "/" + i + "_" + s2 + ".mp3", Connector.READ_WRITE);
                if (fileHandler.exists())
                    fileHandler.delete();

                fileHandler.create();

                OutputStream output = fileHandler.openOutputStream();
                output.write(HelloWorld.instance.settings.chunks[i]);
                output.flush();
                output.close();
                fileHandler.close();
            }

            // Chunks are cleared only after every file is written; an exception jumps past this
            // line and leaves them in place.
            HelloWorld.instance.settings.chunks = null;

        } catch (Exception ex) {

        }
    }

    /**
     * Sets folderPath from the stored record when there is one. Otherwise it builds the path from
     * device properties, adds a subfolder named after the MIDlet and stores the result.
     */
    public final void resolveFolder() {

        // A previously stored folder takes precedence over the system defaults
        if (HelloWorld.instance.settings.recordExists("***folder")) {
            folderPath = HelloWorld.instance.settings.readRecord("***folder");
            try {

                // The stored path is kept whether or not it exists as a directory, and each branch
                // returns without writing the record again.
                fileHandler.open(folderPath, Connector.READ_WRITE);
                if (fileHandler.exists() &&
                    fileHandler.isDirectory()) {

                    fileHandler.close();
                    return;
                }

                fileHandler.close();
                return;
            } catch (Exception ex) {
                return;
            }
        }

        // A vendor voice-memo folder property is tried first, then the standard recordings folder.
        String s = System.getProperty("com.siemens.mp.systemfolder.voicememo");
        if (HelloWorld.isEmptyValue(s)) {
            s = System.getProperty("fileconn.dir.recordings");
            if (HelloWorld.isEmptyValue(s)) {
                s = "";
            } else {
                if (s.startsWith("file:///"))
                    s = s.substring(8, s.length());

                // Prefer the recordings folder on the memory card when it exists there
                String s1 = System.getProperty("fileconn.dir.memorycard");
                if (!HelloWorld.isEmptyValue(s1)) {
                    s1 = s1.substring(8, s1.length());
                    try {

                        fileHandler.openPath(s1 + s.substring(s.indexOf('/') + 1, s.length()));
                        if (fileHandler.exists())
                            s = s1 + s.substring(s.indexOf('/') + 1, s.length());

                        fileHandler.close();
                    } catch (Exception ex) {

                    }
                }
            }
        } else {
            try {

                // Moves the vendor path to root "4:/" when the same folder exists there, keeping
                // the part after the first slash.
                fileHandler.open("4:/" + s.substring(s.indexOf('/') + 1, s.length()), Connector.READ);
                if (fileHandler.exists())
                    s = "4:/" + s.substring(s.indexOf('/') + 1, s.length());

                fileHandler.close();

            } catch (Exception ex) {

            }
        }

        // Adds a trailing slash so that names can be appended; an empty result stays empty.
        if (!HelloWorld.isEmptyValue(s)) {
            if (!s.endsWith("/")) {
                s = s + "/";
            }
        } else {
            s = "";
        }

        // No MIDlet subfolder is added when no folder was found, so an empty string is stored as
        // the folder.
        if (!HelloWorld.isEmptyValue(s)) {
            try {

                // "e:/Sounds/" becomes "e:/Sounds/<MIDlet-Name>/", which is created here if
                // missing. If that fails, the name stays appended but the folder is not created.
                s = s + HelloWorld.instance.getAppProperty("MIDlet-Name") + '/';

                fileHandler.open(s, Connector.READ_WRITE);
                if (fileHandler.exists() &&
                    fileHandler.isDirectory()) {

                    fileHandler.close();
                } else {
                    fileHandler.mkdir();
                    fileHandler.close();
                }

            } catch (Exception ex) {

            }
        }

        folderPath = s;
        HelloWorld.instance.settings.writeRecord("***folder", folderPath);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int i = list.getSelectedIndex();
            selectedName = list.getString(i);

            // Names ending in "/" are roots or directories, and ".." goes one level up; any other
            // entry is treated as a file.
            if (selectedName.endsWith("/") ||
                selectedName.endsWith("..")) {

                String name = selectedName;
                // From the roots view, the chosen root becomes the whole path, for example "c:/".
                if (currentPath.equals("/")) {
                    currentPath = name;

                } else if (name.equals("..")) {
                    // Searching from length-2 skips the trailing slash. "c:/music/rock/" finds the
                    // slash at index 8 and becomes "c:/music/", while "c:/" finds none and returns
                    // to the roots view "/".
                    int backIdx = currentPath.lastIndexOf('/', currentPath.length() - 2);

                    if (backIdx != -1) {
                        currentPath = currentPath.substring(0, backIdx + 1);
                    } else {
                        currentPath = "/";
                    }

                } else {

                    currentPath += name;
                }

                refreshList();
            } else {

                if (selectedName.endsWith(".amr")) {
                    // An .amr file starts run on a new thread; the selected name is not passed to
                    // it.
                    new Thread(this).start();
                } else if (selectedName.endsWith(".txt")) {
                    try {
                        fileHandler.open((currentPath + selectedName), Connector.READ);
                        InputStream input = fileHandler.openInputStream();

                        // The buffer is sized from fileSize, so the cast truncates files over 2
                        // GB. readFully reads until the buffer is full.
                        byte[] data = new byte[(int) fileHandler.fileSize()];
                        new java.io.DataInputStream(input).readFully(data);

                        input.close();
                        fileHandler.close();

                        // The decoded text replaces translation and fills the input field. Files
                        // with any other extension do nothing.
                        HelloWorld.instance.translation = StringUtil.decode(data, "UTF-8");
                        HelloWorld.instance.inputText.setString(HelloWorld.instance.translation);
                        HelloWorld.instance.display.setCurrent(HelloWorld.instance.mainForm);

                    } catch (Exception e) {
                        // On any read error, the main form is shown with an alert instead.
                        HelloWorld.instance.display.setCurrent(HelloWorld.instance.mainForm);
                        HelloWorld.instance.showAlert("Внимание", "Текст был помещен в оперативную память");
                    }
                }
            }
        }

        if (c == backCommand) {

            // Coming from settings with a folder chosen, the folder gets the MIDlet name appended,
            // unless it is already the MIDlet's folder, and is created if needed before it is shown
            // in logFolder and saved as the folder.
            if (currentScreen == HelloWorld.instance.settingsForm && !currentPath.equals("/")) {
                // "e:/Docs/" becomes "e:/Docs/<MIDlet-Name>/", while "e:/Docs/<MIDlet-Name>/" is
                // kept as it is.
                if (!HelloWorld.isEmptyValue(currentPath) && !currentPath.endsWith(HelloWorld.instance.getAppProperty("MIDlet-Name") + '/')) {
                    try {

                        currentPath = currentPath + HelloWorld.instance.getAppProperty("MIDlet-Name") + '/';

                        fileHandler.open(currentPath, Connector.READ_WRITE);
                        if (fileHandler.exists() &&
                            fileHandler.isDirectory()) {

                            fileHandler.close();
                        } else {
                            fileHandler.mkdir();
                            fileHandler.close();
                        }

                    } catch (Exception ex) {

                    }
                }

                // The path is shown and stored even if creating the folder failed.
                HelloWorld.instance.logFolder.setString(currentPath);
                HelloWorld.instance.settings.writeRecord("***folder", currentPath);
            }

            // Returns to the screen given to showBrowser, whichever screen that was.
            HelloWorld.instance.display.setCurrent(currentScreen);
        }
    }

    /**
     * Started from commandAction when an .amr file is chosen. It shows the calling screen again,
     * then runs doTranslate on this background thread.
     */
    public void run() {
        HelloWorld.instance.display.setCurrent(currentScreen);
        HelloWorld.instance.doTranslate();
    }

    /**
     * Returns the disk icon for known roots, the alternate disk icon for other names ending in
     * ":/", and the folder icon for other names ending in "/". Any other name gets an icon by its
     * extension, with the plain file icon as fallback.
     */
    private Image iconFor(String fileName) {

        Image img = null;
        String ext = "";

        if (fileName == null) {
            return null;
        }

        if (rootNames.containsKey(fileName.toLowerCase())) {
            return diskIcon;

        } else if (fileName.endsWith(":/")) {
            return altDiskIcon;

        } else if (fileName.endsWith("/")) {
            return folderIcon;
        }

        if (extensionIcons == null) {
            extensionIcons = new Hashtable();
        }

            fileName = fileName.toLowerCase();

            try {
                // With no dot, lastIndexOf gives -1, so ext becomes the whole lower-case name, for
                // example "readme".
                ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            } catch (Exception ex) {

            }

            // Icons are cached per extension
            if (extensionIcons.containsKey(ext)) {
                return (Image) extensionIcons.get(ext);
            } else {

                // A missing image leaves nothing cached, so the load is tried again for each later
                // entry with that extension.
                try {
                    img = SpeechRecognizer.scaleImage(
                            Image.createImage("/fs/img/" + ext + ".png"), height, height
                            );

                    extensionIcons.put(ext, img);

                } catch (Exception e) {

                }
            }

            if (img == null) {
                img = fileIcon;
            }

            return img;
    }

    /**
     * Rebuilds the list for currentPath: the roots at "/", otherwise ".." followed by every entry
     * of the open folder.
     */
    private void refreshList() {
        try {

            list.deleteAll();

            String[] files;

            if ("/".equals(currentPath)) {
                files = fileHandler.listRoots();
            } else {

                fileHandler.open(currentPath, Connector.READ);
                files = fileHandler.listEntries("*");

                list.append("..", null);
            }

            list.setTitle(currentPath);

            for (int i = 0; i < files.length; ++i) {
                String file = files[i];
                list.append(file, iconFor(file));
            }

            // Any exception ends the refresh, leaving only the entries added so far.
            if (fileHandler != null) fileHandler.close();
        } catch (Exception ex) {

        }
    }
}
