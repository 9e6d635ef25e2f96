package unnamed;

import java.io.IOException;

/**
 * Reads the top-level boxes of an ISO/3GP file one after another.
 */
final class ChunkReader {
    /**
     * The next box, or null at the end of the file. A box whose size runs past the end throws
     * EOFException.
     */
    Chunk read(StreamReader input, MediaParser parser) throws IOException {
        if (input.atEnd()) {
            return null;
        }
        int start = (int) input.getStreamPosition();
        long size = input.readUnsignedInt();
        String type = input.readType();
        if (size == 1) {
            // a 64-bit size follows; files this program reads stay below 4 GB
            size = (input.readUnsignedInt() << 32) | input.readUnsignedInt();
        } else if (size == 0) {
            size = parser.input.data.length - start;
        }
        int bodyStart = (int) input.getStreamPosition();
        input.skip(start + size - bodyStart);
        return new Chunk(type, bodyStart, (int) (start + size));
    }
}
