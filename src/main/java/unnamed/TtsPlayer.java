/*
 * Speaks text by fetching audio for each full-stop-separated part from a web text-to-speech
 * service, caching it in a record store and playing the parts in turn. loadText fills chunks and
 * clears busy; play() waits for that, snapshots chunks and starts a thread that plays the first
 * chunk. Each end or stop event then reaches playerUpdate, which pauses for delay and plays the
 * next chunk until the last ends. The static helpers keep single-record UTF-8 stores, under a
 * hashed name or under the key itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own listener, so each player created in playChunk reports to playerUpdate.
 */
public final class TtsPlayer implements Runnable, PlayerListener {
    private Player player;
    /**
     * Position of the chunk now playing; reset to 0 by loadText and after the last chunk.
     */
    private int index = 0;
    /**
     * Pause in milliseconds before each following chunk.
     */
    private long delay = 1000L;
    private Thread thread;
    public byte[][] chunks;
    /** The chunks that play() started with; the savers may drop chunks while these still play. */
    private byte[][] playingChunks;
    /**
     * The cached parts from loadText; playerUpdate uses its length to decide whether another chunk
     * follows.
     */
    private String[] segments = null;
    private String text = "";
    /**
     * busy is true until loadText finishes. play() waits on it, and playerUpdate ignores events
     * while it is set. Volatile, because play() spins on it in another thread.
     */
    private volatile boolean busy = true;
    /**
     * Set when play() starts and cleared when the last chunk has ended. Volatile, because
     * PlaybackMonitorThread spins on it in another thread.
     */
    public volatile boolean playing = false;

    /**
     * Treats endOfMedia and both stop events as the end of a chunk and sleeps for delay inside
     * this callback before the next. Example: with three segments, events at index 0 and 1 advance
     * to 1 and 2; the event at index 2 closes the player and clears playing.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if (this.busy) {
            return;
        }
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime")) {
            if (this.index + 1 < this.segments.length) {
                try {
                    Thread.sleep(this.delay);
                } catch (Exception e) {
                }
                ++this.index;
                this.playChunk(this.playingChunks[this.index]);
            } else {
                this.index = 0;
                this.player.close();
                this.player = null;
                this.playing = false;
            }
        }
    }

    /**
     * Blocks the calling thread until loadText has cleared busy, which it does on failure too.
     */
    public final void play() {
        this.playing = true;
        // wait until loadText has finished preparing the chunks
        while (this.busy) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
        this.playingChunks = this.chunks;
        // Playback runs on a new thread, so play() returns once loading is done.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        this.playChunk(this.playingChunks[this.index]);
    }

