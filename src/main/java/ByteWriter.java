/*
 * Accumulates little-endian values and raw or zero-padded bytes in an in-memory buffer, which
 * callers read with toByteArray and clear with reset; each write appends, except writeInt16, which
 * first discards everything already buffered so the result holds only its two bytes.
 */
import java.io.ByteArrayOutputStream;

public final class ByteWriter {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public final void reset() { buffer.reset(); }
	public final byte[] toByteArray() { return buffer.toByteArray(); }
	
	public final void writeInt16(int value) {
		buffer.reset();
		// Value 0x1234 writes 0x34 then 0x12; bits above 16 are dropped.
		buffer.write((byte) ((value >>> 0) & 0xFF));
		buffer.write((byte) ((value >>> 8) & 0xFF));
	}
	
	public final void writeByte(byte value) { buffer.write(value); }
	/**
	 * Unlike writeInt16 this appends, keeping earlier bytes.
	 */
	public final void writeShort(short value) {
		buffer.write((byte) ((value >>> 0) & 0xFF));
		buffer.write((byte) ((value >>> 8) & 0xFF));
	}
	
	/**
	 * Eight bytes, lowest first, the layout ByteReader.readLong reads back.
	 */
	public final void writeLong(long value) {
		buffer.write((byte) ((value >>> 0) & 0xFF));
		buffer.write((byte) ((value >>> 8) & 0xFF));
		buffer.write((byte) ((value >>> 16) & 0xFF));
		buffer.write((byte) ((value >>> 24) & 0xFF));
		buffer.write((byte) ((value >>> 32) & 0xFF));
		buffer.write((byte) ((value >>> 40) & 0xFF));
		buffer.write((byte) ((value >>> 48) & 0xFF));
		buffer.write((byte) ((value >>> 56) & 0xFF));
	}
	
	// write a fixed-size string (pad with null bytes if needed)
	public final void writeFixedString(String s, int length) {
		// Padding counts encoded bytes, not characters, in the platform default charset; longer
		// strings are cut at length bytes.
		byte[] bytes = s.getBytes();
		for(int i=0;i<length;i++) {
			if(i < bytes.length) buffer.write(bytes[i]);
			else buffer.write(0);
		}
	}
	
	// write a raw byte array
	public final void writeBytes(byte[] data) { buffer.write(data, 0, data.length); }
	
	public final void writeBytesRange(byte[] data, int offset, int length) {
		buffer.write(data, offset, length);
	}
}
