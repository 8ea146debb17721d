import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void menu() throws Exception {
        Emu.start();
        Emu.toMenu();
    }

    /** Moves the main menu cursor to row and opens that entry. */
    static void open(int row, int screen) throws Exception {
        Emu.screen(2);
        // DOWN wraps after the fifth row.
        for (int i = (row - GameCore.state[18] + 5) % 5; i > 0; i--) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(row, GameCore.state[18]);
        Emu.press(Emu.FIRE);
        Emu.screen(screen);
    }

    @Test
    public void menuOpensEachEntryAndStarGoesBack() throws Exception {
        // Rows 0 to 3 and the screens they open; row 4, the exit, is checked apart below.
        int[] screens = {4, 3, 10, 7};
        for (int row = 0; row < screens.length; row++) {
            open(row, screens[row]);
            Emu.press(Emu.STAR);
            Emu.screen(2);
        }
        // The exit prompt has no back key; its second answer goes back.
        open(4, 8);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(2);
        // UP from the first row wraps to the last.
        Emu.press(Emu.UP);
        assertEquals(4, GameCore.state[18]);
    }

    @Test
    public void helpScrollsWithArrowsWhileThereIsMore() throws Exception {
        open(1, 3);
        // state[14] is the last scroll offset, state[15] the current one.
        assertTrue(GameCore.state[14] > 0);
        assertEquals(0, GameCore.state[15]);
        int red = 0xff0000;
        int arrowX = TileMap2.screenWidth - 6 - 1 + 3;
        // Only the down arrow shows at the top of the text.
        assertEquals(red, Emu.pixel(arrowX, TileMap2.screenHeight - 52 + 1));
        assertTrue(Emu.pixel(arrowX, 53) != red);
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCore.state[15]);
        assertEquals(red, Emu.pixel(arrowX, 53));
        // Two presses beyond the end show that scrolling stops at state[14].
        for (int i = 0; i < GameCore.state[14] + 2; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(GameCore.state[14], GameCore.state[15]);
        Emu.press(Emu.UP);
        assertEquals(GameCore.state[14] - 1, GameCore.state[15]);
        Emu.press(Emu.STAR);
        Emu.screen(2);
    }

    @Test
    public void leftAlignedWrappedTextStartsAtItsX() throws Exception {
        Emu.screen(2);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // One line, wrap width 200, left aligned; bits 16-23 make it return the row's end x.
        assertEquals(10 + TileMap2.lineWidth(4), TileMap2.drawTextBlock(g, 4, 10, 20, 65536, 1 << 24 | 200, 0));
    }

    @Test
    public void aboutShowsTheVersionAndReturnsByItself() throws Exception {
        open(3, 7);
        // Each lines entry packs the start in its low 16 bits and the length above them.
        String title = new String(TileMap2.text, TileMap2.lines[0] & 0xffff, TileMap2.lines[0] >> 16);
        assertTrue(title, title.startsWith("VERSION 1.0.15"));
        assertEquals(2, GameCore.state[15]);
        // About moves on by itself: state[15] runs from 2 up to 5, then the menu comes back.
        Emu.waitFor(() -> GameCore.state[15] == 5);
        Emu.screen(2);
    }
}
