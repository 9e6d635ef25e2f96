/*
 * Stand-in for the phone's speaker: start() saves the clip, numbered, into the folder named by
 * the setting "speaker" (default ~/.microemulator/speaker), so a run can be checked by listening,
 * and then reports started and endOfMedia to the listeners.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.media.control.VolumeControl;

final class SpeakerPlayer extends StandInPlayer implements VolumeControl {
    private final byte[] clip;
    private final String type;
    private int level = 100;
    private boolean muted;

    SpeakerPlayer(InputStream stream, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        this.clip = bytes.toByteArray();
        this.type = type;
    }

    public String getContentType() {
        return type;
    }

    /**
     * There is no state check here: unlike JSR-135, start() after close() does not throw
     * IllegalStateException.
     */
    public void start() throws MediaException {
        File folder = new File(System.getProperty("speaker",
                System.getProperty("user.home") + "/.microemulator/speaker"));
        folder.mkdirs();
        String extension = type.substring(type.indexOf('/') + 1);
        synchronized (SpeakerPlayer.class) {
            String name = String.format("%04d.%s", folder.list().length + 1, extension.equals("mpeg") ? "mp3" : extension);
            try {
                Files.write(new File(folder, name).toPath(), clip);
            } catch (IOException e) {
                throw new MediaException("The speaker cannot play: " + e);
            }
        }
        state = STARTED;
        report(new String[] { PlayerListener.STARTED, PlayerListener.END_OF_MEDIA });
    }

    /**
     * Gives this player for any type name, while JSR-135 gives null for a control the player
     * lacks.
     */
    public Control getControl(String type) {
        return this;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
