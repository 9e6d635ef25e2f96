/*
 * Runs one UI command for the midlet on its own thread, against the command and displayable
 * captured when it is built. The constructor copies the pending pair from the shared
 * HelloWorld.instance, so that pair must be set before the worker is created. run then tests the
 * command against the midlet's command fields in a fixed series of if-blocks: clearing record
 * stores, dismissing an alert, menu selection, navigation, the log toggle, translation, a
 * pronunciation check, speech translation and speaking the result. The clear-cache, menu,
 * successful open and recording-start blocks return early, while the others fall through to a
 * closing step that saves log output when logging is on.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * All state is read and written through the midlet and HelloWorld.instance, so two workers running
 * at once would share the same fields.
 */
final class CommandWorker
		extends Thread {

	/**
	 * Holds the forms, commands, language setting and helpers that every branch of run works on.
	 */
	private final HelloWorld midlet;
	/**
	 * Captured once at construction, so later changes to the pending command do not affect this
	 * worker.
	 */
	private Command command;
	/**
	 * The screen the command came from; several branches match only when it is a particular form.
	 */
	private Displayable displayable;

	/**
	 * Reads the pending pair from HelloWorld.instance, not from the midlet argument.
	 */
	CommandWorker(HelloWorld midlet) {
		this.midlet = midlet;

		command = HelloWorld.instance.pendingDisplayCommand;
		displayable = HelloWorld.instance.pendingDisplayable;
	}

	/**
	 * Branches are tested in order, and a command can match more than one block when no return is
	 * hit, such as a dismiss-labelled command that is also the back command.
	 */
	public final void run() {
		// Deletes record stores and reports the count, then returns before the logging step at the
		// end of run.
		if (command == midlet.clearCacheCommand) {
			int deleted = 0;

			try {
				String[] records;
				// A null or empty store list returns at once, with no form switch and no alert.
				if ((records = RecordStore.listRecordStores()) != null
						&& records.length != 0) {
					for (int i = 0; i < records.length; i++) {
						// Each delete has its own try, so one failing store does not stop the loop
						// over the rest.
						try {
							// stores whose names start with *** are kept
							if (!records[i].startsWith("***")) {
								// The count goes up after the delete, so a store whose delete
								// throws is not counted.
								RecordStore.deleteRecordStore(records[i]);
								deleted++;
								HelloWorld.print("del " + records[i]);
							}
						} catch (Throwable t) {

						}
					}
				} else {
					return;
				}
			} catch (Throwable t) {
			}

			// Reached even when listing the stores throws, since the outer catch only swallows the
			// error.
			midlet.setCurrent(midlet.logForm);

			// With three stores deleted, the English message reads "3 records deleted"; the alert
			// returns to the log form.
			HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
					midlet.language.equals("ru") ? deleted + " зaписей  удaлено" : deleted + " records deleted",
					midlet.logForm);

			// Skips the remaining blocks and the log save.
			return;
		}

		// Matched by identity or by label, so any command whose label equals the dismiss label
		// also restores the previous screen and clears the alert state; there is no return here.
		if (command == Alert.DISMISS_COMMAND || command.getLabel().equals(Alert.DISMISS_COMMAND.getLabel())) {
			midlet.setCurrent(midlet.previousDisplayable);
			midlet.alertShown = false;
			midlet.alert = null;
		}

		// Menu positions map as 0 translate, 1 speak, 2 file browser, 3 log, 4 donate, 5 about and
		// 6 exit.
		if (command == List.SELECT_COMMAND && displayable == midlet.menuList) {
			int currentIndex;
			// The about alert returns to the menu list when dismissed.
			if ((currentIndex = midlet.menuList.getSelectedIndex()) == 5) {
				HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "О программе" : "About",
						midlet.language.equals("ru") ? "Разработчик: Петров Иван (developer@mail.example)\nСпасибо Анне за идею и вдохновение на написание этого проекта" : "Developer: Petrov Ivan (developer@mail.example)\nThank you to Anna for an idea and inspiration on writing of it project", midlet.menuList);

			} else if (currentIndex == 0) {
				midlet.setCurrent(midlet.translateForm);
			} else if (currentIndex == 1) {
				midlet.setCurrent(midlet.speakForm);
			} else if (currentIndex == 2) {
				midlet.logger.showFileBrowser(midlet.menuList);
			} else if (currentIndex == 3) {
				midlet.setCurrent(midlet.logForm);
			} else if (currentIndex == 6) {
				// Passes true, so the midlet is destroyed unconditionally.
				midlet.destroyApp(true);
			} else if (currentIndex == 4) {
				// The donate form is rebuilt on every selection, with open and back commands and
				// HelloWorld.instance as its listener.
				midlet.donateForm = new Form("Donate");
				midlet.donateForm.append(midlet.language.equals("ru") ? "Программа бесплатна и предоставляется под лицензией GNU GPL. Базовая версия доступна как в виде исходных кодов (http://project.example/src), так и в виде готовых бинарников (http://project.example/bin). Версия ПРО отличается наличием функции перевода видеофайлов. Версия ПРО доступна в виде исходников (http://project.example/pro-src). Если Вы хотите поддержать проект, вы можете скачать официальные бинарные файлы версии ПРО, внеся небольшую денежную плату." : "The program is free and is available under the GNU GPL. The basic version is available in source form (http://project.example/src), and as a ready-made binaries (http://project.example/bin). Version of the missile transfer function characterized by the presence of video files. PRO version is available as a source (http://project.example/pro-src). If you want to support the project, you can download the official version of the missile defense system binaries, making a small monetary payment.");
				midlet.donateForm.addCommand(midlet.openCommand);
				midlet.donateForm.addCommand(midlet.backCommand);
				midlet.donateForm.setCommandListener(HelloWorld.instance);
				midlet.setCurrent(midlet.donateForm);
			}
			// Every menu choice returns here, so menu selections never reach the log save.
			return;
		}

		// If speech is being recorded, back also sends the ok command on the action image item
		// through the listener, the same path a user press takes.
		if (command == midlet.backCommand) {
			midlet.setCurrent(midlet.menuList);
			if (HelloWorld.instance.recordingSpeech) {
				HelloWorld.instance.commandAction(HelloWorld.instance.okCommand, HelloWorld.instance.actionImageItem);
			}
		}

		// A successful platform request returns; if it throws, the error is swallowed and control
		// falls through to the later blocks.
		if (command == midlet.openCommand) {
			try {
				midlet.platformRequest("http://java.handster.com/sklhelloworld_full.html?dm=1&multi=1");
				return;
			} catch (Throwable t) {

			}
		}

		// Applies the same ok-command step as back when speech is being recorded.
		if (command == midlet.recordCommand) {
			midlet.setCurrent(midlet.recordForm);
			if (HelloWorld.instance.recordingSpeech) {
				HelloWorld.instance.commandAction(HelloWorld.instance.okCommand, HelloWorld.instance.actionImageItem);
			}
		}

		if (command == midlet.speakCommand) {
			midlet.setCurrent(midlet.speakForm);
		}

		if (command == midlet.explorerCommand) {
			// Passes the screen the command came from, where the menu branch passes the menu list.
			HelloWorld.instance.logger.showFileBrowser(displayable);
		}

		// Flips logging, then writes or deletes the "***log" record; the *** prefix keeps that
		// record safe from the clear-cache branch.
		if (command == midlet.logToggleCommand) {
			midlet.logEnabled = !midlet.logEnabled;

			if (!midlet.logEnabled) {
				midlet.settings.deleteRecord("***log");
			} else {
				midlet.settings.writeRecord("***log", "***log");
			}

			// Removing the old command first leaves exactly one toggle command on the log form.
			midlet.logForm.removeCommand(midlet.logToggleCommand);

			// The new label follows whether the record exists after the change: present gives "Log
			// Enable", absent gives "Log Disable".
			if (midlet.settings.recordExists("***log")) {
				midlet.logToggleCommand = new Command(midlet.language.equals("ru") ? "Журнал ВКЛ" : "Log Enable", Command.SCREEN, 1);
			} else {
				midlet.logToggleCommand = new Command(midlet.language.equals("ru") ? "Журнал ВЫКЛ" : "Log Disable", Command.SCREEN, 1);
			}

			midlet.logForm.addCommand(midlet.logToggleCommand);
			midlet.logForm.setCommandListener(HelloWorld.instance);
		}

		// Translates the input field from the from-group language to the to-group language and
		// lists recent usage examples below the result.
		if (command == midlet.translateCommand) {
			midlet.playFeedback();

			// The selected language name is mapped through the getTable() table. A name
			// missing from the table gives null.
			String to = (String) midlet.countries.getTable().get(midlet.toGroup.getString(midlet.toGroup.getSelectedIndex()));

			String from = (String) midlet.countries.getTable().get(midlet.fromGroup.getString(midlet.fromGroup.getSelectedIndex()));

			midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Переводим..." : "Translate...");

			midlet.sourceText = midlet.inputField.getString();

			try {
				// Clearing and re-appending the five fixed items drops usage lines appended by
				// earlier runs while keeping the item order.
				midlet.translateForm.deleteAll();

				midlet.translateForm.append(midlet.charCountItem);
				midlet.translateForm.append(midlet.fromGroup);
				midlet.translateForm.append(midlet.inputField);
				midlet.translateForm.append(midlet.toGroup);
				midlet.translateForm.append(midlet.resultField);
				midlet.targetText = HelloWorld.translate(midlet.sourceText, from, to);
				midlet.resultField.setString(midlet.targetText);
				// wait until the usage examples are loaded
				while (Translator.worker.isAlive()) {
					;
				}
				midlet.translateForm.append(midlet.language.equals("ru") ? "Последние употребления:\n" : "Last uses:\n");
				// Each row is a String array of which only positions 0 and 3 are shown, marked
				// ">>" and "<<", with "***" between rows.
				for (int i = 0; i < Translator.results.size(); i++) {
					String[] row = (String[]) Translator.results.elementAt(i);
					midlet.translateForm.append(">> " + row[0] + "\n");
					midlet.translateForm.append("<< " + row[3] + "\n");
					midlet.translateForm.append("***\n");
				}
			} catch (Exception ex) {
				// Any exception from the rebuild, the translation or the usage listing blanks the
				// result field and shows an alert.
				midlet.resultField.setString("");
				HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
						midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory",
						midlet.translateForm);
			}
			// Set whether the translation succeeded or failed.
			midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
		}

		// The same branch starts and stops a pronunciation check. The check command on the
		// translate form starts it, and End on the recording form stops it. translating flips
		// only when the result field has text.
		if ((command == midlet.checkCommand && displayable == midlet.translateForm) || (command == midlet.endCommand && displayable == midlet.recordingForm && midlet.translating)) {
			// The expected text is the trimmed result field; an empty result shows a "nothing to
			// compare" alert and leaves translating unchanged.
			midlet.targetText = midlet.resultField.getString();

			midlet.targetText = midlet.targetText.trim();

			if (midlet.targetText.length() > 0) {
				// After the flip, true means start a recording and false means stop and judge it.
				midlet.translating = !midlet.translating;
				if (midlet.translating) {
					// A fresh recording form is built each time, titled with the MIDlet-Name
					// application property and carrying only the end command.
					midlet.recordingForm = new Form(HelloWorld.instance.getAppProperty("MIDlet-Name"));
					midlet.recordingForm.addCommand(midlet.endCommand);
					midlet.recordingForm.setCommandListener(HelloWorld.instance);
					midlet.setCurrent(midlet.recordingForm);

					midlet.recordingForm.setTitle(midlet.language.equals("ru") ? "Запись начата..." : "Recording started...");
					midlet.recordTimeItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");

					midlet.playFeedback();
					// The file name is the log folder text, then the current milliseconds, then
					// ".amr", so folder "log/" at 1500 ms gives "log/1500.amr".
					midlet.recognizer.fileName = midlet.logFolderField.getString() + System.currentTimeMillis() + ".amr";
					midlet.recognizer.storeToFile = midlet.logEnabled;
					midlet.recognizer.start();

					midlet.recordingForm.append(midlet.recordTimeItem);

					// Both timers start at the same moment and are reset to 0 on failure or stop.
					midlet.time = midlet.recordStartTime = System.currentTimeMillis();
					// A non-empty error message right after start is treated as a failed start:
					// state is rolled back and the recognizer is ended.
					if (!midlet.recognizer.errorMessage.equals("")) {
						midlet.translating = false;
						midlet.time = midlet.recordStartTime = 0;
						midlet.resultField.setString(midlet.recognizer.errorMessage);
						midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
						midlet.setCurrent(midlet.translateForm);
						midlet.playFeedback();
						midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error", midlet.recognizer.errorMessage, midlet.translateForm);
						midlet.recognizer.end();
						return;
					}
					midlet.playFeedback();
					return;
				} else {
					// The stop path ends the recording and recognizes it in the target language.
					midlet.translating = false;
					midlet.time = midlet.recordStartTime = 0;
					midlet.recordTimeItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
					midlet.setCurrent(midlet.translateForm);
					midlet.recognizer.end();
					midlet.playFeedback();
					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
					String spoken = midlet.recognizer.recognizeRecording((String) midlet.countries.getTable().get(midlet.toGroup.getString(midlet.toGroup.getSelectedIndex()))).trim();
					midlet.playFeedback();
					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
					if (!HelloWorld.isBlank(spoken)) {
						// sourceText is overwritten with the normalized expected text; the answer
						// counts as correct when the normalized speech appears anywhere inside it,
						// so "morning" within "good morning" passes if normalization leaves both
						// unchanged.
						midlet.sourceText = StringUtil.normalize(midlet.targetText);
						spoken = StringUtil.normalize(spoken);
						if (midlet.sourceText.indexOf(spoken) != -1) {
							midlet.showAlert(midlet.language.equals("ru") ? "Поздравляю!!!" : "Congratulations!!!",
									(midlet.language.equals("ru") ? "Вы правильно произнесли: " : "You pronounced correctly: ") + spoken,
									midlet.translateForm);
						} else {
							// Shows the expected text as entered beside the normalized speech.
							midlet.showAlert(midlet.language.equals("ru") ? "К сожалению Вы ошиблись" : "You made a mistake unfortunately",
									(midlet.language.equals("ru") ? "Правильно: " : "Correctly: ") + midlet.targetText + (midlet.language.equals("ru") ? "\nВы сказали: " : "\nYou said: ") + spoken,
									midlet.translateForm);
						}
					} else {
						// Blank recognition puts the recognizer's error message in the result
						// field.
						midlet.resultField.setString(midlet.recognizer.errorMessage);
						midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
								midlet.recognizer.errorMessage,
								midlet.translateForm);
					}
				}
			} else {
				midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
						midlet.language.equals("ru") ? "Не с чем сравнивать" : "There is nothing to compare",
						midlet.translateForm);
			}
		}

		// This branch records speech in the source language, recognizes it, translates it and
		// speaks the result. End on the recording form while speaking stops it.
		if ((command == midlet.recordTextCommand && displayable == midlet.translateForm) || (command == midlet.endCommand && displayable == midlet.recordingForm && midlet.speaking)) {
			// Unlike the check branch, starting here does not require any text in the result
			// field.
			midlet.speaking = !midlet.speaking;
			if (midlet.speaking) {
				midlet.recordingForm = null;
				midlet.recordingForm = new Form(HelloWorld.instance.getAppProperty("MIDlet-Name"));
				midlet.recordingForm.addCommand(midlet.endCommand);
				midlet.recordingForm.setCommandListener(HelloWorld.instance);
				midlet.setCurrent(midlet.recordingForm);

				midlet.recordingForm.setTitle(midlet.language.equals("ru") ? "Запись начата..." : "Recording started...");
				midlet.recordTimeItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");

				midlet.playFeedback();

				midlet.recognizer.fileName = midlet.logFolderField.getString() + System.currentTimeMillis() + ".amr";
				midlet.recognizer.storeToFile = midlet.logEnabled;
				midlet.recognizer.start();

				midlet.recordingForm.append(midlet.recordTimeItem);

				midlet.time = midlet.recordStartTime = System.currentTimeMillis();

				if (!midlet.recognizer.errorMessage.equals("")) {
					midlet.speaking = false;
					midlet.time = midlet.recordStartTime = 0;
					midlet.resultField.setString(midlet.recognizer.errorMessage);
					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
					midlet.setCurrent(midlet.translateForm);

					midlet.playFeedback();

					midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
							midlet.recognizer.errorMessage,
							midlet.translateForm);
					midlet.recognizer.end();
					return;
				}
				midlet.playFeedback();
				return;
			} else {
				midlet.speaking = false;
				midlet.time = midlet.recordStartTime = 0;
				midlet.recordTimeItem = new StringItem("", midlet.language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
				midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Запись окончена..." : "Recording ended...");
				midlet.setCurrent(midlet.translateForm);
				midlet.recognizer.end();
				midlet.playFeedback();
				midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");

				// Recognized in the source language, since the speech is the text to translate.
				midlet.sourceText = midlet.recognizer.recognizeRecording((String) midlet.countries.getTable().get(midlet.fromGroup.getString(midlet.fromGroup.getSelectedIndex())));

				midlet.sourceText = midlet.sourceText.trim();

				if (!HelloWorld.isBlank(midlet.sourceText)) {
					String to = (String) midlet.countries.getTable().get(midlet.toGroup.getString(midlet.toGroup.getSelectedIndex()));
					String from = (String) midlet.countries.getTable().get(midlet.fromGroup.getString(midlet.fromGroup.getSelectedIndex()));

					try {
						// If the text cannot be put into the input field, the field is cleared and
						// an alert is shown, but translation goes on with sourceText.
						midlet.inputField.setString(midlet.sourceText);
					} catch (Exception ex) {
						midlet.inputField.setString("");
						HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
								midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory",
								midlet.translateForm);
					}

					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Переводим..." : "Translate...");

					midlet.playFeedback();

					try {
						// Same rebuild, translate and usage listing as the translate branch, with
						// the same fallback on exceptions.
						midlet.translateForm.deleteAll();

						midlet.translateForm.append(midlet.charCountItem);
						midlet.translateForm.append(midlet.fromGroup);
						midlet.translateForm.append(midlet.inputField);
						midlet.translateForm.append(midlet.toGroup);
						midlet.translateForm.append(midlet.resultField);
						midlet.targetText = HelloWorld.translate(midlet.sourceText, from, to);
						midlet.resultField.setString(midlet.targetText);
						// wait until the usage examples are loaded
						while (Translator.worker.isAlive()) {
							;
						}
						midlet.translateForm.append(midlet.language.equals("ru") ? "Последние употребления:\n" : "Last uses:\n");
						for (int i = 0; i < Translator.results.size(); i++) {
							String[] row = (String[]) Translator.results.elementAt(i);
							midlet.translateForm.append(">> " + row[0] + "\n");
							midlet.translateForm.append("<< " + row[3] + "\n");
							midlet.translateForm.append("***\n");
						}
					} catch (Exception ex) {
						midlet.resultField.setString("");
						HelloWorld.instance.showAlert(midlet.language.equals("ru") ? "Внимание" : "Information",
								midlet.language.equals("ru") ? "Текст был помещен в оперативную память" : "A text was placed in main memory",
								midlet.translateForm);
					}
					midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
					midlet.playFeedback();
					// The first argument is the translation followed by the target code, so "hola"
					// with "es" gives "holaes".
					midlet.settings.loadText(midlet.targetText + to, midlet.targetText, to);
					midlet.playFeedback();
					midlet.settings.play();
				} else {
					midlet.resultField.setString(midlet.recognizer.errorMessage);
					midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
							midlet.recognizer.errorMessage,
							midlet.translateForm);
				}
			}
			// Reached only on the stop path, since the start path always returns.
			midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");

		}
		// Speaks the current result text in the target language.
		if (command == midlet.speakTextCommand && displayable == midlet.translateForm) {
			String text = midlet.resultField.getString();
			text = text.trim();
			midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");

			// Empty or whitespace-only text shows a "nothing to speak" alert instead.
			if (text.length() > 0) {
				midlet.playFeedback();
				// As in the speech branch, the first argument joins the text and the target code.
				midlet.settings.loadText(text + midlet.countries.getTable().get(midlet.toGroup.getString(midlet.toGroup.getSelectedIndex())), text, (String) midlet.countries.getTable().get(midlet.toGroup.getString(midlet.toGroup.getSelectedIndex())));
				// Null chunks mean the speech could not be prepared, so nothing is played.
				if (midlet.settings.chunks != null) {
					midlet.playFeedback();
					midlet.settings.play();
				} else {
					midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
							midlet.language.equals("ru") ? "Невозможно озвучить" : "It is impossible to wire for a sound",
							midlet.translateForm);
				}
			} else {
				midlet.showAlert(midlet.language.equals("ru") ? "Ошибка" : "Error",
						midlet.language.equals("ru") ? "Нечего озвучивать" : "There is nothing to wire for a sound",
						midlet.translateForm);
			}
			midlet.translateForm.setTitle(midlet.language.equals("ru") ? "Готово!" : "Done!");
		}

		// Runs only for commands whose block did not return; the logger writes text, translation,
		// recording and audio parts in this order, then both texts are reset to empty strings.
		if (midlet.logEnabled) {
			midlet.logger.mode = 0;
			midlet.logger.saveTextFile();
			midlet.logger.saveTranslatedText();
			midlet.logger.renameRecording();
			midlet.logger.saveAudioParts();
			midlet.targetText = midlet.sourceText = "";
		}
	}
}
