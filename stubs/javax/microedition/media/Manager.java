/*
 * Stand-in for the phone's media device (JSR-135 Manager), loaded in place of MicroEmulator's,
 * which has no capture and needs a sound device: "capture://audio..." gives the microphone
 * (MicrophonePlayer), an audio stream gives the speaker (SpeakerPlayer). playTone is
 * MicroEmulator's own, which its tone player still calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://audio")) {
            return new MicrophonePlayer();
        }
        throw new MediaException("No player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new SpeakerPlayer(stream, type);
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
