package unnamed;

/**
 * A box of the file: its four-letter type and where its body lies.
 */
final class Chunk {
    final String type;
    final int bodyStart;
    final int bodyEnd;

    Chunk(String type, int bodyStart, int bodyEnd) {
        this.type = type;
        this.bodyStart = bodyStart;
        this.bodyEnd = bodyEnd;
    }
}
