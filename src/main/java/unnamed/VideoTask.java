/*
 * Converts the selected video, then runs its sound through the recognize, translate, save and
 * speak steps on a background thread. FileBrowser.convertFile gets the video path, and the
 * recognizer then reads a file with the same name whose last four characters are replaced by
 * ".amr", so conversion has to produce that file first. Unlike the audio path, only progress
 * messages are appended to the form. The translation is saved as text, spoken through settings,
 * and its audio chunks are written as .mp3 files into a folder named after it. Every outcome ends
 * on the file list.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;

final class VideoTask extends Thread {
    private final FileBrowser owner;

    VideoTask(FileBrowser fb) {
        owner = fb;
    }

    public final void run() {
        try {
            String text;

            owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Обрабатываем видео...\n" : "Processing video...\n");

            // The conversion has to finish here, because the next step reads the .amr file it is
            // expected to leave.
            FileBrowser.convertFile(owner.currentPath + owner.selectedName);

            owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Обрабатываем звук...\n" : "Processing audio...\n");


            GoogleSpeechRecognizer speech = HelloWorld.instance.recognizer;
            // The audio path swaps the last four characters of the video name, so "clip.3gp"
            // becomes "clip.amr"; this assumes a three-letter extension with a dot.
            String fileName = owner.currentPath + owner.selectedName.substring(0, owner.selectedName.length() - 4) + ".amr";
            text = speech.recognizeFile(fileName, (String)HelloWorld.instance.countries.table.get(owner.fromGroup.getString(owner.fromGroup.getSelectedIndex()))).trim();
            // For blank text only an alert is shown, and the method continues to the final
            // setCurrent of the file list.
            if (HelloWorld.isBlank(text)) {
                HelloWorld.instance.showAlert(HelloWorld.instance.language.equals("ru") ? "Ошибка" : "Error", speech.errorMessage, owner.resultForm);
            } else {
                // The selected display names are mapped through countries.table to the codes used
                // for translation.
                String target = (String)HelloWorld.instance.countries.table.get(owner.toGroup.getString(owner.toGroup.getSelectedIndex()));
                String source = (String)HelloWorld.instance.countries.table.get(owner.fromGroup.getString(owner.fromGroup.getSelectedIndex()));
                String translation = HelloWorld.translate(text, source, target);
                // The text file swaps pendingName's last four characters for "_<target code>.txt",
                // so "clip.3gp" with target "en" becomes "clip_en.txt".
                String name = owner.pendingName;
                // The text file name replaces the name's ".3gp" with "_<target code>.txt", e.g.
                // "clip.3gp" with target "en" becomes "clip_en.txt".
                FileBrowser.fileAccess.open(owner.currentPath + name.substring(0, name.length() - 4) + "_" + HelloWorld.instance.countries.table.get(owner.toGroup.getString(owner.toGroup.getSelectedIndex())) + ".txt", Connector.READ_WRITE);
                // Removing an existing file first makes the fresh UTF-8 text replace it entirely.
                if (FileBrowser.fileAccess.exists())
                    FileBrowser.fileAccess.delete();

                FileBrowser.fileAccess.create();
                OutputStream out = FileBrowser.fileAccess.openOutputStream();
                out.write(translation.getBytes("UTF-8"));
                out.flush();
                out.close();
                FileBrowser.fileAccess.close();
                owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Обрабатываем...\n" : "Processing...\n");
                // The first argument joins the translation and the code, so "Hola" with "es" gives
                // "Holaes".
                HelloWorld.instance.settings.loadText(translation + target, translation, target);
                owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Готово!\n" : "Done!\n");
                HelloWorld.instance.settings.play();

                // Folder and file names for the synthesized audio parts
                String folderName = translation.trim();
                // The folder name falls back to sourceText when the translation is blank, returns
                // early if that is blank too, and is then cut to 32 characters.
                if (folderName.length() == 0) {
                    if (HelloWorld.instance.sourceText.trim().length() == 0)
                        return;
                    folderName = HelloWorld.instance.sourceText;
                }
                if (folderName.length() > 32)
                    folderName = folderName.substring(0, 32);

                String title = translation.trim();
                // The title falls back to targetText in the same way and keeps at most 32
                // characters.
                if (title.length() == 0) {
                    if (HelloWorld.instance.targetText.trim().length() == 0)
                        return;
                    title = HelloWorld.instance.targetText;
                }
                if (title.length() > 32)
                    title = title.substring(0, 32);

                // Without chunks the method ends here, and the file list is not made current.
                if (HelloWorld.instance.settings.chunks == null || HelloWorld.instance.settings.chunks.length == 0) {
                    return;
                }

                // Path-breaking characters are replaced, so "a/b: c\r\n" becomes "a_b. c ".
                String safeFolder = StringUtil.replace(folderName, ":", ".");
                safeFolder = StringUtil.replace(safeFolder, "/", "_");
                safeFolder = StringUtil.replace(safeFolder, "\n", " ");
                safeFolder = StringUtil.replace(safeFolder, "\r", "");

                String safeTitle = StringUtil.replace(title, ":", ".");
                safeTitle = StringUtil.replace(safeTitle, "/", "_");
                safeTitle = StringUtil.replace(safeTitle, "\n", " ");
                safeTitle = StringUtil.replace(safeTitle, "\r", "");

                // The folder is created only when no directory of that name exists.
                FileBrowser.fileAccess.open(owner.currentPath + safeFolder, Connector.READ_WRITE);
                if (FileBrowser.fileAccess.exists() && FileBrowser.fileAccess.isDirectory()) {
                    FileBrowser.fileAccess.close();
                } else {
                    FileBrowser.fileAccess.mkdir();
                    FileBrowser.fileAccess.close();
                }

                for (int i = 0; i < HelloWorld.instance.settings.chunks.length; i++) {
                    if (HelloWorld.instance.settings.chunks[i].length == 0)
                        continue;

                    // The index prefix keeps the parts in order, for example
                    // "<folder>/0_Title.mp3". Empty chunks are skipped.
                    FileBrowser.fileAccess.open(owner.currentPath + safeFolder + "/" + i + "_" + safeTitle + ".mp3", Connector.READ_WRITE);
                    if (FileBrowser.fileAccess.exists())
                        FileBrowser.fileAccess.delete();
                    FileBrowser.fileAccess.create();
                    out = FileBrowser.fileAccess.openOutputStream();
                    out.write(HelloWorld.instance.settings.chunks[i]);
                    out.flush();
                    out.close();
                    FileBrowser.fileAccess.close();
                }

                // The audio data is released from settings once every part has been written.
                HelloWorld.instance.settings.chunks = null;
            }

            HelloWorld.instance.display.setCurrent(owner.fileList);
        } catch(Exception ex3) {
            // Any failure, such as a name shorter than four characters, returns to the file list
            // with the error shown.
            HelloWorld.instance.display.setCurrent(owner.fileList);
            HelloWorld.instance.showAlert("", ex3.toString(), owner.fileList);
            return;
        }
    }
}
