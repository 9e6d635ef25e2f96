package unnamed;

import java.io.IOException;

/**
 * One sample of a track: a run of bytes of the file.
 */
final class Atom {
    private final ByteSource source;
    private final int offset;
    private final int size;

    Atom(ByteSource source, int offset, int size) {
        this.source = source;
        this.offset = offset;
        this.size = size;
    }

    void write(OutputWriter writer) throws IOException {
        writer.write(source.data, offset, size);
    }
}
