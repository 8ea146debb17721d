/*
 * Opens the fifth menu entry, the exit prompt, and checks that its second answer returns to the
 * menu. Firing on its first answer ends the loop and clears the canvas instance.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
        Emu.start();
        Emu.toMenu();
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.screen(8);
        // The second answer, No, goes back to the menu.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(2);
        // From the first row, UP wraps to the exit entry.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.screen(8);
        assertFalse(MainCanvas.threadDone);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitFor(() -> MainCanvas.threadDone);
        assertTrue(MainCanvas.instance == null);
    }
}
