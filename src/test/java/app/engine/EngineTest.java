/*
 * Checks LzssStore's decompression and key slots, TickTimer's timeouts and pending ticks, and
 * SoundEngine.create's type handling on plain objects, with no MIDlet running. Key slots and the
 * timer are given explicit millisecond times, so each expected value follows from the times passed
 * in, not from the clock.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Engine rules the game rests on, without the host: LZSS, key slots, timer and sound types. */
public class EngineTest {

    /** Literals, then a match reference into the window that overlaps its own output. */
    @Test
    public void decompressCopiesMatchReferences() {
        byte[] in = {0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF2};
        byte[] out = new byte[16];
        // The three literals plus the five bytes the reference yields make the 8 checked below;
        // the copied part repeats "abc" because the reference reads bytes it has just written.
        assertEquals(8, LzssStore.instance.decompress(in, in.length, out));
        assertEquals("abcabcab", new String(out, 0, 8));
        // A length of 5 cuts the input before the reference's second byte, so only the three
        // literals come out.
        assertEquals("stops cleanly inside a reference", 3, LzssStore.instance.decompress(in, 5, out));
        byte[] fresh = {0x00, 0x00, 0x00};
        assertEquals("the window starts filled with 0xff", 3, LzssStore.instance.decompress(fresh, 3, out));
        assertEquals((byte) 0xff, out[2]);
    }

    /** Slots: a tap after a long release, a double tap within 150 ms, holding, and repeats. */
    @Test
    public void keySlotsTellTapsHoldsAndRepeats() {
        LzssStore keys = new LzssStore();
        int fire = LzssStore.KEY_FIRE;
        keys.updateSlot(1000, fire, false);
        keys.updateSlot(1200, fire, false);
        // The key was released at 1000 and 1200, so the press at 1266 has no recent press before
        // it and counts as a single tap.
        keys.updateSlot(1266, fire, true);
        assertTrue(keys.isSingleTap(fire));
        assertFalse(keys.isDoubleTap(fire));
        keys.updateSlot(1332, fire, false);
        // This press comes 1398 - 1266 = 132 ms after the last one, under the 150 ms limit.
        keys.updateSlot(1398, fire, true);
        assertTrue("second press within 150 ms", keys.isDoubleTap(fire));
        assertFalse(keys.isSingleTap(fire));
        // Each update 66 ms apart while held raises the hold count to count: every fourth repeat
        // is reported only at 8 and 12, even repeats at even counts, and triple repeats at 6, 9
        // and 12.
        for (int count = 2; count <= 12; count++) {
            keys.updateSlot(1398 + count * 66, fire, true);
            assertEquals(count == 8 || count == 12, keys.isRepeatEvery(fire, 4));
            assertEquals(count % 2 == 0, keys.isEvenRepeat(fire));
            assertEquals(count == 6 || count == 9 || count == 12, keys.isRepeatTriple(fire));
            assertTrue("held", keys.hasCount(fire));
        }
        keys.updateSlot(2000, fire, false);
        keys.updateSlot(2200, fire, false);
        // Code 8 plus the slot offset of 64 lands on the fire slot, so the updates below see it
        // held without any updateSlot call.
        keys.setFlag(8, LzssStore.PRESSED);
        for (int frame = 0; frame < 33; frame++) {
            keys.updateAllSlots(3000 + frame * 66);
        }
        assertTrue(keys.hasCount(fire));
        keys.updateAllSlots(6000);
        assertEquals("a hold past 32 frames lets go", 0, keys.slotCount[fire]);
        // With the offset of 64, -100 gives -36 and 70 gives 134, both outside 0..127, so neither
        // write may reach slotFlags.
        keys.setFlag(-100, LzssStore.PRESSED);
        keys.setFlag(70, LzssStore.PRESSED);
        assertEquals("codes outside 0..127 after the offset are ignored", 0, keys.slotFlags[127]);
    }

    /** Timeouts: active until one poll after the time has passed; zero never runs. */
    @Test
    public void tickTimerTimeouts() {
        TickTimer timer = new TickTimer();
        timer.nowMs = 1000;
        timer.start(100);
        assertTrue(timer.isActive());
        // 1150 is past the 1100 deadline, yet the first poll still reports active; only the poll
        // after it turns false.
        timer.nowMs = 1150;
        assertTrue(timer.isActive());
        assertFalse(timer.isActive());
        assertFalse(timer.isActive());
        timer.start(0);
        assertFalse(timer.isActive());
        timer.setIntervalMs(1000);
        timer.tick();
        assertTrue(timer.consumeTick());
        assertFalse("one pending tick, consumed once", timer.consumeTick());
    }

    /** Only no sound and MIDI are built; the first engine made is the one every call returns. */
    @Test
    public void soundEngineTypes() throws Exception {
        int[] unsupported = {SoundEngine.TYPE_TONE, SoundEngine.TYPE_SAMPLE, SoundEngine.TYPE_CLIP,
            SoundEngine.TYPE_STREAM, SoundEngine.TYPE_LOOP};
        for (int type : unsupported) {
            try {
                SoundEngine.create(type);
                fail("type " + type);
            } catch (Exception e) {
                assertEquals("type " + type + " not supported", e.getMessage());
            }
        }
        SoundEngine none = SoundEngine.create(SoundEngine.TYPE_NONE);
        assertTrue(none instanceof NullSoundEngine);
        // The MIDI request returns the engine made first instead of building a new one.
        assertSame(none, SoundEngine.create(SoundEngine.TYPE_MIDI));
        none.toggle();
        assertFalse(none.isEnabled());
    }
}
