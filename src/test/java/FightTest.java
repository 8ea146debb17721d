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

    /**
     * Walks up beside the monster, on the side that leaves it room to be knocked back into the
     * open, and runs one attack combo, calling check after every frame; stops when it holds.
     */
    static void strike(Monster m, java.util.concurrent.Callable<Boolean> check) throws Exception {
        boolean fromRight = (m.rangeMin >> 8) > 192;
        Emu.walkTo((m.rangeMin >> 8) + (fromRight ? 18 : -18), m.rangeMax >> 8);
        Emu.hold(fromRight ? Emu.LEFT : Emu.RIGHT, 1);
        Emu.display().keyPressed(Emu.FIRE);
        for (int f = 0; f < 24 && !check.call(); f++) {
            Emu.frames(1);
        }
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor(() -> GameCore.player.layer != 3);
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
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 30 && alive(walker); i++) {
            strike(walker, () -> {
                seen[0] |= (walker.visibility & 0x800) != 0;
                seen[1] |= (walker.visibility & 32) != 0;
                for (int p : GameCore.popups) {
                    seen[2] |= p != -1;
                }
                return !alive(walker);
            });
        }
        assertTrue("flashed", seen[0]);
        assertTrue("knocked back", seen[1]);
        assertTrue("popup", seen[2]);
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
    public void anElementModeHitsAWeaknessHarderInItsOwnColour() throws Exception {
        Emu.newGame();
        GameCore.saveState[0] |= 2;
        GameCore.saveState[24] = 20;
        Emu.press(Emu.ZERO);
        assertEquals(1, GameCore.saveState[15]);
        Monster walker = Emu.actor(1, 12);
        // Popups of an element bonus use digit row 9.
        java.util.concurrent.Callable<Boolean> bonus = () -> {
            for (int p : GameCore.popupData) {
                if ((p >> 8 & 255) == 9 && p >> 16 > 0) {
                    return true;
                }
            }
            return false;
        };
        for (int i = 0; i < 30 && !bonus.call() && alive(walker); i++) {
            strike(walker, bonus);
        }
        assertTrue(bonus.call());
        assertTrue(walker.repeatCount < walker.maxHealth || !alive(walker));
    }

    @Test
    public void atNoHpARevivesIsUsedOrTheGameEndsAndReloads() throws Exception {
        Emu.newGame();
        GameCore.saveState[24] = 1;
        TileMap2.writeShort(GameCore.saveState, 2, (short) 1);
        Monster walker = Emu.actor(1, 12);
        Emu.meet(walker, () -> GameCore.saveState[24] == 0);
        // Got up with full HP, invulnerable for a while, and no game over.
        assertEquals(9, hp());
        assertTrue((GameCore.player.visibility & 64) != 0);
        assertEquals(0, GameCore.gameFlags & 128);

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
