/*
 * Browses the device file system in an MIDP List and hands picked files to language forms or
 * background tasks. It also saves recognised text, translations and audio parts, and chooses and
 * stores the output folder. It rewrites a media container file as an AMR file and polls a remote
 * task until it finishes. Each method opens, uses and closes the one static fileAccess in turn, so
 * it works on a single path at a time. Tasks built with this browser get the shared fields
 * selectedName, pendingName, resultForm, fromGroup and toGroup. initOutputFolder (or the log
 * folder field read by showFileBrowser) must set outputDirectory before any save method runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Serves as its own CommandListener for the file list, and as a Runnable whose run() builds the
 * voice form when an .amr file is picked.
 */
public final class FileBrowser implements Runnable, CommandListener {

    /**
     * Target-language popup. It is rebuilt each time a language form opens, and translateCommand
     * reads its selection. It is package-private, so other code holding this browser can read it.
     */
    ChoiceGroup toGroup;
    
    /**
     * Source-language popup, rebuilt alongside toGroup from the same sorted country keys and
     * icons.
     */
    ChoiceGroup fromGroup;
	
     /**
      * Icon edge length in pixels. It is replaced by the list font height, and 15 stays only if
      * that lookup throws.
      */
     private int height = 15;
     
     /**
      * The list of entries in the current folder. The ".." entry and folder names ending in '/'
      * drive navigation in commandAction.
      */
     public List fileList;
     
     private Command listBackCommand;
     
     /**
      * "/" means the device-root listing. Any other value ends in '/' and has entry names appended
      * to it directly.
      */
     public String currentPath;
     
     /**
      * One shared static handle used by instance and static methods alike. Each new FileBrowser
      * replaces it.
      */
     public static FileAccess fileAccess;

     /**
      * Cache from lowercase extension to scaled icon, created on first use by iconFor. Only icons
      * that loaded are stored.
      */
     private Hashtable extensionIcons = null;

     /**
      * Root names that get rootIcon. iconFor lowercases the name before the lookup, so "C:/"
      * matches too.
      */
     private Hashtable knownRoots = new Hashtable();

     private Image fileIcon = null;
     
     private Image folderIcon = null;
     
     private Image rootIcon = null;
     
     /**
      * Icon for any other name ending in ":/" that is not in knownRoots.
      */
     private Image altRootIcon = null;

     /**
      * Folder that the save methods prefix to their paths. It is set by showFileBrowser from the
      * log folder field, or by initOutputFolder.
      */
     public String outputDirectory = "";

     
     /**
      * Screen that Back returns to. Comparing it with logForm decides whether picking a file acts
      * or only folders can be chosen.
      */
     private Displayable previousScreen;
     /**
      * Rebuilt as a new Form for every language or voice or video choice, and waitForTask appends
      * progress lines to it.
      */
     public Form resultForm;
     
     /**
      * 0 makes the save methods read inputField. Any other value reads recognizedField and also
      * copies it into sourceText.
      */
     public int mode = 0;

     /**
      * Labels follow HelloWorld.instance.language ("ru" or otherwise). commandAction matches these
      * commands by identity, not by label.
      */
     public Command resultBackCommand = new Command(HelloWorld.instance.language.equals("ru") ? "Назад" : "Back", Command.SCREEN, 1);
     public Command processTextCommand = new Command(HelloWorld.instance.language.equals("ru") ? "Обработать" : "Process", Command.SCREEN, 1);
     	private Command translateCommand = new Command(HelloWorld.instance.language.equals("ru") ? "Перевести" : "Translate", Command.SCREEN, 1);
     	private Command processVoiceCommand = new Command(HelloWorld.instance.language.equals("ru") ? "Обработать" : "Process", Command.SCREEN, 1);
     	private Command processVideoCommand = new Command(HelloWorld.instance.language.equals("ru") ? "Обработать" : "Process", Command.SCREEN, 1);
     	
     	/**
     	 * Name of the list entry selected when the last command arrived. It is set before the
     	 * process commands start their tasks.
     	 */
     	String selectedName = "";

     	Hashtable ocrLanguages = new Hashtable();

     	ChoiceGroup ocrLanguageGroup;
    


