import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SlotTest {
    static byte[] record() throws Exception {
        // Record 1 of "savKT" holds every slot after an 8-byte header.
        RecordStore store = RecordStore.openRecordStore("savKT", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        return r;
    }

    static byte[] slot(byte[] record, int n) {
        // Slot n spans stateSize bytes from 8 + n * stateSize.
        return Arrays.copyOfRange(record, 8 + n * GameCore.stateSize, 8 + (n + 1) * GameCore.stateSize);
    }

    @Test
    public void newGameContinueAndDelete() throws Exception {
        Emu.start();
        Emu.toMenu();
        Emu.slots(1);
        // With no saved game the cursor starts on row 0. After slot 1 is saved it starts on row 1,
        // as checked below.
        assertEquals(0, GameCore.state[11]);
        Emu.play();
        // A new game starts on map 71 with the hero at the start zone (kind 19, cell 4,9).
        assertEquals(71, GameCore.saveState[27]);
        assertEquals(4 * 16 + 8, GameCore.player.worldX >> 8);
        assertEquals(9 * 16 + 8, GameCore.player.worldY >> 8);
        assertTrue(TileMap2.collision != null && TileMap2.zoneCount > 0);
        // The map is drawn: grass (tile 1) fills the play area.
        assertEquals(0x30b030, Emu.pixel(120, 160));
        byte[] record = record();
        assertArrayEquals(new byte[] {6, 2, (byte) 0x82}, Arrays.copyOf(record, 3));
        // Starting a game writes it into its slot at once, and bit 0 marks a slot as used.
        assertEquals(1, slot(record, 1)[0] & 1);
        assertEquals(0, slot(record, 0)[0] & 1);

        // Progress in play, kept when the MIDlet ends and continued after a restart.
        TileMap2.writeInt(GameCore.saveState, 20, 120);
        Emu.stop();
        Emu.start();
        Emu.toMenu();
        Emu.slots(1);
        assertEquals(1, GameCore.state[11]);
        // The used row shows its details, so it differs from the empty rows around it.
        int leftX = (TileMap2.screenWidth - TileMap2.layerInfo[38] >> 1) + 40;
        int top = (TileMap2.screenHeight - TileMap2.layerInfo[39] >> 1) + 6;
        assertFalse(Arrays.equals(row(leftX, top + 36), row(leftX, top)));
        assertArrayEquals(row(leftX, top), row(leftX, top + 72));
        Emu.play();
        // A continued game starts on its respawn map (82), not on the map where it was left.
        assertEquals(82, GameCore.saveState[27]);
        assertEquals(120, TileMap2.readInt(GameCore.saveState, 20));

        // Delete: No keeps the slot, Yes empties it; slot 2, saved later, stays.
        Emu.stop();
        Emu.start();
        Emu.toMenu();
        Emu.slots(2);
        Emu.play();
        Emu.stop();
        Emu.start();
        Emu.toMenu();
        Emu.slots(1);
        Emu.press(Emu.ZERO);
        Emu.screen(5);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(4);
        assertEquals(1, slot(record(), 1)[0] & 1);
        // Slot 2 is copied before the delete so it can be compared afterwards.
        byte[] other = slot(record(), 2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.ZERO);
        Emu.screen(5);
        // FIRE without DOWN answers Yes.
        Emu.press(Emu.FIRE);
        Emu.screen(4);
        assertEquals(0, slot(record(), 1)[0] & 1);
        assertArrayEquals(other, slot(record(), 2));
        assertEquals(1, GameCore.state[11]);
    }

    /** 24 pixels of a text row of the slot panel. */
    static int[] row(int x, int y) {
        int[] p = new int[24];
        for (int i = 0; i < 24; i++) {
            // Sampling 5 px below the row top lands inside the text line.
            p[i] = Emu.pixel(x + i, y + 5);
        }
        return p;
    }
}
