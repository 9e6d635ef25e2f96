/*
 * Runs the action for one user command on its own thread, using the command and screen captured
 * from the shared HelloWorld instance when the thread is built. run compares that command with
 * each command field of the midlet in turn and changes the midlet's shared state: the screen
 * shown, the log flag, the recording flags, and the input and output texts. Recording works as a
 * two-press toggle: check or record opens a spare form and starts the recognizer, and the end
 * command on that form stops it and processes the speech. When logging is on, the log storage
 * saves its data after each command that does not return early.
 */
import unnamed.*;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

final class CommandThread extends Thread {

    /**
     * Compared by identity with the midlet's command fields. Because no branch ends in else, one
     * command can match several checks in a single run.
     */
    private Command command;
    /**
     * The screen the command came from. It separates an end press on the spare form from other
     * sources, and it is handed to the storage browser.
     */
    private Displayable displayable;
    private final HelloWorld midlet;

    CommandThread(HelloWorld midlet) {
        this.midlet = midlet;
        // Both values are read here, at construction, so a later command that overwrites the
        // shared fields does not change what this thread handles.
        command = HelloWorld.instance.lastCommand;
        displayable = HelloWorld.instance.lastDisplayable;
    }

    @Override
	public final void run() {
        // Deletes record stores and reports how many were removed. For example, five stores of
        // which two start with "***" yield the message for 3 records.
        if (command == midlet.clearCacheCommand) {
            int count = 0;
			try {
				// If the listing throws, the outer catch swallows it and the alert below still
				// shows a count of 0.
				String[] names = RecordStore.listRecordStores();
				if(names == null || names.length == 0)
				{
                    // With no stores, this returns without switching to the main form and without
                    // showing an alert.
                    return;
                }
                for (int i = 0; i < names.length; i++) {
                    // Each delete is guarded on its own so that one failing store does not stop
                    // the rest. The count is raised after the delete, so a store whose delete
                    // threw is not counted.
                    try {
                        // stores whose names start with "***" are kept
                        if (!names[i].startsWith("***")) {
                            RecordStore.deleteRecordStore(names[i]);
                            count++;
                            HelloWorld.print("del " + names[i]);
                        }
                    } catch (Throwable e) {}
                }
            } catch (Throwable e) {
            }
            midlet.setCurrent(midlet.mainForm);
            HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
                    midlet.language.equals("ru") ? count + " \u0437a\u043f\u0438\u0441\u0435\u0439  \u0443\u0434a\u043b\u0435\u043d\u043e" : count + " records deleted");
            return;
        }

        // Matches by label as well as by identity, so any command labelled like the alert's
        // dismiss command also counts. Clearing alertShown here stops TimeoutThread from switching
        // screens again later.
        if (command == Alert.DISMISS_COMMAND || command.getLabel().equals(Alert.DISMISS_COMMAND.getLabel())) {
            midlet.setCurrent(midlet.mainForm);
            midlet.alertShown = false;
            midlet.alert = null;
        }

