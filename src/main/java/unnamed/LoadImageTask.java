/*
 * Builds, on its own thread, the result form for a selected image. It shows an empty form right
 * away, then reads the whole file at owner.currentPath + owner.selectedName into memory, decodes
 * it and appends the picture. It then adds a popup of OCR languages read from res/ocrlang.txt,
 * recording each display name's code in owner.ocrLanguages, and two popups of countries with flag
 * icons for the source and target language. RecognizeTask later reads ocrLanguageGroup,
 * ocrLanguages, fromGroup and toGroup from the owner, so this task has to finish first. Any
 * failure returns the display to the file list.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

final class LoadImageTask extends Thread {
    private final FileBrowser owner;

    LoadImageTask(FileBrowser fb) {
        owner = fb;
    }

    public final void run() {
        try {
            owner.resultForm = null;
            owner.resultForm = new Form("ABBYY OCR SDK");
            owner.resultForm.addCommand(owner.resultBackCommand);
            owner.resultForm.setCommandListener(HelloWorld.instance.logger);
            // The form becomes current before the file is read, so the user sees it while the
            // image loads.
            HelloWorld.instance.display.setCurrent(owner.resultForm);

            try {
                FileBrowser.fileAccess.open(owner.currentPath + owner.selectedName, Connector.READ);
                InputStream in = FileBrowser.fileAccess.openInputStream();
                // The buffer is sized from fileSize() cast to int, and readFully blocks until it
                // is full or throws EOFException if the stream ends early.
                byte buffer[] = new byte[(int)FileBrowser.fileAccess.fileSize()];
                new java.io.DataInputStream(in).readFully(buffer);
                in.close();
                FileBrowser.fileAccess.close();
                Image img = Image.createImage(buffer, 0, buffer.length);
                owner.resultForm.append(img);

                // Fill in language
                String[] tmp = StringUtil.split(owner.readResource("res/ocrlang.txt"), "\n");
                Vector vLang = new Vector();
                int spacePos;
                for (int i = 0; i < tmp.length; i++) {
                    // Text before the first space is the code and the trimmed rest is the display
                    // name, so the line "abc Some Name" maps "Some Name" to "abc". Lines with no
                    // space are skipped.
                    if ((spacePos = tmp[i].indexOf(" ")) != -1) {
                        vLang.addElement(tmp[i].substring(spacePos, tmp[i].length()).trim());
                        owner.ocrLanguages.put(tmp[i].substring(spacePos, tmp[i].length()).trim(), tmp[i].substring(0, spacePos).trim());
                    }
                }

                // The names are copied into an array in resource-file order, because ChoiceGroup
                // takes a String[].
                tmp = new String[vLang.size()];
                vLang.copyInto(tmp);
                vLang.removeAllElements();
                owner.ocrLanguageGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "Язык на изображении" : "Language on the image", ChoiceGroup.POPUP, tmp, null);
                owner.resultForm.append(owner.ocrLanguageGroup);

                // Load countries
                String[] entries = HelloWorld.instance.countries.sortedKeys();
                // icons runs parallel to entries, so icon i belongs to entry i. If a flag image
                // named after the table value fails to load, null.png is used; if that also fails,
                // the slot stays null.
                Image[] icons = new Image[HelloWorld.instance.countries.sortedKeys().length];
                for (int i = 0; i < icons.length; i++) {
                    try {
                        icons[i] = Image.createImage("/countries/" + HelloWorld.instance.countries.table.get(entries[i]) + ".png");
                    } catch (Exception ex) {
                        try {
                            icons[i] = Image.createImage("/countries/null.png");
                        } catch (Exception ex2) {
                        }
                    }
                }
                // Language choices
                owner.fromGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "С" : "From", ChoiceGroup.POPUP, entries, icons);
                // Both groups share the same entries and icons, so one index refers to the same
                // country in either group.
                owner.toGroup = new ChoiceGroup(HelloWorld.instance.language.equals("ru") ? "На" : "To", ChoiceGroup.POPUP, entries, icons);

                owner.resultForm.append(owner.fromGroup);
                owner.resultForm.append(owner.toGroup);
                // The process command is added only after every group exists, because
                // RecognizeTask reads them.
                owner.resultForm.addCommand(owner.processTextCommand);
                owner.resultForm.setCommandListener(HelloWorld.instance.logger);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The exception is rethrown so that the outer handler returns to the file list.
                throw ex;
            }
        } catch(Exception ex3) {
            HelloWorld.instance.display.setCurrent(owner.fileList);
            return;
        }
    }
}
