package unnamed;

import java.util.Vector;

/**
 * Data structure to store information about one track of the movie box.
 */
public final class TrackInfo {

	public final long trackId;
	public Vector entries = new Vector();

	public TrackInfo(long trackId) {
		this.trackId = trackId;
	}

}
