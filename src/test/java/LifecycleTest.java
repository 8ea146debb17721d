import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause and resume through the host; ending the MIDlet in play saves (see SlotTest). */
public class LifecycleTest {
    @Test
    public void pausingStopsPlayAndMusicResumingGoesOn() throws Exception {
        Emu.newGame();
        Emu.waitFor(() -> AudioManager.player != null);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(MainCanvas.paused);
        assertTrue(AudioManager.player == null);
        int x = GameCore.player.worldX;
        // Paint count before the key: none may be added while paused.
        int painted = Emu.painted;
        Emu.display().keyPressed(Emu.RIGHT);
        // Real time rather than frames, since no frame is painted while paused.
        Thread.sleep(600);
        Emu.display().keyReleased(Emu.RIGHT);
        assertEquals(painted, Emu.painted);
        assertEquals(x, GameCore.player.worldX);

        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Emu.frames(2);
        // The map music is asked for again and play goes on.
        Emu.waitFor(() -> AudioManager.player != null);
        // Track 1 is the music of the map a new game starts on.
        assertEquals(1, GameCore.musicTrack);
        // The screen centre shows the map again.
        assertEquals(0x30b030, Emu.pixel(120, 160));
        Emu.hold(Emu.RIGHT, 5);
        assertTrue(GameCore.player.worldX > x);
    }
}
