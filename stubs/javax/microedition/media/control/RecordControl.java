/*
 * Stand-in for the JSR-135 (MMAPI) RecordControl, which MicroEmulator 2.0.4 does not have: the
 * members the program calls, nothing more.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
