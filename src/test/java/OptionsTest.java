/*
 * Drives the emulator from the menu into the options screen, toggles sound and vibration, stores
 * with FIRE, then restarts to check that the stored vibration bit is loaded again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesAndStoresVibrationAcrossARestart() throws Exception {
        Emu.start();
        Emu.toMenu();
        // Two DOWNs then FIRE pick the third menu row, which opens screen 10.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(10);
        // Sound row: RIGHT mutes and shows OFF (text 2), LEFT unmutes and shows ON (text 1).
        assertFalse(AudioManager.muted);
        Emu.press(Emu.RIGHT);
        assertTrue(AudioManager.muted);
        Emu.press(Emu.LEFT);
        assertFalse(AudioManager.muted);
        // Vibration row.
        Emu.press(Emu.DOWN);
        int before = GameCore.vibration & 1;
        Emu.press(Emu.RIGHT);
        assertEquals(before ^ 1, GameCore.vibration & 1);
        Emu.press(Emu.FIRE);
        int stored = GameCore.vibration & 1;
        Emu.press(Emu.STAR);
        Emu.screen(2);

        Emu.stop();
        // Flipping the in-memory bit before restarting makes the last assertion pass only if start
        // reloads the stored value.
        GameCore.vibration = stored ^ 1;
        Emu.start();
        assertEquals(stored, GameCore.vibration & 1);
    }
}