	/**
	 * Starts at the root path and seeds the root names and the list. It loads the four icons at
	 * font height and creates the shared file access; the real listing appears on the first
	 * reloadList.
	 */
	public FileBrowser() {
        currentPath = "/";
        knownRoots.put("0:/", "0:/");
        knownRoots.put("a:/", "a:/");
        knownRoots.put("b:/", "b:/");
        knownRoots.put("c:/", "c:/");
        knownRoots.put("1:/", "1:/");
        knownRoots.put("2:/", "2:/");
        knownRoots.put("3:/", "3:/");

        // create the list, and set default values. Later on we will
        // load root directory list.
        fileList = new List("FileBrowser", Choice.IMPLICIT);
        // Placeholder entry only; showFileBrowser's reloadList clears it.
        fileList.append(currentPath, null);
        
        listBackCommand = new Command("Back", Command.SCREEN, 4);
        fileList.addCommand(listBackCommand);
        
        // All list commands, including SELECT_COMMAND for implicit selection, come back to
        // commandAction.
        fileList.setCommandListener(this);

        // Any failure leaves the remaining icons null, and the list then shows entries without
        // images.
        try {
            height = fileList.getFont(0).getHeight();
            folderIcon = OcrClient.scaleImage(Image.createImage("/fs/img/folder.png"), height, height);
            fileIcon = OcrClient.scaleImage(Image.createImage("/fs/img/file.png"), height, height);
            rootIcon = OcrClient.scaleImage(Image.createImage("/fs/img/disk.png"), height, height);
            altRootIcon = OcrClient.scaleImage(Image.createImage("/fs/img/disk1.png"), height, height);
        } catch (Exception e) {
            // ignore..
        }
        
        
        // Static, so this replaces the handle used by every other FileBrowser and by the static
        // methods.
        fileAccess = StringUtil.createFileAccess();
        
        
    }
	
	/**
	 * currentPath is not reset here, so the browser reopens at the last folder visited. parent
	 * becomes the target of Back.
	 */
	public final void showFileBrowser(final Displayable parent) {
        outputDirectory = HelloWorld.instance.logFolderField.getString();

        this.previousScreen = parent;

        reloadList();

        HelloWorld.instance.display.setCurrent(fileList);
    }
	
    /**
     * Renames the current recording to the entered text plus ".amr". An empty entry falls back to
     * sourceText, and the method does nothing if that is blank too. ':' and '/' are replaced as in
     * the saved text names. All errors are swallowed.
     */
    public final void renameRecording() {
        try {
            String text;
            // Which field supplies the text depends on mode; in the non-zero mode sourceText is
            // overwritten with the same text.
            if (mode == 0) {
                text = HelloWorld.instance.inputField.getString();
            } else {
                text = HelloWorld.instance.recognizedField.getString();
                HelloWorld.instance.sourceText = HelloWorld.instance.recognizedField.getString();
            }
            String name = text.trim();
            if (name.length() == 0) {
                if (HelloWorld.instance.sourceText.trim().length() == 0) {
                    return;
                }
                name = HelloWorld.instance.sourceText;
            }
            // Caps the base name at 32 characters; for example, a 40-character entry keeps its
            // first 32.
            if (name.length() > 32) {
                name = name.substring(0, 32);
            }
            name = StringUtil.replace(StringUtil.replace(name, ":", "."), "/", "_");
            // Opens the file named by recognizer.fileName and renames it in place, so only a bare
            // name plus ".amr" is passed to rename.
            fileAccess.open(HelloWorld.instance.recognizer.fileName, Connector.READ_WRITE);
            fileAccess.rename(name + ".amr");
            fileAccess.close();
        } catch (Exception e2) {
        }
    }
	
