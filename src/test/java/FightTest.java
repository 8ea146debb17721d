import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The walker (type 12, 15 HP, knocked back by charged hits) on map 71. */
public class FightTest {
    static int hp() {
        return TileMap2.readShort(GameCore.saveState, 2);
    }

    static boolean alive(Monster m) {
        return (m.visibility & 16) != 0 && m.lastY == 1;
    }

    @Test
    public void theWalkerSeesChasesAndHitsTheHero() throws Exception {
        Emu.newGame();
        Monster walker = Emu.actor(1, 12);
        Emu.meet(walker, () -> hp() < 9);
        assertTrue((walker.visibility & 64) != 0);
        // Hurt: knocked back, invulnerable and blinking for a while.
        assertTrue((GameCore.player.visibility & (64 | 128)) != 0);
        int hurt = hp();
        Emu.frames(8);
        assertEquals(hurt, hp());
    }

    @Test
    public void hitsHurtWithPopupsAndAKillLevelsUp() throws Exception {
        Emu.newGame();
        GameCore.saveState[13] = 2;
        GameCore.saveState[24] = 20;
        GameCore.player.updateStats();
        TileMap2.writeInt(GameCore.saveState, 5, 190);
        Monster walker = Emu.actor(1, 12);
        boolean flashed = false, knocked = false, popup = false;
        for (int i = 0; i < 30 && alive(walker); i++) {
            Emu.walkTo((walker.rangeMin >> 8) - 18, walker.rangeMax >> 8);
            Emu.hold(Emu.RIGHT, 1);
            Emu.display().keyPressed(Emu.FIRE);
            for (int f = 0; f < 14 && alive(walker); f++) {
                Emu.frames(1);
                flashed |= (walker.visibility & 0x800) != 0;
                knocked |= (walker.visibility & 32) != 0;
                for (int p : GameCore.popups) {
                    popup |= p != -1;
                }
            }
            Emu.display().keyReleased(Emu.FIRE);
            Emu.waitFor(() -> GameCore.player.layer != 3);
        }
        assertTrue(flashed && knocked && popup);
        // 15 HP give 45 exp: past the 200 of level 0, so level 1 with new stats.
        assertEquals(235, TileMap2.readInt(GameCore.saveState, 5));
        assertEquals(1, GameCore.saveState[1]);
        assertEquals(11, GameCore.player.maxHealth);
        assertEquals(Hero.expForLevel(1), GameCore.maxHp);
        // The walker is now its death effect, and something dropped.
        assertEquals(7, walker.lastY);
        assertNotNull(Emu.actor(6, -1));
    }

    @Test
    public void atNoHpARevivesIsUsedOrTheGameEndsAndReloads() throws Exception {
        Emu.newGame();
        GameCore.saveState[24] = 1;
        TileMap2.writeShort(GameCore.saveState, 2, (short) 1);
        Monster walker = Emu.actor(1, 12);
        Emu.meet(walker, () -> GameCore.saveState[24] == 0);
        assertEquals(9, hp());
        assertEquals(6, GameCore.player.layer);

        TileMap2.writeShort(GameCore.saveState, 2, (short) 1);
        Emu.meet(walker, () -> (GameCore.gameFlags & 128) != 0);
        Emu.dialog(118);
        Emu.hold(Emu.FIRE, 2);
        Emu.waitFor(() -> GameCore.player.layer == 4);
        Emu.waitFor(() -> MainCanvas.vibrateLevel == 0);
        Emu.playing();
        // The slot reloads at its respawn map, map 82, with full HP.
        assertEquals(82, GameCore.saveState[27]);
        assertEquals(9, hp());
    }
}
