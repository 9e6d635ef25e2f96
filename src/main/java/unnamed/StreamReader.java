/*
 * Keeps one cursor into the source array; each read calls need first, so after an EOFException the
 * position has not moved.
 */
package unnamed;

import java.io.EOFException;

/**
 * Reads a ByteSource from start to end; reading past the end throws EOFException.
 */
final class StreamReader {
    final ByteSource source;
    private int position = 0;

    StreamReader(ByteSource source) {
        this.source = source;
    }

    long getStreamPosition() {
        return position;
    }

    boolean atEnd() {
        return position >= source.data.length;
    }

    long readUnsignedInt() throws EOFException {
        need(4);
        // The cursor moves before the read, which then takes the four bytes just passed, at
        // position - 4.
        position += 4;
        return source.readUnsignedInt(position - 4);
    }

    String readType() throws EOFException {
        need(4);
        position += 4;
        return source.readType(position - 4);
    }

    void skip(long count) throws EOFException {
        need(count);
        position += (int) count;
    }

    private void need(long count) throws EOFException {
        // The sum is done in long, so a very large box size from ChunkReader fails here instead of
        // wrapping around.
        if (position + count > source.data.length) {
            throw new EOFException();
        }
    }
}
