/*
 * Looks up strings in a table resource whose header holds 16-bit little-endian offsets from byte
 * 2; entry i runs from offset i up to offset i+1. Each entry's bytes are decoded as modified UTF-8
 * by prefixing their length big-endian, the form DataInputStream.readUTF expects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable {
	private byte[] data; // Table data
	
	public StringTable(String resourceName, int fileSize) {
		this.data = ResourceReader.readResource(resourceName, fileSize);
	}
	
	public final String getString(int indexInTable) {
		int pos = 2 + (indexInTable * 2);
		int start = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
		int end = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
		String string = null;
		try {
			int length = end - start;
			byte[] buffer = new byte[length + 2];
			// Add length prefix
			buffer[0] = (byte) ((length >> 8) & 0xFF);
			buffer[1] = (byte) (length & 0xFF);
			// Copy UTF data
			System.arraycopy(data, start, buffer, 2, length);

			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, 0, buffer.length);
			DataInputStream dis = new DataInputStream(bis);
			string = dis.readUTF();
			bis.close();
			dis.close();
		} catch (Exception e) { System.out.println(e); }
		
		// Null when reading or decoding failed.
		return string;
	}
}