        if (command == midlet.aboutCommand) {
            HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "О программе" : "about",
                    midlet.language.equals("ru") ? "Разработчик: Петров Иван (developer@mail.example)\nСпасибо Анне за идею и вдохновение на написание этого проекта" : "Developer: Petrov Ivan (developer@mail.example)\nThank you to Anna for an idea and inspiration on writing of it project");
        }

        if (command == midlet.settingsCommand) {
            midlet.setCurrent(midlet.settingsForm);
        }

        if (command == midlet.backCommand) {
            midlet.setCurrent(midlet.mainForm);
        }

        if (command == midlet.exitCommand) {
            midlet.destroyApp(true);
        }

        // Passes the screen on which the explorer command was pressed.
        if (command == midlet.explorerCommand) {
            HelloWorld.instance.logStorage.showBrowser(displayable);
        }

        // Toggles logging and keeps the setting as a marker record. Its name starts with "***", so
        // clearing the cache keeps it.
        if (command == midlet.logCommand) {
            midlet.logEnabled = !midlet.logEnabled;
            if (!midlet.logEnabled) {
                midlet.settings.deleteRecord("***log");
            } else {
                midlet.settings.writeRecord("***log", "***log");
            }
            // A Command's label cannot be changed, so the old command is removed and a new one
            // with the matching label is added. The label follows whether the marker record exists
            // after the write, not the flag itself.
            midlet.settingsForm.removeCommand(midlet.logCommand);
            if (midlet.settings.recordExists("***log")) {
                midlet.logCommand = new Command((midlet.language.equals("ru") ? "Журнал ВКЛ" : "Log Enable"), Command.SCREEN, 1);
            } else {
                midlet.logCommand = new Command((midlet.language.equals("ru") ? "Журнал ВЫКЛ" : "Log Disable"), Command.SCREEN, 1);
            }
            midlet.settingsForm.addCommand(midlet.logCommand);
            // The listener is set again after the command set changes.
            midlet.settingsForm.setCommandListener(HelloWorld.instance);

        }

        if (command == midlet.translateCommand) {
            midlet.alertFeedback();
            // The language codes come from the countries table, keyed by the text of the selected
            // choice items.
            String target = (String) midlet.countries.getTable().get(midlet.targetChoice.getString(midlet.targetChoice.getSelectedIndex()));
            String source = (String) midlet.countries.getTable().get(midlet.sourceChoice.getString(midlet.sourceChoice.getSelectedIndex()));
            midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Переводим..." : "Translate...");
            // A non-empty translation, left over from a recording, is translated instead of the
            // input field. It is cleared only at the end of run when logging is on.
            if (midlet.translation.equals("")) {
                midlet.translation = midlet.inputText.getString();
            }
            try {
                midlet.outputText = midlet.translate(midlet.translation, source, target);
                HelloWorld.print(midlet.outputText);
                midlet.resultText.setString(midlet.outputText);
            } catch (Exception ex) {
                midlet.resultText.setString("");
                HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
                        midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory");
            }
            midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
        }

        // Because && binds tighter than ||, this matches either check pressed on the main form, or
        // end pressed on the spare form while pendingFlag is set.
        if (command == midlet.checkCommand && displayable == midlet.mainForm
                || command == midlet.endCommand && displayable == midlet.spareForm && midlet.pendingFlag) {
            // With no output from a translation, the text already in the result field becomes the
            // text to compare against.
            if (midlet.outputText.equals("")) {
                midlet.outputText = midlet.resultText.getString();
            }
            midlet.outputText = midlet.outputText.trim();
            if (midlet.outputText.length() > 0) {
                // Flipping the flag from false to true starts a recording. Flipping it from true
                // to false stops the recording and evaluates it.
                midlet.pendingFlag = !midlet.pendingFlag;
                if (midlet.pendingFlag) {
                    // A fresh spare form carries only the end command. Its press returns here
                    // because pendingFlag is now true.
                    midlet.spareForm = new Form(HelloWorld.instance.getAppProperty("MIDlet-Name"));
                    midlet.spareForm.addCommand(midlet.endCommand);
                    midlet.spareForm.setCommandListener(HelloWorld.instance);
                    midlet.setCurrent(midlet.spareForm);
                    midlet.spareForm.setTitle(midlet.language.equals("ru") ? "Запись начата..." : "Recording started...");
                    midlet.statusItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
                    midlet.alertFeedback();
                    midlet.spareForm.append(midlet.statusItem);
                    // recordStart and time share one timestamp. The file name is the log folder
                    // plus that timestamp plus ".amr", so folder "logs/" at 1000 gives
                    // "logs/1000.amr".
                    midlet.recordStart = midlet.time = System.currentTimeMillis();
                    midlet.recognizer.useFileStorage = midlet.logEnabled;
                    midlet.recognizer.filePath = midlet.logFolder.getString() + midlet.time + ".amr";
                    midlet.recognizer.start();
                    // start reports failure by leaving a non-empty errorMessage. In that case the
                    // state is rolled back and the main form is shown.
                    if (!midlet.recognizer.errorMessage.equals("")) {
                        // pendingFlag is reset, so the next press starts a recording again.
                        midlet.pendingFlag = false;
                        midlet.recordStart = midlet.time = 0;
                        midlet.resultText.setString(midlet.recognizer.errorMessage);
                        midlet.recognizer.end();
                        midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");

                        midlet.setCurrent(midlet.mainForm);
                        midlet.alertFeedback();
                        midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", midlet.recognizer.errorMessage);
                        return;
                    } else {
                        midlet.alertFeedback();
                        // Returning here skips the log saving at the end of run while the
                        // recording continues.
                        return;
                    }
                } else {
                    // Stop path: the state is reset and the recognizer is ended before recognition
                    // runs.
                    midlet.pendingFlag = false;
                    midlet.recordStart = midlet.time = 0;
                    midlet.statusItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
                    midlet.setCurrent(midlet.mainForm);
                    midlet.recognizer.end();
                    midlet.alertFeedback();

                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
                    // Recognition uses the target language, because the user repeats the
                    // translated text.
                    String guessedText = midlet.recognizer.recognize((String) midlet.countries.getTable().get(midlet.targetChoice.getString(midlet.targetChoice.getSelectedIndex()))).trim();
                    midlet.alertFeedback();
                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
                    if (!HelloWorld.isEmptyValue(guessedText)) {
                        String expectedText = StringUtil.normalize(midlet.outputText);
                        String recordedText = StringUtil.normalize(guessedText);
                        // The answer counts as correct when the normalized spoken text occurs
                        // anywhere inside the normalized expected text. For example, "morning"
                        // passes against "good morning", and so does an empty normalized result.
                        if (expectedText.indexOf(recordedText) != -1) {
                            midlet.showAlert(midlet.language.equals("ru") ? "Поздравляю!!!" : "Congratulations!!!",
                                    (midlet.language.equals("ru") ? "Вы правильно произнесли: " : "You pronounced correctly: ") + recordedText);
                        } else {
                            midlet.showAlert(midlet.language.equals("ru") ? "К сожалению Вы ошиблись" : "You made a mistake unfortunately",
                                    (midlet.language.equals("ru") ? "Правильно: " : "Correctly: ") + midlet.outputText +
                                    (midlet.language.equals("ru") ? "\nВы сказали: " : "\nYou said: ")
                                    + recordedText);
                        }
                    } else {
                        midlet.resultText.setString(midlet.recognizer.errorMessage);
                        midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", midlet.recognizer.errorMessage);
                    }
                }
            } else {
                midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", "Не с чем сравнивать");
            }
        }

        // Same toggle as the check block, driven by ready. The spoken text is recognized,
        // translated and then played back.
        if (command == midlet.recordCommand && displayable == midlet.mainForm
                || command == midlet.endCommand && displayable == midlet.spareForm && midlet.ready) {
            midlet.ready = !midlet.ready;
            if (midlet.ready) {
                midlet.spareForm = null;
                midlet.spareForm = new Form(HelloWorld.instance.getAppProperty("MIDlet-Name"));
                midlet.spareForm.addCommand(midlet.endCommand);
                midlet.spareForm.setCommandListener(HelloWorld.instance);
                midlet.setCurrent(midlet.spareForm);
                midlet.spareForm.setTitle(midlet.language.equals("ru") ? "Запись начата..." : "Recording started...");
                midlet.statusItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
                midlet.alertFeedback();
                midlet.spareForm.append(midlet.statusItem);
                midlet.recordStart = midlet.time = System.currentTimeMillis();
                midlet.recognizer.useFileStorage = midlet.logEnabled;
                midlet.recognizer.filePath = midlet.logFolder.getString() + midlet.time + ".amr";
                // As with the check block, a non-empty errorMessage after start means the
                // recording failed. On success the thread returns and waits for the end press.
                midlet.recognizer.start();
                if (!midlet.recognizer.errorMessage.equals("")) {
                    midlet.ready = false;
                    midlet.recordStart = midlet.time = 0;
                    midlet.resultText.setString(midlet.recognizer.errorMessage);
                    midlet.recognizer.end();
                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");

                    midlet.setCurrent(midlet.mainForm);
                    midlet.alertFeedback();
                    midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", midlet.recognizer.errorMessage);
                    return;
                } else {
                    midlet.alertFeedback();
                    return;
                }
            } else {
                midlet.ready = false;
                midlet.recordStart = midlet.time = 0;
                midlet.statusItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
                midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
                midlet.setCurrent(midlet.mainForm);
                midlet.recognizer.end();
                midlet.alertFeedback();

                midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
                // Recognition here uses the source language. The result is kept in translation, so
                // a later translate command reuses it instead of the input field.
                midlet.translation = midlet.recognizer.recognize((String) midlet.countries.getTable().get(midlet.sourceChoice.getString(midlet.sourceChoice.getSelectedIndex())));
                midlet.translation = midlet.translation.trim();

                if (!HelloWorld.isEmptyValue(midlet.translation)) {
                    String target = (String) midlet.countries.getTable().get(midlet.targetChoice.getString(midlet.targetChoice.getSelectedIndex()));
                    String source = (String) midlet.countries.getTable().get(midlet.sourceChoice.getString(midlet.sourceChoice.getSelectedIndex()));
                    // If setting the input field throws, the field is emptied and the notice about
                    // main memory is shown, but translation still runs on the recognized text.
                    try {
                        midlet.inputText.setString(midlet.translation);
                    } catch (Exception ex) {
                        midlet.inputText.setString("");
                        HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
                                midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory");
                    }
                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Переводим..." : "Translate...");
                    midlet.alertFeedback();

                    // If translate throws, outputText keeps its earlier value, and that value is
                    // still loaded and played below.
                    try {
                        midlet.outputText = midlet.translate(midlet.translation, source, target);
                        midlet.resultText.setString(midlet.outputText);
                    } catch (Exception ex) {
                        midlet.resultText.setString("");
                        HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
                                midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory");
                    }
                    midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
                    midlet.alertFeedback();

                    // The first argument is the output text with the target code appended. For
                    // example, output "hola" and target "es" give "holaes".
                    midlet.settings.loadText((midlet.outputText + target), midlet.outputText, target);
                    midlet.alertFeedback();
                    midlet.settings.play();
                } else {
                    midlet.resultText.setString(midlet.recognizer.errorMessage);
                    midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", midlet.recognizer.errorMessage);
                }
            }
            // Only the stop path reaches this line, because the start path always returns.
            midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
        }

        // Speaks the text in the result field in the target language.
        if (command == midlet.speakCommand) {
            String incomingText = midlet.resultText.getString();
            String outgoingText = null;
            incomingText = incomingText.trim();
            midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
            if (incomingText.length() > 0) {
                midlet.alertFeedback();
                // The language code is looked up twice in the same way: once appended to the text
                // and once passed on its own.
                midlet.settings.loadText(incomingText + midlet.countries.getTable().get(midlet.targetChoice.getString(midlet.targetChoice.getSelectedIndex())), incomingText, (String) midlet.countries.getTable().get(midlet.targetChoice.getString(midlet.targetChoice.getSelectedIndex())));
                // A null chunks after loading means there is nothing to play, so an error alert is
                // shown instead.
                if (midlet.settings.chunks != null) {
                    midlet.alertFeedback();
                    midlet.settings.play();
                } else {
                    midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
                            midlet.language.equals("ru") ? "Невозможно озвучить" : "It is impossible to wire for a sound");
                }
            } else {
                midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
                        midlet.language.equals("ru") ? "Нечего озвучивать" : "There is nothing to wire for a sound");
            }
            midlet.mainForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
        }
        // Clearing both texts after saving makes the next translate read the input field again.
        // With logging off, they carry over between commands.
        if (midlet.logEnabled) {
            midlet.logStorage.saveText();
            midlet.logStorage.saveTextNamed();
            midlet.logStorage.saveRecording();
            midlet.logStorage.saveMp3Files();
            midlet.translation = "";
            midlet.outputText = "";
        }
    }
}
