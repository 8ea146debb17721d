/*
 * Saves a game in the first slot, corrupts its stored record on disk between two runs of the
 * MIDlet, and checks that the slot screen then reports no games while still taking keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DamagedRecordTest {
    @Test
    public void aDamagedRecordShowsEmptySlots() throws Exception {
        Emu.start();
        Emu.toMenu();
        Emu.slots(0);
        Emu.play();
        Emu.stop();
        Emu.start();
        byte[] record = SlotTest.record();
        // Flipping bits in a byte past the 8-byte header changes the sum of bytes from 8 onwards,
        // which no longer matches the sum held in bytes 4 to 7.
        record[8 + 5] ^= 0x55;
        RecordStore store = RecordStore.openRecordStore("savKT", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Emu.stop();
        Emu.start();
        Emu.toMenu();
        Emu.slots(0);
        assertEquals(0, GameCore.state[11]);
        // The cursor still moves over the three rows.
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCore.state[18]);
        Emu.press(Emu.STAR);
        Emu.screen(2);
    }
}
