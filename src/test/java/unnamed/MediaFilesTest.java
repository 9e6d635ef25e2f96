package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaFilesTest {
    static HelloWorld midlet;
    static File root = Phone.CARD;

    @BeforeClass
    public static void startPhone() throws Exception {
        midlet = Phone.start();
        new File(root, "clips").mkdirs();
        Files.copy(MediaFilesTest.class.getResourceAsStream("/clip.3gp"),
                new File(root, "clips/clip.3gp").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void browsesRootsFoldersAndBack() throws Exception {
        Phone.choose(midlet, 2);
        List files = midlet.logger.fileList;
        Phone.waitUntil(() -> Phone.current() == files);
        assertEquals(Arrays.asList("c/", "e/"), sorted(files));
        select(files, "e/");
        assertEquals("..", files.getString(0));
        select(files, "clips/");
        assertEquals("e/clips/", midlet.logger.currentPath);
        assertTrue(sorted(files).contains("clip.3gp"));
        select(files, "..");
        assertEquals("e/", midlet.logger.currentPath);
        select(files, "..");
        assertEquals("/", midlet.logger.currentPath);
        assertEquals(Arrays.asList("c/", "e/"), sorted(files));
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
    }

    @Test
    public void videoSoundBecomesAmrOfTheAudioFramesOnly() throws Exception {
        FileBrowser.convertFile("e/clips/clip.3gp");
        byte[] expected = Files.readAllBytes(Paths.get(MediaFilesTest.class.getResource("/clip.amr").toURI()));
        byte[] written = Files.readAllBytes(new File(root, "clips/clip.amr").toPath());
        assertTrue(new String(written, "ISO-8859-1").startsWith("#!AMR\n"));
        assertArrayEquals(expected, written);
    }

    static java.util.List<String> sorted(List files) {
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.getString(i);
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static void select(List files, String name) {
        for (int i = 0; i < files.size(); i++) {
            if (files.getString(i).equals(name)) {
                files.setSelectedIndex(i, true);
                Phone.press(List.SELECT_COMMAND, files);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
