/*
 * Checks the save record's round trip: a fresh launch writes a 569-byte record with default
 * settings, and values changed in the game are saved by destroyApp and read back by a second
 * launch sharing the same stores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.RecordStoreManager;

/** The save record: what one run writes, the next run reads. */
public class SaveTest
{
	@Test
	public void firstRunWritesDefaultsAndTheNextRunReadsTheSavedRecord() throws Exception
	{
		Emu first = Emu.launch(Emu.JAD).begin();
		RecordStoreManager stores = Emu.stores();
		DataInputStream in = record(stores);
		assertEquals("vibration on", 1, in.readInt());
		// The second int is read only to move past it; its value is not checked.
		in.readInt();
		assertEquals("sound level 5", 5, in.readInt());

		first.set("coins", 4321);
		first.set("registration", (byte) 1);
		System.arraycopy("ABCD".getBytes(), 0, (byte[]) first.get("savedName"), 0, 4);
		first.ints("unlocks")[5] = 1;
		((int[][][]) first.get("history"))[4][4][2] = 17;
		Emu.call(first.midlet, "destroyApp", true);
		assertTrue(first.destroyed);
		in = record(stores);
		// Skipping the three 4-byte ints read above puts the coin count at byte offset 12.
		in.skipBytes(12);
		assertEquals(4321, in.readInt());

		// Passing the first run's stores makes this launch load what destroyApp saved.
		Emu next = Emu.launch(Emu.JAD, stores).begin();
		assertEquals(4321, next.get("coins"));
		assertEquals((byte) 1, next.get("registration"));
		assertEquals("ABCD", new String((byte[]) next.get("savedName")).trim());
		assertEquals(1, next.ints("unlocks")[5]);
		assertEquals(17, ((int[][][]) next.get("history"))[4][4][2]);
	}

	/** Record 1 of the save store, which is 569 bytes long. */
	private static DataInputStream record(RecordStoreManager stores) throws Exception
	{
		// Opened with create set to false, so the store must already exist.
		byte[] data = stores.openRecordStore("savedata", false).getRecord(1);
		assertEquals(569, data.length);
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
