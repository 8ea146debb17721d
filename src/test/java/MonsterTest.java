import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cave, map 72: a straight shooter at cell (6,2), an aimed shooter walking around (18,12), a
 * summoner at (30,2) and the guardian, which shoots three ways, at (42,6). */
public class MonsterTest {
    /** Walks to (x, 112), trying again after knock-backs. */
    static void go(int x) throws Exception {
        // Up to 10 tries; within 8 px of x is close enough.
        for (int i = 0; i < 10 && Math.abs((GameCore.player.worldX >> 8) - x) > 8; i++) {
            Emu.walkTo(x, 112);
        }
    }

    @Test
    public void eachShooterFiresItsShotAndTheSummonerSummons() throws Exception {
        Emu.continueAt(72, 82);
        // 99 revives and defence 10 keep the hero standing under fire.
        GameCore.saveState[24] = 99;
        GameCore.saveState[14] = 10;
        GameCore.player.updateStats();
        go(104);
        // Straight: one shot down from the shooter, along the direction table's first vector.
        // A shot still well above the hero, so that it moves on before it can hit.
        Emu.waitFor(() -> {
            Monster s = Emu.actor(10, -1);
            // Kind 10 is the straight shot; it must still be more than 40 px above the hero.
            return s != null && (s.worldY >> 8) < (GameCore.player.worldY >> 8) - 40;
        });
        Monster shot = Emu.actor(10, -1);
        assertEquals(104, shot.worldX >> 8);
        int y = shot.worldY >> 8;
        Emu.waitFor(() -> (shot.worldY >> 8) != y);
        assertTrue((shot.worldY >> 8) > y);
        assertEquals(104, shot.worldX >> 8);
        // Aimed: the walking shooter fires at the hero, once it is within its attack radius (80).
        Monster aimed = Emu.actor(1, 10);
        // Kind 11 is the aimed shot.
        for (int i = 0; i < 30 && Emu.actor(11, -1) == null; i++) {
            // 48 px above the shooter, inside its attack radius of 80.
            Emu.walkTo(aimed.worldX >> 8, (aimed.worldY >> 8) - 48);
            for (int f = 0; f < 5 && Emu.actor(11, -1) == null; f++) {
                Emu.frames(1);
            }
        }
        assertTrue(Emu.actor(11, -1) != null);
        // The summoner calls its linked type, the walker.
        go(488);
        Emu.waitFor(() -> {
            Monster m = Emu.actor(1, 12);
            // A walker with status bit 1024 is taken as one the summoner called.
            return m != null && (m.status & 1024) != 0;
        });
        // The guardian fires three shots at once.
        go(600);
        // Three kind-10 shots on the map at once.
        Emu.waitFor(() -> Emu.count(10) == 3);
    }
}
