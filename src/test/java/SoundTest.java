import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Screens and maps ask for "/m" + their music track. */
public class SoundTest {
    @Test
    public void screensAskForTheirTrackOnlyWithSoundOnAndTheSwitchesToggleIt() throws Exception {
        Emu.start();
        Emu.screen(18);
        Emu.press(Emu.FIRE);
        assertFalse(AudioManager.muted);
        Emu.screen(1);
        // The title plays track 0, looping.
        Emu.waitFor(() -> AudioManager.player != null && AudioManager.player.getState() == Player.STARTED);
        assertEquals(0, GameCore.musicTrack);
        assertTrue(AudioManager.loopMusic);
        // '#' silences it, and again brings the track back.
        Emu.press(Emu.POUND);
        assertTrue(AudioManager.muted);
        assertTrue(AudioManager.player.getState() != Player.STARTED);
        Emu.press(Emu.POUND);
        assertFalse(AudioManager.muted);
        Emu.waitFor(() -> AudioManager.player.getState() == Player.STARTED);

        // The options toggle: off, then a new game's map asks for no track.
        Emu.press(Emu.FIRE);
        Emu.screen(2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.screen(10);
        Emu.press(Emu.RIGHT);
        assertTrue(AudioManager.muted);
        Emu.press(Emu.STAR);
        Emu.screen(2);
        Emu.press(Emu.FIRE);
        Emu.screen(4);
        Emu.press(Emu.FIRE);
        Emu.playing();
        assertEquals(1, GameCore.musicTrack);
        // When muted, a map's track is recorded but no player is created.
        assertNull(AudioManager.player);

        // With sound on, portrait q plays track 10 once; when it ends the map's track comes back.
        Emu.press(Emu.POUND);
        Emu.waitFor(() -> AudioManager.player != null);
        Emu.walkTo(376, 144);
        Emu.playing();
        // Cell 12 of row 3 is centred at 12 * 16 + 8 = 200 px. It sits just below the event at
        // cell (12, 2), message 125, which starts with "@q".
        Emu.walkTo(12 * 16 + 8, 52);
        Emu.hold(Emu.FIRE, 2);
        Emu.waitFor(() -> GameCore.musicTrack == 10 && AudioManager.player != null);
        assertFalse(AudioManager.loopMusic);
        Emu.hold(Emu.FIRE, 2);
        Emu.playing();
        // END_OF_MEDIA is delivered by hand. The village's track 2 must then resume, looping.
        MainCanvas.instance.playerUpdate(AudioManager.player, PlayerListener.END_OF_MEDIA, null);
        Emu.waitFor(() -> GameCore.musicTrack == 2 && AudioManager.loopMusic);
    }
}
