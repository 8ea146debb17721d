import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The objects of map 71: a push block at cell (3,5), a cracked rock at (11,2), an altar at
 * (19,4), a revive at (3,13) and an orb at (5,13). */
public class ObjectTest {
    static void attack() throws Exception {
        Emu.hold(Emu.FIRE, 6);
        Emu.waitFor(() -> GameCore.player.state == 0);
    }

    static int cell(int col, int row) {
        // layerInfo[1] is the map width in cells; cells are stored row by row.
        return row * TileMap2.layerInfo[1] + col;
    }

    @Test
    public void blocksMoveRocksBreakAndTakenItemsStayTaken() throws Exception {
        Emu.newGame();
        // A sturdy hero, so that the slimes of this map do not interrupt the walk.
        GameCore.saveState[14] = 10;
        GameCore.player.updateStats();
        // Any attack breaks the cracked rock: tile 11 and a free cell, and something drops.
        Emu.walkTo(184, 62);
        // Low 2 bits of the collision value: 2 while the rock stands, 0 once it breaks.
        assertEquals(2, TileMap2.collision[cell(11, 2)] & 3);
        attack();
        assertEquals(0, TileMap2.collision[cell(11, 2)] & 3);
        assertEquals(11, TileMap2.layers[0].tiles[cell(11, 2)] & 255);
        assertNotNull(Emu.actor(6, -1));

        // The push mode needs its unlock bit.
        GameCore.saveState[0] |= 16;
        Emu.press(Emu.ZERO);
        // Mode 4 is push.
        assertEquals(4, GameCore.saveState[15]);
        // At x 36 the hero stands left of the block in column 3 (x 48 to 63).
        Emu.walkTo(36, 92);
        Emu.hold(Emu.RIGHT, 1);
        attack();
        Emu.frames(4);
        Monster block = Emu.actor(3, 9);
        // 72 = 4 * 16 + 8, the centre of column 4; the collision value 1 moves with the block.
        assertEquals(72, block.worldX >> 8);
        assertEquals(1, TileMap2.collision[cell(4, 5)]);
        assertEquals(0, TileMap2.collision[cell(3, 5)]);
        Emu.press(Emu.ZERO);

        // The altar shows the icon of its element now and then while it is hit.
        Emu.walkTo(36, 152);
        Emu.walkTo(312, 152);
        Emu.walkTo(312, 100);
        // Up to 40 attacks until the icon, kind 12, appears.
        for (int i = 0; i < 40 && Emu.actor(12, -1) == null; i++) {
            Emu.hold(Emu.FIRE, 4);
            Emu.display().keyReleased(Emu.FIRE);
        }
        // The icon plays the sequence in the low byte of spriteData[186].
        assertEquals(GameCore.spriteData[186] & 255, Emu.actor(12, -1).getSequence());

        // The revive raises the count and the progress; the orb its element and shows a message.
        Emu.walkTo(312, 232);
        Emu.walkTo(56, 232);
        int progress = GameCore.saveState[4];
        int revives = GameCore.saveState[24];
        // y 223 is the bottom of row 13, where the revive and the orb lie.
        Emu.walkTo(56, 223);
        assertEquals(revives + 1, GameCore.saveState[24]);
        assertEquals(progress + 1, GameCore.saveState[4]);
        // This bit records the revive as taken and is checked again after re-entry.
        assertTrue(TileMap2.getBit(GameCore.saveState, 3, 0, 1, 29));
        Emu.walkTo(88, 223);
        Emu.dialog(120);
        assertEquals(1, GameCore.saveState[18]);
        Emu.hold(Emu.FIRE, 2);
        Emu.playing();

        // After leaving and coming back, neither item is there again.
        Emu.walkTo(88, 232);
        Emu.walkTo(200, 232);
        Emu.walkTo(200, 144);
        Emu.reenterField();
        // Neither item comes back, while the block (kind 3, type 9) is rebuilt with the map.
        assertNull(Emu.actor(3, 1));
        assertNull(Emu.actor(3, 3));
        assertNotNull(Emu.actor(3, 9));
        assertTrue(TileMap2.getBit(GameCore.saveState, 3, 0, 1, 29));
    }
}
