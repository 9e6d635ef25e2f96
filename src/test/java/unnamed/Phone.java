package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in this JVM, as the README's start does, and presses its
 * commands as the emulator does.
 */
final class Phone {
    /** A new home folder for each test class's JVM: its record stores and its memory card. */
    static final File HOME = newHome();
    static final File CARD = new File(HOME, ".microemulator/filesystem/e");
    static final File SPEAKER = new File(HOME, "speaker");
    static final File MICROPHONE = new File(HOME, "microphone.amr");

    private static File newHome() {
        try {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            new File(home, ".microemulator/filesystem/c").mkdirs();
            new File(home, ".microemulator/filesystem/e").mkdirs();
            Files.copy(Phone.class.getResourceAsStream("/clip.amr"), new File(home, "microphone.amr").toPath());
            System.setProperty("microphone", new File(home, "microphone.amr").getPath());
            System.setProperty("speaker", new File(home, "speaker").getPath());
            return home;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static HelloWorld start() throws Exception {
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        return start("org.microemu.cldc.file.FileSystem");
    }

    /** Started as a Siemens phone: its file system over the folder siemens.fs.root. */
    static HelloWorld startSiemens(File drives) throws Exception {
        System.clearProperty("microedition.io.file.FileConnection.version");
        System.setProperty("siemens.fs.root", drives.getPath());
        System.setProperty("com.siemens.mp.systemfolder.voicememo", "0:/");
        return start("com.siemens.mp.io.file.SiemensFileSystem");
    }

    private static HelloWorld start(String phone) throws Exception {
        // A MIDlet that was exited is still being destroyed until its command's work has ended.
        waitUntil(Phone::idle);
        HelloWorld.instance = null;
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--impl", phone, "--propertiesjad", "translator.jad", "unnamed.HelloWorld" });
        waitUntil(() -> HelloWorld.instance != null && HelloWorld.instance.menuList != null
                && HelloWorld.instance.display != null
                && HelloWorld.instance.display.getCurrent() == HelloWorld.instance.menuList);
        return HelloWorld.instance;
    }

    static void press(Command command, Displayable screen) {
        ((javax.microedition.lcdui.CommandListener) listener(screen)).commandAction(command, screen);
    }

    static void pressIcon(HelloWorld midlet, Item icon) {
        midlet.commandAction(midlet.okCommand, icon);
    }

    static void choose(HelloWorld midlet, int menuIndex) {
        midlet.menuList.setSelectedIndex(menuIndex, true);
        press(List.SELECT_COMMAND, midlet.menuList);
    }

    static void select(javax.microedition.lcdui.ChoiceGroup group, String name) {
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(name)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** Waits for the next alert, closes it with Dismiss and gives "title: text". */
    static String dismissAlert() throws Exception {
        waitUntil(() -> current() instanceof javax.microedition.lcdui.Alert);
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) current();
        press(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
        waitUntil(() -> !(current() instanceof javax.microedition.lcdui.Alert));
        return alert.getTitle() + ": " + alert.getString();
    }

    /** True when no command's work is still running, as when the phone answers keys again. */
    static boolean idle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ((thread instanceof CommandWorker || thread instanceof ButtonActionThread) && thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /** What the speaker has played so far, clip by clip. */
    static java.util.List<String> spoken() throws IOException {
        String[] clips = SPEAKER.list();
        java.util.List<String> said = new java.util.ArrayList<>();
        if (clips != null) {
            java.util.Arrays.sort(clips);
            for (String clip : clips) {
                said.add(new String(Files.readAllBytes(new File(SPEAKER, clip).toPath()), "UTF-8"));
            }
        }
        return said;
    }

    static Displayable current() {
        return HelloWorld.instance.display.getCurrent();
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    private static Object listener(Displayable screen) {
        return field(Displayable.class, screen, "listener");
    }

    /** A private field of the program, such as a screen's own Back command. */
    static Object field(Class type, Object owner, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
