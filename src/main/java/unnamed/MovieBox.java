/*
 * Answers chunk and sample questions for an MP4 movie box by walking each child TrackBox down
 * through trak, mdia and minf to its SampleTableBox, a walk each lookup repeats. getChunkOffsets
 * merges every track's chunk offset table. getTrackIdForOffset and getChunkSampleSizes find the
 * track whose table holds an exact chunk offset, and getSampleOffsets builds on
 * getChunkSampleSizes. Nothing is cached, so each call rescans the children, and only the exact
 * start offset of a chunk matches, never a position inside one.
 */
package unnamed;

import java.util.Vector;

/**
 * Movie Box (moov): the container holding the metadata of a presentation.
 */
public final class MovieBox extends ContainerBox {
	public MovieBox() {
		super(BoxType.fromName("moov"));
	}
	public final String getDisplayName() {
		return "Movie Box";
	}
	
	/**
	 * Get chunk offset table of a mp4 file
	 */
	public final long[] getChunkOffsets() {
		// Offsets from all tracks go into one list and are then passed through ArrayUtils.sort, so
		// the result is not grouped by track.
		Vector v = new Vector();
		Box[] boxes = getChildren();
		for(int n = 0; n < boxes.length; n++) {
			Box box = boxes[n];
			if(box instanceof TrackBox) {
				TrackBox trackBox = (TrackBox)box;
				SampleTableBox stbl = null;
				// find sample table box: trak -> mdia -> minf -> stbl
				Box[] trackChildren = trackBox.getChildren();
				for(int n1 = 0; n1 < trackChildren.length; n1++) {
					Box trackChildBox = trackChildren[n1];
					if(trackChildBox instanceof MediaBox) {
						MediaBox mediaBox = (MediaBox)trackChildBox;
						Box[] mediaChildren = mediaBox.getChildren();
						for(int n2 = 0; n2 < mediaChildren.length; n2++) {
							Box mediaChildBox = mediaChildren[n2];
							if(mediaChildBox instanceof MediaInformationBox) {
								MediaInformationBox mediaInfoBox = (MediaInformationBox)mediaChildBox;
								Box[] mediaInfoChildren = mediaInfoBox.getChildren();
								for(int n3 = 0; n3 < mediaInfoChildren.length; n3++) {
									Box mediaInfoChildBox = mediaInfoChildren[n3];
									if(mediaInfoChildBox instanceof SampleTableBox)	{
										// If one minf holds several sample table boxes, the last
										// one wins; the other lookups do the same.
										stbl = (SampleTableBox)mediaInfoChildBox;
									}
								}
							}
						}
					}
				}
				long[] offsets = stbl.getChunkOffsetBox().getOffsets();
				for(int i = 0; i < offsets.length; i++)
				{
					long offset = offsets[i];
					v.addElement(new Long(offset));
				}

			}
		}
		
		// convert Vector to long[]
		Vector v1 = ArrayUtils.sort(v);
		// Unboxes the Long elements back into a primitive array.
		long[] result = new long[v1.size()];
		for(int i = 0; i < result.length; i++)
		{
			result[i] = ((Long)v1.elementAt(i)).longValue();
		}
		
		return result;
	}
	
	/**
	 * For a chunkOffset, get the trackId
	 */	
	public final long getTrackIdForOffset(long chunkOffset) {
		Box[] boxes = getChildren();
		for(int n = 0; n < boxes.length; n++) {
			Box box = boxes[n];
			if(box instanceof TrackBox) {
				TrackBox trackBox = (TrackBox)box;
				SampleTableBox stbl = null;
				// find sample table box: trak -> mdia -> minf -> stbl
				Box[] trackChildren = trackBox.getChildren();
				for(int n1 = 0; n1 < trackChildren.length; n1++) {
					Box trackChildBox = trackChildren[n1];
					if(trackChildBox instanceof MediaBox) {
						MediaBox mediaBox = (MediaBox)trackChildBox;
						Box[] mediaChildren = mediaBox.getChildren();
						for(int n2 = 0; n2 < mediaChildren.length; n2++) {
							Box mediaChildBox = mediaChildren[n2];
							if(mediaChildBox instanceof MediaInformationBox) {
								MediaInformationBox mediaInfoBox = (MediaInformationBox)mediaChildBox;
								Box[] mediaInfoChildren = mediaInfoBox.getChildren();
								for(int n3 = 0; n3 < mediaInfoChildren.length; n3++) {
									Box mediaInfoChildBox = mediaInfoChildren[n3];
									if(mediaInfoChildBox instanceof SampleTableBox)	{
										stbl = (SampleTableBox)mediaInfoChildBox;
									}
								}
							}
						}
					}
				}
				// Returns the first track, in child order, whose table contains chunkOffset
				// exactly. An offset absent from every track ends in the RuntimeException below.
				if(ArrayUtils.indexOf(stbl.getChunkOffsetBox().getOffsets(), chunkOffset) >= 0)
				{
					return trackBox.getTrackInfo().trackId;
				}
			}
		}
		throw new RuntimeException("wrong chunkOffset, the chunk's offset is in no chunk offset box of no track box");
	}
	
