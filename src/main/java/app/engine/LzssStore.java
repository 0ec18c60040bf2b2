/*
 * Holds three groups of helpers on one shared instance: an LZSS decoder that expands a byte array
 * through a 4096-byte sliding window kept in static fields, press tracking for 128 key slots, and
 * loaders for resources and a single RecordStore record. Key state enters through setFlag.
 * updateAllSlots feeds it into updateSlot, which turns it into press counts and tap levels, and
 * the is… predicates read those back. clearFlagged then drops slots marked released. The record
 * methods need openStore first; while no store is open they return at once.
 */
package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LzssStore {
	static final int WINDOW_SIZE = 0x1000; // 4096d 

	static final int SLOT_COUNT = 128;

	/**
	 * Slot indexes: each value is a key value plus OFFSET_BIAS, so setFlag(48, PRESSED) marks slot
	 * 112, which is KEY_NUM0.
	 */
	public static final int KEY_GAME_A = 73;

	public static final int KEY_GAME_B = 74;

	public static final int KEY_GAME_C = 75;

	public static final int KEY_GAME_D = 76;

	public static final int KEY_DOWN = 70;

	public static final int KEY_FIRE = 72;

	public static final int KEY_LEFT = 66;

	public static final int KEY_NUM0 = 112;

	public static final int KEY_NUM1 = 113;

	public static final int KEY_NUM2 = 114;

	public static final int KEY_NUM3 = 115;

	public static final int KEY_NUM4 = 116;

	public static final int KEY_NUM5 = 117;

	public static final int KEY_NUM6 = 118;

	public static final int KEY_NUM7 = 119;

	public static final int KEY_NUM8 = 120;

	public static final int KEY_NUM9 = 121;

	public static final int KEY_POUND = 99;

	public static final int KEY_STAR = 106;

	/**
	 * Bits passed to setFlag: PRESSED equals FLAG_A, the bit isKeyDown tests, and RELEASED equals
	 * FLAG_B, the bit clearFlagged tests.
	 */
	public static final byte PRESSED = 1;

	public static final byte RELEASED = 2;

	public static final int KEY_RIGHT = 69;

	public static final int FLAG_A = 1;

	public static final int FLAG_B = 2;

	public static final int KEY_UP = 65;

	/**
	 * A stored length nibble of 0 to 15 becomes 2 to 17, and the copy loop runs one step past it,
	 * so one match yields 3 to 18 bytes.
	 */
	static final int MIN_MATCH = 2; // Added to the encoded match length 

	/**
	 * Added to the slot id in setFlag before the range check against SLOT_COUNT.
	 */
	public static final int OFFSET_BIAS = 64;

	static final int HIGH_NIBBLE_MASK = 0xf0;

	static final int NIBBLE_SHIFT = 4;

	static final int LOW_NIBBLE_MASK = 0xf;

	static final int WINDOW_LIMIT = 4096;

	/**
	 * Decoder state is static, so every instance shares it and only one decompress may run at a
	 * time; each call resets all three.
	 */
	static int windowPos = 0;

	static int bitBuffer;

	static byte[] window = new byte[4113];
	
	static final int MAX_MATCH = 18;
	
	/**
	 * Maps a slot's level to the mask set when a new press begins: level 0 gives 1, and levels 1
	 * to 3 give 2, so quick repeated presses stay at 2.
	 */
	public byte[] nextLevel = { 1, 2, 2, 2 };

	public static Command okCommand;

	public static Command cancelCommand;

	public static Command menuCommand;

	public static boolean initialized = false;

	public int recordId;

	public static LzssStore instance = new LzssStore();

	RecordStore store = null;

	/**
	 * Per-slot state for indexes 0 to 127: slotMask is the tap level of the current press,
	 * slotLevel the last level reached, slotCount the consecutive pressed updates, slotFlags the
	 * bits from setFlag, and slotTimes the timestamp of the first released update, or 0 while
	 * pressed.
	 */
	public byte slotMask[] = new byte[SLOT_COUNT];

	public byte slotLevel[] = new byte[SLOT_COUNT];
	
	public byte slotCount[] = new byte[SLOT_COUNT];

	public byte slotFlags[] = new byte[SLOT_COUNT];

	public long slotTimes[] = new long[SLOT_COUNT];

	/**
	 * Only clears the shared initialized flag; resetSlots is what sets it.
	 */
	public LzssStore() {
		initialized = false;
	}

	// Decodes LZSS data and returns the number of bytes written to outputBytes.
	public int decompress(byte[] inputBytes, int sourceOffset,
			byte[] outputBytes) {
		byte value = 0;
		// sourceOffset is the end index of the input: reading starts at index 0 and stops once
		// offset reaches it, even when a match pair is cut off after its first byte. outputBytes
		// must hold the whole result, since writes are not length-checked.
		int offset = 0;
		int n;
		int length = 0;
		bitBuffer = 0;
		// The window starts as all 0xff and writing begins at 4078, so a match pointing at
		// unwritten positions yields 0xff bytes.
		for (n = (WINDOW_SIZE - 1); n >= 0; n--) {
			window[n] = (byte) 0xff;
		}
		windowPos = WINDOW_LIMIT - MAX_MATCH;
		while (true) {
			// A flag byte is stored with 0xff00 above it. Each step shifts one flag out, and after
			// eight shifts bit 8 reads 0, which triggers loading the next flag byte. On the first
			// pass bitBuffer is 0, so a flag byte is read at once.
			bitBuffer >>= 1;
			if ((bitBuffer & 0x100) == 0) {
				if (offset == sourceOffset) {
					break;
				}
				value = inputBytes[offset];
				offset++;
				bitBuffer = unsignedByte(value) | 0xff00;
			}
			// Flag bit 1 means one literal byte, copied to the output and into the window.
			if ((bitBuffer & 0x01) == 1) {
				if (offset == sourceOffset) {
					break;
				}
				value = inputBytes[offset];
				offset++;
				outputBytes[length] = (byte) (value & 255);
				length++;
				window[windowPos++] = (byte) (value & 255);
				windowPos = windowPos & 0xfff;
			} else {
				if (offset == sourceOffset) {
					break;
				}
				value = inputBytes[offset];
				if (++offset == sourceOffset) {
					break;
				}
				byte hi = inputBytes[offset];
				offset++;
				// A match is two bytes: the first supplies the low 8 bits of a 12-bit window
				// position and the second's high nibble the top 4. For example, bytes 0x10 and
				// 0x35 give position 0x310 and bound 7, so 8 bytes are copied.
				int matchStart = (unsignedByte(value) | ((hi & HIGH_NIBBLE_MASK) << NIBBLE_SHIFT));
				int length1 = (hi & LOW_NIBBLE_MASK) + MIN_MATCH;
				// Copied bytes go back into the window as they are produced, so a match that
				// reaches the write position repeats bytes it has just written.
				for (int i = 0; i <= length1; i++) {
					value = window[(matchStart + i) & (WINDOW_SIZE - 1)];
					outputBytes[length] = (byte) (value & 255);
					length++;
					window[windowPos++] = (byte) (value & 0xff);
					windowPos = windowPos & (WINDOW_SIZE - 1);
				}
			}
		}
		return length;
	}

	/**
	 * Returns Integer.MAX_VALUE minus value: 0 gives 2147483647, and any negative value wraps to a
	 * negative result.
	 */
	public int complement(int value) {
		return Integer.MAX_VALUE - value;
	}

	/**
	 * Maps a signed short to 0..65535: -1 gives 65535, and 5 stays 5.
	 */
	public int unsignedShort(short value) {
		return (65536 + value) & 65535;
	}

	/**
	 * Maps a signed byte to 0..255: -1 gives 255, and -128 gives 128.
	 */
	public int unsignedByte(byte value) {
		return ((256 + value) & 255);
	}

	/**
	 * Called once per update with the key's state. The first pressed update after a release raises
	 * the level through nextLevel and restarts the count; the count then rises by one per update,
	 * and from the 33rd the flags are cleared. While released, the count is 0. The first released
	 * update stores timestamp; later ones clear the mask, and once more than 150 has passed the
	 * level returns to 0 and FLAG_B is set. Returns the press count.
	 */
	public int updateSlot(long timestamp, int slotId, boolean pressed) {
		if (pressed) {
			if (slotTimes[slotId] != 0) {
				slotMask[slotId] = nextLevel[slotLevel[slotId]];
				slotLevel[slotId] = slotMask[slotId];
				slotCount[slotId] = 0;
			}
			slotCount[slotId]++;
			slotTimes[slotId] = 0;
			if (slotCount[slotId] > 32)
				slotFlags[slotId] = 0;
		} else {
			slotCount[slotId] = 0;
			if (slotTimes[slotId] == 0)
				slotTimes[slotId] = timestamp;
			else {
				slotMask[slotId] = 0;
				if ((timestamp - slotTimes[slotId]) > 150) {
					slotFlags[slotId] |= FLAG_B;
					slotLevel[slotId] = 0;
				}
			}
		}
		return slotCount[slotId];
	}

	/**
	 * Clears all slots from 127 down to 0, then builds OK and EXIT commands with empty labels and
	 * priorities 1 and 2; initialized turns true only at the end.
	 */
	public void resetSlots() {
		initialized = false;
		for (int n = SLOT_COUNT; n-- != 0;) {
			slotMask[n] = 0;
			slotTimes[n] = 0;
			slotLevel[n] = 0;
			slotCount[n] = 0;
			slotFlags[n] = 0;
		}
		okCommand = new Command("", Command.OK, FLAG_A);
		cancelCommand = new Command("", Command.EXIT, FLAG_B);
		initialized = true;
	}

	public void clearInitialized() {
		initialized = false;
	}

	/**
	 * True only on the first pressed update of a press, where the count is 1.
	 */
	public boolean isPressedOnce(int slotId) {
		return slotCount[slotId] == FLAG_A;
	}

	/**
	 * Mask 1 is set by a press that starts at level 0.
	 */
	public boolean isTapOnce(int slotId) {
		return (slotMask[slotId] & LOW_NIBBLE_MASK) == FLAG_A;
	}

	/**
	 * True for mask 2, the level of a press begun before the last release exceeded 150.
	 */
	public boolean isHeldLong(int slotId) {
		return (slotMask[slotId] & LOW_NIBBLE_MASK) > FLAG_A;
	}

	/**
	 * First pressed update of a press at level 2.
	 */
	public boolean isDoubleTap(int slotId) {
		return slotCount[slotId] == 1
				&& (slotMask[slotId] & LOW_NIBBLE_MASK) == FLAG_B;
	}

	public boolean isSingleTap(int slotId) {
		return slotCount[slotId] == 1
				&& (slotMask[slotId] & LOW_NIBBLE_MASK) == FLAG_A;
	}

	/**
	 * True at counts 1, 6, 9, 12 and so on; 3 fails the > 3 test.
	 */
	public boolean isRepeatTriple(int slotId) {
		return slotCount[slotId] == 1
				|| (slotCount[slotId] > 3 && slotCount[slotId] % 3 == 0);
	}

	/**
	 * True at count 1 and at multiples of interval above interval: with 4, at 1, 8, 12, 16.
	 * interval must not be 0, or a positive count reaches a modulo by zero.
	 */
	public boolean isRepeatEvery(int slotId, int interval) {
		return slotCount[slotId] == 1
				|| (slotCount[slotId] > interval && slotCount[slotId]
						% interval == 0);
	}

	public boolean hasCount(int slotId) {
		return (slotMask[slotId] & LOW_NIBBLE_MASK) != 0;
	}

	public boolean isFlagged(int slotId) {
		return (slotMask[slotId] & 0x4000) != 0;
	}

	/**
	 * Scans all 128 slots and stops at the first match.
	 */
	public boolean anyRepeatEvery(int interval) {
		for (int n = SLOT_COUNT - 1; n >= 0; n--)
			if (isRepeatEvery(n, interval))
				return true;
		return false;
	}

	/**
	 * True at count 1 and at every even count: 2, 4, 6 and so on.
	 */
	public boolean isEvenRepeat(int slotId) {
		return slotCount[slotId] == 1
				|| (slotCount[slotId] > 1 && (slotCount[slotId] & 1) == 0);
	}

	/**
	 * Does nothing while a store is open. When the next record id is 1, buffer becomes the first
	 * record. Exceptions are swallowed, so a failed open leaves store null, and the record calls
	 * then do nothing.
	 */
	public void openStore(String name, byte[] buffer, int length) {
		if (store != null) return;
		try {
			store = null;
			store = RecordStore.openRecordStore(name, true);
			if(store == null) return;
			recordId = store.getNextRecordID() - 1;
			if (recordId <= 0) {
				writeRecord(buffer, length);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * If closing throws, store stays set, so openStore still treats it as open.
	 */
	public void closeStore() {
		if (store == null)
			return;
		try {
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Feeds each listed slot's isKeyDown into updateSlot with one shared timestamp, including
	 * slots 1 and 2; unlisted slots are not advanced here.
	 */
	public void updateAllSlots(long now) {
		updateSlot(now, KEY_NUM0, isKeyDown(KEY_NUM0));
		updateSlot(now, KEY_NUM1, isKeyDown(KEY_NUM1));
		updateSlot(now, KEY_NUM2, isKeyDown(KEY_NUM2));
		updateSlot(now, KEY_NUM3, isKeyDown(KEY_NUM3));
		updateSlot(now, KEY_NUM4, isKeyDown(KEY_NUM4));
		updateSlot(now, KEY_NUM5, isKeyDown(KEY_NUM5));
		updateSlot(now, KEY_NUM6, isKeyDown(KEY_NUM6));
		updateSlot(now, KEY_NUM7, isKeyDown(KEY_NUM7));
		updateSlot(now, KEY_NUM8, isKeyDown(KEY_NUM8));
		updateSlot(now, KEY_NUM9, isKeyDown(KEY_NUM9));
		updateSlot(now, KEY_POUND, isKeyDown(KEY_POUND));
		updateSlot(now, KEY_STAR, isKeyDown(KEY_STAR));
		updateSlot(now, KEY_UP, isKeyDown(KEY_UP));
		updateSlot(now, KEY_DOWN, isKeyDown(KEY_DOWN));
		updateSlot(now, KEY_LEFT, isKeyDown(KEY_LEFT));
		updateSlot(now, KEY_RIGHT, isKeyDown(KEY_RIGHT));
		updateSlot(now, KEY_FIRE, isKeyDown(KEY_FIRE));
		updateSlot(now, FLAG_A, isKeyDown(FLAG_A));
		updateSlot(now, FLAG_B, isKeyDown(FLAG_B));
	}

	public boolean isKeyDown(int slotId) {
		return (slotFlags[slotId] & FLAG_A) != 0;
	}

	/**
	 * Ids from -64 to 63 land in 0..127; others are ignored. Flags are ORed in, so a slot can hold
	 * PRESSED and RELEASED together.
	 */
	public void setFlag(int slotId, byte flags) {
		slotId += OFFSET_BIAS;
		if (slotId >= SLOT_COUNT || slotId < 0)
			return;
		slotFlags[slotId] |= flags;
	}

	/**
	 * Zeroes every flag of any slot carrying FLAG_B; until then, a slot marked both pressed and
	 * released still reads as down.
	 */
	public void clearFlagged() {
		for (int n = SLOT_COUNT - 1; n >= 0; n--)
			if ((slotFlags[n] & FLAG_B) != 0)
				slotFlags[n] = 0;
	}

	/**
	 * Reads the whole resource in 256-byte chunks. A missing resource makes getResourceAsStream
	 * return null; that error and any read error are caught, and null is returned.
	 */
	public static byte[] readResource(String name) {
		byte[] data = null;
		try {
			InputStream is = instance.getClass().getResourceAsStream(name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];

			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			data = baos.toByteArray();
			baos.close();
			is.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * When readResource returns null, data.length throws, which is caught, so the result is null.
	 */
	public Image loadImage(String resourceName) {
		Image image = null;
		try {
			byte[] data = readResource(resourceName);
			image = Image.createImage(data, 0, data.length);
			data = null;
		} catch (Exception e) {
			return null;
		}
		return image;
	}

	/**
	 * Reads the record whose id is the next id minus 1, copying at most length bytes into buffer.
	 */
	public void readRecord(byte[] buffer, int length) {
		if(store == null) return;
		try {
			recordId = store.getNextRecordID() - 1;

			byte[] data = store.getRecord(recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			dis.read(buffer, 0, length);
			bais.close();
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites the record whose id is the next id minus 1 when that id is positive; otherwise
	 * adds a record and keeps its new id. Exceptions are swallowed.
	 */
	public void writeRecord(byte[] buffer, int length) {
		if (store == null)
			return;
		try {
			recordId = store.getNextRecordID() - 1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(buffer, 0, length);
			byte[] data = baos.toByteArray();

			if (recordId > 0)
				store.setRecord(recordId, data, 0, data.length);
			else
				recordId = store.addRecord(data, 0, data.length);
			baos.close();
			dos.close();
		} catch (Exception e) {
		}
	}
}
