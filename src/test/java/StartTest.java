import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptSplashTitleMenu() throws Exception {
        Emu.start();
        Emu.screen(18);
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCore.state[18]);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> MainCanvas.currentScreen == 0);
        Emu.screen(1);
        Emu.press(Emu.FIRE);
        Emu.screen(2);
    }
}
