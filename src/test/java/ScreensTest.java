import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens reached from play with '*': 11 status, 12 elements, 13 save, 16 help, 17 quit. */
public class ScreensTest {
    /** The digits of the numbers drawn last, in reading order; the last number ends the string. */
    static String shown() {
        StringBuilder b = new StringBuilder();
        // The buffer holds the digits last to first, ended by the first entry below '0'. Reversing
        // puts them in reading order.
        for (int i = 0; i < TileMap2.digits.length && TileMap2.digits[i] >= '0'; i++) {
            b.append(TileMap2.digits[i]);
        }
        return b.reverse().toString();
    }

    @Test
    public void statusAndElementsShowTheSlotAndPagingReachesEachScreen() throws Exception {
        Emu.newGame();
        TileMap2.writeInt(GameCore.saveState, 20, 4321);
        Emu.press(Emu.STAR);
        Emu.screen(11);
        Emu.frames(2);
        // Gold is the last number the status screen draws.
        assertTrue(shown().endsWith("4321"));
        // Without the fourth mode the elements screen is skipped both ways.
        Emu.press(Emu.RIGHT);
        // Paging right from status (11) lands on save (13) while bit 16 of saveState[0] is clear.
        Emu.screen(13);
        Emu.press(Emu.LEFT);
        Emu.screen(11);
        // Bit 16 unlocks the elements screen. saveState[18] is the third element's level that the
        // screen draws.
        GameCore.saveState[0] |= 16;
        GameCore.saveState[18] = 7;
        // With elements unlocked, RIGHT visits every screen in order and wraps from quit (17) back
        // to status (11).
        int[] pages = {12, 13, 16, 17, 11};
        for (int page : pages) {
            Emu.press(Emu.RIGHT);
            Emu.screen(page);
            if (page == 12) {
                // The third element's level is the last number drawn there.
                Emu.frames(2);
                assertTrue(shown().endsWith("7"));
            }
        }
        // LEFT on status wraps to quit (17).
        Emu.press(Emu.LEFT);
        Emu.screen(17);
        int x = GameCore.player.worldX;
        Emu.press(Emu.STAR);
        // '*' on the quit screen resumes play (20) without moving the hero.
        Emu.screen(20);
        Emu.playing();
        assertEquals(x, GameCore.player.worldX);
    }

    @Test
    public void quitSavesAndLeavesOrResumesWithTheMapRedrawn() throws Exception {
        Emu.newGame();
        Emu.hold(Emu.RIGHT, 10);
        int x = GameCore.player.worldX;
        // Type 7 is the slime in the map data.
        Monster slime = Emu.actor(1, 7);
        Emu.press(Emu.STAR);
        Emu.screen(11);
        int wx = slime.worldX;
        Emu.press(Emu.LEFT);
        Emu.screen(17);
        // The first answer saves and leaves. DOWN picks the second, which resumes play.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(20);
        // The first paint clears the display and the map is drawn again in full.
        Emu.waitFor(() -> (GameCore.gameFlags & 1024) == 0);
        // 0x30b030 is the GREEN of grass tile 1.
        assertEquals(0x30b030, Emu.pixel(20, 160));
        assertEquals(x, GameCore.player.worldX);
        // The slime goes on from where it was (a frame of play has passed).
        assertTrue((slime.status & 16) != 0 && Math.abs(slime.worldX - wx) <= 4 << 8);

        // A distinct gold value shows that the slot is written when quitting.
        TileMap2.writeInt(GameCore.saveState, 20, 55);
        Emu.press(Emu.STAR);
        Emu.screen(11);
        Emu.press(Emu.LEFT);
        Emu.screen(17);
        Emu.press(Emu.FIRE);
        Emu.screen(2);
        assertEquals(55, TileMap2.readInt(SlotTest.slot(SlotTest.record(), 0), 20));
    }

    @Test
    public void saveScreenWritesThePlayedGameIntoTheChosenSlot() throws Exception {
        Emu.newGame();
        // This walks through the door into the village and then onto the spring, which makes 82
        // the respawn map.
        Emu.walkTo(376, 144);
        Emu.playing();
        Emu.walkTo(48, 60);
        TileMap2.writeInt(GameCore.saveState, 20, 77);
        Emu.press(Emu.STAR);
        Emu.screen(11);
        Emu.press(Emu.RIGHT);
        Emu.screen(13);
        // DOWN moves the cursor to slot 1, the slot FIRE saves into.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(13);
        byte[] saved = SlotTest.slot(SlotTest.record(), 1);
        assertEquals(1, saved[0] & 1);
        assertEquals(77, TileMap2.readInt(saved, 20));
        // '0' asks to delete the chosen slot; No keeps it.
        Emu.press(Emu.ZERO);
        Emu.screen(14);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(13);
        assertEquals(1, SlotTest.slot(SlotTest.record(), 1)[0] & 1);

        Emu.stop();
        Emu.start();
        Emu.toMenu();
        Emu.slots(1);
        Emu.play();
        // The spring made the village the respawn map, where the slot continues.
        assertEquals(82, GameCore.saveState[27]);
        assertEquals(77, TileMap2.readInt(GameCore.saveState, 20));
    }
}
