package unnamed;

/**
 * The bytes of a media file, read at any offset.
 */
final class ByteSource {
    final byte[] data;

    ByteSource(byte[] data) {
        this.data = data;
    }

    /**
     * The big-endian unsigned 32-bit number at pos.
     */
    long readUnsignedInt(int pos) {
        return ((long) (data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    String readType(int pos) {
        return new String(data, pos, 4);
    }
}