	/**
	 * For a chunkOffset, get the array of sample's size
	 */	
	public final long[] getChunkSampleSizes(long chunkOffset) {
		Box[] boxes = getChildren();
		for(int n = 0; n < boxes.length; n++) {
			Box box = boxes[n];
			if(box instanceof TrackBox) {
				TrackBox trackBox = (TrackBox)box;
				SampleTableBox stbl = null;
				// find sample table box: trak -> mdia -> minf -> stbl
				Box[] trackChildren = trackBox.getChildren();
				for(int n1 = 0; n1 < trackChildren.length; n1++) {
					Box trackChildBox = trackChildren[n1];
					if(trackChildBox instanceof MediaBox) {
						MediaBox mediaBox = (MediaBox)trackChildBox;
						Box[] mediaChildren = mediaBox.getChildren();
						for(int n2 = 0; n2 < mediaChildren.length; n2++) {
							Box mediaChildBox = mediaChildren[n2];
							if(mediaChildBox instanceof MediaInformationBox) {
								MediaInformationBox mediaInfoBox = (MediaInformationBox)mediaChildBox;
								Box[] mediaInfoChildren = mediaInfoBox.getChildren();
								for(int n3 = 0; n3 < mediaInfoChildren.length; n3++) {
									Box mediaInfoChildBox = mediaInfoChildren[n3];
									if(mediaInfoChildBox instanceof SampleTableBox)	{
										stbl = (SampleTableBox)mediaInfoChildBox;
									}
								}
							}
						}
					}
				}
				// Zero-based position of the chunk in this track's offset table, or negative when
				// the track lacks it.
				int chunkIndex = ArrayUtils.indexOf(stbl.getChunkOffsetBox().getOffsets(), chunkOffset);
				if(chunkIndex >= 0)
				{
					// One entry per chunk of this track, holding that chunk's sample count.
					long res[] = new long[stbl.getChunkOffsetBox().getOffsets().length];
					SampleSizeBox stsz = stbl.getSampleSizeBox();
					// refactor the sample to chunk box into an array
					SampleToChunkBox stsc = stbl.getSampleToChunkBox();
					long[] firstChunk;
					long[] samplesPerChunk;
					firstChunk = stsc.firstChunks;
					samplesPerChunk = stsc.samplesPerChunk;
					int j = 0;
					// Expands the run-length sample-to-chunk table, whose first-chunk numbers
					// count from 1. With firstChunks {1,3}, samplesPerChunk {2,5} and four chunks,
					// j moves to 1 when i+1 reaches 3, giving res {2,2,5,5}.
					for(int i = 0; i < res.length; i++) {
						if(firstChunk.length > 1 && j < firstChunk.length && j + 1 < firstChunk.length && i + 1 == firstChunk[j + 1]) {
							j++;
						}
						// A negative count, or running past the count table, is rejected.
						if(j >= samplesPerChunk.length || samplesPerChunk[j] < 0) {
							throw new RuntimeException("wrong sample to chunk box");
						}
						res[i] = samplesPerChunk[j];
					}
				    // count the start of this chunk
				    int acc = 0;
					// acc becomes the index of this chunk's first sample: with res {2,2,5,5} and
					// chunkIndex 2 it is 4. The check before each add keeps acc within
					// Integer.MAX_VALUE.
					for(int i = 0; i < chunkIndex; i++) {
						if(res[i] > Integer.MAX_VALUE - acc) {
							throw new RuntimeException("wrong sample to chunk box");
						}
						acc += res[i]; 
					}
					
					// The same bound applies to the chunk's last sample index.
					if(res[chunkIndex] > Integer.MAX_VALUE - acc) {
						throw new RuntimeException("wrong sample to chunk box");
					}
					// A positive sampleSize gives every sample that size. Otherwise the per-sample
					// entrySizes table must reach past this chunk's last sample.
					if(stsz.sampleSize <= 0 && (stsz.entrySizes == null || acc + res[chunkIndex] > stsz.entrySizes.length)) {
						throw new RuntimeException("wrong sample size box");
					}
					long[] samples = new long[(int)res[chunkIndex]];
					for(int i = 0; i < res[chunkIndex]; i++) {
						// With acc 4 and five samples, entries 4 to 8 of entrySizes are read.
						int samplePos = acc + i;
						long sampleSize = 0;
						if(stsz.sampleSize > 0) {
							sampleSize = stsz.sampleSize;
						}
						else {
							sampleSize = stsz.entrySizes[samplePos];
						}
						samples[i] = sampleSize;
					}
				    
				    return samples;
				}
			}
		}
		throw new RuntimeException("wrong chunkOffset");
	}

	/**
	 * For a chunkOffset, get the array of sample's offset
	 */	
	public final long[] getSampleOffsets(long chunkOffset) {
		long[] sampleSizes = getChunkSampleSizes(chunkOffset);
		// Offsets are relative to the chunk start, each the sum of the sizes before it: sizes
		// {10,20,30} give {0,10,30}. An empty chunk gives an empty array.
		long[] sampleOffsets = new long[sampleSizes.length];
		for(int i = 1; i < sampleSizes.length; i++) {
			sampleOffsets[i] = sampleOffsets[i - 1] + sampleSizes[i - 1];
		}		
		return sampleOffsets;
	}

	public final String toString() {
		// Joins the children's own toString output with semicolons inside MovieBox[...].
		StringBuffer stringBuf = new StringBuffer();
		stringBuf.append("MovieBox[");
		Box[] children = getChildren();
		for(int i = 0; i < children.length; i++) {
			if(i > 0) {
				stringBuf.append(";");
			}
			stringBuf.append(children[i].toString());
		}
		stringBuf.append("]");
		return stringBuf.toString();
	}

}
