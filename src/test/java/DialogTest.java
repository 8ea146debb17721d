import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village, map 82: shops at cells (6,2) revive, (8,2) defence, (10,2) attack; a villager
 * whose message opens with a portrait tag at (14,2). */
public class DialogTest {
    static int gold() {
        // Gold is the int at offset 20 of the save state.
        return TileMap2.readInt(GameCore.saveState, 20);
    }

    static void village() throws Exception {
        Emu.newGame();
        Emu.walkTo(376, 144);
        Emu.playing();
    }

    /** Opens the dialog of the zone at cell column col of row 2, and pages to its question. */
    static void talk(int col) throws Exception {
        // Cells are 16 px, so +8 is the column's centre; y 52 lies in row 3, just below the zone.
        Emu.walkTo(col * 16 + 8, 52);
        Emu.hold(Emu.FIRE, 2);
        // Flag 128 is an open dialog; dialogState 33 is where it takes keys, as in Emu.dialog.
        Emu.waitFor(() -> (GameCore.gameFlags & 128) != 0 && TileMap2.dialogState == 33);
    }

    /** Answers the shop's question: the left answer (YES) or the right one (NO). */
    static void answer(boolean yes) throws Exception {
        Emu.hold(Emu.FIRE, 2);
        // Picks an answer only once bits 8-15 of dialogPage read 1.
        Emu.waitFor(() -> (TileMap2.dialogPage >> 8 & 255) == 1);
        Emu.hold(yes ? Emu.LEFT : Emu.RIGHT, 2);
        Emu.hold(Emu.FIRE, 2);
        // Bit 24 of dialogPage follows the chosen answer.
        Emu.waitFor(() -> (TileMap2.dialogPage & 0x1000000) != 0);
    }

    static void close() throws Exception {
        Emu.hold(Emu.FIRE, 2);
        Emu.playing();
    }

    @Test
    public void shopsSellWithEnoughGoldAndRefuseWithout() throws Exception {
        village();
        // 1600 gold: a revive costs 500 (1100 left), defence 1000 (100 left), and 100 is short of
        // attack's 1000.
        TileMap2.writeInt(GameCore.saveState, 20, 1600);
        talk(6);
        assertEquals(146, TileMap2.dialogTextId);
        answer(true);
        close();
        assertEquals(1, GameCore.saveState[24]);
        assertEquals(1100, gold());
        // Defence level 1 costs 1 * 1 * 1000.
        talk(8);
        answer(true);
        close();
        assertEquals(2, GameCore.saveState[14]);
        assertEquals(100, gold());
        // Attack level 1 costs 1000 too: refused, nothing changes.
        int attack = GameCore.player.attackPower;
        talk(10);
        answer(true);
        close();
        assertEquals(1, GameCore.saveState[13]);
        // A refused purchase must not change the stats either.
        assertEquals(attack, GameCore.player.attackPower);
        assertEquals(100, gold());
    }

    @Test
    public void eachAnswerLeadsToItsOwnBranchAndPortraitsShow() throws Exception {
        village();
        // 500 gold is exactly one revive, so the YES branch leaves 0.
        TileMap2.writeInt(GameCore.saveState, 20, 500);
        talk(6);
        answer(false);
        // The right answer leads to the second branch, line 4.
        assertEquals(4, TileMap2.dialogLine);
        close();
        assertEquals(500, gold());
        talk(6);
        answer(true);
        // The left answer with enough gold leads to the first branch, line 3.
        assertEquals(3, TileMap2.dialogLine);
        close();
        assertEquals(0, gold());

        // A page starting with @a shows portrait a above the box.
        talk(14);
        assertEquals(124, TileMap2.dialogTextId);
        assertEquals(0, TileMap2.dialogTag);
        Emu.frames(2);
        // 10 px in from the left and 10 px above the dialog box, inside portrait a.
        assertEquals(0xf0a0c0, Emu.pixel(10, TileMap2.displayHeight - TileMap2.dialogHeight - 10));
        // The second line is the next page, with portrait b.
        Emu.hold(Emu.FIRE, 2);
        Emu.frames(2);
        assertEquals(1, TileMap2.dialogTag);
        close();
    }
}