    /**
     * Closes any previous player before building one over this chunk. An exception is swallowed,
     * and then no event reaches playerUpdate to start the next chunk.
     */
    private void playChunk(byte[] data) {
        String mime = "audio/mpeg";
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            this.player.realize();
            this.player.prefetch();
            this.player.addPlayerListener(this);
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(100);
            this.player.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Prepares chunks for the text. The cache name is derived from key.hashCode(), so two keys
     * with the same hash share one cache entry. An exception leaves chunks null and clears busy.
     */
    public final void loadText(String key, String text, String language) {
        int hash = key.hashCode();
        this.text = text;
        this.busy = true;
        this.segments = null;
        this.chunks = null;

        try {
            // cached audio is stored as one record, segments joined by "/****/"
            if (TtsPlayer.isCached(new StringBuffer("mp3.").append(hash).toString())) {
                this.segments = StringUtil.split(TtsPlayer.readCached(new StringBuffer("mp3.").append(hash).toString()), "/****/");
                this.chunks = new byte[this.segments.length][];
                int i = 0;
                do {
                    if (i >= this.segments.length) {
                        this.index = 0;
                        this.busy = false;
                        return;
                    }
                    // Audio bytes come back from a String round trip: raw bytes are turned into a
                    // String as ISO-8859-1, one char a byte, when stored, and then encoded to UTF-8
                    // for the record, so the bytes come back intact.
                    this.chunks[i] = this.segments[i].getBytes("ISO-8859-1");
                    ++i;
                } while (true);
            } else {
                // On a miss, each part is fetched and appended with the separator, cached, then
                // read back, so both paths build chunks from the stored record.
                String combined = "";
                this.segments = StringUtil.split(this.text, ".");
                int i = 0;
                do {
                    if (i >= this.segments.length) {
                        TtsPlayer.cacheText(new StringBuffer("mp3.").append(hash).toString(), combined);
                        this.segments = StringUtil.split(TtsPlayer.readCached(new StringBuffer("mp3.").append(hash).toString()), "/****/");
                        this.chunks = new byte[this.segments.length][];
                        i = 0;
                        do {
                            if (i >= this.segments.length) {
                                this.index = 0;
                                this.busy = false;
                                return;
                            }
                            // An empty part leaves a null entry in chunks.
                            if (this.segments[i].length() != 0) {
                                this.chunks[i] = this.segments[i].getBytes("ISO-8859-1");
                            }
                            ++i;
                        } while (true);
                    } else {
                        String segment = this.segments[i].trim();
                        // fetchAudio returns null on failure. new String(null) then throws, and
                        // loadText stops with chunks null.
                        byte[] data = TtsPlayer.fetchAudio(segment, language);
                        combined = new StringBuffer().append(combined).append(new String(data, "ISO-8859-1")).append("/****/").toString();
                        ++i;
                    }
                } while (true);
            }
        } catch (Exception e) {
            this.busy = false;
        }
    }

    /**
     * GETs audio for one text part, URL-encoded into the query, with the language sent as
     * Accept-Language, reading the body in 128-byte blocks; returns null on any exception.
     */
    private static byte[] fetchAudio(String text, String language) {
        byte[] result = null;
        try {
            StringBuffer url = new StringBuffer("http://translate.google.com/translate_tts?q=");
            url.append(UrlEncoder.encode(text));
            System.out.println(url.toString());
            HttpConnection conn = (HttpConnection) Connector.open(url.toString());
            conn.setRequestProperty("User-Agent", "Opera 9/0");
            conn.setRequestProperty("Accept-Language", language);
            conn.setRequestMethod("GET");
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            int n = 0;
            do {
                if ((n = in.read(buf, 0, 128)) != -1) {
                    bos.write(buf, 0, n);
                }
            } while (n != -1);
            result = bos.toByteArray();
            Translator.networkState = 1;
            in.close();
            conn.close();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Opening with createIfNecessary false throws when the store is absent, which the catch turns
     * into false. The store name is the decimal hashCode of key, which keeps it within the
     * 32-character limit on store names.
     */
    public static boolean isCached(String key) {
        try {
            RecordStore rs = RecordStore.openRecordStore(Integer.toString(key.hashCode()), false);
            if (rs != null) {
                rs.closeRecordStore();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads record 1, the first ID a new store gives out; cacheText recreates the store before
     * adding, so its one record has that ID. Returns "" on any failure.
     */
    public static String readCached(String key) {
        byte[] buf = null;
        String result = "";
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), false);
            buf = store.getRecord(1);
            if (store != null) {
                store.closeRecordStore();
            }
            result = new String(buf, "UTF-8");
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Creating, closing and then deleting the store removes old contents without failing on a
     * missing store, so the new text becomes record 1.
     */
    public static void cacheText(String key, String text) {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(Integer.toString(key.hashCode()), true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(Integer.toString(key.hashCode()));
        } catch (Throwable cleanupError) {
        }
        try {
            byte[] data = text.getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), true);
            store.addRecord(data, 0, data.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same check as isCached, but the key itself is the store name.
     */
    public static boolean recordExists(String key) {
        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            if (rs != null) {
                rs.closeRecordStore();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String readRecord(String recordName) {
        byte[] buf = null;
        String result = "";
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore(recordName, false);
            buf = store.getRecord(1);
            if (store != null) {
                store.closeRecordStore();
            }
            result = new String(buf, "UTF-8");
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Deleting first makes the value record 1, which readRecord reads.
     */
    public static void writeRecord(String key, String value) {
        TtsPlayer.deleteRecord(key);
        try {
            byte[] data = value.getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(key, true);
            store.addRecord(data, 0, data.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Opening with create true and closing first gives deleteRecordStore a closed store whether or
     * not one existed.
     */
    public static void deleteRecord(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore(key);
        } catch (Throwable t) {
        }
    }
}