    /**
     * Writes the entered (or recognised) text to outputDirectory + folder + "/" + name + ".txt".
     * The folder comes from the raw text and the name from the trimmed text, each capped at 32
     * characters, and sourceText is the fallback when the field is empty. For example "Hello"
     * gives "Hello/Hello.txt". The file body is the full text, not the capped name. All exceptions
     * are swallowed.
     */
    public final void saveTextFile() {
        try {
            String text;
            if (mode == 0) {
                text = HelloWorld.instance.inputField.getString();
            } else {
                text = HelloWorld.instance.recognizedField.getString();
                HelloWorld.instance.sourceText = HelloWorld.instance.recognizedField.getString();
            }

            String folder = text;
            if (text.length() == 0) {
                if (HelloWorld.instance.sourceText.trim().length() == 0) {
                    return;
                }
                folder = HelloWorld.instance.sourceText;
            }
            
            if (folder.length() > 32) {
                folder = folder.substring(0, 32);
            }
            
            String name = text.trim();
            if (name.length() == 0) {
                if (HelloWorld.instance.sourceText.trim().length() == 0) {
                    return;
                }
                name = HelloWorld.instance.sourceText;
            }
            if (name.length() > 32) {
                name = name.substring(0, 32);
            }
            
            // The same substitutions apply to both parts, so line breaks in the text become spaces
            // and carriage returns are dropped before they reach a path.
            String folderName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(folder, ":", "."), "/", "_"), "\n", " "), "\r", "");
            String fileName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(name, ":", "."), "/", "_"), "\n", " "), "\r", "");
            // outputDirectory is concatenated directly, so it must end with "/". initOutputFolder
            // guarantees this. READ_WRITE is used for every open that creates, deletes or writes;
            // READ only for reading.
            fileAccess.open(this.outputDirectory + folderName, Connector.READ_WRITE);
            if (fileAccess.exists() && fileAccess.isDirectory()) {
                fileAccess.close();
            } else {
                fileAccess.mkdir();
                fileAccess.close();
            }
            // An existing file is deleted and recreated, so the new text replaces the old contents
            // rather than adding to them.
            fileAccess.open(this.outputDirectory + folderName + "/" + fileName + ".txt", Connector.READ_WRITE);
            if (fileAccess.exists()) {
                fileAccess.delete();
            }
            fileAccess.create();
            OutputStream out = fileAccess.openOutputStream();
            // The body falls back to sourceText when the chosen field is empty, which matches the
            // name fallback above.
            if (mode == 0) {
                if (HelloWorld.instance.inputField.getString().length() != 0) {
                    out.write(HelloWorld.instance.inputField.getString().getBytes("UTF-8"));
                } else {
                    out.write(HelloWorld.instance.sourceText.getBytes("UTF-8"));
                }
            } else if (HelloWorld.instance.recognizedField.getString().length() != 0) {
                out.write(HelloWorld.instance.recognizedField.getString().getBytes("UTF-8"));
            } else {
                out.write(HelloWorld.instance.sourceText.getBytes("UTF-8"));
            }
            out.flush();
            out.close();
            fileAccess.close();
        } catch (Exception e2) {
        }
    }
	
    
    /**
     * Saves the translation. The folder and the file name are both taken from speechResultField.
     * The folder falls back to sourceText and the name to targetText; a blank fallback aborts
     * without writing.
     */
    public final void saveTranslatedText() {
        try {
            String text;
            if (mode == 0) {
                text = HelloWorld.instance.speechResultField.getString();
            } else {
                text = HelloWorld.instance.speechResultField.getString();
                HelloWorld.instance.sourceText = HelloWorld.instance.speechResultField.getString();
            }
            // Both branches read speechResultField, so mode only decides whether sourceText is
            // overwritten with it.
            String folder = text.trim();
            if (folder.length() == 0) {
                if (HelloWorld.instance.sourceText.trim().length() == 0) {
                    return;
                }
                folder = HelloWorld.instance.sourceText;
            }
            if (folder.length() > 32) {
                folder = folder.substring(0, 32);
            }
            String string = text.trim();
            if (string.length() == 0) {
                if (HelloWorld.instance.targetText.trim().length() == 0) {
                    return;
                }
                string = HelloWorld.instance.targetText;
            }
            if (string.length() > 32) {
                string = string.substring(0, 32);
            }
            
            String folderName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(folder, ":", "."), "/", "_"), "\n", " "), "\r", "");
            String fileName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(string, ":", "."), "/", "_"), "\n", " "), "\r", "");
            fileAccess.open(this.outputDirectory + folderName, Connector.READ_WRITE);
            if (fileAccess.exists() && fileAccess.isDirectory()) {
                fileAccess.close();
            } else {
                fileAccess.mkdir();
                fileAccess.close();
            }
            fileAccess.open(this.outputDirectory + folderName + "/" + fileName + ".txt", Connector.READ_WRITE);
            if (fileAccess.exists()) {
                fileAccess.delete();
            }
            fileAccess.create();
            final OutputStream out = fileAccess.openOutputStream();
            // In mode 0 the body is resultField (falling back to targetText); otherwise it is
            // speechResultField (falling back to sourceText).
            if (mode == 0) {
                if (HelloWorld.instance.resultField.getString().length() != 0) {
                    out.write(HelloWorld.instance.resultField.getString().getBytes("UTF-8"));
                } else {
                    out.write(HelloWorld.instance.targetText.getBytes("UTF-8"));
                }
            } else if (HelloWorld.instance.speechResultField.getString().length() != 0) {
                out.write(HelloWorld.instance.speechResultField.getString().getBytes("UTF-8"));
            } else {
                out.write(HelloWorld.instance.sourceText.getBytes("UTF-8"));
            }
            out.flush();
            out.close();
            fileAccess.close();
        } catch (Exception e2) {
        }
    }
    /**
     * Writes each non-empty entry of settings.chunks as <index>_<name>.mp3 in the same folder
     * layout as the text files. Indexes of skipped empty parts are not reused, so numbers can have
     * gaps (for example 0_x.mp3 and 2_x.mp3).
     */
    public final void saveAudioParts() {
        try {
            String text;
            if (mode == 0) {
                text = HelloWorld.instance.speechResultField.getString();
            } else {
                text = HelloWorld.instance.speechResultField.getString();
                HelloWorld.instance.sourceText = HelloWorld.instance.speechResultField.getString();
            }
            String folder = text.trim();
            if (folder.length() == 0) {
                if (HelloWorld.instance.sourceText.trim().length() == 0) {
                    return;
                }
                folder = HelloWorld.instance.sourceText;
            }
            if (folder.length() > 32) {
                folder = folder.substring(0, 32);
            }
            String string = text.trim();
            if (string.length() == 0) {
                if (HelloWorld.instance.targetText.trim().length() == 0) {
                    return;
                }
                string = HelloWorld.instance.targetText;
            }
            if (string.length() > 32) {
                string = string.substring(0, 32);
            }
            
            
            // Returns before any folder is created when there is nothing to write.
            if (HelloWorld.instance.settings.chunks == null || HelloWorld.instance.settings.chunks.length == 0) {
                return;
            }
            
            String folderName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(folder, ":", "."), "/", "_"), "\n", " "), "\r", "");
            String fileName = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(string, ":", "."), "/", "_"), "\n", " "), "\r", "");
            fileAccess.open(this.outputDirectory + folderName, Connector.READ_WRITE);
            if (fileAccess.exists() && fileAccess.isDirectory()) {
                fileAccess.close();
            } else {
                fileAccess.mkdir();
                fileAccess.close();
            }
            
            
            // i counts every slot in chunks, which is where the gaps in the numbering come from.
            for (int i = 0; i < HelloWorld.instance.settings.chunks.length; i++) {
            	
            	if(HelloWorld.instance.settings.chunks[i].length != 0) {
            		  // For example, slot 2 with name "x" becomes outputDirectory + folder +
            		  // "/2_x.mp3", and an existing file of that name is replaced.
            		  fileAccess.open(this.outputDirectory + folderName + "/" + i + "_" + fileName + ".mp3", Connector.READ_WRITE);
                      if (fileAccess.exists()) {
                          fileAccess.delete();
                      }
                      fileAccess.create();
                      final OutputStream out = fileAccess.openOutputStream();
                        out.write(HelloWorld.instance.settings.chunks[i]);
                      
                      
                      out.flush();
                      out.close();
                      fileAccess.close();
            	}
              
            }
            
            
            // Clears the parts only after every write succeeded. An exception jumps past this, so
            // the chunks remain for a retry.
            HelloWorld.instance.settings.chunks = null;
            
            
        } catch (Exception e2) {
        }
    }
	
    /**
     * Sets outputDirectory and stores it under "***folder". A value stored earlier is reused as
     * is, and the open and close only probe it. Otherwise the folder is built from system
     * properties, with "MIDlet-Name/" appended and created if missing. If no property gives a
     * folder, the result is "", and "" is stored.
     */
    public final void initOutputFolder() {
        if (TtsPlayer.recordExists("***folder")) {
            outputDirectory = TtsPlayer.readRecord("***folder");
            try {
                fileAccess.open(this.outputDirectory, Connector.READ_WRITE);
                if (fileAccess.exists() && fileAccess.isDirectory()) {
                    fileAccess.close();
                    return;
                }
                fileAccess.close();
                return;
            } catch (Exception e) {
                System.out.println("error1 '" + e.toString() + "'");
                return;
            }
        }
        // This property is tried first. If it is blank, the JSR-75 recordings and memory-card
        // properties are used instead.
        String voiceMemoRoot = System.getProperty("com.siemens.mp.systemfolder.voicememo");
        if (HelloWorld.instance.isBlank(voiceMemoRoot)) {
            voiceMemoRoot = System.getProperty("fileconn.dir.recordings");
            if (!HelloWorld.instance.isBlank(voiceMemoRoot)) {
                if (voiceMemoRoot.startsWith("file:///")) {
                    voiceMemoRoot = voiceMemoRoot.substring(8, voiceMemoRoot.length());
                }
                final String memoryCardRoot = System.getProperty("fileconn.dir.memorycard");
                if (!HelloWorld.instance.isBlank(memoryCardRoot)) {
                    final String root = memoryCardRoot.substring(8, memoryCardRoot.length());
                    
                    try {
                        // Swaps the drive part for the card root, for example "C:/Data/Sounds/"
                        // becomes "E:/Data/Sounds/". It is used only if that path exists on the
                        // card.
                        fileAccess.openPath(root + voiceMemoRoot.substring(voiceMemoRoot.indexOf('/') + 1, voiceMemoRoot.length()));
                        if (fileAccess.exists()) {
                            voiceMemoRoot = root + voiceMemoRoot.substring(voiceMemoRoot.indexOf('/') + 1, voiceMemoRoot.length());
                        }
                        fileAccess.close();
                    } catch (Exception e2) {
                        System.out.println("error2 '" + e2.toString() + "'");
                    }
                }
            } else {
                voiceMemoRoot = "";
            }
        } else {
            try {
                // Replaces everything up to the first '/' with "4:/". The result is used only if
                // that path exists.
                fileAccess.open("4:/" + voiceMemoRoot.substring(voiceMemoRoot.indexOf('/') + 1, voiceMemoRoot.length()), Connector.READ);
                if (fileAccess.exists()) {
                    voiceMemoRoot = "4:/" + voiceMemoRoot.substring(voiceMemoRoot.indexOf('/') + 1, voiceMemoRoot.length());
                }
                fileAccess.close();
            } catch (Exception e3) {
                System.out.println("error3 '" + e3.toString() + "'");
            }
        }
        if (!HelloWorld.instance.isBlank(voiceMemoRoot)) {
            // Later code appends names directly, so a non-empty folder must end with '/'.
            if (!voiceMemoRoot.endsWith("/")) {
                voiceMemoRoot += "/";
            }
        } else {
            voiceMemoRoot = "";
        }
        if (!HelloWorld.instance.isBlank(voiceMemoRoot)) {
            try {
                // Appends the MIDlet-Name application property as a subfolder and creates it when
                // it is missing or not a directory.
                voiceMemoRoot += "" + HelloWorld.instance.getAppProperty("MIDlet-Name") + "/";
                fileAccess.open(voiceMemoRoot, Connector.READ_WRITE);
                if (fileAccess.exists() && fileAccess.isDirectory()) {
                    fileAccess.close();
                } else {
                    fileAccess.mkdir();
                    fileAccess.close();
                }
            } catch (Exception e4) {
                System.out.println("error123 '" + e4.toString() + "'");
            }
        }
        // Stored even when empty, so the next call takes the stored-record branch and does not
        // probe again.
        outputDirectory = voiceMemoRoot;
        TtsPlayer.writeRecord("***folder", this.outputDirectory);
    }

	
    /**
     * Reads a bundled resource one byte at a time and decodes it as UTF-8 with surrounding
     * whitespace trimmed. A missing resource gives a null stream, so the read throws and "" is
     * returned.
     */
    public final String readResource(final String name) {
        try {
            final InputStream in = this.getClass().getResourceAsStream("/" + name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) >= 0) {
                out.write(ch);
            }
            in.close();
            return StringUtil.decode(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    
    /**
     * Handles every command on the file list: starting tasks, translating a text file, navigating
     * folders, opening forms by file type, and Back. selectedName is refreshed from the list
     * before any process command runs.
     */
    public final void commandAction(Command command, Displayable d) {
    	   
    	// Does not return, so the code below still runs with the list selection.
    	if(command ==  resultBackCommand) {
    		 HelloWorld.instance.display.setCurrent(fileList);
    	}
    	
    	   // handle user selections from the listbox..
        String s = null;
        
        // getSelectedIndex is -1 on an empty list, and getString then throws. This can happen when
        // reloadList failed before appending anything.
        int selectedIndex = fileList.getSelectedIndex();
        selectedName = fileList.getString(selectedIndex);
        
        // These tasks get this browser and start on their own thread, so they can read
        // selectedName, the language groups and resultForm.
        if(command == processTextCommand) {
        	
        	RecognizeTask rt = new RecognizeTask(this);
            rt.start();
            return;
        }
        if(command == processVoiceCommand) {
        	
        	TranslateTask rt = new TranslateTask(this);
            rt.start();
            return;
        }
        

        if(command == processVideoCommand) {
        	 VideoTask rt = new VideoTask(this);
             rt.start();
        }
        
        
        // Reads the whole selected file, translates it with the From and To codes, and writes the
        // result beside the source file. Any error returns to the list and shows the exception
        // text in an alert.
        if(command == translateCommand) {
            	try {
					fileAccess.open(this.currentPath + selectedName, Connector.READ);
					InputStream inputStream = fileAccess.openInputStream();
	                // The buffer is sized from fileSize(), and readFully fills it.
	                byte[] fileBytes = new byte[(int) fileAccess.fileSize()];
	                new DataInputStream(inputStream).readFully(fileBytes);
	                inputStream.close();
	                fileAccess.close();
	                // Drops the last four characters (".txt") and adds "_" plus the mapped To
	                // code; for example "note.txt" becomes "note_<code>.txt", replacing any
	                // existing file.
	                fileAccess.open(this.currentPath + selectedName.substring(0, selectedName.length() - 4) + "_" + HelloWorld.instance.countries.table.get(toGroup.getString(toGroup.getSelectedIndex())) + ".txt", Connector.READ_WRITE);
	                if (fileAccess.exists()) {
	                    fileAccess.delete();
	                }
	                fileAccess.create();
	                OutputStream out = fileAccess.openOutputStream();
	                // The two group labels are looked up in countries.table to get the codes
	                // passed to translate.
	                out.write(HelloWorld.translate(StringUtil.decode(fileBytes, "UTF-8"), (String) HelloWorld.instance.countries.table.get(fromGroup.getString(fromGroup.getSelectedIndex())), (String) HelloWorld.instance.countries.table.get(toGroup.getString(toGroup.getSelectedIndex()))).getBytes("UTF-8"));
	                out.flush();
	                out.close();
	                fileAccess.close();
					HelloWorld.instance.display.setCurrent(fileList);
				} catch (Exception e) {
					HelloWorld.instance.display.setCurrent(fileList);
					HelloWorld.instance.showAlert("", e.toString(), fileList);
				}
            return;
        }

        
        if (command == List.SELECT_COMMAND) {
            s = selectedName;
            // At the root, any folder-like name becomes the whole path, for example picking "c:/"
            // sets currentPath to "c:/".
            if (s.endsWith("/") || s.endsWith("..")) {
                // user wants a folder "up" or "down" relative to current location..
                if (currentPath.equals("/")) {
                    currentPath = s;
                } else if (s.equals("..")) {
                    // Searches from the character before the trailing '/'. For "c:/Data/" the
                    // search starts at index 6, finds '/' at 2 and gives "c:/". For "c:/" no
                    // earlier '/' exists, so the browser goes back to the root "/".
                    final int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
                    if (i != -1) {
                    	currentPath = currentPath.substring(0, i + 1);
                    } else {
                    	currentPath = "/";
                    }
                } else {
                	currentPath = currentPath + s;
                }
                reloadList();
            } else if (previousScreen != HelloWorld.instance.logForm) {
                // Extensions are checked on the StringUtil.normalize form of the name.
                if (StringUtil.normalize(s).endsWith(".txt")) {
                	
                	
                	resultForm = null;
                	// A fresh form each time, so the groups on it are new and toGroup and
                	// fromGroup point at this form.
                	resultForm = new Form("GoogleTranslate");
                	resultForm.addCommand(resultBackCommand);
                	resultForm.addCommand(translateCommand);
                	
                	 // Both groups share one icon array, one entry per sorted key. A missing flag
                	 // uses null.png, and if that also fails the entry stays null.
                	 String[] countries = HelloWorld.instance.countries.sortedKeys();
                     Image[] icon = new Image[HelloWorld.instance.countries.sortedKeys().length];
     				for (int i = 0; i < icon.length; i++) {
     					try {
     						icon[i] = Image.createImage("/countries/" + HelloWorld.instance.countries.table.get(countries[i]) + ".png");
     					} catch (Exception e2) {
     						try {
     							icon[i] = Image.createImage("/countries/null.png");
     						} catch (Exception e3) {
     						}
     					}
     				}
     				
     				
     				fromGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "С" : "From", ChoiceGroup.POPUP, countries, icon);
                	toGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "На" : "To", ChoiceGroup.POPUP, countries, icon);
                		
                	resultForm.append(fromGroup);
                	resultForm.append(toGroup);		
                	// Commands on this form go to the logger, not back to this method.
                	resultForm.setCommandListener(HelloWorld.instance.logger);
                	HelloWorld.instance.display.setCurrent(resultForm);
                	
                	
                } else if (StringUtil.normalize(s).endsWith(".jpg") || StringUtil.normalize(s).endsWith(".jpeg") || StringUtil.normalize(s).endsWith(".gif") || StringUtil.normalize(s).endsWith(".png")) {
                	
                	LoadImageTask rt = new LoadImageTask(this);
                    rt.start();
                	return;
                } else if (StringUtil.normalize(s).endsWith(".amr")) {
                	// run() builds the voice form on a new thread.
                	new Thread(this).start();
                } else if (StringUtil.normalize(s).endsWith(".3gp")) {
                	VideoFormTask rt = new VideoFormTask(this);
                    rt.start();
                }
                
            }
        }
        if (command == listBackCommand) {
        	
        	// From logForm with a folder chosen, Back accepts the current folder. It appends a
        	// MIDlet-Name subfolder unless the folder is already that one, creates it if missing,
        	// shows the result in the log folder field and stores it.
        	if (previousScreen == HelloWorld.instance.logForm && !currentPath.equals("/")) {
                if (!HelloWorld.instance.isBlank(currentPath) && !currentPath.endsWith(HelloWorld.instance.getAppProperty("MIDlet-Name") + "/")) {
                    try {
                        currentPath = (currentPath + HelloWorld.instance.getAppProperty("MIDlet-Name") + "/");
                        fileAccess.open(currentPath, Connector.READ_WRITE);
                        if (!fileAccess.exists() || !fileAccess.isDirectory()) {
                            fileAccess.mkdir();
                        }
                        fileAccess.close();
                    } catch (Exception e2) {
                    }
                }
                HelloWorld.instance.logFolderField.setString(currentPath);
                TtsPlayer.writeRecord("***folder", currentPath);
            }
            // Back always returns to the screen that opened the browser, after the folder handling
            // above.
            HelloWorld.instance.display.setCurrent(previousScreen);
        }
        
    }
    /**
     * Parses the input into chunks until the reader returns null or hits end of stream. It then
     * assigns them to the parser, calls prepare(), and writes the header followed by the first
     * atom of each atom group.
     */
    private static byte[] convertToAmr(final byte[] wav3gpData) throws IOException {
        final MediaParser parser = new MediaParser(new ByteSource(wav3gpData));
        final StreamReader input = new StreamReader(parser.input);
        final Vector chunkVector = new Vector();
        boolean eof = false;
        while (!eof) {
            try {
                input.getStreamPosition();
                final Chunk chunk = parser.chunkReader.read(input, parser);
                if (chunk != null) {
                    chunkVector.addElement(chunk);
                } else {
                    eof = true;
                }
            } catch (EOFException e) {
                eof = true;
            }
        }
        // The chunk array is filled before prepare() is called on the parser.
        parser.chunks = new Chunk[chunkVector.size()];
        chunkVector.copyInto(parser.chunks);
        parser.prepare();
        
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AMR file header "#!AMR\n"
        out.write(new byte[] { 35, 33, 65, 77, 82, 10 });
        final OutputWriter writer = new OutputWriter(out);
        // Each group holds atoms in a Vector, and only element 0 of each group is written.
        final Vector atomGroupVector = parser.getAtomGroups();
        for (int i = 0; i < atomGroupVector.size(); ++i) {
            ((Atom) ((Vector) atomGroupVector.elementAt(i)).elementAt(0)).write(writer);
        }
        writer.close();
        return out.toByteArray();
    }
    
    /**
     * Reads the whole file into memory, converts it, and writes the result beside it with the last
     * four characters replaced by ".amr"; for example "rec.3gp" becomes "rec.amr". Any exception
     * ends the method silently.
     */
    public static void convertFile(final String inputFileFullName) {
        try {
            fileAccess.open(inputFileFullName, Connector.READ);
            final InputStream inputStream = fileAccess.openInputStream();
            final byte[] fileBytes = new byte[(int) fileAccess.fileSize()];
            new DataInputStream(inputStream).readFully(fileBytes);
            inputStream.close();
            fileAccess.close();
            final byte[] amrData = convertToAmr(fileBytes);
            
            // The header alone is six bytes, so a result shorter than seven bytes carries no audio
            // and no file is written.
            if (amrData.length < 7) {
                return;
            }
            
            // An existing .amr file of the same name is deleted before it is recreated.
            fileAccess.open(inputFileFullName.substring(0, inputFileFullName.length() - 4) + ".amr", Connector.READ_WRITE);
            if (fileAccess.exists()) {
                fileAccess.delete();
            }
            fileAccess.create();
            final OutputStream out = fileAccess.openOutputStream();
            out.write(amrData);
            out.flush();
            out.close();
            fileAccess.close();
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Runs on its own thread for an .amr pick. It records the picked name in pendingName and shows
     * a VoiceProcess form whose process command starts TranslateTask through commandAction.
     */
    public final  void run() {
    	  	
         	resultForm = null;
         	resultForm = new Form("VoiceProcess");
         	resultForm.addCommand(resultBackCommand);
         	resultForm.addCommand(processVoiceCommand);
         	
         	 // Reads the selection again instead of using selectedName, so pendingName reflects
         	 // the list when this thread runs.
         	 final int selectedIndex = fileList.getSelectedIndex();
             pendingName = fileList.getString(selectedIndex);
         	
         	
         	 String[] countries = HelloWorld.instance.countries.sortedKeys();
             Image[] icon = new Image[HelloWorld.instance.countries.sortedKeys().length];
 				// Same flag loading as the text form: the country's image, then null.png, and
 				// otherwise a null entry.
 				for (int i = 0; i < icon.length; i++) {
 					try {
 						icon[i] = Image.createImage("/countries/" + HelloWorld.instance.countries.table.get(countries[i]) + ".png");
 					} catch (Exception e2) {
 						try {
 							icon[i] = Image.createImage("/countries/null.png");
 						} catch (Exception e3) {
 						}
 					}
 				}
 				
 				
 				fromGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "С" : "From", ChoiceGroup.POPUP, countries, icon);
 				toGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "На" : "To", ChoiceGroup.POPUP, countries, icon);
             		
 				resultForm.append(fromGroup);
 				resultForm.append(toGroup);	
             	
             	// The form's commands, including processVoiceCommand, go to the logger.
             	resultForm.setCommandListener(HelloWorld.instance.logger);
             	HelloWorld.instance.display.setCurrent(resultForm);
    }
    
    
    /**
     * Same as run() but titled VideoProcess, with processVideoCommand as the form's action. It
     * sets pendingName from the current selection.
     */
    public final void showVideoForm() {
    	
    			resultForm = null;
    			resultForm = new Form("VideoProcess");
    			resultForm.addCommand(resultBackCommand);
    			resultForm.addCommand(processVideoCommand);
        	
        	 final int selectedIndex = fileList.getSelectedIndex();
                pendingName = fileList.getString(selectedIndex);
            	
            	
            	 String[] countries = HelloWorld.instance.countries.sortedKeys();
                 Image[] icon = new Image[HelloWorld.instance.countries.sortedKeys().length];
     				for (int i = 0; i < icon.length; i++) {
     					try {
     						icon[i] = Image.createImage("/countries/" + HelloWorld.instance.countries.table.get(countries[i]) + ".png");
     					} catch (Exception e2) {
     						try {
     							icon[i] = Image.createImage("/countries/null.png");
     						} catch (Exception e3) {
     						}
     					}
     				}
     				
     				
     				fromGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "С" : "From", ChoiceGroup.POPUP, countries, icon);
     				toGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "На" : "To", ChoiceGroup.POPUP, countries, icon);
                 		
     				resultForm.append(fromGroup);
     				resultForm.append(toGroup);	
                 	
                 	resultForm.setCommandListener(HelloWorld.instance.logger);
                 	HelloWorld.instance.display.setCurrent(resultForm);
    }
    
    
    
	
	/**
	 * Picks the icon in priority order: known root, other drive root, folder, then by extension.
	 * It returns null for a null name.
	 */
	private Image iconFor(final String shortName) {
        String extension = "";
        Image icon = null;
        if (shortName == null) {
            return null;
        }
        // Known roots are checked before the ":/" test, so "c:/" gets rootIcon and an unlisted
        // "e:/" gets altRootIcon.
        if (this.knownRoots.containsKey(shortName.toLowerCase())) {
            return this.rootIcon;
        }
        if (shortName.endsWith(":/")) {
            return this.altRootIcon;
        }
        if (shortName.endsWith("/")) {
            return this.folderIcon;
        }
        if (this.extensionIcons == null) {
            this.extensionIcons = new Hashtable();
        }
        final String lowerName = shortName.toLowerCase();
        try {
            // Takes the text after the last '.', for example "Song.MP3" gives "mp3". Without a
            // dot, lastIndexOf is -1 and the whole lowercase name is used.
            extension = lowerName.substring(lowerName.lastIndexOf('.') + 1, lowerName.length());
        } catch (Exception ex) {}
        if (this.extensionIcons.containsKey(extension)) {
            return (Image) this.extensionIcons.get(extension);
        }
        try {
            // Loads "/fs/img/<extension>.png" scaled to the font height. Only a successful load is
            // cached, so a missing image is retried on later calls.
            icon = OcrClient.scaleImage(Image.createImage("/fs/img/" + extension + ".png"), this.height, this.height);
            this.extensionIcons.put(extension, icon);
        } catch (Exception ex2) {}
        // Unknown extensions fall back to the generic file icon, which is itself null if the
        // constructor failed to load it.
        if (icon == null) {
            icon = this.fileIcon;
        }
        return icon;
    }

	/**
	 * Clears the list and fills it from the root listing or from the entries of currentPath. Any
	 * exception leaves the list as far as it got.
	 */
	private void reloadList() {
        try {
            this.fileList.deleteAll();
            String[] list;
            // The root view has no ".." entry; subfolders get ".." first so navigation upward is
            // always offered.
            if ("/".equals(this.currentPath)) {
                list = fileAccess.listRoots();
            } else {
                fileAccess.open(this.currentPath, Connector.READ);
                list = fileAccess.listEntries("*");
                this.fileList.append("..", null);
            }
            this.fileList.setTitle(this.currentPath);
            // Each entry gets its icon from iconFor, in the order returned by the file access.
            for (int i = 0; i < list.length; ++i) {
                final String file = list[i];
                this.fileList.append(file, this.iconFor(file));
            }
            if (fileAccess != null) {
                fileAccess.close();
            }
        } catch (Exception ex) {}
    }
	
	/**
	 * Shared client used by waitForTask. It must be set through setOcrClient before polling.
	 */
	private static OcrClient ocrClient;

    static OcrClient getOcrClient() {
        return FileBrowser.ocrClient;
    }

    /**
     * Returns the client just assigned.
     */
    static OcrClient setOcrClient(final OcrClient client) {
        return FileBrowser.ocrClient = client;
    }
    
    /**
     * Name picked when the voice or video form opened, set by run() and showVideoForm.
     */
    String pendingName = "";

    
    /**
     * Polls until the status leaves Queued or InProgress, waiting 2 seconds before each request.
     * It reopens a GET to serverUrl + "/getTaskStatus?taskId=" + taskId with the client's auth
     * header and parses the reply. It needs fb.resultForm and ocrClient to be non-null, and passes
     * any exception to the caller.
     */
    static void waitForTask(final FileBrowser fb, ResponseReader response, final String outputFileName) throws Exception {
    	            // poll the task status until it leaves the queue
    	            while (response.status.equals("Queued") || response.status.equals("InProgress")) {
    	                Thread.sleep(2000L);
    	                 // One progress line is added for each poll, so after three polls the form
    	                 // shows three "Waiting" lines.
    	                 fb.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Ждем...\n" : "Waiting..\n");
    	                OcrClient client = FileBrowser.ocrClient;
    	                // The task id always comes from the latest response, which replaces the
    	                // previous one at the end of each pass.
    	                String url = client.serverUrl + "/getTaskStatus?taskId=" + response.taskId;
    	                if (client.connection != null) {
    	                    client.connection.close();
    	                }
    	                if (client.connection != null) {
    	                    client.connection.close();
    	                }
    	                // The new connection is stored on the shared client, so the next pass or
    	                // download uses and closes it.
    	                client.connection = (HttpConnection) Connector.open(url);
    	                client.connection.setRequestMethod("GET");
    	                client.addAuthHeader(client.connection);
    	                response = new ResponseReader(client.connection.openInputStream());
    	            }
    	            
    	            
    	            // On Completed the result is downloaded to outputFileName, "Ready" is
    	            // appended, and the method pauses 2 seconds so the message stays on screen.
    	            if (response.status.equals("Completed")) {
    	            	 fb.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Загрузка...\n" : "Downloading..\n");
    	                FileBrowser.ocrClient.downloadResult(response, outputFileName);
    	                
    	                
    	                fb.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Готово\n" : "Ready\n");
    	                
    	                
    	                try {
    						Thread.sleep(2000);
    					} catch (Exception e) {
    					}
    	            }
    	            else if (response.status.equals("NotEnoughCredits")) {
    	              // This message is fixed in English, unlike the localized progress lines.
    	              fb.resultForm.append("Not enough credits to process document. Please add more pages to your application's account.\n");
    	            }
    	            else {
    	              // Any other final status is shown as reported by the server.
    	              fb.resultForm.append("Task failed " + response.status + "\n");
    	            }
    	  }
    	    
    	  }
