import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    /**
     * The hero that the route of play gives before the guardian: level 3, attack and defence
     * bought up to 3 and 2, and three revives.
     */
    static void route() {
        // Byte 1 of the save state is the hero's level.
        GameCore.saveState[1] = 3;
        // Experience is the int at offset 5, read back with readInt in FightTest.
        TileMap2.writeInt(GameCore.saveState, 5, 1400);
        // Kept in step with level 3, as the game sets it after a level-up; a wrong mark would
        // level the hero up too early or too late.
        GameCore.nextLevelExp = Hero.expForLevel(3);
        GameCore.saveState[13] = 3;
        GameCore.saveState[14] = 2;
        GameCore.saveState[24] = 3;
        // Recomputes the stats from the level and bought levels just written; without it the fight
        // runs with a new game's stats.
        GameCore.player.updateStats();
    }

    /** Attacks the monster from its left until it starts dying. */
    static void defeat(Monster m, int y) throws Exception {
        // At most 60 rounds; it also stops once the monster dies, is no longer shown or changes
        // kind.
        for (int i = 0; i < 60 && m.state != 13 && (m.status & 16) != 0 && m.kind == 1; i++) {
            // 20 px to the monster's left, so the RIGHT tap below turns the hero to face it.
            Emu.walkTo((m.worldX >> 8) - 20, y);
            Emu.hold(Emu.RIGHT, 1);
            Emu.hold(Emu.FIRE, 14);
            // A boss's death freezes the hero mid-attack.
            Emu.waitFor(() -> GameCore.player.state != 3 || m.state == 13);
        }
    }

    static void closeDialog(int id) throws Exception {
        Emu.dialog(id);
        Emu.hold(Emu.FIRE, 2);
    }

    @Test
    public void theGuardianUnlocksAModeAndStaysDeadTheLastFoeEndsTheGame() throws Exception {
        // At the guardian's door (cell 47 of the cave), the guardian at (42,6).
        Emu.continueAt(72, 73);
        route();
        // The guarded door stays shut while its guardian stands.
        Emu.walkTo(768, 112);
        Emu.frames(5);
        // Still map 72: the door did not take the hero through.
        assertEquals(72, GameCore.saveState[27]);
        Monster guardian = Emu.actor(1, 4);
        defeat(guardian, 112);
        // Its explosions run while the hero stands still.
        assertEquals(13, guardian.state);
        assertTrue((GameCore.player.status & 2) != 0);
        closeDialog(140);
        Emu.playing();
        // Mask 2 of byte 0 is the element mode's unlock, which FightTest sets by hand.
        assertTrue((GameCore.saveState[0] & 2) != 0);
        assertTrue((GameCore.gameFlags & 4096) != 0);

        // The guarded door opens; back in the cave the guardian is gone.
        Emu.walkTo(768, 112);
        Emu.playing();
        assertEquals(73, GameCore.saveState[27]);
        Emu.walkTo(0, 96);
        Emu.playing();
        assertEquals(72, GameCore.saveState[27]);
        assertNull(Emu.actor(1, 4));

        // The orb of flame in the lair raises that element's level; '0' picks flame, the last
        // foe's weakness.
        Emu.walkTo(768, 112);
        Emu.playing();
        Emu.walkTo(72, 40);
        closeDialog(121);
        Emu.playing();
        assertEquals(1, GameCore.saveState[16]);
        Emu.press(Emu.ZERO);
        assertEquals(1, GameCore.saveState[15]);
        Monster last = Emu.actor(1, 6);
        defeat(last, 96);
        closeDialog(139);
        // The end runs through screens 6 and 7, then back to the main menu, screen 2.
        Emu.screen(6);
        Emu.screen(7);
        Emu.screen(2);
    }
}
