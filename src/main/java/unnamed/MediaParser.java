package unnamed;

import java.util.Vector;

/**
 * Finds the AMR audio track of a 3GP file and the samples it stores. The top-level boxes are read
 * into chunks first; prepare() then walks moov/trak/mdia/minf/stbl of each track.
 */
final class MediaParser {
    final ByteSource input;
    final ChunkReader chunkReader = new ChunkReader();
    Chunk[] chunks;
    private final Vector atomGroups = new Vector();

    MediaParser(ByteSource input) {
        this.input = input;
    }

    /**
     * Takes the first track whose sample entry is AMR ("samr") and makes one atom group a sample,
     * in the order of the sample table.
     */
    void prepare() {
        atomGroups.removeAllElements();
        for (int i = 0; i < chunks.length; i++) {
            if (!chunks[i].type.equals("moov")) {
                continue;
            }
            Chunk trak = find(chunks[i].bodyStart, chunks[i].bodyEnd, "trak");
            while (trak != null) {
                Chunk stbl = find(trak, new String[] { "mdia", "minf", "stbl" });
                Chunk stsd = stbl == null ? null : find(stbl.bodyStart, stbl.bodyEnd, "stsd");
                if (stsd != null && stsd.bodyStart + 16 <= stsd.bodyEnd
                        && input.readType(stsd.bodyStart + 12).equals("samr")) {
                    readSamples(stbl);
                    return;
                }
                trak = find(trak.bodyEnd, chunks[i].bodyEnd, "trak");
            }
        }
    }

    Vector getAtomGroups() {
        return atomGroups;
    }

    private void readSamples(Chunk stbl) {
        Chunk stsz = find(stbl.bodyStart, stbl.bodyEnd, "stsz");
        Chunk stsc = find(stbl.bodyStart, stbl.bodyEnd, "stsc");
        Chunk stco = find(stbl.bodyStart, stbl.bodyEnd, "stco");
        Chunk co64 = find(stbl.bodyStart, stbl.bodyEnd, "co64");
        if (stsz == null || stsc == null || (stco == null && co64 == null)) {
            return;
        }
        long fixedSize = input.readUnsignedInt(stsz.bodyStart + 4);
        int sampleCount = (int) input.readUnsignedInt(stsz.bodyStart + 8);
        int entries = (int) input.readUnsignedInt(stsc.bodyStart + 4);
        Chunk offsets = stco != null ? stco : co64;
        int chunkCount = (int) input.readUnsignedInt(offsets.bodyStart + 4);
        int sample = 0;
        for (int c = 0; c < chunkCount && sample < sampleCount; c++) {
            // the last stsc entry whose first chunk (counted from 1) is at or before this one
            long perChunk = 0;
            for (int e = 0; e < entries; e++) {
                int entry = stsc.bodyStart + 8 + e * 12;
                if (input.readUnsignedInt(entry) <= c + 1) {
                    perChunk = input.readUnsignedInt(entry + 4);
                }
            }
            long offset = stco != null ? input.readUnsignedInt(stco.bodyStart + 8 + c * 4)
                    : input.readUnsignedInt(co64.bodyStart + 12 + c * 8);
            for (long k = 0; k < perChunk && sample < sampleCount; k++, sample++) {
                int size = (int) (fixedSize != 0 ? fixedSize
                        : input.readUnsignedInt(stsz.bodyStart + 12 + sample * 4));
                Vector group = new Vector();
                group.addElement(new Atom(input, (int) offset, size));
                atomGroups.addElement(group);
                offset += size;
            }
        }
    }

    private Chunk find(Chunk parent, String[] path) {
        Chunk box = parent;
        for (int i = 0; i < path.length && box != null; i++) {
            box = find(box.bodyStart, box.bodyEnd, path[i]);
        }
        return box;
    }

    /**
     * The first box of the type between start and end, or null.
     */
    private Chunk find(int start, int end, String type) {
        while (start + 8 <= end) {
            int size = (int) input.readUnsignedInt(start);
            if (size < 8 || start + size > end) {
                return null;
            }
            if (input.readType(start + 4).equals(type)) {
                return new Chunk(type, start + 8, start + size);
            }
            start += size;
        }
        return null;
    }
}
