/*
 * Records microphone audio and sends it to a web speech recognition service, returning the
 * recognised text. start() opens an audio capture player, preferring AMR and otherwise the
 * device's default format, and records into an in-memory buffer or into the file at filePath,
 * depending on useFileStorage; end() stops and commits that recording. recognize() then posts the
 * buffer or file with the recorded content type and extracts the first utterance from the reply,
 * while recognizeFile() posts a stored AMR file the same way. Failures are reported through
 * errorMessage, which each of these four calls resets first. scaleImage is a standalone image
 * helper.
 */
import unnamed.*;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Holds one capture session at a time: player and recordControl exist only between start() and
 * end(), while buffer keeps the last in-memory recording after end() so recognize() can read it.
 */
public final class SpeechRecognizer {
    private Player player;
    private RecordControl recordControl;
    private ByteArrayOutputStream buffer = null;
    /**
     * The file output stream in file mode; end() closes and nulls it, and checks it for null to
     * know whether a file recording is open.
     */
    private OutputStream out = null;
    /**
     * One FileAccess object serves recording, recognize() and recognizeFile(); each opens its own
     * path on it and closes it when done, so these calls share its open state.
     */
    private FileAccess fileStore;
    /** The type of the last recording: AMR, or the default capture format's own. */
    private String contentType = "audio/amr; rate=8000";
    /**
     * Empty after a successful call, otherwise a diagnostic or user-facing message; the recording
     * and recognition methods catch their exceptions and report them here instead of throwing.
     */
    public String errorMessage = "";
    public boolean useFileStorage = false;
    public String filePath = "";

    public SpeechRecognizer() {
        this.fileStore = StringUtil.createFileAccess();
    }

    /**
     * Any previous capture is torn down first through end(), so a second start() does not leave
     * the earlier player open.
     */
    public final void start() {
        this.errorMessage = "";
        try {
            this.end();
            // The first attempt asks for AMR capture; an exception from any step of it falls
            // through to the default-format retry below.
            this.player = Manager.createPlayer("capture://audio?encoding=amr");
            this.player.realize();
            this.contentType = "audio/amr; rate=8000";
            this.recordControl = (RecordControl) this.player.getControl("RecordControl");
            // In file mode, an existing file at filePath is deleted and recreated, so a new
            // recording does not append to an old one.
            if (this.useFileStorage) {
                this.fileStore.open(this.filePath, Connector.READ_WRITE);
                if (this.fileStore.exists()) {
                    this.fileStore.delete();
                }
                this.fileStore.create();
                this.out = this.fileStore.openOutputStream();
                this.recordControl.setRecordStream(this.out);
            } else {
                this.buffer = new ByteArrayOutputStream();
                this.recordControl.setRecordStream(this.buffer);
            }
            this.recordControl.startRecord();
            this.player.start();
        } catch (Exception e1) {
            // AMR capture not available: retry with the default capture format
            try {
                // Tears down the half-built AMR session before retrying; in file mode this also
                // closes the file if the first attempt got as far as opening its stream.
                this.end();
                this.player = Manager.createPlayer("capture://audio");
                this.player.realize();
                // contentType takes the type the default capture player reports, and recognize()
                // sends it unchanged as the request Content-Type.
                this.contentType = this.player.getContentType();
                this.recordControl = (RecordControl) this.player.getControl("RecordControl");
                if (this.useFileStorage) {
                    this.fileStore.open(this.filePath, Connector.READ_WRITE);
                    if (this.fileStore.exists()) {
                        this.fileStore.delete();
                    }
                    this.fileStore.create();
                    this.out = this.fileStore.openOutputStream();
                    this.recordControl.setRecordStream(this.out);
                } else {
                    this.buffer = new ByteArrayOutputStream();
                    this.recordControl.setRecordStream(this.buffer);
                }
                this.recordControl.startRecord();
                this.player.start();
            } catch (Exception e2) {
                // Only the retry's failure is reported; the AMR failure in e1 is dropped.
                this.errorMessage = new StringBuffer("GooleSpeech:start():").append(e2.toString()).toString();
            }
        }
    }

