import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slimes of map 71 (type 7, 5 HP, sitting still, hurt by touch), and the walkers that the
 * cave's summoner calls (type 12, 15 HP, knocked back by charged hits). */
public class FightTest {
    static int hp() {
        // HP is the short at offset 2.
        return TileMap2.readShort(GameCore.saveState, 2);
    }

    static boolean alive(Monster m) {
        // Shown and still kind 1; a killed monster turns into its death effect, kind 7.
        return (m.status & 16) != 0 && m.kind == 1;
    }

    /**
     * Walks up beside the monster, on the hero's own side, and runs one attack combo, calling
     * check after every frame; stops when it holds.
     */
    static void strike(Monster m, java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Waits for a knock-back slide to end, as a player would, before walking up.
        Emu.waitFor(() -> (m.status & 32) == 0);
        // Attacks from the side the hero already stands on, so it never has to walk around the
        // monster.
        boolean fromRight = GameCore.player.worldX > m.worldX;
        // 26 px off that side; positions are 8-bit fixed point, hence >> 8.
        Emu.walkTo((m.worldX >> 8) + (fromRight ? 26 : -26), m.worldY >> 8);
        // A one-frame tap turns the hero to face the monster.
        Emu.hold(fromRight ? Emu.LEFT : Emu.RIGHT, 1);
        Emu.display().keyPressed(Emu.FIRE);
        // FIRE held for at most 24 frames, ending early once check holds.
        for (int f = 0; f < 24 && !check.call(); f++) {
            Emu.frames(1);
        }
        Emu.display().keyReleased(Emu.FIRE);
        // The next strike only starts after state 3, the attack, has ended.
        Emu.waitFor(() -> GameCore.player.state != 3);
    }

    /** A new game's hero, with no revive, beats the slime: the first fight can be won. */
    @Test
    public void hitsHurtWithPopupsAndAKillLevelsUp() throws Exception {
        Emu.newGame();
        // 190 exp, 10 short of level 0's 200, so the slime's 15 make it 205.
        TileMap2.writeInt(GameCore.saveState, 5, 190);
        Monster slime = Emu.actor(1, 7);
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 30 && alive(slime); i++) {
            strike(slime, () -> {
                seen[0] |= (slime.status & 0x800) != 0;
                for (int p : GameCore.popups) {
                    seen[1] |= p != -1;
                }
                return !alive(slime);
            });
        }
        assertTrue("flashed", seen[0]);
        assertTrue("popup", seen[1]);
        // 5 HP give 15 exp: past the 200 of level 0, so level 1 with new stats.
        assertEquals(205, TileMap2.readInt(GameCore.saveState, 5));
        assertEquals(1, GameCore.saveState[1]);
        assertEquals(11, GameCore.player.maxHealth);
        assertEquals(Hero.expForLevel(1), GameCore.nextLevelExp);
        // The slime is now its death effect, and something dropped.
        assertEquals(7, slime.kind);
        assertNotNull(Emu.actor(6, -1));
        // Both slimes are back once the field is entered again.
        Emu.walkTo(300, 144);
        Emu.reenterField();
        assertEquals(2, Emu.count(1));
    }

    @Test
    public void theWalkerSeesChasesAndHitsTheHeroAndAChargedHitKnocksItBack() throws Exception {
        Emu.continueAt(72, 82);
        // 99 revives, so that the hits cannot end the game.
        GameCore.saveState[24] = 99;
        // Below the summoner, out of the aimed shooter's sight.
        MonsterTest.go(488);
        // The summoned walkers come up to the hero, who stands still, and one hits it.
        Emu.waitFor(() -> hp() < 9 || GameCore.saveState[24] < 99);
        Monster walker = null;
        for (int i = 2; i < 16; i++) {
            Monster m = (Monster) GameCore.actors[i];
            // Shown (16) and, as the message below says, having seen the hero (64); the last match
            // wins.
            if ((m.status & (16 | 64)) == (16 | 64) && m.kind == 1 && m.typeIndex == 12) {
                walker = m;
            }
        }
        assertNotNull("a walker saw the hero", walker);
        Monster struck = walker;
        // Hurt: knocked back, invulnerable and blinking for a while.
        assertTrue((GameCore.player.status & (64 | 128)) != 0);
        int hurt = hp();
        // Eight frames later the HP is unchanged: the hero is still invulnerable.
        Emu.frames(8);
        assertEquals(hurt, hp());
        boolean[] knocked = new boolean[1];
        for (int i = 0; i < 10 && !knocked[0]; i++) {
            // Status bit 32 is the knock-back slide that strike waits out.
            strike(struck, () -> knocked[0] |= (struck.status & 32) != 0);
        }
        assertTrue(knocked[0]);
    }

    @Test
    public void anElementModeHitsAWeaknessHarderInItsOwnColour() throws Exception {
        Emu.newGame();
        // Unlocks the element mode without beating the guardian.
        GameCore.saveState[0] |= 2;
        GameCore.saveState[24] = 20;
        Emu.press(Emu.ZERO);
        assertEquals(1, GameCore.saveState[15]);
        Monster slime = Emu.actor(1, 7);
        // Popups of an element bonus use digit row 9.
        java.util.concurrent.Callable<Boolean> bonus = () -> {
            for (int p : GameCore.popupData) {
                // Bits 8-15 are the digit row, bits 16 up the value, which must be positive.
                if ((p >> 8 & 255) == 9 && p >> 16 > 0) {
                    return true;
                }
            }
            return false;
        };
        for (int i = 0; i < 30 && !bonus.call() && alive(slime); i++) {
            strike(slime, bonus);
        }
        assertTrue(bonus.call());
        assertTrue(slime.health < slime.maxHealth || !alive(slime));
    }

    @Test
    public void atNoHpARevivesIsUsedOrTheGameEndsAndReloads() throws Exception {
        Emu.newGame();
        // A single revive, spent by the first death.
        GameCore.saveState[24] = 1;
        // 1 HP, so the next touch drops it to zero.
        TileMap2.writeShort(GameCore.saveState, 2, (short) 1);
        Monster slime = Emu.actor(1, 7);
        Emu.meet(slime, () -> GameCore.saveState[24] == 0);
        // Got up with full HP, invulnerable for a while, and no game over.
        assertEquals(9, hp());
        assertTrue((GameCore.player.status & 64) != 0);
        assertEquals(0, GameCore.gameFlags & 128);

        // Back to 1 HP with no revive left, so this touch ends the game.
        TileMap2.writeShort(GameCore.saveState, 2, (short) 1);
        Emu.meet(slime, () -> (GameCore.gameFlags & 128) != 0);
        Emu.dialog(118);
        Emu.hold(Emu.FIRE, 2);
        Emu.waitFor(() -> GameCore.player.state == 4);
        Emu.waitFor(() -> MainCanvas.playMode == 0);
        Emu.playing();
        // The slot reloads at its respawn map, map 82, with full HP.
        assertEquals(82, GameCore.saveState[27]);
        assertEquals(9, hp());
    }
}
