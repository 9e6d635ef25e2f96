package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the samples that convertToAmr picks to its output.
 */
final class OutputWriter {
    private final OutputStream out;

    OutputWriter(OutputStream out) {
        this.out = out;
    }

    void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }

    void close() throws IOException {
        out.flush();
        out.close();
    }
}
