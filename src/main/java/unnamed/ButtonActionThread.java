/*
 * Handles one press of an image item on a background thread, using the command and item that
 * HelloWorld.instance last recorded. On the speak form's item it flips recordingSpeech. Starting
 * swaps in a recording icon, points the recognizer at a timestamped .amr file and starts it.
 * Stopping restores the waiting icon, ends the recognizer and writes the recognized text into
 * recognizedField. On the record form's item it loads the text of speechResultField for the chosen
 * target language, plays it and hands progress reporting to PlaybackMonitorThread. Afterwards,
 * when logging is on, the logger saves its files.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

final class ButtonActionThread extends Thread
{
	/**
	 * Shared application state; PlaybackMonitorThread also reaches the midlet through this field.
	 */
	final HelloWorld midlet;
 
	ButtonActionThread(HelloWorld midlet)
	{
		this.midlet = midlet;
	}

    public final void run() {
    	try {
    		// the speak form's image item toggles speech recording on and off
    		if ((HelloWorld.instance.pendingCommand == this.midlet.okCommand) && (HelloWorld.instance.pendingItem == this.midlet.actionImageItem)) {
    			// The flag is flipped before the branch, so true below means a recording is just
    			// starting.
    			this.midlet.recordingSpeech = (!this.midlet.recordingSpeech);
    			if (this.midlet.recordingSpeech) {
    				this.midlet.waitingItem.setText(this.midlet.language.equals("ru") ? "Запись..." : "Recording...");
    				this.midlet.actionImageItem = null;
    				Image img = null;
    				try
    				{
    					img = Image.createImage("/res/rec.png");
    				}
    				catch (Exception e) { HelloWorld.print(e.toString()); }
    				this.midlet.actionImageItem = new ImageItem(this.midlet.language.equals("ru") ? "Пожалуйста, нажмите на иконку" : "Please, press an icon", img, ImageItem.LAYOUT_CENTER, "some text", ImageItem.BUTTON);
    				this.midlet.actionImageItem.addCommand(this.midlet.okCommand);
    				this.midlet.actionImageItem.setDefaultCommand(this.midlet.okCommand);
    				// The image item sits second from last on speakForm, so replacing that slot
    				// swaps the icon in place; the new item needs its command, default command and
    				// listener set again.
    				this.midlet.speakForm.set(this.midlet.speakForm.size() - 2, this.midlet.actionImageItem);
    				this.midlet.actionImageItem.setItemCommandListener(HelloWorld.instance);
    				// File name is the log folder text, then the current milliseconds, then
    				// ".amr", e.g. "log/" and 1000 give "log/1000.amr".
    				this.midlet.recognizer.fileName = (this.midlet.logFolderField.getString() + System.currentTimeMillis() + ".amr");
    				// The recording is kept on file only when logging is enabled.
    				this.midlet.recognizer.storeToFile = this.midlet.logEnabled;
    				this.midlet.recognizer.start();
    				// Both timers start from the same instant.
    				this.midlet.recordStartTime = (this.midlet.time = System.currentTimeMillis());
    				// a non-empty error message means the recorder could not start
    				if (!this.midlet.recognizer.errorMessage.trim().equals("")) {
						// Clears the timers and the recording flag and alerts, then ends the
						// recorder, whose end() clears errorMessage, so nothing is left recording.
						this.midlet.time = (this.midlet.recordStartTime = 0);
						this.midlet.recordingSpeech = false;
						this.midlet.setCurrent(this.midlet.speakForm);
						this.midlet.playFeedback();
						this.midlet.showAlert(this.midlet.language.equals("ru") ? "Ошибка" : "Error", this.midlet.recognizer.errorMessage, this.midlet.speakForm);
						this.midlet.recognizer.end();
						return;
					}
    				else {
    					this.midlet.playFeedback();
    				}
    			}
    			else {
    				this.midlet.waitingItem.setText(this.midlet.language.equals("ru") ? "Ожидание..." : "Waiting...");
    				Image img = null;
    				try
    				{
    					img = Image.createImage("/res/wait.png");
    				} catch (Exception e) {
    				}
    				this.midlet.actionImageItem = new ImageItem(this.midlet.language.equals("ru") ? "Пожалуйста, нажмите на иконку" : "Please, press an icon", img, ImageItem.LAYOUT_CENTER, null, ImageItem.BUTTON);
    				this.midlet.actionImageItem.addCommand(this.midlet.okCommand);
    				this.midlet.actionImageItem.setDefaultCommand(this.midlet.okCommand);
    				this.midlet.speakForm.set(this.midlet.speakForm.size() - 2, this.midlet.actionImageItem);
    				this.midlet.actionImageItem.setItemCommandListener(HelloWorld.instance);
    				// Zeroing both timers before ending the recorder marks that no recording is
    				// running.
    				this.midlet.time = (this.midlet.recordStartTime = 0);
    				// The recorder is ended before recognizeRecording is called on what it
    				// captured.
    				this.midlet.recognizer.end();
    				this.midlet.playFeedback();
    				
    				// The language name selected in speechFromGroup is mapped through table,
    				// and the cast expects a String code. A blank result leaves the field's
    				// earlier text in place.
    				String recognized = this.midlet.recognizer.recognizeRecording((String)this.midlet.countries.table.get(this.midlet.speechFromGroup.getString(this.midlet.speechFromGroup.getSelectedIndex()))).trim();
    				if (!HelloWorld.isBlank(recognized)) this.midlet.recognizedField.setString(recognized);
    			}
    		}
    		// the record form's image item speaks the translated text aloud
    		if ((HelloWorld.instance.pendingCommand == this.midlet.okCommand) && (HelloWorld.instance.pendingItem == this.midlet.recordImageItem)) {
    			// Trimmed first, so text of only spaces counts as empty and gets the "nothing to
    			// sound" alert.
    			String text = this.midlet.speechResultField.getString().trim();
    			this.midlet.recordForm.setTitle(this.midlet.language.equals("ru") ? "Обрабатываем..." : "Processing...");
    			if (text.length() > 0) {
    				this.midlet.playFeedback();
    				// The first argument joins the text with the target language code, e.g. "hi"
    				// and "en" give "hien"; the bare text and code follow.
    				this.midlet.settings.loadText(text + this.midlet.countries.table.get(this.midlet.speechToGroup.getString(this.midlet.speechToGroup.getSelectedIndex())), text, (String)this.midlet.countries.table.get(this.midlet.speechToGroup.getString(this.midlet.speechToGroup.getSelectedIndex())));
    				// Null chunks after loadText are treated as failure.
    				if (this.midlet.settings.chunks != null) {
    					this.midlet.playFeedback();
    					this.midlet.settings.play();
    					// The monitor takes this thread so it can reach midlet; it later replaces
    					// the title set just below.
    					new PlaybackMonitorThread(this).start();
    				}
    				else
    				{
    					this.midlet.showAlert(this.midlet.language.equals("ru") ? "Ошибка" : "Error", this.midlet.language.equals("ru") ? "Невозможно озвучить" : "It is impossible to wire for a sound", this.midlet.recordForm);
    				}
    			}
    			else this.midlet.showAlert(this.midlet.language.equals("ru") ? "Ошибка" : "Error", this.midlet.language.equals("ru") ? "Нечего озвучивать" : "There is nothing to wire for a sound", this.midlet.recordForm);
    			// Set right after playback starts, so it does not wait for playback to end.
    			this.midlet.recordForm.setTitle(this.midlet.language.equals("ru") ? "Готово!" : "Done!");
    		}

    		// Logging runs after either branch; the texts are emptied so the next log starts
    		// fresh.
    		if (this.midlet.logEnabled) {
    			this.midlet.logger.mode = 1;
    			this.midlet.logger.renameRecording();
    			this.midlet.logger.saveTextFile();
    			this.midlet.logger.saveTranslatedText();
    			this.midlet.logger.saveAudioParts();
    			this.midlet.sourceText = (this.midlet.targetText = "");
    		}
    	} catch (Exception e) {
    		// Any failure is only printed with an "item " prefix, and the thread ends.
    		HelloWorld.print("item " + e.toString());
    	}
    }
}
