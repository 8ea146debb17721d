import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptSplashTitleMenu() throws Exception {
        Emu.start();
        Emu.screen(18);
        Emu.press(Emu.DOWN);
        // DOWN moves the prompt's cursor to the second answer.
        assertEquals(1, GameCore.state[18]);
        Emu.press(Emu.FIRE);
        // The second answer mutes.
        assertTrue(AudioManager.muted);
        Emu.screen(0);
        Emu.screen(1);
        // The second layer scrolls up one pixel a frame.
        int y = TileMap2.layerInfo[34 * 2 + 11];
        Emu.frames(3);
        assertTrue(TileMap2.layerInfo[34 * 2 + 11] < y);
        // '#' shows the version instead of the bottom line, for 54 frames.
        Emu.press(Emu.POUND);
        // Bit 24 of state[3] marks the version line as shown.
        assertTrue((GameCore.state[3] & 16777216) != 0);
        Emu.waitFor(() -> (GameCore.state[3] & 16777216) == 0);
        // The same '#' also toggles sound, undoing the mute chosen at the prompt.
        assertFalse(AudioManager.muted);
        Emu.press(Emu.FIRE);
        Emu.screen(2);
    }
}
