import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map play on map 71 (cells of 16 px) and the village, map 82. */
public class PlayTest {
    /**
     * World coordinates carry 8 fraction bits, so >> 8 gives whole pixels.
     */
    static int x() {
        return GameCore.player.worldX >> 8;
    }

    static int y() {
        return GameCore.player.worldY >> 8;
    }

    @Test
    public void keysMoveTheHeroWallsStopItAndTheViewFollows() throws Exception {
        Emu.newGame();
        int x = x();
        // Holding LEFT for 30 frames is enough to reach the wall in column 0 from the start cell.
        Emu.hold(Emu.LEFT, 30);
        // Column 0 is wall: the body (6 px each side) stops at its edge.
        assertTrue(x() < x && x() >= 16 + 6);
        // Running right along row 9 scrolls the view.
        Emu.hold(Emu.RIGHT, 30);
        // 200 px is past the first wall column at 160, so the hero has gone through the gap in row
        // 9.
        assertTrue(x() > 200);
        // The view's left edge, layerInfo[10], must equal the hero's x less half of layerInfo[12],
        // which keeps the hero centred.
        assertEquals(x() - (TileMap2.layerInfo[12] >> 1), TileMap2.layerInfo[10]);
        assertEquals(1, GameCore.player.direction);
        // The wall in column 10, rows 4 to 7, stops the hero walking right along row 5.
        Emu.walkTo(120, 88);
        Emu.hold(Emu.RIGHT, 20);
        // Column 10 starts at 160 px and the body reaches 6 px right of the hero, so the hero
        // stops at 160 - 1 - 6 = 153.
        assertEquals(160 - 1 - 6, x());
        // A cell left of row 9 is off the map and blocked, though the door cell ending row 8 is free.
        assertEquals(0, TileMap2.getCollision(0, 23 * 16 << 8, 8 * 16 << 8));
        assertEquals(1, TileMap2.getCollision(0, -16 << 8, 9 * 16 << 8));
    }

    @Test
    public void aFrameOfMoreThan127TicksEnds() {
        // One sequence of two frames: the first lasts 200 ticks, the second 1; it does not loop.
        AnimatedSprite sprite = new AnimatedSprite();
        // (byte) 200 is stored as -56. Surviving 200 advances unfinished shows the duration is
        // read as unsigned.
        sprite.frameData = new byte[] {0, 2, 0, 0, 2, 4, 0, 0, 0, (byte) 200, 0, 0, 0, 0, 0, 0, 0};
        sprite.setSequence(0);
        for (int i = 0; i < 200; i++) {
            sprite.advance();
        }
        // After 200 ticks the first frame has only just run out. The 1-tick second frame still has
        // to play.
        assertFalse(AnimatedSprite.isFinished(sprite));
        sprite.advance();
        assertTrue(AnimatedSprite.isFinished(sprite));
    }

    @Test
    public void fireAttacksAndZeroCyclesOnlyUnlockedModes() throws Exception {
        Emu.newGame();
        Emu.display().keyPressed(Emu.FIRE);
        Emu.frames(2);
        assertEquals(3, GameCore.player.state);
        // The attack starts on the first attack step, entry 20 + facing of the animation table.
        assertEquals(GameCore.animTable[20 + GameCore.player.direction] & 255, GameCore.player.getSequence());
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor(() -> GameCore.player.state == 0);
        // Without a hit the combo ends after the first step.
        assertEquals(3, GameCore.player.attackStep);
        Emu.press(Emu.ZERO);
        assertEquals(0, GameCore.saveState[15]);
        // Bits 2 and 8 unlock modes 1 and 3, so '0' cycles 0, 1, 3, 0 and skips every mode whose
        // bit is clear.
        GameCore.saveState[0] |= 2 | 8;
        Emu.press(Emu.ZERO);
        assertEquals(1, GameCore.saveState[15]);
        Emu.press(Emu.ZERO);
        assertEquals(3, GameCore.saveState[15]);
        // Mode 3 attacks with the recoloured element sheet; the HUD shows its icon.
        assertTrue(GameCore.player.effect.sheet == GameCore.altSheets[8]);
        Emu.press(Emu.ZERO);
        assertEquals(0, GameCore.saveState[15]);
    }

    @Test
    public void doorsLeadToTheOtherMapAndBack() throws Exception {
        Emu.newGame();
        Emu.walkTo(376, 152);
        Emu.playing();
        assertEquals(82, GameCore.saveState[27]);
        assertEquals(71, GameCore.saveState[28]);
        // At the door back to 71 (cell 0, rows 6-7), stepped 12 px inward.
        assertEquals(16 + 12, x());
        assertEquals(112, y());
        Emu.walkTo(0, 112);
        Emu.playing();
        assertEquals(71, GameCore.saveState[27]);
        // Map 71's door column 23 starts at 368 px. Arrival places the hero 12 px inside it, at
        // 356.
        assertEquals(368 - 12, x());
        assertEquals(144, y());
    }

    @Test
    public void signsSpeakOnFireWindsOnEntryAndTheSpringHealsAndSaves() throws Exception {
        Emu.newGame();
        Emu.walkTo(96, 60);
        Emu.hold(Emu.FIRE, 2);
        Emu.dialog(119);
        Emu.hold(Emu.FIRE, 2);
        Emu.playing();
        // The zone in cells 1-2, rows 17-18 opens its message by itself.
        Emu.walkTo(32, 296);
        Emu.dialog(123);
        Emu.hold(Emu.FIRE, 2);
        Emu.playing();
        // It is a one-shot message: standing in the zone does not open it again.
        Emu.frames(20);
        assertEquals(0, GameCore.gameFlags & 128);

        Emu.walkTo(32, 152);
        Emu.walkTo(376, 152);
        Emu.playing();
        // Health is lowered to 3 so that healing up to maxHealth can be seen.
        TileMap2.writeShort(GameCore.saveState, 2, (short) 3);
        Emu.walkTo(48, 60);
        Emu.waitFor(() -> TileMap2.readShort(GameCore.saveState, 2) == GameCore.player.maxHealth);
        assertTrue((GameCore.gameFlags & 131072) != 0);
        // The spring heals the hero and sets flag 131072, but slot 0 still holds map 71 until the
        // next map change.
        assertEquals(71, SlotTest.slot(SlotTest.record(), 0)[27]);
        // The next map change makes this map the respawn map and saves the slot while still on it.
        Emu.walkTo(48, 112);
        Emu.walkTo(0, 112);
        Emu.playing();
        byte[] slot = SlotTest.slot(SlotTest.record(), 0);
        assertEquals(82, slot[25]);
        assertEquals(82, slot[27]);
        // The slot keeps the health the spring restored, 9.
        assertEquals(9, TileMap2.readShort(slot, 2));
    }
}
