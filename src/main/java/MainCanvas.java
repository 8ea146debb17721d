/*
 * Runs the game loop on its own thread and routes painting, keys and screen changes to GameCore,
 * using the menu methods for screens below 19 and the play methods for 19 and up. The loop thread
 * and the UI thread share stateFlags: run sets bit 0 before each update, paint draws only while
 * bit 0 is set and clears it afterwards, and run sleeps while it is still set, so each update
 * waits for its paint. A screen change is asked for by setting bit 1 with pendingScreen, and run
 * performs it between frames. initGame needs instance already assigned, since the screen size, key
 * mapping and thread start all go through it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// ===========================================================================
// MainCanvas — main game canvas
// ===========================================================================
public class MainCanvas extends Canvas implements Runnable, PlayerListener {
    // Singleton / static shared data
    public static Graphics screenGraphics = null;   // canvas graphics
    public static MainApp app;                      // MIDlet reference
    public static MainCanvas instance = null;       // canvas singleton
    public static Display display = null;           // display

    public static boolean threadDone = false;       // thread finished flag
    public static boolean paused = false;           // pause flag
    public static long frameStamp = 0L;
    public static long frameTime = 0L;
    public static boolean running = false;          // game loop running
    public static int currentScreen;
    public static int pendingScreen;
    public static int previousScreen;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int frameCounter;

    /**
     * Bit 0: frame pending paint; bit 1: screen change pending; bit 3: ignore keys; bit 8: quit at
     * the next screen change; bit 17: one-shot step; bit 18: music restart requested.
     */
    public static int stateFlags;
    public static byte playMode;

    /**
     * The constructor leaves instance unset; getScreenWidth, getScreenHeight, mapKeyCode and
     * startThread all read instance, so it must be assigned before initGame runs.
     */
    public MainCanvas(final MainApp app) {
        this.setFullScreenMode(true);
        MainCanvas.app = app;
    }

    // -----------------------------------------------------------------------
    // Game initialization
    // -----------------------------------------------------------------------
    public static void initGame() {
        System.gc();
        // The size is never below 240 by 320; a 176 by 208 canvas still gives 240 and 320 here.
        TileMap2.displayWidth = getScreenWidth();
        TileMap2.displayHeight = getScreenHeight();
        AudioManager.setup(app, TileMap2.displayWidth, TileMap2.displayHeight, 24, 24);
        // End-of-media events from the audio players come back to playerUpdate, which may ask for
        // the music again.
        AudioManager.playerListener = instance;
        GameCore.restartGame();
        GameCore.loadSaveBuffer();
        GameCore.loadSaveRecord();
        // The font is loaded first; the dialog box height is measured from it.
        TileMap2.init();
        TileMap2.computeBoxHeight();
        // Assigning the whole word leaves bit 0 clear, so the first pass of the loop runs an
        // update at once instead of waiting for a paint.
        stateFlags = 16;
        GameCore.verifyChecksum();
        // Screen 18 is below 19, so it is set up through the menu path on the calling thread
        // before the loop starts.
        setScreen(18);
        startThread(55);
    }

    // -----------------------------------------------------------------------
    // Game shutdown
    // -----------------------------------------------------------------------
    public static void shutdown() {
        GameCore.resetMusic();
        GameCore.finishGame();
        GameCore.releaseArrays();
        TileMap2.releaseLayers();
        TileMap2.releaseAnimation();
        TileMap2.dispose();
        screenGraphics = null;
        AudioManager.shutdown();
        // With paused set, a late paint returns at once, and the loop, if still running, only
        // sleeps.
        paused = true;
        instance = null;
        display = null;
    }

    // -----------------------------------------------------------------------
    // Stop game
    // -----------------------------------------------------------------------
    public static void stopGame() {
        // stopThread only clears running; the loop ends after its current pass, which may be a 500
        // ms sleep, so this polls every 50 ms until run sets threadDone.
        stopThread();
        while (!threadDone) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
        // Screens 11-17 save before the screen is unloaded; screens 19 and up only save.
        if (currentScreen < 19) {
            // For example screen 14 saves and then unloads, screen 5 only unloads, and screen 20
            // only saves.
            if (currentScreen >= 11 && currentScreen <= 17) {
                GameCore.saveAndWrite();
            }
            GameCore.unloadScreen();
        }
        else {
            GameCore.saveAndWrite();
        }
        shutdown();
    }

    // -----------------------------------------------------------------------
    // Main thread run loop
    // -----------------------------------------------------------------------
    @Override
    public void run() {
        threadDone = false;
        while (running) {
            // Bit 0 still set means the last frame has not been painted yet, so the loop waits in
            // 500 ms steps until paint clears it or the pause ends.
            if (paused || (stateFlags & 0x1) != 0x0) {
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {}
            }
            else {
                // Setting bit 0 before the update is what lets paint draw the frame it produces.
                stateFlags |= 1;
                final long currentTimeMillis = System.currentTimeMillis();
                // Bit 1 clear is a normal frame; bit 1 set is handled below as a screen change
                // with no update.
                if ((stateFlags & 0x2) == 0x0) {
                    int stepMode = 0;
                    int stepRequested = ((stateFlags & 0x20000) != 0x0) ? 1 : 0;
                    // Since stepMode is always 0, this branch always runs.
                    if ((stepMode != 0 && stepRequested != 0) || stepMode == 0) {
                        ++frameCounter;
                        boolean b;
                        // Screens below 19 use the menu update path; 19 and up use the play path.
                        if (currentScreen < 19) {
                            b = GameCore.updateScreen();
                        }
                        else {
                            b = GameCore.updateGame();
                        }
                        // A false result means there is a frame to show, so bit 0 stays set until
                        // paint clears it; true skips the repaint and clears bit 0, so the next
                        // pass runs without waiting.
                        if (!b) {
                            GameCore.playMusic();
                            MainCanvas.instance.repaint();
                        }
                        else {
                            stateFlags &= 0xFFFFFFFE;
                        }
                        if (stepRequested != 0) {
                            // paint may clear bit 0 on the UI thread at the same moment.
                            synchronized (MainCanvas.class) {
                                stateFlags &= 0xFFFDFFFF;
                            }
                        }
                    }
                    else {
                        stateFlags &= 0xFFFFFFFE;
                    }
                    // If the update took 20 ms the thread sleeps 35 ms; if it took 70 ms it does
                    // not sleep, so passes are at least 55 ms apart.
                    final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    try {
                        if (elapsed < 55L) {
                            Thread.sleep(55L - elapsed);
                        }
                    }
                    catch (InterruptedException ex2) {}
                }
                else {
                    // The request bit is cleared before the change is carried out.
                    stateFlags &= 0xFFFFFFFD;
                    // Bit 8 turns the pending screen change into an exit; after the break the loop
                    // still sets threadDone and calls notifyDestroyed.
                    if ((stateFlags & 0x100) != 0x0) {
                        stopThread();
                        shutdown();
                        break;
                    }
                    setScreen(pendingScreen);
                    // Clearing bit 0 lets the next pass update the new screen without waiting for
                    // a paint.
                    stateFlags &= 0xFFFFFFFE;
                }
            }
        }
        // stopGame polls threadDone; notifyDestroyed follows every exit from the loop, including
        // the one stopGame causes.
        threadDone = true;
        MainCanvas.app.notifyDestroyed();
    }

    // -----------------------------------------------------------------------
    // paint — rendering dispatch
    // -----------------------------------------------------------------------
    public void paint(final Graphics graphics) {
        if (paused || (stateFlags & 0x1) == 0x0) {
            return;
        }
        // The clip uses the display size from initGame, which can exceed the real canvas because
        // of the minimums in getScreenWidth and getScreenHeight.
        graphics.setClip(0, 0, TileMap2.displayWidth, TileMap2.displayHeight);
        if (currentScreen < 19) {
            GameCore.paintScreen(graphics);
        }
        else {
            GameCore.paintGame(graphics);
        }
        // The lock pairs with the one in run that clears bit 17, since both change stateFlags by
        // read-modify-write.
        synchronized (MainCanvas.class) {
            stateFlags &= 0xFFFFFFFE;
        }
    }

    // -----------------------------------------------------------------------
    // Screen transition
    // -----------------------------------------------------------------------
    public static void setScreen(int screen) {
        previousScreen = MainCanvas.currentScreen;
        MainCanvas.currentScreen = screen;
        frameCounter = 0;
        // Clearing bit 3 lets key events through again on the new screen.
        stateFlags &= 0xFFFFFFF7;
        // Menu screens are set up and get an audio chunk reset and a garbage collection; play
        // screens start a level instead.
        if (MainCanvas.currentScreen < 19) {
            GameCore.initScreen();
            AudioManager.resetChunks(2);
            System.gc();
        }
        else {
            GameCore.startGameLevel();
        }
    }

    // -----------------------------------------------------------------------
    // keyPressed override
    // -----------------------------------------------------------------------
    public void keyPressed(final int keyCode) {
        if ((stateFlags & 0x8) != 0x0) {
            return;
        }
        // These two codes are dropped here, before mapping, even though mapKeyCode would pass them
        // through unchanged.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        final int key = mapKeyCode(keyCode);
        // The key state is recorded in TileMap2 first, then the key is passed to the handler for
        // the current screen.
        TileMap2.setKey(key, true);
        // The pound key switches the sound and asks for the music again.
        if (key == Canvas.KEY_POUND) {
            AudioManager.toggleSound();
            requestMusic(true);
        }
        if (currentScreen < 19) {
            GameCore.handleKey(key);
        }
        else {
            GameCore.handleInput(key);
        }
    }

    // -----------------------------------------------------------------------
    // keyReleased override
    // -----------------------------------------------------------------------
    public void keyReleased(final int keyCode) {
        if ((stateFlags & 0x8) != 0x0) {
            return;
        }
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        // A release only updates the key state; GameCore is not told.
        TileMap2.setKey(mapKeyCode(keyCode), false);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    // Keeps soft keys and number/star/pound keys, maps the rest to game actions
    public static int mapKeyCode(final int keyCode) {
        int key;
        switch (keyCode) {
            // These codes are returned as they are; any other key, such as KEY_NUM2 or an arrow,
            // goes through getGameAction and comes back as a game action, or 0 when the device
            // maps none.
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
            case -6:
            case -7: {
                key = keyCode;
                break;
            }
            default: {
                key = instance.getGameAction(keyCode);
                break;
            }
        }
        return key;
    }

    public static int getScreenWidth() {
        return Math.max(240, MainCanvas.instance.getWidth());
    }

    public static int getScreenHeight() {
        return Math.max(320, MainCanvas.instance.getHeight());
    }

    public static void vibrate() {
        // Vibration runs only when bit 0 of GameCore.vibration is set; the duration is 1000 ms.
        if ((GameCore.vibration & 0x1) != 0x0) {
            // Duration is in milliseconds, only when vibration is enabled in
            // GameCore.vibration.
            display.vibrate(1000);
        }
    }

    public static void startThread(final int tickMillis) {
        stopThread();
        running = true;
        // Each call starts a new thread on instance; run reads the static running flag to decide
        // when to stop.
        new Thread(MainCanvas.instance).start();
    }

    public static void stopThread() {
        running = false;
    }

    // -----------------------------------------------------------------------
    // showNotify — game resumes
    // -----------------------------------------------------------------------
    public void showNotify() {
        // Resuming ends with an explicit music request, so on a menu screen bit 18 is set unless
        // sound is muted.
        paused = false;
        TileMap2.counter = 0;
        if (GameCore.state != null) {
            GameCore.state[3] |= 0x60;
        }
        if ((GameCore.gameFlags & 0x80) != 0x0) {
            TileMap2.dialogFlags |= 1;
        }
        requestMusic(true);
    }

    // -----------------------------------------------------------------------
    // hideNotify — game pauses
    // -----------------------------------------------------------------------
    public void hideNotify() {
        paused = true;
    }

    public static void pauseGame() {
        MainCanvas.instance.hideNotify();
        // Music is reset only while the loop thread has not finished.
        if (!threadDone) {
            GameCore.resetMusic();
        }
    }

    // -----------------------------------------------------------------------
    // playerUpdate — end-of-media callback
    // -----------------------------------------------------------------------
    public void playerUpdate(final Player player, final String event, final Object data) {
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        // The request is not explicit, so it counts only through the track 10 rule in
        // requestMusic.
        requestMusic(false);
    }

    public static void requestMusic(final boolean explicit) {
        // When muted, no request is recorded, so nothing waits to restart the music once sound is
        // back on.
        if (AudioManager.isMuted()) {
            return;
        }
        // Bit 18 asks the screen to start its music again. Below screen 19 an explicit request
        // always counts. Otherwise an explicit request or the end of track 10 (GameCore.musicTrack)
        // counts unless game flag bit 11 blocks it; when track 10 ends on a menu screen the bit
        // waits there, and play then starts the map's music again.
        if (currentScreen < 19 && explicit) {
            stateFlags |= 0x40000;
        }
        else if ((explicit || GameCore.musicTrack == 10) && (GameCore.gameFlags & 0x800) == 0x0) {
            stateFlags |= 0x40000;
        }
    }
}
