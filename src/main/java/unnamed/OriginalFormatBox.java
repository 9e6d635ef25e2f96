/*
 * Parses the frma box's fixed four-byte payload, the original format code, into dataFormat.
 */
package unnamed;

import java.io.IOException;

/**
 * Original Format Box (frma): holds the four-character code of the original
 * sample format.
 */
public final class OriginalFormatBox extends Box {

	private byte[] dataFormat = new byte[4];

	public OriginalFormatBox() {
		super(BoxType.fromName("frma"));
	}
	public final String getDisplayName() {
		return "Original Format Box";
	}

	protected final long getDataSize() {
		return 4;
	}

	/**
	 * Reads exactly four bytes whatever size says, matching getDataSize; toString does not print
	 * them.
	 */
	public final void read(DataReader reader, long size, ParseContext parseContext) throws IOException {
		dataFormat[0] = (byte)reader.readByte();
		dataFormat[1] = (byte)reader.readByte();
		dataFormat[2] = (byte)reader.readByte();
		dataFormat[3] = (byte)reader.readByte();
	}
	
	public final String toString() {
		return "OriginalFormatBox[dataFormat=?]";
	}

}