    /**
     * commit() finishes writing the recording to its stream, so recognize() must come after end().
     * With nothing started, both fields are null and only errorMessage is reset.
     */
    public final void end() {
        this.errorMessage = "";
        try {
            if (this.recordControl != null) {
                this.recordControl.stopRecord();
                this.recordControl.commit();
            }
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
            // In file mode start() writes to out, which is closed here with its file.
            if (this.useFileStorage && this.out != null) {
                this.out.flush();
                this.out.close();
                this.out = null;
                // Closing fileStore here lets recognize() open filePath again for reading.
                this.fileStore.close();
            }
            // The fields are cleared only when every step above succeeded; after an exception they
            // keep their values until the next start() calls end() again.
            this.recordControl = null;
            this.player = null;
        } catch (Exception e1) {
            this.errorMessage = new StringBuffer("GooleSpeech:end():").append(e1.toString()).toString();
        }
    }

    /**
     * Posts the last recording for the given language code, which is appended to the query
     * unencoded, and returns the utterance text, or "" on failure with errorMessage set. It reads
     * buffer in memory mode or the file at filePath in file mode.
     */
    public final String recognize(String language) {
        String result = "";
        HttpConnection conn = null;
        this.errorMessage = "";
        try {
            byte[] data = null;
            if (!this.useFileStorage) {
                if (this.buffer == null) {
                    this.errorMessage = "outputStream is null";
                    return "";
                }
                data = this.buffer.toByteArray();
                if (data == null) {
                    this.errorMessage = "data is null";
                    return "";
                }
            }

            String urlStr = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=" + language;
            conn = (HttpConnection) Connector.open(urlStr);
            Translator.networkState = 1;
            conn.setRequestMethod(HttpConnection.POST);
            // AMR at 8000 Hz, or the default capture format's type when start() has fallen back
            // to it.
            conn.setRequestProperty("Content-Type", this.contentType);

            // The file is streamed in 128-byte blocks after Content-Length is set from its size,
            // so the whole recording is not held in memory.
            if (this.useFileStorage) {
                this.fileStore.open(this.filePath, Connector.READ);
                InputStream in = this.fileStore.openInputStream();
                int fileSize = (int) this.fileStore.fileSize();
                conn.setRequestProperty("Content-Length", Integer.toString(fileSize));
                OutputStream out = conn.openOutputStream();
                byte[] chunk = new byte[128];
                int n = 0;
                do {
                    if ((n = in.read(chunk, 0, 128)) != -1) {
                        out.write(chunk, 0, n);
                    }
                } while (n != -1);
                out.flush();
                out.close();
                in.close();
                this.fileStore.close();
            } else {
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                OutputStream out = conn.openOutputStream();
                out.write(data);
                out.close();
            }

            // The reply is read one byte at a time; end of stream closes the connection and parses
            // the text, so the loop always leaves through a return or an exception.
            InputStream inputStream = conn.openInputStream();
            ByteArrayOutputStream result_buffer = new ByteArrayOutputStream();
            int i = 0;
            do {
                i = inputStream.read();
                if (i >= 0) {
                    result_buffer.write(i);
                } else {
                    inputStream.close();
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                    result = StringUtil.decode(result_buffer.toByteArray(), "UTF-8");
                    // A reply containing "status":5 returns "" without setting errorMessage.
                    if (result.indexOf("\"status\":5") != -1) {
                        return "";
                    }
                    // Example: for a reply containing [{"utterance":"hello","confidence":0.9}],
                    // startIdx points at the bracket, length skips the 15-character marker, endIdx
                    // finds the quote before ,"confidence, and substring yields hello.
                    int startIdx = result.indexOf("[{\"utterance\":\"");
                    int length = startIdx + "[{\"utterance\":\"".length();
                    int endIdx = result.indexOf("\",\"confidence", length);
                    result = result.substring(length, endIdx);
                    // An empty utterance returns "" with a fixed user-facing message in
                    // errorMessage.
                    if (result.equals("")) {
                        this.errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c \u0433\u043e\u043b\u043e\u0441";
                    }
                    return result;
                }
            } while (i != -1);
        } catch (Exception e) {
            // Exceptions are sorted by their text: one containing String, such as a
            // StringIndexOutOfBoundsException from substring when a marker is absent, gets one
            // fixed message; one mentioning IOException gets another; anything else gets a
            // diagnostic with the partial result.
            if (e.toString().indexOf("String") != -1) {
                this.errorMessage = "\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435";
            } else if (e.toString().indexOf("IOException") != -1) {
                this.errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435";
            } else {
                this.errorMessage = new StringBuffer("GooleSpeech:toText():").append(result).append("/").append(e.toString()).toString();
            }
            // Closes the connection only if the success path has not already closed and nulled it.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception cleanup) {
            }
            return "";
        }
        return "";
    }

    /**
     * Same request and reply handling as recognize(), but posts the file at path and always
     * declares it AMR at 8000 Hz, whatever contentType the last recording had; fileStore is closed
     * before the reply is read.
     */
    public final String recognizeFile(String path, String language) {
        String result = "";
        HttpConnection conn = null;
        this.errorMessage = "";
        try {
            String urlStr = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=" + language;
            conn = (HttpConnection) Connector.open(urlStr);
            Translator.networkState = 1;
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "audio/amr; rate=8000");
            this.fileStore.open(path, Connector.READ);
            InputStream fileIn = this.fileStore.openInputStream();
            int fileSize = (int) this.fileStore.fileSize();
            conn.setRequestProperty("Content-Length", Integer.toString(fileSize));
            OutputStream out = conn.openOutputStream();
            byte[] chunk = new byte[128];
            int n = 0;
            do {
                if ((n = fileIn.read(chunk, 0, 128)) != -1) {
                    out.write(chunk, 0, n);
                }
            } while (n != -1);
            out.flush();
            out.close();
            fileIn.close();
            this.fileStore.close();

            InputStream inputStream = conn.openInputStream();
            ByteArrayOutputStream result_buffer = new ByteArrayOutputStream();
            int i = 0;
            do {
                i = inputStream.read();
                if (i >= 0) {
                    result_buffer.write(i);
                } else {
                    inputStream.close();
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                    result = StringUtil.decode(result_buffer.toByteArray(), "UTF-8");
                    if (result.indexOf("\"status\":5") != -1) {
                        return "";
                    }
                    int startIdx = result.indexOf("[{\"utterance\":\"");
                    int length = startIdx + "[{\"utterance\":\"".length();
                    int endIdx = result.indexOf("\",\"confidence", length);
                    result = result.substring(length, endIdx);
                    if (result.equals("")) {
                        this.errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c \u0433\u043e\u043b\u043e\u0441";
                    }
                    return result;
                }
            } while (i != -1);
        } catch (Exception e) {
            if (e.toString().indexOf("String") != -1) {
                this.errorMessage = "\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435";
            } else if (e.toString().indexOf("IOException") != -1) {
                this.errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435";
            } else {
                this.errorMessage = new StringBuffer("GooleSpeech:toText():").append(result).append("/").append(e.toString()).toString();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception cleanup) {
            }
            return "";
        }
        return "";
    }

    /**
     * Resizes by nearest-neighbour sampling and keeps alpha. Example: scaling 100 pixels wide to
     * 40, column x=39 reads source column 39*100/40 = 97 by integer division; indices stay inside
     * the source because x is below targetWidth.
     */
    public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] srcRgb = new int[sourceWidth * sourceHeight];
        source.getRGB(srcRgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] destRgb = new int[targetWidth * targetHeight];
        // nearest-neighbour sampling
        for (int y = 0; y < targetHeight; ++y) {
            int sourceRow = y * sourceHeight / targetHeight;
            for (int x = 0; x < targetWidth; ++x) {
                int sourceCol = x * sourceWidth / targetWidth;
                destRgb[y * targetWidth + x] = srcRgb[sourceRow * sourceWidth + sourceCol];
            }
        }
        return Image.createRGBImage(destRgb, targetWidth, targetHeight, true);
    }
}
