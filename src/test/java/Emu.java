import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Runs the real MainApp in MicroEmulator's headless host inside the test JVM, on the system class
 * loader so tests see the game's static state. Record stores are files in a temporary home, so
 * they outlive a restart of the MIDlet. Each paint is counted and its pixels kept.
 */
public class Emu {
    /**
     * The negative codes are the emulator's game keys; STAR, POUND and ZERO are the character
     * codes of '*', '#' and '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35, ZERO = 48;

    static {
        try {
            // A fresh home for each JVM, so no record store from an earlier run is seen; set in a
            // static block, before the emulator first starts.
            System.setProperty("user.home", Files.createTempDirectory("emu").toString());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Volatile: the repaint listener writes them on the emulator's thread while the test thread
     * polls.
     */
    static volatile int painted;
    static volatile int[] pixels;

    /** Starts the MIDlet and waits until its first screen has been painted. */
    public static void start() throws Exception {
        // A MIDlet still running is stopped first, so two game loops never share the static state.
        if (MainCanvas.instance != null) {
            stop();
        }
        // A 240x320 screen, record stores as files, and the system class loader so the test and
        // the game share one copy of each static class.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "MainApp", "--propertiesjad", new File("target/game.jad").getAbsolutePath()});
        // The display component is only reachable through a private field of Common, so it is read
        // by reflection.
        Field context = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        NoUiDisplayComponent display = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) context
                .get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // A new array for each paint, so a reader never sees a frame half copied over an
                // older one.
                int[] copy = new int[240 * 320];
                image.getRGB(copy, 0, 240, 0, 0, 240, 320);
                pixels = copy;
                painted++;
            }
        });
        waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.isShown());
        frames(2);
    }

    /** Ends the MIDlet as the host does (destroyApp) and waits until its loop has stopped. */
    public static void stop() throws Exception {
        // destroyApp(true) is unconditional: the MIDlet may not refuse to end.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        waitFor(() -> MainCanvas.threadDone);
        // The loop calls notifyDestroyed after it is done; the next start must not race it.
        waitFor(() -> {
            // Done only when no thread has MainCanvas.run left on its stack.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /** Waits until the dialog with the given text is open and takes keys. */
    public static void dialog(int id) throws Exception {
        waitFor(() -> (GameCore.gameFlags & 128) != 0 && TileMap2.dialogState == 33);
        // Fails at once on the wrong text instead of timing out.
        if (TileMap2.dialogTextId != id) {
            throw new AssertionError("dialog " + TileMap2.dialogTextId + " instead of " + id);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        // Released at once, so the game sees a tap rather than a held key.
        display().keyReleased(key);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int key, int count) throws Exception {
        display().keyPressed(key);
        frames(count);
        display().keyReleased(key);
        // One more frame, so the release is seen before the next key arrives.
        frames(1);
    }

    public static void frames(int count) throws Exception {
        // Counts paints, not time: while nothing paints, as when paused, the wait times out.
        int target = painted + count;
        waitFor(() -> painted >= target);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s by default; on timeout the error names the current screen.
        waitFor(condition, 20000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; screen " + MainCanvas.currentScreen);
            }
            Thread.sleep(5);
        }
    }

    /** The colour at (x, y) of the last painted frame. */
    public static int pixel(int x, int y) {
        // Row-major, 240 px per row; alpha is masked off, so colours compare as 0xRRGGBB.
        return pixels[y * 240 + x] & 0xffffff;
    }

    /** Waits until the given screen is shown and takes keys. */
    public static void screen(int n) throws Exception {
        // Screens 19 and up are play and skip the state[3] check, which the menu screens need.
        waitFor(() -> MainCanvas.currentScreen == n && (MainCanvas.stateFlags & 10) == 0
                && (n >= 19 || GameCore.state != null && (GameCore.state[3] & 1) != 0));
        frames(2);
    }

    /** Starts a new game in the first slot, with no saved games, and waits until it plays. */
    public static void newGame() throws Exception {
        if (MainCanvas.instance != null) {
            stop();
        }
        // Removes MicroEmulator's folder under the temporary home, which holds the record stores,
        // so no saves remain.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
        toMenu();
        slots(0);
        play();
    }

    /** Opens the slot screen from the main menu and moves the cursor to row. */
    public static void slots(int row) throws Exception {
        press(FIRE);
        screen(4);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
    }

    /** Starts or continues the game in the chosen slot and waits until it plays. */
    public static void play() throws Exception {
        press(FIRE);
        screen(9);
        playing();
    }

    /**
     * Saves a new game whose respawn point is the door to map door on map map, as the spring
     * would, and continues it after a restart.
     */
    public static void continueAt(int map, int door) throws Exception {
        newGame();
        stop();
        // The restart closes the game's hold on the record store before it is edited.
        start();
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("savKT", false);
        byte[] r = store.getRecord(1);
        // The save state starts after the 8-byte header; its bytes 25 and 26 are the respawn map
        // and door.
        r[8 + 25] = (byte) map;
        r[8 + 26] = (byte) door;
        // The checksum at bytes 4-7 is the sum of the signed bytes from 8 on; it is redone after
        // the edit, or loading rejects the record as in DamagedRecordTest.
        int sum = 0;
        for (int i = 8; i < r.length; i++) {
            sum += r[i];
        }
        for (int i = 0; i < 4; i++) {
            // Most significant byte first: i = 0 stores bits 24-31.
            r[4 + i] = (byte) (sum >> 24 - 8 * i);
        }
        store.setRecord(1, r, 0, r.length);
        store.closeRecordStore();
        // Restarted so the game reads the edited record.
        stop();
        start();
        toMenu();
        slots(0);
        play();
    }

    /** Walks into the monster again and again, until the condition holds. */
    public static void meet(Monster m, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            // Aims again every 10 frames, as the monster moves.
            if (i % 10 == 0) {
                walkTo(m.worldX >> 8, m.worldY >> 8);
            }
            frames(1);
        }
        // After 400 frames, one more second before the wait fails.
        waitFor(condition, 1000);
    }

    /** The first shown actor of the given kind and type, or null. */
    public static Monster actor(int kind, int type) {
        for (int i = 2; i < 16; i++) {
            Monster m = (Monster) GameCore.actors[i];
            // Status bit 16 marks a shown actor; type -1 matches any type.
            if ((m.status & 16) != 0 && m.kind == kind && (type == -1 || m.typeIndex == type)) {
                return m;
            }
        }
        return null;
    }

    public static int count(int kind) {
        int n = 0;
        for (int i = 2; i < 16; i++) {
            Monster m = (Monster) GameCore.actors[i];
            if ((m.status & 16) != 0 && m.kind == kind) {
                n++;
            }
        }
        return n;
    }

    public static void playing() throws Exception {
        // The play screen in play mode 1 with no dialog open (flag 128).
        waitFor(() -> MainCanvas.currentScreen >= 19 && MainCanvas.playMode == 1 && (GameCore.gameFlags & 128) == 0);
        frames(2);
    }

    /**
     * Walks the hero towards the map pixel (x, y), first across, then along, holding the arrow
     * keys, until it is within 4 px on each axis, stops moving, changes map or a dialog opens.
     */
    public static void walkTo(int x, int y) throws Exception {
        int map = GameCore.saveState[27];
        // Stops once the map changes or a dialog opens, since the target no longer applies.
        for (int axis = 0; axis < 2 && GameCore.saveState[27] == map && (GameCore.gameFlags & 128) == 0; axis++) {
            int last = Integer.MIN_VALUE;
            int still = 0;
            while (true) {
                int at = axis == 0 ? GameCore.player.worldX >> 8 : GameCore.player.worldY >> 8;
                int d = (axis == 0 ? x : y) - at;
                // Within 4 px counts as there; more than 6 steps without moving counts as blocked.
                if (Math.abs(d) <= 4 || still > 6 || MainCanvas.playMode != 1 || GameCore.saveState[27] != map
                        || (GameCore.gameFlags & 128) != 0) {
                    break;
                }
                still = at == last ? still + 1 : 0;
                last = at;
                int key = axis == 0 ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP);
                // One frame per press, so the position is checked again after every step.
                display().keyPressed(key);
                frames(1);
                display().keyReleased(key);
            }
        }
        frames(2);
    }

    /** From row 144 of the field, walks through its right door to the village and straight back. */
    public static void reenterField() throws Exception {
        walkTo(376, 144);
        playing();
        walkTo(0, 112);
        playing();
        // Map 71 is the field.
        if (GameCore.saveState[27] != 71) {
            throw new AssertionError("map " + GameCore.saveState[27] + " instead of the field");
        }
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                // Children first: a folder that is not empty cannot be deleted.
                delete(c);
            }
        }
        f.delete();
    }

    /** Goes from the sound prompt to the main menu. */
    public static void toMenu() throws Exception {
        // Sound prompt 18, then screen 1, then the main menu, screen 2.
        screen(18);
        press(FIRE);
        screen(1);
        press(FIRE);
        screen(2);
    }
}
