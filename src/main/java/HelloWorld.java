/*
 * A MIDP application that builds a main form for choosing source and target languages, entering
 * text and showing a result, plus a settings form with a log folder field. On start it restores
 * the last text, result, language selections and folder from named records read through TtsPlayer,
 * and destroyApp writes them back under the same names. Command presses and screen changes are
 * stored in fields and handed to separate threads. The run loop wakes every 100 ms to open one
 * socket connection when Translator.networkState is 1 and to refresh the recording-time label.
 * doTranslate chains recognition of the selected file, a cached translation lookup, and loading
 * and playing of the result.
 */
import unnamed.*;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HelloWorld extends MIDlet implements Runnable, CommandListener {

    //Running instance
    public static HelloWorld instance = null;

    //Selectable lists
    ChoiceGroup targetChoice, sourceChoice;

    //Array of countries
    LangTable countries;

    //Object for speech recognition
    public SpeechRecognizer recognizer;

    //Settings classes
    public TtsPlayer settings;
    public FileBrowser logStorage;

    //Input, result text strings
    public TextField inputText, resultText, logFolder;

    //Display for switch between forms
    Display display;

    //Spare form and end command
    Form spareForm;
    public Command endCommand;

    /**
     * mainForm holds both language choices and the two text fields, while settingsForm holds only
     * the logFolder field.
     */
    Form mainForm, settingsForm;
    public Command settingsCommand, backCommand, translateCommand,
            speakCommand, checkCommand, recordCommand,
            exitCommand, explorerCommand, logCommand,
            clearCacheCommand, aboutCommand;
    public boolean logEnabled = false;
    //Text lines to output
    String translation = "", outputText = "";
    private boolean started = false; 	//Set once startApp has run
    Alert alert = null; 	//Alert to handle user errors
    boolean alertShown = false; 	//State for Alert
    private SocketConnection socket; 	//Proxy socket
    private InputStream socketInput; 	//Connection read stream
    private OutputStream socketOutput; 	//Connection write stream
    private boolean connectPending = true; 	//Connect on next loop pass
    boolean pendingFlag = false;
    boolean ready = false;
    /**
     * While time is nonzero, each pass of run adds 100 to it, and the label shows the whole
     * seconds between time and recordStart.
     */
    long time = 0, recordStart = 0;
    /**
     * Two-letter code taken from the device locale; every label tests it for "ru", and any other
     * value gets English text.
     */
    String language = "en";

    StringItem statusItem;

    /**
     * Creates the helper objects and publishes the instance before startApp runs, so they exist
     * even when startApp returns early on a repeat call.
     */
    public HelloWorld() {
        instance = this;
        recognizer = new SpeechRecognizer();
        settings = new TtsPlayer();
        logStorage = new FileBrowser();
    }

    public void startApp() {
        // MIDP may call startApp again after pauseApp, and this flag stops the forms, commands and
        // background thread from being built twice.
        if (started) {
            return;
        }

        // Detect phone language, default - english
        String el = System.getProperty("microedition.locale");
        // Keeps the part before the first hyphen, so "ru-RU" becomes "ru", while "en" has no
        // hyphen and is kept whole.
        if (el.indexOf('-') == -1) {
            language = el;
        } else {
            language = el.substring(0, el.indexOf('-'));
        }
        language = StringUtil.normalize(language);

        //Recording time label
        statusItem = new StringItem("", (language.equals("ru")) ? "Записано 0 сек." : "0 secs. are written down");
        started = true;

        display = Display.getDisplay(this);

        aboutCommand = new Command((language.equals("ru")) ? "О программе" : "About", Command.SCREEN, 1);
        clearCacheCommand = new Command((language.equals("ru")) ? "Сброс кеша" : "Clear cache", Command.SCREEN, 1);
        backCommand = new Command((language.equals("ru")) ? "Назад" : "Back", Command.SCREEN, 1);
        exitCommand = new Command((language.equals("ru")) ? "Выход" : "Exit", Command.SCREEN, 1);
        explorerCommand = new Command((language.equals("ru")) ? "Проводник" : "Explorer", Command.SCREEN, 1);
        translateCommand = new Command((language.equals("ru")) ? "Перевести" : "Translate", Command.SCREEN, 1);
        endCommand = new Command((language.equals("ru")) ? "Конец" : "End", Command.SCREEN, 1);
        speakCommand = new Command((language.equals("ru")) ? "Озвучить" : "Speak", Command.SCREEN, 1);
        checkCommand = new Command((language.equals("ru")) ? "Проверить" : "Check", Command.SCREEN, 1);
        settingsCommand = new Command((language.equals("ru")) ? "Настройки" : "Settings", Command.SCREEN, 1);
        recordCommand = new Command((language.equals("ru")) ? "Записать" : "Record", Command.SCREEN, 1);
        // Only the presence of the ***log record decides logEnabled and the log command label; its
        // content is not read here.
        if (TtsPlayer.recordExists("***log")) {
            logCommand = new Command((language.equals("ru")) ? "Журнал ВКЛ" : "Log Enable", Command.SCREEN, 1);
            logEnabled = true;
        } else {
            logCommand = new Command((language.equals("ru")) ? "Журнал ВЫКЛ" : "Log Disable", Command.SCREEN, 1);
            logEnabled = false;
        }

        //Create main form
        mainForm = new Form(getAppProperty("MIDlet-Name"));
        settingsForm = new Form(getAppProperty("MIDlet-Name"));

        // The language table is filled and both choice groups are built only when countries is
        // still null, and the two groups share one name list and one image array.
        if (countries == null) {
            countries = new LangTable();
            String[] nameList = countries.sortedKeys();
            Image[] images = new Image[countries.sortedKeys().length];
            for (int a = 0; a < images.length; a++) {
                try {
                    // Each image is loaded by the code stored for that name; a failed load falls
                    // back to null.png, and if that also fails the slot stays null, which
                    // ChoiceGroup accepts as no image.
                    images[a] = Image.createImage("/countries/" + countries.table.get(nameList[a]) + ".png");
                } catch (Exception e) {
                    try {
                        images[a] = Image.createImage("/countries/null.png");
                    } catch (Exception ex) {
                        continue;
                    }
                    continue;
                }
            }
            sourceChoice = new ChoiceGroup((language.equals("ru")) ? "С" : "From", ChoiceGroup.POPUP, nameList,
                    images);
            targetChoice = new ChoiceGroup((language.equals("ru")) ? "На" : "To", ChoiceGroup.POPUP, nameList,
                    images);

            // Stored indices from the last exit restore both selections; a missing, non-numeric or
            // out-of-range value throws, is ignored, and skips the rest of the restore, leaving
            // the default selection.
            try {
                if (TtsPlayer.recordExists("***from")) {
                    int from = Integer.parseInt(TtsPlayer.readRecord("***from"));
                    boolean[] b = new boolean[sourceChoice.size()];
                    b[from] = true;
                    sourceChoice.setSelectedFlags(b);
                }
                if (TtsPlayer.recordExists("***to")) {
                    int to = Integer.parseInt(TtsPlayer.readRecord("***to"));
                    boolean[] b = new boolean[sourceChoice.size()];
                    b[to] = true;
                    targetChoice.setSelectedFlags(b);
                }
            } catch (Exception exception) {
            }
        }

        mainForm.append(sourceChoice);
        // Fields cap their content at 5000 characters, and setString beyond that limit throws,
        // which doTranslate catches.
        inputText = new TextField((language.equals("ru")) ? "Введите текст" : "Enter a text",
                (language.equals("ru")) ? "Привет Мир" : "Hello World", 5000, TextField.ANY);
        if (TtsPlayer.recordExists("***start")) {
            inputText.setString(TtsPlayer.readRecord("***start"));
        }
        mainForm.append(inputText);
        mainForm.append(targetChoice);

        resultText = new TextField((language.equals("ru")) ? "Результат" : "Result", "", 5000, TextField.ANY);

        if (TtsPlayer.recordExists("***end")) {
            resultText.setString(TtsPlayer.readRecord("***end"));
        }

        mainForm.append(resultText);

        logFolder = new TextField((language.equals("ru")) ? "Папка Журнала" : "Log folder", "", 5000, TextField.ANY);

        logStorage.resolveFolder();
        // Without a ***folder record, the field takes folderPath as resolved by logStorage.
        if (TtsPlayer.recordExists("***folder")) {
            logFolder.setString(TtsPlayer.readRecord("***folder"));
        } else {
            logStorage.resolveFolder();
            logFolder.setString(logStorage.folderPath);
        }

        mainForm.addCommand(checkCommand);
        mainForm.addCommand(recordCommand);
        mainForm.addCommand(translateCommand);
        mainForm.addCommand(speakCommand);
        mainForm.addCommand(explorerCommand);
        mainForm.addCommand(settingsCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(exitCommand);
        settingsForm.addCommand(backCommand);
        settingsForm.addCommand(clearCacheCommand);
        settingsForm.addCommand(explorerCommand);
        settingsForm.append(logFolder);
        settingsForm.addCommand(logCommand);

        mainForm.setCommandListener(this);
        settingsForm.setCommandListener(this);

        //Show default start form
        setCurrent(mainForm);

        // Run a background timer thread
        new Thread(this).start();

    }

    public void pauseApp() {
    }

    //Exit
    public void destroyApp(boolean unconditional) {
        // The socket is closed first, then folder, texts and selection indices are saved under the
        // names startApp reads, and notifyDestroyed comes last.
        close();
        settings.writeRecord("***folder", "" + logFolder.getString());
        settings.writeRecord("***start", inputText.getString());
        settings.writeRecord("***end", resultText.getString());
        settings.writeRecord("***from", "" + sourceChoice.getSelectedIndex());
        settings.writeRecord("***to", "" + targetChoice.getSelectedIndex());
        notifyDestroyed();
    }

    //Background loop
    public void run() {
        // Loops forever at about 100 ms per pass; nothing here ends it, so it lasts as long as the
        // application.
        while (true) {
            // The socket opens only while Translator.networkState is 1, and only on the first
            // pass where connectPending is still set. Open failures are swallowed, so socket and
            // its streams stay null.
            if (Translator.networkState == 1) {
                if (connectPending) {
                    // close nulls any earlier streams and socket before the new open, so the
                    // fields never refer to two connections.
                    close();
                    try {
                        socket = (SocketConnection) Connector.open("socket://server4.operamini.com:1080");
                        // KEEPALIVE set to 1 asks the platform to keep an idle connection open.
                        socket.setSocketOption(SocketConnection.KEEPALIVE, 1);

                        socketInput = socket.openInputStream();
                        socketOutput = socket.openOutputStream();

                    } catch (Exception e) {
                    }

                    connectPending = false; // connect only once
                }
            }
            // With recordStart 1000 and time 3600, the label reads 2 seconds because of integer
            // division, and Math.abs keeps the count non-negative if time is behind recordStart.
            if (this.time != 0) {
                time = time + 100;
                statusItem.setText(
                        (language.equals("ru")) ? ("Записано " + (Math.abs(time - recordStart) / 1000) + " сек.")
                        : ("Recorded " + (Math.abs(time - recordStart) / 1000) + " secs.")
                );
            }
            try {
                // An interrupted sleep is ignored and the loop simply continues.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    //Main translation interface
    public final String translate(String text, String from_lang, String to_lang) {
        // Empty text returns an empty string without touching the cache or Translator.
        String s = "";
        if (text.length() > 0) {

            //If has cached translation return it
            if (TtsPlayer.isCached(text + from_lang + to_lang)) {
                s = TtsPlayer.readCached(text + from_lang + to_lang);
            } else {

                //Else translate and cache text
                Translator.translate(text, from_lang, to_lang);

                // The translation result is cached as returned by Translator, before any
                // empty or failure check.
                TtsPlayer.cacheText(text + from_lang + to_lang, Translator.result);
                // The result is read from the static Translator.result field right after the call,
                // not taken from a return value.
                s = Translator.result;
            }
        }

        return s;
    }

    //Utility function for empty value checks
    public static boolean isEmptyValue(String s) {
        // Returns true for null, "null", "0", "0.0" or whitespace-only text, and only exact
        // matches count, so " 0 " returns false because it is compared before trimming and its
        // trimmed length is 1.
        if (s == null) {
            return true;
        }

        try {
            if (s.equals("null")) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (s.equals("0")) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (s.equals("0.0")) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (s.trim().length() == 0) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    //Prints text recoded to a single-byte Cyrillic charset
    public static void print(String s) {
        String recoded;
        if (s == null) {
            recoded = null;
        } else {
            StringBuffer bf = new StringBuffer(s.length());
            char c;
            for (int a = 0; a < s.length(); a++) {
                c = s.charAt(a);

                // The listed letters get fixed codes, and they are tested before the general shift
                // below, which would otherwise give them other values.
                if (c == '\u0456') {
                    c = (char) 179;
                } else if (c == '\u0457') {
                    c = (char) 191;
                } else if (c == '\u0454') {
                    c = (char) 186;
                } else if (c == '\u0491') {
                    c = (char) 180;
                } else if (c == '\u0406') {
                    c = (char) 178;
                } else if (c == '\u0407') {
                    c = (char) 175;
                } else if (c == '\u0490') {
                    c = (char) 165;
                } else if (c == '\u0404') {
                    c = (char) 170;
                } else if (c == '\u0401') {
                    c = (char) 168;
                } else if (c == '\u0451') {
                    c = (char) 184;
                } else if (c > 1033) {
                    c -= 848;
                }

                bf.append(c);
            }
            recoded = bf.toString();
        }
        // A null input reaches println as null.
        System.out.println(recoded);
    }

    /**
     * Closing connections routine
     */
    private void close() {
        // Streams close before the socket, each close failure is ignored, and every field is
        // nulled, so close can run repeatedly and a later open starts from nulls.
        if (socketOutput != null) {
            try {
                socketOutput.close();
            } catch (IOException e) {
            }
            socketOutput = null;
        }
        if (socketInput != null) {
            try {
                socketInput.close();
            } catch (IOException e) {
            }
            socketInput = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }

    //Vibration and beep feedback
    public final void alertFeedback() {
        //Several feedback commands
        display.vibrate(100);
        // Vibrates for 100 ms and plays the confirmation sound; doTranslate calls this between
        // stages as progress feedback.
        AlertType.CONFIRMATION.playSound(display);
    }

    //Screen switcher handling
    public Displayable currentDisplayable = null;

    /**
     * Stores the target in currentDisplayable and leaves the switch to a new ScreenSwitcher thread
     * given this instance, so the caller does not wait for it.
     */
    public final void setCurrent(Displayable d) {
        currentDisplayable = d;
        new ScreenSwitcher(this).start();
    }

    //Handle commands action
    public Command lastCommand;
    public Displayable lastDisplayable;

    /**
     * Stores the command and its screen in fields and returns at once, and a new CommandThread
     * given this instance takes over the handling away from the event callback.
     */
    public void commandAction(Command c, Displayable d) {
        lastCommand = c;
        lastDisplayable = d;
        new CommandThread(this).start();
    }

    //Recognizes the selected file, translates the text and speaks result
    public final void doTranslate() {
        // The file path joins currentPath and selectedName, and the source code is looked up in
        // countries.table by the selected name before recognition runs.
        alertFeedback();
        mainForm.setTitle((language.equals("ru")) ? "Обрабатываем..." : "Processing...");

        //Input country
        translation = recognizer.recognizeFile(logStorage.currentPath + logStorage.selectedName, (String) countries.table.get(instance.sourceChoice.getString(instance.sourceChoice.getSelectedIndex())));
        translation = translation.trim();

        // A blank, "null", "0" or "0.0" result counts as a failed recognition, and the
        // recognizer's errorMessage then goes to the result field and to an alert.
        if (isEmptyValue(translation)) {

            //Recognition failed
            resultText.setString(recognizer.errorMessage);

            //Show alert to user
            showAlert((language.equals("ru")) ? "Ошибка" : "Error", recognizer.errorMessage);
        } else {

            //Target country
            String to_lang = (String) countries.table.get(targetChoice.getString(targetChoice.getSelectedIndex()));
            //Source country
            String from_lang = (String) countries.table.get(sourceChoice.getString(sourceChoice.getSelectedIndex()));
            try {
                // setString throws past the 5000-character limit; the field is then cleared and an
                // alert shown, but the full text stays in translation and is still translated.
                inputText.setString(translation);
            } catch (Exception exception2) {

                //Too big text
                inputText.setString("");

                //Show alert to user
                instance.showAlert((language.equals("ru")) ? "Внимание" : "Information", (language.equals("ru")) ? "Текст был помещен в оперативную память" : "A text was placed in main memory");

            }
            mainForm.setTitle((language.equals("ru")) ? "Переводим..." : "Translate...");

            alertFeedback();

            try {

                //Translation
                outputText = translate(translation, from_lang, to_lang);
                resultText.setString(outputText);
            } catch (Exception exception4) {

                //Too big text
                resultText.setString("");

                //Show alert to user
                instance.showAlert((language.equals("ru")) ? "Внимание" : "Information", (language.equals("ru")) ? "Текст был помещен в оперативную память" : "A text was placed in main memory");

            }

            mainForm.setTitle((language.equals("ru")) ? "Обрабатываем..." : "Processing...");

            alertFeedback();
            // The first argument joins the output with the target code, so "Hola" and "es" give
            // "Holaes", and play runs after loadText.
            settings.loadText(outputText + to_lang, outputText, to_lang);
            alertFeedback();
            settings.play();
        }

        // Reached on both paths, so the title ends as done even after a recognition error.
        mainForm.setTitle((language.equals("ru")) ? "Готово!" : "Done!");
    }

    //Shows alert info message to user
    public final void showAlert(String title, String text) {
        // The alert never times out, and its dismiss command comes back to commandAction, which
        // runs it through a CommandThread like any other command.
        alertShown = true;
        alert = null;
        alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(Alert.DISMISS_COMMAND);
        alert.setCommandListener(this);
        setCurrent(alert);
        new TimeoutThread(this).start();
    }
}
