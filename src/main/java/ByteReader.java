/**
 * Reads little-endian integers and strings from a byte array at absolute offsets the caller
 * supplies, with no cursor of its own; multi-byte values take the lowest address as the least
 * significant byte.
 */
public final class ByteReader {
	public byte[] data;
	
	public ByteReader(byte[] data) { this.data = data; }
	
	public final byte readByte(int offset) { return data[offset]; }
	
	public final short readShort(int offset) {
		// Bytes 0x34, 0x12 at offset and offset+1 give 0x1234.
		return (short)(((data[offset] & 0xFF) << 0) | ((data[++offset] & 0xFF) << 8));
	}
	
	public final int readInt(int offset) {
		return ((data[offset] & 0xFF) << 0) |
		((data[++offset] & 0xFF) << 8) |
		((data[++offset] & 0xFF) << 16) |
		((data[++offset] & 0xFF) << 24);
	}
	
	public final long readLong(int offset) {
		// Masking stops a negative low word from sign-filling the upper 32 bits before the OR.
		long lo = readInt(offset) & 0xFFFFFFFFL; // Lower 32 bits
		long hi = readInt(offset + 4) & 0xFFFFFFFFL; // Upper 32 bits
		return (hi << 32) | lo;
	}
	
	public final String readString(int offset, int length) {
		String string = null;
		// Decodes with the platform default charset.
		try { string = new String(data, offset, length); } catch (IndexOutOfBoundsException ex) { ex.printStackTrace(); }
		return string.trim();
	}
}
