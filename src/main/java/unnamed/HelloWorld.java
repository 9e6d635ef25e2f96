/*
 * Runs a translator MIDlet whose main menu leads to a text translation form, two speech forms and
 * a log settings form, all built once in startApp with Russian or English labels chosen from the
 * device locale. Command callbacks only store the command and its source in public fields and
 * start a worker thread (ButtonActionThread or CommandWorker), so the real handling happens off
 * the UI callback. Screen changes go through setCurrent, which records the target for a
 * ShowTickerTask thread. A background thread started at the end of startApp sends a one-time
 * install report, then refreshes the traffic, character-count and recording-time labels once per
 * second. Text, language choices and the log folder are read from TtsPlayer records in startApp
 * and written back in destroyApp.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet, the per-second status thread and the listener for both screen and item
 * commands, so all three callback paths share the fields below.
 */
public class HelloWorld extends MIDlet
		implements Runnable, CommandListener, ItemCommandListener {

	/**
	 * Set in the constructor to the launch time in milliseconds.
	 */
	public long startTime = 0;
	public StringItem waitingItem;
	/**
	 * Set by the constructor so that run() and other classes can reach the single running MIDlet.
	 */
	public static HelloWorld instance = null;
	ChoiceGroup toGroup, fromGroup;
	ChoiceGroup speechToGroup, speechFromGroup;
	LangTable countries;
	public GoogleSpeechRecognizer recognizer;
	public TtsPlayer settings;
	public FileBrowser logger;
	public TextField inputField, resultField,
					recognizedField, speechResultField, logFolderField;
	Display display;
	Form recordingForm;
	Form speakForm, recordForm;
	public Command endCommand;
	Form translateForm;
	Form logForm, donateForm;
	public Command recordCommand, speakCommand, backCommand,
				translateCommand, speakTextCommand, checkCommand,
				recordTextCommand, explorerCommand, logToggleCommand,
				clearCacheCommand, openCommand;
	public boolean logEnabled = false;
	String sourceText = "";
	String targetText = "";
	/**
	 * startApp may be called again after a pause; this flag makes the later calls return at once,
	 * so the forms are built only once.
	 */
	private boolean started = false;
	Alert alert = null;
	boolean alertShown = false;
	private SocketConnection socket;
	private InputStream socketInput;
	private OutputStream socketOutput;
	/**
	 * Stays true until the status loop has made one connection attempt after traffic is first
	 * counted; it is then cleared whether the attempt succeeded or not.
	 */
	private boolean connectPending = true;
	boolean translating = false;
	boolean speaking = false;
	/**
	 * Zero means no timing; once non-zero, the status loop adds 1000 to it each pass and shows
	 * |time - recordStartTime| / 1000 as seconds.
	 */
	public long time = 0;
	long recordStartTime = 0;
	String language = "en";
	StringItem recordTimeItem;
	StringItem charCountItem;
	private StringItem speechCharCountItem;
	Ticker sizeTicker;
	ImageItem actionImageItem;
	ImageItem recordImageItem;
	public List menuList;
	public Command okCommand = new Command("OK", Command.ITEM, 0);
	/**
	 * Icon size in pixels; 14 is used only until startApp sets it to the list font height.
	 */
	private int height=14;
	public Displayable currentDisplayable = null;
	boolean recordingSpeech = false;

	/**
	 * Keeps only the language part of the locale, so "ru-RU" becomes "ru" and a locale without a
	 * dash is used as it is, before normalizing it.
	 */
	public HelloWorld() {
		instance = this;
		String language = System.getProperty("microedition.locale");
		if (language.indexOf('-') == -1) {
			this.language = language;
		} else {
			this.language = language.substring(0, language.indexOf('-'));
		}
		this.language = StringUtil.normalize(this.language);
		recognizer = new GoogleSpeechRecognizer();
		settings = new TtsPlayer();
		logger = new FileBrowser();
		startTime = System.currentTimeMillis();
		sizeTicker = new Ticker("0,0 kB");
	}

	/**
	 * Scales the resource to a square of the current font height; any failure gives null, so that
	 * menu entry is shown without an icon.
	 */
	private Image loadImage(String name) {
		try {
            return OcrClient.scaleImage(Image.createImage(name), height, height);
        } catch (Exception ex) {
            return null;
        }
    }

	/**
	 * Builds every screen in a fixed order: menu, commands, translate form, speech forms, log
	 * form, and only then shows the menu and starts the status thread, which reads items created
	 * here.
	 */
	public void startApp() {
		if (started) {
			return;
		}
		started = true;		
		menuList = new List(language.equals("ru") ? "Меню" : "Menu", Choice.IMPLICIT);
        // A throwaway entry is added so the list font height can be read for icon scaling, and
        // then it is removed.
        menuList.append("W", null);
        Font f=menuList.getFont(menuList.size() -1);
        height=f.getHeight();
        menuList.deleteAll();
        Image image = null;
        try {
            image = loadImage("/res/translate.png");
        } catch (Exception ex) {
            image = null;
        }
		// The menu gets seven entries in this order: translator, speech, media files, settings,
		// upgrade, about and exit.
		menuList.append(language.equals("ru") ? "Переводчик" : "Translator", image);
		try {
            image = loadImage("/res/speech.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "Работа с речью" : "Work with speech", image);
		try {
            image = loadImage("/res/media.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "Обработка медиафайлов" : "Treatment of mediafiles", image);
		try {
            image = loadImage("/res/settings.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "Настройки" : "Settings", image);
		try {
            image = loadImage("/res/update.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "Обновить до Про" : "Update to Pro", image);
		try {
            image = loadImage("/res/about.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "О программе" : "About", image);
		try {
            image = loadImage("/res/exit.png");
        } catch (Exception ex) {
            image = null;
        }
		menuList.append(language.equals("ru") ? "Выход" : "Exit", image);
		charCountItem = new StringItem("",
				language.equals("ru") ? "Обработано 0 символов"
				: "Processed 0 chars");
		recordTimeItem = new StringItem("",
				language.equals("ru") ? "Записано 0 сек." : "0 secs. are written down");
		display = Display.getDisplay(this);
		openCommand = new Command(language.equals("ru") ? "Открыть" : "Open",
				Command.SCREEN, 1);
		recordCommand = new Command(language.equals("ru") ? "Записать" : "Record",
				Command.SCREEN, 1);
		speakCommand = new Command(language.equals("ru") ? "Озвучить" : "Speak",
				Command.SCREEN, 1);
		clearCacheCommand = new Command(language.equals("ru") ? "Сброс кеша"
				: "Clear cache", Command.SCREEN, 1);
		backCommand = new Command(language.equals("ru") ? "Назад" : "Back",
			Command.SCREEN, 1);
		explorerCommand = new Command(language.equals("ru") ? "Проводник" : "Explorer",
			Command.SCREEN, 1);
		translateCommand = new Command(language.equals("ru") ? "Перевести" : "Translate",
			Command.SCREEN, 1);
		endCommand = new Command(language.equals("ru") ? "Конец" : "End", Command.SCREEN, 1);
		speakTextCommand = new Command(language.equals("ru") ? "Озвучить" : "Speak",
			Command.SCREEN, 1);
		checkCommand = new Command(language.equals("ru") ? "Проверить" : "Check",
			Command.SCREEN, 1);
		recordTextCommand = new Command(language.equals("ru") ? "Записать" : "Record",
			Command.SCREEN, 1);
		// The log starts enabled only if a "***log" record exists, and the toggle command's label
		// shows that state.
		if (settings.recordExists("***log")) {
			logToggleCommand = new Command(language.equals("ru") ? "Журнал ВКЛ"
				: "Log Enable", Command.SCREEN, 1);
			logEnabled = true;
		} else {
			logToggleCommand = new Command(language.equals("ru") ? "Журнал ВЫКЛ"
				: "Log Disable", Command.SCREEN, 1);
			logEnabled = false;
		}
		translateForm = new Form(getAppProperty("MIDlet-Name"));
		logForm = new Form(getAppProperty("MIDlet-Name"));
		// The translation language groups are built only while countries is still null.
		if (countries == null) {
			countries = new LangTable();
			String[] keys = countries.sortedKeys();
			Image[] images = new Image[countries.sortedKeys().length];
			for (int i = 0; i < images.length; i++) {
				try {
					// The icon file is named after the table value for each sorted key; if it
					// can't be loaded, a shared fallback icon is used, and if that fails too, the
					// entry has no icon.
					images[i] = Image.createImage("/countries/"
						+ countries.getTable().get(keys[i]) + ".png");
				} catch (Exception ex) {
					try {
						images[i] = Image.createImage("/countries/null.png");
					} catch (Exception ex1) {
					}
				}
			}
			fromGroup = new ChoiceGroup(language.equals("ru") ? "С"
					: "From", Choice.POPUP, keys, images);
			toGroup = new ChoiceGroup(language.equals("ru") ? "На"
					: "To", Choice.POPUP, keys, images);
			// Restores the saved selected indices; an unparsable or out-of-range stored value
			// raises an exception here, which is swallowed and leaves the default selection.
			try {
				if (settings.recordExists("***from")) {
					int selected = Integer.parseInt(settings.readRecord("***from"));
					boolean[] flags = new boolean[fromGroup.size()];
					flags[selected] = true;
					fromGroup.setSelectedFlags(flags);
				}
				if (settings.recordExists("***to")) {
					int selected = Integer.parseInt(settings.readRecord("***to"));
					boolean[] flags = new boolean[fromGroup.size()];
					flags[selected] = true;
					toGroup.setSelectedFlags(flags);
				}
			} catch (Exception ex) {
			}
		}
		// Each text field holds up to 5000 characters; a saved record, if present, replaces the
		// default text.
		inputField = new TextField(language.equals("ru") ? "Введите текст"
				: "Enter a text", language.equals("ru") ? "Привет Мир" : "Hello World",
			5000, TextField.ANY);
		if (settings.recordExists("***start")) {
			inputField.setString(settings.readRecord("***start"));
		}
		resultField = new TextField(language.equals("ru")
			? "Результат" : "Result", "", 5000, TextField.ANY);
		if (settings.recordExists("***end")) {
			resultField.setString(settings.readRecord("***end"));
		}
		translateForm.append(charCountItem);
		translateForm.append(fromGroup);
		translateForm.append(inputField);
		translateForm.append(toGroup);
		translateForm.append(resultField);
		speakForm = new Form(getAppProperty("MIDlet-Name"));
		recordForm = new Form(getAppProperty("MIDlet-Name"));
		speechCharCountItem = new StringItem("",
			language.equals("ru") ? "Обработано 0 символов"
			: "Processed 0 chars");
		{
			// The speech forms get their own pair of language groups with the same keys and icons,
			// saved separately under "***from2" and "***to2".
			String[] keys = countries.sortedKeys();
			Image[] images = new Image[countries.sortedKeys().length];
			for (int i = 0; i < images.length; i++) {
				try {
					images[i] = Image.createImage("/countries/"
						+ countries.getTable().get(keys[i]) + ".png");
				} catch (Exception ex) {
					try {
						images[i] = Image.createImage("/countries/null.png");
					} catch (Exception ex1) {
					}
				}
			}
			speechFromGroup = new ChoiceGroup(language.equals("ru")
				? "С" : "From", Choice.POPUP, keys, images);
			speechToGroup = new ChoiceGroup(language.equals("ru")
				? "На" : "To", Choice.POPUP, keys, images);
			try {
				if (settings.recordExists("***from2")) {
					int selected = Integer.parseInt(settings.readRecord("***from2"));
					boolean[] flags = new boolean[speechFromGroup.size()];
					flags[selected] = true;
					speechFromGroup.setSelectedFlags(flags);
				}
				if (settings.recordExists("***to2")) {
					int selected = Integer.parseInt(settings.readRecord("***to2"));
					boolean[] flags = new boolean[speechFromGroup.size()];
					flags[selected] = true;
					speechToGroup.setSelectedFlags(flags);
				}
			} catch (Exception ex) {
			}
		}
		recognizedField = new TextField(language.equals("ru")
			? "Распознаный текст" : "The distinguished text", "",
			5000, TextField.ANY);
		if (settings.recordExists("***start2")) {
			recognizedField.setString(settings.readRecord("***start2"));
		}
		speechResultField = new TextField(language.equals("ru")
			? "Результат" : "Result", "", 5000, TextField.ANY);
		if (settings.recordExists("***end2")) {
			speechResultField.setString(settings.readRecord("***end2"));
		}
		speakForm.append(speechCharCountItem);
		speakForm.append(speechFromGroup);
        Image waitImage = null;
        try {
            waitImage = Image.createImage("/res/wait.png");
        } catch (Exception ex) {
            waitImage = null;
        }
        waitingItem = new StringItem("",
                language.equals("ru") ? "Ожидание..." : "Waiting...");
        speakForm.append(waitingItem);
		actionImageItem = new ImageItem(language.equals("ru")
            ? "Пожалуйста, нажмите на иконку" : "Please, press an icon",
            waitImage, ImageItem.LAYOUT_CENTER, null, Item.BUTTON);
		// Making OK the default command means that pressing the icon calls commandAction(Command,
		// Item) with this item.
		actionImageItem.addCommand(okCommand);
		actionImageItem.setDefaultCommand(okCommand);
		speakForm.append(actionImageItem);
		actionImageItem.setItemCommandListener(this);
		speakForm.append(recognizedField);
		recordForm.append(speechToGroup);
		recordForm.append(speechResultField);
        Image balloonImage = null;
        try {
            balloonImage = Image.createImage("/res/balloon-gray.png");
        } catch (Exception ex) {
            balloonImage = null;
        }
		recordImageItem = new ImageItem(language.equals("ru")
            ? "Пожалуйста, нажмите на иконку" : "Please, press an icon",
            balloonImage, ImageItem.LAYOUT_CENTER, null, Item.BUTTON);
		recordImageItem.addCommand(okCommand);
		recordImageItem.setDefaultCommand(okCommand);
		recordForm.append(recordImageItem);
		recordImageItem.setItemCommandListener(this);
		speakForm.addCommand(backCommand);
		recordForm.addCommand(backCommand);
		speakForm.addCommand(recordCommand);
		recordForm.addCommand(speakCommand);
		speakForm.setCommandListener(this);
		recordForm.setCommandListener(this);
		logFolderField = new TextField(language.equals("ru")
			? "Папка Журнала" : "Log folder", "", 5000, TextField.ANY);
		// The log folder is initialised first so that logger.outputDirectory can serve as the default
		// when no folder has been saved.
		logger.initOutputFolder();
		if (settings.recordExists("***folder")) {
			logFolderField.setString(settings.readRecord("***folder"));
		} else {
			logFolderField.setString(logger.outputDirectory);
		}
		translateForm.addCommand(backCommand);
		translateForm.addCommand(translateCommand);
		translateForm.addCommand(recordTextCommand);
		translateForm.addCommand(speakTextCommand);
		translateForm.addCommand(checkCommand);
		logForm.addCommand(backCommand);
		logForm.addCommand(clearCacheCommand);
		logForm.addCommand(explorerCommand);
		logForm.append(logFolderField);
		logForm.addCommand(logToggleCommand);
		translateForm.setCommandListener(this);
		logForm.setCommandListener(this);
		menuList.setCommandListener(this);
		// The menu is requested before the status thread starts, so the thread's first pass
		// already finds charCountItem and the other items in place.
		setCurrent(menuList);
		/* Start thread */
		new Thread(this).start();
	}

	public void pauseApp() {
	}

	/**
	 * Closes the socket first, then saves every field and selection; an exception in any write
	 * skips the writes after it, but notifyDestroyed is still reached.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			close();
			settings.writeRecord("***folder",
				"" + logFolderField.getString());
			settings.writeRecord("***start", inputField.getString());
			settings.writeRecord("***end", resultField.getString());
			settings.writeRecord("***from", "" + fromGroup.getSelectedIndex());
			settings.writeRecord("***to", "" + toGroup.getSelectedIndex());
			settings.writeRecord("***start2", recognizedField.getString());
			settings.writeRecord("***end2", speechResultField.getString());
			settings.writeRecord("***from2", "" + speechFromGroup.getSelectedIndex());
			settings.writeRecord("***to2", "" + speechToGroup.getSelectedIndex());
			OcrClient.reportUptime();
		} catch (Exception ex) {
		}
		notifyDestroyed();
	}

	/**
	 * Sends one GET report per app version: the version string is stored as a record key after a
	 * reply, so later launches skip it. Any failure is printed and the status loop still starts.
	 */
	public void run() {
		try {
			if (!instance.settings.recordExists(instance.getAppProperty("MIDlet-Version").trim())) {
				String agent = System.getProperty("microedition.platform");
				HttpConnection connection = (HttpConnection) Connector.open(
					"http://stats.example/translator/put.php?version=" + instance.getAppProperty("MIDlet-Version").trim()
					+ "&action=install&platform=" + agent);
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("User-Agent",
						System.getProperty("microedition.platform"));
				connection.setRequestProperty("Accept-Language",
					"ru-ru,ru;");
				InputStream input = connection.openInputStream();
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				/* Read response */
				int ch;
				while ((ch = input.read()) >= 0) {
					response.write(ch);
				}

				input.close();
				connection.close();

				// The reply length is added to the shared traffic counter that the status loop
				// displays.
				Translator.bytesRead += response.size();

				String reply = StringUtil.decode(response.toByteArray(), "UTF-8");

				System.out.println(reply);
				instance.settings.writeRecord(instance.getAppProperty("MIDlet-Version").trim(),
						instance.getAppProperty("MIDlet-Version").trim());

				response.close();
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		/* Status update loop */
		while (true) {
			// The first pass that sees a non-zero traffic counter closes any old socket and makes
			// one connection attempt; errors leave the socket fields null.
			if (Translator.bytesRead > 0) {
				if (connectPending) {
					close();
					try {
						socket = (SocketConnection) Connector.open("socket://server4.operamini.com:1080");
						socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
						socketInput = socket.openInputStream();
						socketOutput = socket.openOutputStream();
					} catch (Exception ex) {
					}
					connectPending = false;
				}
			}
			if (Translator.bytesRead > 0) {
				// Whole kilobytes, then a comma and thousandths of a kilobyte. For example, 1536
				// bytes gives "1,500kB", 512 bytes gives "0,500kB", and 50 bytes gives "0,048kB",
				// where the added 1000 pads the shorter fraction to three digits.
				sizeTicker.setString(new StringBuffer()
				.append(Long.toString(Translator.bytesRead / 1024))
				.append(Translator.bytesRead >= 1024
				? (","
				+ Long.toString(Translator.bytesRead * 1000 / 1024).substring(
				Long.toString(Translator.bytesRead / 1024).length()))
				: ("," + Long.toString(1000 + Translator.bytesRead * 1000 / 1024).substring(1)))
				.append("kB")
				.toString());
				// Shows the running total of characters translated, kept in Translator.charCount.
				charCountItem.setText(new StringBuffer().append(
					(language.equals("ru") ? "Обработано " : "Processed "))
					.append(Translator.charCount)
					.append(language.equals("ru") ? " символов"
					: " chars").toString());
			}
			// The elapsed seconds go to waitingItem while speech is being recorded and to
			// recordTimeItem otherwise.
			if (time != 0) {
				time += 1000;
				if (recordingSpeech) {
					waitingItem.setText(new StringBuffer().append(
					(language.equals("ru") ? "Записано " : "Recorded "))
					.append(Math.abs(time - recordStartTime) / 1000)
					.append(language.equals("ru") ? " сек."
					: " secs.").toString());
				} else {
					recordTimeItem.setText(new StringBuffer().append(
					(language.equals("ru") ? "Записано " : "Recorded "))
					.append(Math.abs(time - recordStartTime) / 1000)
					.append(language.equals("ru") ? " сек."
					: " secs.").toString());
				}
			}
			/* one update per second */
			try {
				Thread.sleep(1000);
			} catch (Exception ie) {
			}
		}
	}

	/**
	 * The loop body returns on its first pass, so it acts as a single check. Empty text returns ""
	 * without calling Translator. Text must not be null, since length() is called on it.
	 */
	public static String translate(String text, String from,
			String to) {
		while (text.length() > 0) {
			Translator.translate(text, from, to);
			return Translator.result;

		}

		return "";

	}

	/**
	 * Treats null, "null", "0", "0.0" and whitespace-only strings as blank; the literal checks are
	 * exact, so " 0" is not blank because it is compared before trimming and is not empty after
	 * trimming.
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		try {
			if (str.equals("null")) {
				return true;
			}
		} catch (Exception ex) {
		}
		try {
			if (str.equals("0")) {
				return true;
			}
		} catch (Exception ex) {
		}
		try {
			if (str.equals("0.0")) {
				return true;
			}
		} catch (Exception ex) {
		}
		try {
			if (str.trim().length() == 0) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Prints the text after the character substitution below; a null string prints as "null".
	 */
	public static void print(String str) {
		System.out.println(unicodeToAscii(str));
	}

	/**
	 * Returns a copy of the same length in which each character is replaced by one other
	 * character; null returns null.
	 */
	private static String unicodeToAscii(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\u0456') {
				c = '\u00b3';
			} else if (c == '\u0457') {
				c = '\u00bf';
			} else if (c == '\u0454') {
				c = '\u00ba';
			} else if (c == '\u0491') {
				c = '\u00b4';
			} else if (c == '\u0406') {
				c = '\u00b2';
			} else if (c == '\u0407') {
				c = '\u00af';
			} else if (c == '\u0490') {
				c = '\u00a5';
			} else if (c == '\u0404') {
				c = '\u00aa';
			} else if (c == '\u0401') {
				c = '\u00a8';
			} else if (c == '\u0451') {
				c = '\u00b8';
			} else if (c > '\u0409') {
				c = (char) (c - 848);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Closes output, input and then the connection, ignoring close errors and nulling each field,
	 * so calling it twice does nothing and the status loop can reopen later.
	 */
	private void close() {
		if (socketOutput != null) {
			try {
				socketOutput.close();
			} catch (IOException ex) {
			}
			socketOutput = null;
		}
		if (socketInput != null) {
			try {
				socketInput.close();
			} catch (IOException ex) {
			}
			socketInput = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
			}
			socket = null;
		}
	}

	/**
	 * On the platform named "j2me", no vibration or sound is played; elsewhere it vibrates for 100
	 * ms and plays the confirmation sound.
	 */
	public final void playFeedback() {
		if (System.getProperty("microedition.platform").equals("j2me")) {
			return;
		}
		display.vibrate(100);
		AlertType.CONFIRMATION.playSound(display);
	}

	/**
	 * Only records the target. The actual screen switch happens on a ShowTickerTask thread. A null
	 * target is ignored and leaves the current screen as it is.
	 */
	public final void setCurrent(Displayable d) {
		if (d == null) {
			return;
		}
		currentDisplayable = d;
		new ShowTickerTask(this).start();
	}

	/**
	 * Hand-off fields: commandAction stores its arguments here for the worker thread it starts, so
	 * a second command arriving first overwrites them.
	 */
	public Command pendingCommand;
	public Item pendingItem;
	public Command pendingDisplayCommand;
	public Displayable pendingDisplayable;
	public Displayable previousDisplayable;

	/**
	 * The command and item are handed to ButtonActionThread through these fields, so the work runs
	 * off the UI callback.
	 */
	public void commandAction(Command c, Item item) {
		pendingCommand = c;
		pendingItem = item;
		new ButtonActionThread(this).start();
	}

	/**
	 * Screen commands, including alert dismissal, are stored here and handled by a new
	 * CommandWorker thread.
	 */
	public void commandAction(Command comm, Displayable disp) {
		pendingDisplayCommand = comm;
		pendingDisplayable = disp;
		new CommandWorker(this).start();
	}

	/**
	 * Records next as the screen to return to and requests it first. On the "j2me" platform, the
	 * message is only printed; otherwise a modal alert replaces next, and a TimeoutThread is
	 * started for it.
	 */
	public final void showAlert(String title, String message,
			Displayable next) {
		previousDisplayable = next;
		setCurrent(next);
		if (System.getProperty("microedition.platform").equals("j2me")) {
			print("'"+title+":"+message+"'");
			return;
		}
		alertShown = true;
		alert = null;
		alert = new Alert(title, message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// With FOREVER timeout the alert stays until dismissed, and the dismiss command reaches
		// commandAction(Command, Displayable) because this object is its listener.
		alert.addCommand(Alert.DISMISS_COMMAND);
		alert.setCommandListener(this);
		setCurrent(alert);
		new TimeoutThread(this).start();
	}
}
