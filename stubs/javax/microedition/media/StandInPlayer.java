/*
 * What the microphone and speaker stand-ins share: the player states and the listeners, which
 * hear of events from another thread, as on a phone.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {
    private final Vector listeners = new Vector();
    int state = UNREALIZED;

    public void realize() throws MediaException {
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        state = PREFETCHED;
    }

    /**
     * Goes to PREFETCHED from any state, while a JSR-135 Player ignores stop() unless it is
     * STARTED.
     */
    public void stop() throws MediaException {
        state = PREFETCHED;
    }

    /**
     * Keeps the state, while JSR-135 moves a PREFETCHED Player back to REALIZED here.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * Ignores time, while JSR-135 returns the media time actually set.
     */
    public long setMediaTime(long time) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { getControl(null) };
    }

    void report(final String[] events) {
        final Player player = this;
        new Thread() {
            public void run() {
                for (int e = 0; e < events.length; e++) {
                    for (int i = 0; i < listeners.size(); i++) {
                        ((PlayerListener) listeners.elementAt(i)).playerUpdate(player, events[e], null);
                    }
                }
            }
        }.start();
    }
}
