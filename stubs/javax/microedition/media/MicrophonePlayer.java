/*
 * Stand-in for the phone's microphone: what the user "says" is the audio file named by the
 * setting "microphone" (read at each recording). Its RecordControl writes that file's bytes, as
 * they are, to the record stream when the recording is committed. With no such file the phone
 * has no microphone, and creating the player fails.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.media.control.RecordControl;

final class MicrophonePlayer extends StandInPlayer implements RecordControl {
    private final File recording;
    private OutputStream stream;
    private boolean recorded;

    MicrophonePlayer() throws MediaException {
        String name = System.getProperty("microphone");
        if (name == null || !new File(name).isFile()) {
            throw new MediaException("No microphone: no recording file " + name);
        }
        recording = new File(name);
    }

    public String getContentType() {
        return "audio/amr";
    }

    public void start() throws MediaException {
        state = STARTED;
    }

    public Control getControl(String type) {
        return this;
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startRecord() {
        recorded = true;
    }

    public void stopRecord() {
    }

    public void commit() throws IOException {
        if (recorded && stream != null) {
            stream.write(Files.readAllBytes(recording.toPath()));
            stream.flush();
        }
        recorded = false;
    }
}
