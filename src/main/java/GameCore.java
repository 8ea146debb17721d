/*
 * Runs the menu screens and map play from static state. A menu screen starts with initScreen,
 * which reads its record and ends by calling setupScreen. Each frame then runs updateScreen,
 * paintScreen and handleKey until updateScreen unloads the screen and hands
 * MainCanvas.pendingScreen the value of state[0] or state[1]. Map play is loaded in four runPhase
 * steps while playMode is 0, then updateGame and paintGame drive the hero, up to fourteen reused
 * monsters in actors 2-15, number popups, dialogs and the HUD, with gameFlags bits carrying
 * requests between frames. Progress lives in saveState, which is copied to and from three slots in
 * workBuffer behind an 8-byte header holding a checksum.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static game flow for menu screens, map play, spawning, the HUD and the three-slot save record.
 * state[] describes the current menu screen. gameFlags and MainCanvas.playMode drive map play.
 */
public class GameCore {
    /**
     * Track number waiting for playMusic, or -1 when none has been queued since the last
     * resetMusic.
     */
    public static int musicTrack = -1;
    /**
     * Track last started by playMusic. Setting it to -1 makes the next playMusic restart even a
     * looping track that matches.
     */
    private static int playingTrack = -1;
    /**
     * Bit 1 marks a queued track not yet started. queueMusic sets it, and playMusic and resetMusic
     * clear it.
     */
    private static int musicFlags = 0;
    /**
     * Sheet 47, loaded when state[3] bit 4096 is set. Its image holds a 24x48 corner piece at x 0,
     * a 24x48 edge piece at x 24 and the 24x24 selection marker at x 48.
     */
    public static SpriteSheet backdropSprite;
    /**
     * Banner image, loaded by setupScreen for state[3] bit 8, or by startStage on screens 11 and
     * 12.
     */
    public static SpriteSheet bannerSprite;
    /**
     * Animated figure on screens 1 and 6. On screen 12 it is borrowed to draw element icons.
     */
    public static AnimatedSprite cursorActor;
    /**
     * Per-screen record of 30 ints, rebuilt by initScreen and set to null by unloadScreen. Indexes
     * used here: 0 next screen, 1 back screen, 3 flag bits, 4 key bits, 5 title text, 6 banner
     * sprite, 7 countdown, 8 fill colour, 9 text block, 10 banner y, 11 a per-screen value, 13
     * text id, 14 line or row count, 15 first shown line, 16 and 17 text x and y, 18 selected row,
     * 19 banner target y, 20-22 ticker setup, 24 frame count, 25 music track, 26-29 ticker state.
     */
    public static int[] state;
    /**
     * Menu entries. On screen 2 the low byte is a text id and the high byte the screen that fire
     * opens. On screen 10 they are plain text ids.
     */
    public static short[] options;
    /**
     * Slot picked with key 0 on screens 4 or 13. The delete prompt on screens 5 or 14 clears it.
     */
    public static int deleteSlot;
    /**
     * Zero-terminated characters that paintMenu swaps into TileMap2.text on screen 1.
     */
    public static char[] versionText = null;
    /**
     * Nine-byte screen records read by initScreen at currentScreen * 9.
     */
    public static byte[] screenData = null;
    /**
     * Index of the load step that runPhase runs next. runPhase adds 1 after each step, and
     * loadLevelEntries can take 1 back to repeat a step.
     */
    public static int phase;
    /**
     * Six-byte sprite-set records indexed by set id. paintMenu also reads bytes 186-188 as frame
     * numbers for the element marks.
     */
    public static byte[] spriteData;
    public static byte[] animTable;
    public static byte[] directionTable;
    /**
     * Sixteen bytes per monster type. Byte 0 is the sprite set id, byte 1 the palette (-1 keeps
     * the plain sheet), byte 6 the health base (times 5) and byte 13 a linked type (-1 for none).
     */
    public static byte[] monsterData;
    /**
     * Five bytes per object type: byte 0 is the sprite set id and byte 1 the palette, where -1
     * keeps the plain sheet.
     */
    public static byte[] objectData;
    /**
     * Drop table, item frames and gold values (entries 0-27), then the encounter list (28-45).
     */
    public static byte[] itemTable;
    /**
     * Sprite ids for portraits, indexed by the letter after '@' in dialog text (a is 0). Its
     * length also sizes the portraits array.
     */
    public static byte[] portraitIds;
    public static char[] labelTable;
    public static int[] lookupTable;
    /**
     * Index 0 is the Hero. Indexes 2-15 hold the fourteen Monster objects that spawnMonster reuses
     * for every spawn on a map.
     */
    public static AnimatedSprite[] actors;
    /**
     * Fourteen sheets. 0-5 are the fixed sets from spriteData, 6 and 7 are loaded directly, and 7
     * supplies the 8x9 digits for popups and the HUD. 8-13 are the six sprite-set slots filled by
     * placeEntry.
     */
    public static SpriteSheet[] sheets;
    /**
     * Region data laid out in the same order as sheets: 0-5 fixed sets and 8-13 for the sprite-set
     * slots.
     */
    public static Object[] regionTables;
    /**
     * Parameter block passed to the hero's setup in initImages, with its first two values zeroed.
     */
    public static int[] spawnParams;
    public static int[] markerHits;
    /**
     * Nine sheets. 1 and 3-5 alias fixed sheets, 6-8 are recoloured copies of sheets[4], and
     * resetScene releases 2.
     */
    public static SpriteSheet[] altSheets;
    /**
     * Frame data. 0-5 belong to the fixed sets and 6-11 to the six sprite-set slots.
     */
    public static Object[] frameTables;
    /**
     * Set id held by each of the six sprite-set slots, with -1 for a free slot. spawnMonster
     * searches it before summoning a linked type.
     */
    public static byte[] loadedSets;
    /**
     * Forty-eight per-type sheets: 0-27 for monster types and 28-47 for object types. A type with
     * no palette shares the slot sheet itself.
     */
    public static SpriteSheet[] typeSheets;
    public static byte[] setSlots;
    /**
     * Number of sprite-set slots taken so far, from 0 to 6.
     */
    public static int setCount;
    /**
     * Linked monster type found when a new kind-1 set was taken, placed as an extra entry right
     * after its parent, or -1.
     */
    public static int linkedType;
    /**
     * Read position in TileMap2.zones, which holds five shorts per map object.
     */
    public static int scanIndex;
    /**
     * Number of spawn entries stored by the current scan.
     */
    public static int entryCount;
    /**
     * Reset to 0 by clearArrays.
     */
    public static int soundId = 0;
    /**
     * Entry position in whole pixels. updateVisibility writes back worldX >> 8 when a monster
     * leaves view.
     */
    public static short[] entryX;
    public static short[] entryY;
    /**
     * Per entry: sprite-set slot in bits 24-31, kind in 16-23, type in 8-15 and state bits 1, 2
     * and 4 in the low byte.
     */
    public static int[] entryFlags;
    /**
     * Per entry: stored health in bits 16 and up, save index in 8-15 and, while spawned, the actor
     * index in the low byte.
     */
    public static int[] entryMeta;
    /**
     * Number popups, each packed as x << 16 with y in the low 16 bits. -1 marks a free slot.
     */
    public static int[] popups;
    /**
     * Per popup: absolute value in bits 16-31, digit sheet row in 8-15 and frames left in the low
     * byte, which starts at 10.
     */
    public static int[] popupData;
    /**
     * Ring position that addPopup writes next. It wraps to 0 after the last slot.
     */
    public static int popupIndex;
    /**
     * Three ints per monster type. Only the third, at typeIndex * 3 + 2, is read here, as flag
     * bits in loadLevelEntries.
     */
    public static int[] monsterStats = new int[]{5, 10, 14354, 110, 18, 14482, 260, 20, 302, 1500, 30, 10402, 125, 14, 10402, 300, 20, 10402, 1500, 30, 14738, 2, 13, 131084, 18, 18, 131084, 200, 32, 131084, 60, 21, 131340, 110, 27, 131340, 7, 15, 524, 18, 18, 524, 1500, 20, 5636, 1500, 20, 5636, 330, 30, 524, 250, 26, 524, 0, 0, 2049, 0, 0, 0, 0, 0, 10241, 45, 20, 9280, 80, 21, 9232, 220, 26, 9280, 40, 12, 138886, 350, 22, 138886, 130, 22, 1040, 0, 0, 1};
    /**
     * One int per object type. Bit 16384 keeps an object from ever becoming a spawn entry.
     */
    public static int[] objectFlags = new int[]{16384, 0, 131072, 131072, 131072, 131072, 36864, 36864, 36864, 65536, 0, 0, 0, 16384, 0, 0, 0, 36864, 36864, 36864};
    /**
     * Play flags seen in this class: 1 clear keys at start, 2 HUD refresh, 4 skip updates, 8 map
     * change due, 16 monsters paused, 32 hero hidden by the pause, 64 frame ready to paint, 128
     * dialog open, 256 encounter waiting for an animation, 512 hold messages, 1024 clear the
     * screen, 2048 map has a guard, 4096 guard down, 8192 portrait music played, 131072 save on
     * leaving, 262144 pause owned by an encounter.
     */
    public static int gameFlags = 2;
    /**
     * Sheet row chosen by computeDamage: 0 normal, 9 after an element bonus, 27 for a negative
     * result.
     */
    public static int popupRow;
    /**
     * Encounter id waiting for its dialog, or the target map id stored by requestMapChange.
     */
    public static int pendingTarget;
    /**
     * Updates left before a pause from setPause ends by itself.
     */
    public static int turnsLeft;
    /**
     * Same object as actors[0], set by createPlayer.
     */
    public static Hero player;
    /**
     * Widths in pixels, 0 to 38, of the red health bar and the green progress bar. They are
     * recomputed only while gameFlags bit 2 is set.
     */
    public static int hpBar;
    public static int expBar;
    /**
     * Upper bound for the green bar, from Hero.expForLevel in resetState.
     */
    public static int nextLevelExp;
    /**
     * Twenty packed draw entries per frame: actor index << 24, kind << 16 (0 hero, 1 monster) and
     * a signed depth in the low 16 bits.
     */
    public static int[] drawQueue;
    public static int drawCount;
    /**
     * Frames left before pendingMessage fires. updateGame counts it down.
     */
    public static int messageDelay;
    /**
     * Event id of 117 or more waiting to run through triggerEvent, or -1.
     */
    public static int pendingMessage;
    /**
     * Portrait sheets for the open dialog, filled by loadPortraits and freed by releasePortraits.
     */
    public static SpriteSheet[] portraits;
    /**
     * Table read from resource 21: a 6-byte header of counts, two per-map index tables and
     * one-shot event bits.
     */
    public static byte[] encodedSave;
    /**
     * Live record for the slot being played, stateSize bytes long.
     */
    public static byte[] saveState;
    /**
     * Stored save image: an 8-byte header, then three records of stateSize bytes each.
     */
    public static byte[] workBuffer;
    public static int stateSize;
    public static int workSize;
    /**
     * Save slot 0-2 that saveAndWrite writes and playMode 5 reloads.
     */
    public static int currentSlot;
    public static int eventOffset;
    public static int defeatOffset;
    public static int elementOffset;
    public static int visitOffset;
    public static int mapCount;
    public static int eventCount;
    public static int objectCount;
    public static int monsterCount;
    public static int elementCount;
    /**
     * Bit 1 turns vibration on. writeSave stores it in header byte 3 and verifyChecksum reads it
     * back.
     */
    public static int vibration;
    /**
     * Bits 16 and up name the map edge the hero enters from (1 top, 2 right, 3 bottom, 4 left); 0
     * places it at the door back to the previous map.
     */
    public static int zoneFlags;

    /**
     * Queues music track for playMusic. Mode bit 2 makes it loop. Bit 4 forces a restart even if
     * that track is already playing. -1 changes nothing and returns false, which callers use to
     * tell whether music was requested.
     */
    public static boolean queueMusic(int track, int mode) {
        if (track != -1) {
            musicTrack = track;
            musicFlags |= 1;
            AudioManager.loopMusic = (mode & 2) != 0;
            if ((mode & 4) != 0) {
                // Forgetting the playing track makes playMusic's track comparison fail, so the
                // same track starts over.
                playingTrack = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the queued track from resource "/m" plus the track number, for example "/m3". Skipped
     * when a looping track for the same number is already current.
     */
    public static void playMusic() {
        if ((musicFlags & 1) != 0 && musicTrack != -1 && (!AudioManager.loopMusic || musicTrack != playingTrack)) {
            // Clearing bit 1 first means each queued request starts playback at most once.
            musicFlags &= -2;
            playingTrack = musicTrack;
            AudioManager.stopMusic();
            StringBuffer buffer = new StringBuffer(4).append("/m").append(playingTrack);
            AudioManager.playMidi(MainCanvas.app, buffer.toString());
            System.gc();
        }
    }

    /**
     * Stops playback and forgets both the queued and the playing track, so only a new queueMusic
     * call brings music back.
     */
    public static void resetMusic() {
        AudioManager.stopMusic();
        AudioManager.loopMusic = false;
        playingTrack = -1;
        musicTrack = -1;
        musicFlags &= -2;
    }

    /**
     * Loads the nine-byte screen records that initScreen indexes. clearScreenData drops them
     * again.
     */
    public static void loadScreenData() {
        screenData = TileMap2.loadSizedBytes(165);
    }

    public static void clearScreenData() {
        screenData = null;
    }

    /**
     * Each screen has a 9-byte record in screenData: next screen, back screen, title text, banner
     * sprite, music track, fill mode, text id, line count and text block. Screen 3 reads bytes
     * 27-35.
     */
    public static void initScreen() {
        // Every screen starts at full display size with origin 0,0. Only screen 1 narrows this
        // below.
        TileMap2.screenWidth = TileMap2.displayWidth;
        TileMap2.screenHeight = TileMap2.displayHeight;
        TileMap2.originX = 0;
        TileMap2.originY = 0;
        // A fresh array leaves every unset index at 0. For example state[22] = 0 means no ticker
        // and state[19] = 0 puts the banner's target at the top.
        state = new int[30];
        int base = MainCanvas.currentScreen * 9;
        state[0] = screenData[base + 0];
        state[1] = screenData[base + 1];
        state[5] = screenData[base + 2];
        // Masked to 0-255 because it is a sprite id passed to loadSprite.
        state[6] = screenData[base + 3] & 255;
        state[13] = screenData[base + 6];
        state[14] = screenData[base + 7];
        state[9] = screenData[base + 8] & 255;
        state[25] = screenData[base + 4];
        // Mode 2 makes the screen's track loop. A record value of -1 queues nothing.
        queueMusic(state[25], 2);
        // Fill mode 1 gives black and 0 gives white (0xFFFFFF). Any other value uses a fixed third
        // colour.
        byte fillMode = screenData[base + 5];
        if (fillMode == 1) {
            state[8] = 0;
        } else if (fillMode == 0) {
            state[8] = 16777215;
        } else {
            state[8] = 2097228;
        }
        int screen = MainCanvas.currentScreen;
        // Sets the state[3] flag bits and state[4] key bits for each screen. A screen with no case
        // keeps state[3] at 0, and setupScreen still adds bits 1, 32 and 64.
        switch(screen) {
            case 0:
                state[3] = 24;
                state[7] = 36;
                state[4] = 5;
                break;
            case 1:
                // Screen 1 is clamped to 240x220 and centred. A 320x240 display gives origin
                // 40,10.
                TileMap2.screenWidth = Math.min(240, TileMap2.displayWidth);
                TileMap2.screenHeight = Math.min(220, TileMap2.displayHeight);
                TileMap2.originX = TileMap2.displayWidth - TileMap2.screenWidth >> 1;
                TileMap2.originY = TileMap2.displayHeight - TileMap2.screenHeight >> 1;
                state[3] = 272631688;
                state[4] = 1;
                // Copies the string into a char array with a trailing 0 so paintMenu can swap it
                // in as text.
                String version = "01.00.15m";
                versionText = new char[version.length() + 1];
                int pos = 0;
                while(pos < version.length()) {
                    versionText[pos] = version.charAt(pos);
                    ++pos;
                }
                versionText[pos] = 0;
                break;
            case 2:
                state[3] = 12288;
                state[4] = 2;
                // state[20] is the first ticker line and state[21] the line count. state[22] - 1
                // carries option bits, and bit 2 turns on the scrolling ticker, so 3 gives 2 and
                // scrolls.
                state[21] = 2;
                state[22] = 3;
                state[20] = 11;
                break;
            case 3:
                state[3] = 135168;
                state[4] = 2;
                state[21] = 1;
                state[22] = 3;
                state[20] = 1;
                break;
            case 4:
            case 13:
                // Screens 4 (load) and 13 (save) share the slot list. Screen 13 also draws the
                // arrow markers from bit 67108864.
                state[3] = 4264960;
                if (MainCanvas.currentScreen == 13) {
                    state[3] |= 67108864;
                }
                state[3] |= 768;
                state[18] = 0;
                // Three rows, one for each save slot.
                state[14] = 3;
                // 1 only when workBuffer holds a valid save block. paintMenu and handleCommandKey
                // then show or allow slot contents.
                state[11] = verifyChecksum()?1:0;
                state[21] = 3;
                state[22] = 3;
                state[20] = MainCanvas.currentScreen == 4?12:9;
                break;
            case 5:
            case 14:
                state[3] = 20480;
                break;
            case 6:
                state[3] = 272631568;
                state[7] = 90;
                break;
            case 7:
                state[3] = 8393728;
                state[4] = 4;
                state[7] = 54;
                state[21] = 1;
                state[22] = 3;
                state[20] = 1;
                break;
            case 8:
            case 15:
                state[3] = 20480;
                break;
            case 9:
                state[3] = 2228224;
                break;
            case 10:
                state[3] = 4265984;
                state[4] = 2;
                state[21] = 1;
                state[22] = 3;
                state[20] = 5;
                break;
            case 11:
                state[3] = 104862720;
                state[21] = 1;
                state[22] = 3;
                state[20] = 12;
                break;
            case 12:
                state[3] = 71308288;
                state[21] = 1;
                state[22] = 3;
                state[20] = 12;
                break;
            case 16:
                state[3] = 71438336;
                state[21] = 1;
                state[22] = 3;
                state[20] = 1;
                break;
            case 17:
                state[3] = 71323648;
                state[21] = 1;
                state[22] = 3;
                state[20] = 3;
                break;
            case 18:
                state[3] = 536891392;
        }

        setupScreen();
    }

    /**
     * Screen 12 points the cursor at the shared sheets[4], and screen 11 creates no cursor, so
     * only other screens release its sheet.
     */
    public static void unloadScreen() {
        versionText = null;
        AudioManager.releaseImageSet(backdropSprite);
        backdropSprite = null;
        AudioManager.releaseImageSet(bannerSprite);
        bannerSprite = null;
        if (cursorActor != null) {
            if (MainCanvas.currentScreen != 11 && MainCanvas.currentScreen != 12) {
                AudioManager.releaseImageSet(cursorActor.sheet);
            }

            cursorActor.destroy();
            cursorActor = null;
        }

        // Drops menu layer 1, which startStage loaded.
        TileMap2.clearLayers(1);
        state = null;
        options = null;
        TileMap2.clearText();
        // Screen 6 loaded an animation in startStage that must be freed with it.
        if (MainCanvas.currentScreen == 6) {
            TileMap2.releaseAnimation();
        }

    }

    /**
     * Loads resources and lays out the screen from the state[3] bits that initScreen set.
     * initScreen calls it last.
     */
    public static void setupScreen() {
        // Rows that fit between a 48-pixel band at the top and bottom, less one. A height of 220
        // with a 16-pixel font gives 124 / 16 - 1 = 6.
        int maxLines = (TileMap2.screenHeight - 96) / TileMap2.fontHeight - 1;
        if (state == null) {
            return;
        }
        if ((state[3] & 4096) != 0) {
            backdropSprite = TileMap2.loadSprite(47, 0);
        }
        // The banner is loaded only for bit 8, so paintScreen draws it only when the same bit is
        // set.
        if ((state[3] & 8) != 0) {
            bannerSprite = TileMap2.loadSprite(state[6], 0);
            // Bit 128 starts the banner above the top edge. paintScreen then moves it down 4 px per
            // frame to state[19], where -1 requests vertical centring.
            if ((state[3] & 128) != 0) {
                state[10] = -bannerSprite.images[0].getHeight();
            }

            if (state[19] == -1) {
                state[19] = TileMap2.screenHeight - bannerSprite.images[0].getHeight() >> 1;
            }
        }
        // Bit 33554432 points the shared animation at the fixed sheet 1.
        if ((state[3] & 33554432) != 0) {
            TileMap2.animation = new AnimatedSprite();
            TileMap2.animation.sheet = sheets[1];
            TileMap2.animation.regionTable = (byte[]) regionTables[1];
            TileMap2.animation.frameData = (byte[]) frameTables[1];
        }
        if (state[9] != 0) {
            TileMap2.loadText(state[9]);
        }
        // Bits 1024 and 2048 mark screens whose custom part startStage builds and paintMenu draws.
        if ((state[3] & 3072) != 0) {
            startStage();
        }
        // Menu: bit 65536 makes up and down move a wrapping selection. Too many rows start at y
        // 58, otherwise the list is centred vertically.
        if ((state[3] & 8192) != 0) {
            state[3] |= 65536;
            state[18] = 0;
            initOptions();
            state[14] = options.length;
            if (state[14] > maxLines) {
                state[17] = 58;
            } else {
                state[17] = TileMap2.screenHeight - state[14] * TileMap2.fontHeight >> 1;
            }
            state[16] = 0;
            int opt = 0;
            while (opt < options.length) {
                int width = TileMap2.lineWidth(options[opt] & 255);
                if (width > state[16]) {
                    state[16] = width;
                }

                ++opt;
            }
            // Centres the widest entry. With a width of 240 and a widest line of 100, entries
            // start at x 70.
            state[16] = TileMap2.screenWidth - state[16] >> 1;
        } else if ((state[3] & 16384) != 0) {
            state[4] &= -4;
            // A null Graphics measures the text without drawing it. The returned height sets the
            // prompt's vertical position.
            state[14] = 1 + TileMap2.drawTextBlock(null, state[13], 0, 0, (TileMap2.fontHeight << 8) | 11, TileMap2.screenWidth, 0);
            if (state[14] > maxLines) {
                state[17] = 48;
            } else {
                state[17] = TileMap2.screenHeight - (1 + state[14]) * TileMap2.fontHeight >> 1;
            }
            state[18] = 0;
            state[14] = 2;
        } else if ((state[3] & 131072) != 0) {
            // Packs state[14] in bits 24-31, maxLines in bits 16-23 and the wrap width in the low
            // 16 bits for drawTextBlock.
            state[11] = ((state[14] & 255) << 24) | ((maxLines & 255) << 16) | TileMap2.screenWidth;
            state[15] = 0;
            state[14] = TileMap2.drawTextBlock(null, state[13], 0, 0, (TileMap2.fontHeight << 8) | 11, state[11], 0);
            // When the text is longer than the screen, state[14] becomes the number of lines it
            // can scroll and bit 262144 turns on scroll arrows and key scrolling.
            if (state[14] >= maxLines) {
                state[17] = 48 + TileMap2.fontHeight;
                state[14] -= maxLines;
                state[3] |= 262144;
            } else {
                state[17] = TileMap2.screenHeight - (state[19] + state[14] * TileMap2.fontHeight) >> 1;
                state[14] = 0;
            }
        }
        // state[22] of 0 means no ticker.
        if (state[22] > 0) {
            int flagBits = state[22] - 1;
            initScroll(state[20], state[21], (flagBits & 2) != 0);
        }
        // Bit 1 makes the screen live, 32 fills the background once and 64 asks for a repaint.
        state[3] |= 97;
        TileMap2.keyState = 0;
        // paintScreen sets stateFlags bit 64 again, so updateScreen can leave only after the
        // screen has been painted at least once.
        MainCanvas.stateFlags &= -65;
    }

    /**
     * Per-frame step for menu screens. Returns true only when the screen closes with no next
     * screen (-1), after setting stateFlags bit 256.
     */
    public static boolean updateScreen() {
        if (state == null) {
            return false;
        }
        // A music re-request in stateFlags bit 262144 restarts the screen's track. The bit stays
        // set while the screen has no track.
        if ((MainCanvas.stateFlags & 262144) != 0 && queueMusic(state[25], 6)) {
            MainCanvas.stateFlags &= -262145;
        }
        ++state[24];
        if ((state[3] & 1) == 0) {
            return false;
        }
        // Bit 134217728 reruns startStage on every frame and skips the rest of the update.
        if ((state[3] & 134217728) != 0) {
            startStage();
            return false;
        }
        if ((state[3] & 268435456) != 0) {
            updateAnimation();
        }
        // Countdown in state[7]. Reaching 0 runs updateTimer for bit 8388608 and advances the
        // screen for bit 16.
        if (state[7] > 0) {
            --state[7];
            if (state[7] <= 0) {
                state[7] = 0;
                if ((state[3] & 8388608) != 0) {
                    updateTimer();
                }
                if ((state[3] & 16) != 0) {
                    state[3] |= 2;
                }
            }
        }
        // Leaves once the screen has been painted and bit 2 (forward) or 4 (back) is set. Back
        // uses state[1], but a -1 back screen or a set bit 2 sends it to state[0].
        if ((MainCanvas.stateFlags & 64) != 0 && (state[3] & 6) != 0) {
            MainCanvas.stateFlags |= 10;
            state[3] &= -2;
            if ((state[3] & 2) == 0 && state[1] != -1) {
                MainCanvas.pendingScreen = state[1];
            } else {
                MainCanvas.pendingScreen = state[0];
            }
            // Menu screens with a custom part give the player a chance to restore its effect
            // frames before unloading.
            if ((state[3] & 3072) != 0) {
                refreshPlayer();
            }
            unloadScreen();
            if (MainCanvas.pendingScreen == -1) {
                MainCanvas.stateFlags |= 256;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws in a fixed order: background, scroll arrows, custom part, frame and title, banner,
     * list or text, then custom part again for bit 2048.
     */
    public static void paintScreen(Graphics graphics) {
        if (state == null) {
            return;
        }
        if ((state[3] & 1) == 0) {
            return;
        }
        // Marks the screen as painted for updateScreen's exit test.
        MainCanvas.stateFlags |= 64;
        if ((state[3] & 32) != 0) {
            graphics.setColor(state[8]);
            graphics.fillRect(0, 0, TileMap2.displayWidth, TileMap2.displayHeight);
            // Without bit 512 the fill happens only on the first paint after each key or setup.
            if ((state[3] & 512) == 0) {
                state[3] &= -33;
            }
        }
        if ((state[3] & 262144) != 0) {
            if (state[15] > 0) {
                // The up arrow appears once scrolled down, the down arrow while lines remain
                // below.
                TileMap2.drawArrowDown(graphics, TileMap2.screenWidth - 6 - 1, 53, 6, -1, 16711680);
            }
            if (state[15] < state[14]) {
                TileMap2.drawArrowDown(graphics, TileMap2.screenWidth - 6 - 1, TileMap2.screenHeight - 52 + 1, 6, 1, 16711680);
            }
        }
        if ((state[3] & 1024) != 0) {
            paintMenu(graphics);
        }
        if ((state[3] & 4096) != 0) {
            if ((state[3] & 536870912) == 0) {
                drawScrollBackground(graphics, TileMap2.screenWidth, TileMap2.screenHeight, false);
            }
            if (state[5] != -1) {
                TileMap2.drawTextBlock(graphics, state[5], TileMap2.screenWidth >> 1, (36 - TileMap2.fontHeight >> 1) + 1, 11, 0, 0);
            }
            // Runs the ticker only when option bit 2 of state[22] - 1 is set.
            if (state[22] > 0 && (state[22] - 1 & 2) != 0) {
                if ((state[3] & 536870912) == 0) {
                    drawScrollBackground(graphics, TileMap2.screenWidth, TileMap2.screenHeight, true);
                }
                updateScroll(graphics);
            }
        }
        if ((state[3] & 8) != 0) {
            if ((state[3] & 128) != 0) {
                // Slides the banner down 4 px a frame. A start of -40 and a target of 16 takes 14
                // frames.
                if (state[10] < state[19]) {
                    state[10] += 4;
                }
                int width = bannerSprite.images[0].getWidth();
                graphics.drawImage(bannerSprite.images[0], TileMap2.originX + (TileMap2.screenWidth - width >> 1), TileMap2.originY + state[10], Graphics.TOP | Graphics.LEFT);
            } else {
                TileMap2.drawAligned(graphics, bannerSprite, (byte) 15);
            }
        }
        if ((state[3] & 8192) != 0) {
            int y = state[17];
            int idx = 0;
            while (idx < options.length) {
                if (idx == state[18]) {
                    // Marker at x 48 of the backdrop, placed just left of the entries and centred
                    // on the row: y - 12 + fontHeight / 2.
                    graphics.drawRegion(backdropSprite.images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, TileMap2.originX + state[16] - 24 - 2, TileMap2.originY + y - 12 + (TileMap2.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
                TileMap2.drawTextBlock(graphics, options[idx] & 255, state[16], y, 0, 0, 0);
                y += TileMap2.fontHeight;
                ++idx;
            }
        } else if ((state[3] & 16384) != 0) {
            // Draws the question, then answers text 1 and 2 one row apart, with the marker beside
            // the row chosen by state[18].
            int indent = 29;
            int y = state[17];
            int textY = TileMap2.drawTextBlock(graphics, state[13], TileMap2.screenWidth >> 1, y, (TileMap2.fontHeight << 8) | 11, TileMap2.screenWidth, 0) + (TileMap2.fontHeight >> 1);
            int iconX = ((TileMap2.screenWidth - TileMap2.lineWidth(2)) / 2 - indent);
            graphics.drawRegion(backdropSprite.images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, TileMap2.originX + iconX, TileMap2.originY + textY + (((TileMap2.fontHeight + 1) - 24) >> 1) + (state[18] == 0 ? 0 : 1) * (TileMap2.fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            int arrowX = iconX + indent;
            TileMap2.drawTextBlock(graphics, 1, arrowX, textY, 0, 0, 0);
            TileMap2.drawTextBlock(graphics, 2, arrowX, textY + (TileMap2.fontHeight + 1), 0, 0, 0);
        } else if ((state[3] & 131072) != 0) {
            // Keeps the value drawTextBlock returns for the paged text in state[23].
            state[23] = TileMap2.drawTextBlock(graphics, state[13], TileMap2.screenWidth >> 1, state[17], (TileMap2.fontHeight << 8) | 11, state[11], state[15]);
        }
        if ((state[3] & 2048) != 0) {
            paintMenu(graphics);
        }
        if ((state[3] & 67108864) != 0) {
            drawCursorArrows(graphics, TileMap2.screenWidth >> 1, TileMap2.screenHeight - 30, TileMap2.screenWidth - 48, 0);
        }
        // Without bit 256 the repaint request is used up by this paint.
        if ((state[3] & 256) == 0) {
            state[3] &= -65;
        }
        // Bit 2097152 moves on after a single paint.
        if ((state[3] & 2097152) != 0) {
            state[3] |= 2;
        }
    }

    /**
     * keyState values 4, 8 and 1 act as up, down and fire here.
     */
    public static void handleKey(int keyCode) {
        if (state == null) {
            return;
        }
        if ((state[3] & 1) == 0) {
            return;
        }
        // Bit 4194304 lets handleCommandKey consume the key before the common handling below.
        if ((state[3] & 4194304) != 0 && handleCommandKey(keyCode, TileMap2.keyState)) {
            return;
        }
        // Soft key -6 or '*' goes back when bit 1048576 or 524288 or key bit 2 allows it.
        // Otherwise key bit 4 makes it go forward.
        if (keyCode == -6 || keyCode == Canvas.KEY_STAR) {
            if ((state[3] & 1572864) != 0 || (state[4] & 2) != 0) {
                state[3] |= 4;
            } else if ((state[4] & 4) != 0) {
                state[3] |= 2;
            }
        } else if (TileMap2.keyState == 4) {
            // Up moves a wrapping menu selection, scrolls paged text, or picks the first prompt
            // answer.
            if ((state[3] & 65536) != 0) {
                --state[18];
                if (state[18] < 0) {
                    state[18] = state[14] - 1;
                }
            } else if ((state[3] & 262144) != 0) {
                if (state[15] > 0) {
                    --state[15];
                }
            } else if ((state[3] & 16384) != 0) {
                state[18] = 0;
            }
        } else if (TileMap2.keyState == 8) {
            if ((state[3] & 65536) != 0) {
                ++state[18];
                if (state[18] >= state[14]) {
                    state[18] = 0;
                }
            } else if ((state[3] & 262144) != 0) {
                if (state[15] < state[14]) {
                    ++state[15];
                }
            } else if ((state[3] & 16384) != 0) {
                state[18] = 1;
            }
        } else if ((keyCode == -7 || TileMap2.keyState == 1) && (state[3] & 524288) == 0) {
            if ((state[4] & 1) != 0) {
                state[3] |= 2;
            } else if ((state[3] & 8192) != 0) {
                // The option's high byte names the next screen. 1028 gives screen 4 (1028 >> 8)
                // with text 4 (1028 & 255).
                state[0] = options[state[18]] >> 8;
                state[3] |= 2;
            } else if ((state[3] & 81920) != 0) {
                handleSelect();
            }
        }
        // Any key asks for a repaint and background refill.
        state[3] |= 96;
    }

    /**
     * Only screen 2 builds its list here. Its five entries open screens 4, 3, 10, 7 and 8, for
     * example 2566 >> 8 = 10.
     */
    public static void initOptions() {
        if (MainCanvas.currentScreen == 2) {
            options = new short[5];
            options[0] = 1028;
            options[1] = 773;
            options[2] = 2566;
            options[3] = 1799;
            options[4] = 2056;
        }
    }

    public static void refreshPlayer() {
        // Restores the hero's normal effect frames when leaving screen 12, which borrowed them.
        if (MainCanvas.currentScreen == 12) {
            player.setEffectFrames(false);
        }
    }

    /**
     * Fire on a menu or prompt. state[18] is the row or answer, and state[0] plus bit 2 choose
     * where to go next.
     */
    public static void handleSelect() {
        switch(MainCanvas.currentScreen) {
            case 4:
                currentSlot = state[18];
                // Bit 1 of a slot's first byte marks it used. resetState sets that byte to 1, so
                // any stored record reads as used.
                if ((readSaveByte(currentSlot, 0, 8) & 1) == 0) {
                    // An empty slot starts a fresh record, copies it into the slot and commits the
                    // block at once.
                    resetState();
                    readSaveSlot(currentSlot, 1);
                    writeSave();
                } else {
                    readSaveSlot(currentSlot, 0);
                    // A loaded game starts on the map stored at byte 25 and treats byte 26 as the
                    // map it came from.
                    saveState[27] = saveState[25];
                    saveState[28] = saveState[26];
                }
                state[11] = verifyChecksum()?1:0;
                state[0] = 9;
                state[3] |= 2;
                break;
            case 5:
            case 8:
            case 14:
            case 15:
            case 17:
            case 18:
                // Answer 0 is the first choice: screens 15 and 17 save and quit to screen 2, 5 and
                // 14 delete, and 18 unmutes.
                if (state[18] == 0) {
                    if (MainCanvas.currentScreen != 15 && MainCanvas.currentScreen != 17) {
                        if (MainCanvas.currentScreen != 5 && MainCanvas.currentScreen != 14) {
                            if (MainCanvas.currentScreen == 18) {
                                AudioManager.setMuted(false);
                                resetMusic();
                            }
                        } else {
                            // "Yes" on delete clears the used byte of the slot remembered in
                            // deleteSlot.
                            writeSaveByte(deleteSlot, 0, 0, 8);
                            writeSave();
                            // After a delete, each prompt returns to its own slot list: 5 to 4 and
                            // 14 to 13.
                            state[0] = MainCanvas.currentScreen == 5?4:13;
                        }
                    } else {
                        saveAndWrite();
                        exitGame();
                        state[0] = 2;
                    }

                    state[3] |= 2;
                } else if (MainCanvas.currentScreen != 15 && MainCanvas.currentScreen != 17) {
                    if (MainCanvas.currentScreen == 18) {
                        AudioManager.setMuted(true);
                        MainCanvas.requestMusic(true);
                        state[3] |= 2;
                    } else if (state[1] != -1) {
                        state[3] |= 4;
                    }
                } else {
                    state[0] = 20;
                    state[3] |= 2;
                }
                break;
            case 13:
                // Saving writes the live record into the chosen slot, then refreshes the valid
                // flag so the list shows it.
                currentSlot = state[18];
                saveAndWrite();
                state[11] = verifyChecksum()?1:0;
                state[0] = 13;
                state[3] |= 2;
        }

    }

    /**
     * Builds the custom part of a screen. Screens 1 and 6 use two scrolling layers and a figure,
     * 4, 11, 12 and 13 a framed panel layer, 7 a credits text and 10 a settings list.
     */
    public static void startStage() {
        if (MainCanvas.currentScreen != 1 && MainCanvas.currentScreen != 6) {
            if (MainCanvas.currentScreen == 7) {
                state[15] = 2;
                // stateFlags bit 16384 sends the credits to screen 2 instead of their usual next
                // screen, and is used up here.
                if ((MainCanvas.stateFlags & 16384) != 0) {
                    state[0] = 2;
                    MainCanvas.stateFlags &= -16385;
                }
                TileMap2.fillPlaceholder(0, 0, 0, MainCanvas.app.getAppProperty("MIDlet-Version"));
            } else if (MainCanvas.currentScreen == 11) {
                TileMap2.loadLayer(1, 114, TileMap2.loadSprite(23, 0), -1);
                TileMap2.setViewSize(1, TileMap2.layerInfo[38], TileMap2.layerInfo[39]);
                TileMap2.setViewPosition(1, 0, 0, true, false);
                bannerSprite = TileMap2.loadSprite(30, 0);
            } else if (MainCanvas.currentScreen == 12) {
                TileMap2.loadLayer(1, 116, TileMap2.loadSprite(23, 0), -1);
                TileMap2.setViewSize(1, TileMap2.layerInfo[38], TileMap2.layerInfo[39]);
                TileMap2.setViewPosition(1, 0, 0, true, false);
                cursorActor = new AnimatedSprite();
                // Screen 12 shares the fixed sheets[4] set, which is why unloadScreen does not
                // release it.
                cursorActor.sheet = sheets[4];
                cursorActor.regionTable = (byte[]) regionTables[4];
                cursorActor.frameData = (byte[]) frameTables[4];
                cursorActor.setSequence(4);
                bannerSprite = TileMap2.loadSprite(40, 0);
            } else if (MainCanvas.currentScreen != 13 && MainCanvas.currentScreen != 4) {
                if (MainCanvas.currentScreen == 10) {
                    options = new short[2];
                    options[0] = 3;
                    options[1] = 4;
                    // Options 3 and 4 are the sound and vibration rows.
                    state[14] = options.length;
                }
            } else {
                TileMap2.loadLayer(1, 115, TileMap2.loadSprite(23, 0), -1);
                TileMap2.setViewSize(1, TileMap2.layerInfo[38], TileMap2.layerInfo[39]);
                TileMap2.setViewPosition(1, 0, 0, true, false);
            }
        } else {
            // Scales a 24-pixel offset for a 320-pixel height. A height of 220 gives 5280 / 320 =
            // 16.
            state[19] = TileMap2.screenHeight * 24 / 320;
            cursorActor = new AnimatedSprite();
            cursorActor.sheet = TileMap2.loadSprite(58, 0);
            cursorActor.regionTable = TileMap2.loadRawBytes(179);
            cursorActor.frameData = TileMap2.loadBytes(11);
            cursorActor.setSequence(MainCanvas.currentScreen == 1?49:9);
            SpriteSheet labelSheet = TileMap2.loadSprite(22, 0);
            TileMap2.loadLayer(1, 113, labelSheet, -1);
            TileMap2.loadLayer(2, 112, labelSheet, -1);
            TileMap2.setViewSize(1, TileMap2.layerInfo[38], TileMap2.screenHeight);
            TileMap2.setViewSize(2, TileMap2.layerInfo[72], TileMap2.screenHeight);
            // Centres the map area from layer 1's size on screen.
            MainCanvas.mapOffsetX = TileMap2.screenWidth - TileMap2.layerInfo[46] >> 1;
            MainCanvas.mapOffsetY = TileMap2.screenHeight - TileMap2.layerInfo[47] >> 1;
            AudioManager.setLayerOffset(TileMap2.layers[1], TileMap2.originX, TileMap2.originY);
            AudioManager.setLayerOffset(TileMap2.layers[2], TileMap2.originX + (TileMap2.screenWidth - TileMap2.layerInfo[72] >> 1), TileMap2.originY);
            int scrollX = TileMap2.layerInfo[38] - TileMap2.screenWidth >> 1;
            int scrollY = TileMap2.layerInfo[39] - TileMap2.screenHeight >> 1;
            // Clamps to 0 so a layer smaller than the screen is not scrolled to a negative start.
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            TileMap2.setViewPosition(1, scrollX, scrollY, true, false);
            TileMap2.setViewPosition(2, 0, state[11] >> 8, true, false);
            // state[11] is layer 2's vertical scroll in 8.8 fixed point. Screen 6 starts at 0 and
            // screen 1 at half of layerInfo[73], matching the direction updateAnimation moves.
            if (MainCanvas.currentScreen == 6) {
                state[11] = 0;
                TileMap2.loadAnimation(54, 175, 7);
            } else {
                state[11] = (TileMap2.layerInfo[73] >> 1) << 8;
            }
        }

    }

    /**
     * Runs when state[7] reaches 0. Screen 7 shows the next three credit lines every 54 frames and
     * ends past the last line.
     */
    public static void updateTimer() {
        if (MainCanvas.currentScreen == 7) {
            state[3] |= 96;
            state[7] = 54;
            state[15] += 3;
            if (state[15] >= TileMap2.lines.length) {
                state[3] |= 2;
            }
        } else if (MainCanvas.currentScreen == 1) {
            // On screen 1 this clears bit 16777216, so the version set by the '#' key shows for 54
            // frames.
            state[3] &= -16777217;
        }

    }

    /**
     * Scrolls layer 2 one pixel a frame: down toward 0 on screen 1, up on screen 6. With
     * layerInfo[73] = 400 the range is 0 to 200 pixels, wrapping at the end.
     */
    public static void updateAnimation() {
        if (MainCanvas.currentScreen == 1 || MainCanvas.currentScreen == 6) {
            TileMap2.setViewPosition(2, 0, state[11] >> 8, true, false);
            if (MainCanvas.currentScreen == 1) {
                state[11] -= 256;
                if (state[11] <= 0) {
                    state[11] = (TileMap2.layerInfo[73] >> 1) << 8;
                }

                cursorActor.advance();
            } else {
                state[11] += 256;
                if (state[11] >= (TileMap2.layerInfo[73] >> 1) << 8) {
                    state[11] = 0;
                }

                cursorActor.advance();
            }
        }

    }

    /**
     * Screen-specific keys. Returns true only when screens 11 and up consume the key, and
     * handleKey then skips its common handling.
     */
    public static boolean handleCommandKey(int keyCode, byte keyType) {
        if (MainCanvas.currentScreen >= 11) {
            // keyType 16 goes back and 32 forward. Until saveState[0] bit 16 is set, screen 12 is
            // skipped by going to 11 or 13 instead.
            if (keyType == 16) {
                state[3] |= 4;
                if ((saveState[0] & 16) == 0 && state[1] == 12) {
                    state[1] = 11;
                }
                return true;
            }

            if (keyType == 32) {
                state[3] |= 2;
                if ((saveState[0] & 16) == 0 && state[0] == 12) {
                    state[0] = 13;
                }
                return true;
            }

            // Soft key -6 or '*' jumps to screen 20 from these screens.
            if (keyCode == -6 || keyCode == Canvas.KEY_STAR) {
                state[0] = 20;
                state[3] |= 2;
                return true;
            }
        }
        if (MainCanvas.currentScreen != 4 && MainCanvas.currentScreen != 13) {
            if (MainCanvas.currentScreen == 6 && keyCode == -6) {
                state[3] |= 2;
            } else if (MainCanvas.currentScreen == 1) {
                if (keyCode == Canvas.KEY_POUND) {
                    // '#' on screen 1 sets bits 16777216 and 8388608 and starts a 54-frame
                    // countdown that shows the version.
                    state[3] |= 25165824;
                    state[7] = 54;
                }
            } else if (MainCanvas.currentScreen == 10) {
                // Keys -7, fire and '5' store the settings. keyType 16 or 32 changes the highlighted
                // option.
                if (keyCode != -7 && keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                    if (keyType == 16 || keyType == 32) {
                        switch(options[state[18]] & 255) {
                            case 3:
                                if (!AudioManager.toggleSound()) {
                                    queueMusic(state[25], 6);
                                }
                                break;
                            case 4:
                                // Flips bit 1 of vibration, which paintMenu shows and writeSave
                                // stores.
                                vibration ^= 1;
                        }
                    }
                } else {
                    // Confirm keys store the block so the settings survive through the header.
                    writeSave();
                }
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            // Key 0 opens the delete prompt only for a used slot in a valid block.
            if (state[11] != 0 && (readSaveByte(state[18], 0, 8) & 1) != 0) {
                deleteSlot = state[18];
                state[0] = MainCanvas.currentScreen == 4?5:14;
                state[3] |= 2;
            }
        } else if (MainCanvas.currentScreen == 4 && (keyCode == -6 || keyCode == Canvas.KEY_STAR)) {
            state[3] |= 4;
        }
        return false;
    }

    /**
     * Custom part of a screen for state[3] bits 1024 and 2048, chosen by screen number.
     */
    public static void paintMenu(Graphics graphics) {
        switch(MainCanvas.currentScreen) {
            case 1:
            case 6:
                TileMap2.drawLayer(1, graphics, TileMap2.originX, TileMap2.originY, true, false);
                TileMap2.drawLayer(2, graphics, TileMap2.originX + (TileMap2.screenWidth - TileMap2.layerInfo[72] >> 1), TileMap2.originY, false, false);
                graphics.setColor(0);
                int leftMargin = TileMap2.originX;
                // Black bars cover the space outside the centred 240x220 area on larger displays.
                if (leftMargin > 0) {
                    graphics.fillRect(0, 0, leftMargin + 1, TileMap2.displayHeight);
                    graphics.fillRect(TileMap2.displayWidth - leftMargin - 1, 0, leftMargin + 1, TileMap2.displayHeight);
                }

                int topMargin = TileMap2.originY;
                if (topMargin > 0) {
                    graphics.fillRect(0, 0, TileMap2.displayWidth, topMargin + 1);
                    graphics.fillRect(0, TileMap2.displayHeight - topMargin - 1, TileMap2.displayWidth, topMargin + 1);
                }

                if (MainCanvas.currentScreen == 1) {
                    cursorActor.drawAt(graphics, TileMap2.screenWidth >> 1, TileMap2.screenHeight - 48);
                    // Blinking prompt line
                    if (MainCanvas.frameCounter % 16 < 12) {
                        int rowY = TileMap2.screenHeight - 3 * TileMap2.fontHeight;
                        graphics.setColor(state[0]);
                        graphics.fillRect(TileMap2.originX, TileMap2.originY + rowY, TileMap2.screenWidth, TileMap2.fontHeight);
                        TileMap2.drawTextBlock(graphics, 10, TileMap2.screenWidth >> 1, rowY, (TileMap2.fontHeight << 8) | 11, 65536 | TileMap2.screenWidth, 0);
                    }

                    int textY = TileMap2.screenHeight - TileMap2.fontHeight + 1;
                    graphics.setColor(state[0]);
                    graphics.fillRect(TileMap2.originX, TileMap2.originY + textY - 1, TileMap2.screenWidth, TileMap2.fontHeight + 3);
                    if ((state[3] & 16777216) != 0 && versionText != null) {
                        // The version is drawn by swapping it into the shared text buffer.
                        // indexLines must run after each swap so the line table matches the
                        // buffer.
                        char[] savedText = TileMap2.text;
                        TileMap2.text = versionText;
                        TileMap2.indexLines();
                        TileMap2.drawTextBlock(graphics, 0, TileMap2.screenWidth >> 1, textY, (TileMap2.fontHeight << 8) | 11, TileMap2.screenWidth, 0);
                        TileMap2.text = savedText;
                        TileMap2.indexLines();
                    } else {
                        TileMap2.drawTextBlock(graphics, 9, TileMap2.screenWidth >> 1, textY, (TileMap2.fontHeight << 8) | 11, 65536 | TileMap2.screenWidth, 0);
                    }
                } else {
                    cursorActor.drawAt(graphics, TileMap2.screenWidth >> 1, TileMap2.screenHeight >> 1);
                    TileMap2.animation.drawFrame(graphics, (TileMap2.screenWidth >> 1) - 24, (TileMap2.screenHeight >> 1) - 40, 0, 0, true, 0);
                }
                break;
            case 4:
            case 13:
                // Centres the slot panel. Rows are 36 px apart, with the marker left of the
                // selected row.
                int leftX = TileMap2.screenWidth - TileMap2.layerInfo[38] >> 1;
                int topY = TileMap2.screenHeight - TileMap2.layerInfo[39] >> 1;
                TileMap2.drawLayer(1, graphics, TileMap2.originX + leftX, TileMap2.originY + topY, false, false);
                int row = 0;

                while(row < 3) {
                    if (row == state[18]) {
                        graphics.drawRegion(backdropSprite.images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, TileMap2.originX + leftX - 24, TileMap2.originY + topY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (state[11] != 0 && (readSaveByte(row, 0, 8) & 1) != 0) {
                        // Rebuilds a 16-bit value from slot bytes 3 (high) and 2 (low). Bytes 0x01
                        // and 0x2C give 300.
                        int value = ((readSaveByte(row, 3, 8) & 255) << 8) + (readSaveByte(row, 2, 8) & 255);
                        TileMap2.drawNumber(graphics, Hero.calcMaxHealth(readSaveByte(row, 1, 8) & 255), TileMap2.drawTextBlock(graphics, 7, TileMap2.drawNumber(graphics, value, TileMap2.drawTextBlock(graphics, 6, leftX + 24, topY + 6, 65536, 0, 0), topY + 6, 0, false, -1), topY + 6, 65536, 0, 0), topY + 6, 0, false, -1);
                        TileMap2.drawTextBlock(graphics, 8, TileMap2.drawNumber(graphics, readSaveByte(row, 4, 8) & 255, leftX + 92, topY + 6, 0, false, 14), topY + 6, 65536, 0, 0);
                    } else {
                        // An unused slot shows text 5, centred in a 66-pixel area.
                        TileMap2.drawTextBlock(graphics, 5, leftX + 16 + (66 - TileMap2.lineWidth(5) >> 1), topY + 6, 0, 0, 0);
                    }

                    topY += 36;
                    ++row;
                }
                break;
            case 7:
                int startY = TileMap2.screenHeight - 3 * (TileMap2.fontHeight + 2) >> 1;
                int count = 0;

                // Up to three credit lines from state[15], fontHeight + 2 apart and centred as a
                // block.
                while(state[15] + count < TileMap2.lines.length && count < 3) {
                    TileMap2.drawTextBlock(graphics, state[15] + count, TileMap2.screenWidth >> 1, startY, 11, 0, 0);
                    ++count;
                    startY += TileMap2.fontHeight + 2;
                }
                break;
            case 10:
                int labelWidth = TileMap2.lineWidth(1);
                int valueWidth = TileMap2.lineWidth(2);
                int maxWidth = 0;
                int idx = 0;

                while(idx < options.length) {
                    int w = TileMap2.lineWidth(options[idx]);
                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                    ++idx;
                }

                // Row width: widest label, widest value text, plus 34 px of arrows and gaps,
                // centred horizontally.
                int rowWidth = maxWidth + Math.max(labelWidth, valueWidth) + 12 + 10 + 12;
                int startX = TileMap2.screenWidth - rowWidth >> 1;
                int rowGap = 15;
                // Rows sit 15 px apart and are centred between 36-pixel bands at the top and
                // bottom.
                int rowY = 36 + (TileMap2.screenHeight - 72 - options.length * rowGap >> 1);
                idx = 0;
                int mark = 0;

                while(idx < options.length) {
                    int colX = startX;
                    TileMap2.drawTextBlock(graphics, options[idx], colX, rowY, 0, 0, 0);
                    // Only the selected row gets a Graphics, so only it shows the side arrows. The
                    // returned x still positions the value.
                    int w = TileMap2.drawArrowSide(state[18] == idx?graphics:null, colX + (maxWidth + 10), rowY + 2, 6, -1, 16711680);
                    w += 4;
                    switch(options[idx]) {
                        case 3:
                            // Option text 3 is sound and 4 is vibration. The mark shows text 1 or
                            // 2.
                            mark = AudioManager.isMuted()?2:1;
                            break;
                        case 4:
                            mark = (vibration & 1) != 0?1:2;
                    }

                    int endX = TileMap2.drawTextBlock(graphics, mark, w, rowY, 65536, 0, 0);
                    endX += 4;
                    TileMap2.drawArrowSide(state[18] == idx?graphics:null, endX, rowY + 2, 6, 1, 16711680);
                    ++idx;
                    rowY += rowGap;
                }
                break;
            case 11:
                // Status panel: level (byte 1 + 1), the int at 5, nextLevelExp, health over its
                // maximum, bytes 13 and 14, byte 24 and the gold int at 20.
                leftX = TileMap2.screenWidth - TileMap2.layerInfo[38] >> 1;
                topY = (TileMap2.screenHeight - TileMap2.layerInfo[39] >> 1) + 8;
                TileMap2.drawLayer(1, graphics, TileMap2.originX + leftX, TileMap2.originY + topY, false, false);
                graphics.drawImage(bannerSprite.images[0], TileMap2.originX + leftX, TileMap2.originY + topY, Graphics.TOP | Graphics.LEFT);
                int endX1 = TileMap2.drawTextBlock(graphics, 1, leftX + 56, topY + 6, 65536, 0, 0);
                TileMap2.drawNumber(graphics, 1 + (saveState[1] & 255), endX1, topY + 6, 0, false, -1);
                int endX2 = TileMap2.drawTextBlock(graphics, 2, leftX + 56, topY + 30, 65536, 0, 0);
                TileMap2.drawNumber(graphics, TileMap2.readInt(saveState, 5), endX2, topY + 30, 0, false, -1);
                int endX3 = TileMap2.drawTextBlock(graphics, 3, leftX + 56, topY + 54, 65536, 0, 0);
                TileMap2.drawNumber(graphics, nextLevelExp, endX3, topY + 54, 0, false, -1);
                TileMap2.drawTextBlock(graphics, 4, leftX + 4 + (42 - TileMap2.lineWidth(4) >> 1), topY + 54, 65536, 0, 0);
                int endX5 = TileMap2.drawTextBlock(graphics, 5, leftX + 10, topY + 78, 65536, 0, 0);
                int endX6 = TileMap2.drawTextBlock(graphics, 6, TileMap2.drawNumber(graphics, TileMap2.readShort(saveState, 2), endX5, topY + 78, 0, false, -1), topY + 78, 65536, 0, 0);
                TileMap2.drawNumber(graphics, Hero.calcMaxHealth(saveState[1] & 0xFF), endX6, topY + 78, 0, false, -1);
                int endX7 = TileMap2.drawTextBlock(graphics, 7, leftX + 80, topY + 78, 65536, 0, 0);
                TileMap2.drawNumber(graphics, saveState[13] & 255, endX7, topY + 78, 0, false, -1);
                int endX8 = TileMap2.drawTextBlock(graphics, 8, leftX + 126, topY + 78, 65536, 0, 0);
                TileMap2.drawNumber(graphics, saveState[14] & 255, endX8, topY + 78, 0, false, -1);
                TileMap2.animation.drawFrame(graphics, leftX + 24, topY + 114, 0, 2, true, 0);
                int endX9 = TileMap2.drawTextBlock(graphics, 9, leftX + 40, topY + 101, 65536, 0, 0);
                TileMap2.drawNumber(graphics, saveState[24] & 255, endX9, topY + 101, 0, false, -1);
                TileMap2.animation.drawFrame(graphics, leftX + 88, topY + 112, 0, 0, true, 0);
                int endX10 = TileMap2.drawTextBlock(graphics, 9, leftX + 104, topY + 101, 65536, 0, 0);
                TileMap2.drawNumber(graphics, TileMap2.readInt(saveState, 20), endX10, topY + 101, 0, false, -1);
                break;
            case 12:
                // Element panel: for each of the three elements, an icon, the level byte 16-18 and
                // a mark when the element is held.
                leftX = TileMap2.screenWidth - TileMap2.layerInfo[38] >> 1;
                topY = TileMap2.screenHeight - TileMap2.layerInfo[39] >> 1;
                TileMap2.drawLayer(1, graphics, TileMap2.originX + leftX, TileMap2.originY + topY, false, false);
                graphics.drawImage(bannerSprite.images[0], TileMap2.originX + leftX, TileMap2.originY + topY, Graphics.TOP | Graphics.LEFT);
                TileMap2.drawTextBlock(graphics, 11, leftX + 4 + (42 - TileMap2.lineWidth(11) >> 1), topY + 54, 65536, 0, 0);
                row = 0;

                while(row < 3) {
                    // Borrows the cursor actor to draw each element icon, then sets its sheet back
                    // to altSheets[5].
                    cursorActor.sheet = altSheets[6 + row];
                    cursorActor.drawFrame(graphics, leftX + 57, topY + 7, 4, 0, true, 0);
                    TileMap2.drawNumber(graphics, saveState[16 + row] & 255, leftX + 49, topY + 31, 0, false, 36);
                    // Two-bit field at elementOffset, set by triggerEvent.
                    if (TileMap2.getBit(saveState, 0 + row, 0, 2, elementOffset)) {
                        TileMap2.animation.drawFrame(graphics, leftX + 66, topY + 68, spriteData[186 + row] & 255, 0, true, 0);
                    }

                    leftX += 36;
                    ++row;
                }

                cursorActor.sheet = altSheets[5];
        }

    }

    /**
     * Tiles 24 px columns along the top and bottom edges, rounding the count up: 250 px gives 11
     * columns. TRANS_MIRROR_ROT180 flips the bottom row vertically and TRANS_MIRROR mirrors the
     * right corner. skipEnds draws only the bottom row.
     */
    public static void drawScrollBackground(Graphics graphics, int width, int height, boolean skipEnds) {
        if (backdropSprite == null) {
            return;
        }
        int count = (width + 24 - 1) / 24;
        int x = 0;
        int idx = 0;
        while (idx < count) {
            if (!skipEnds) {
                graphics.drawRegion(backdropSprite.images[0], 24, 0, 24, 48, Sprite.TRANS_NONE, TileMap2.originX + x, TileMap2.originY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawRegion(backdropSprite.images[0], 24, 0, 24, 48, Sprite.TRANS_MIRROR_ROT180, TileMap2.originX + x, TileMap2.originY + height - 48, Graphics.TOP | Graphics.LEFT);
            ++idx;
            x += 24;
        }
        if (!skipEnds) {
            graphics.drawRegion(backdropSprite.images[0], 0, 0, 24, 48, Sprite.TRANS_NONE, TileMap2.originX, TileMap2.originY, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(backdropSprite.images[0], 0, 0, 24, 48, Sprite.TRANS_MIRROR, TileMap2.originX + width - 24, TileMap2.originY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Places two markers width / 2 + gap outside centerX. Centre 120 with width 192 puts the left
     * one at x 0 and the right one at 216.
     */
    public static void drawCursorArrows(Graphics graphics, int centerX, int y, int width, int gap) {
        if (backdropSprite == null) {
            return;
        }
        graphics.setColor(state[8]);
        int leftX = TileMap2.originX + centerX - (width >> 1) - 24 - gap;
        // The left arrow is the marker tile mirrored with TRANS_MIRROR.
        graphics.drawRegion(backdropSprite.images[0], 48, 0, 24, 24, Sprite.TRANS_MIRROR, leftX, TileMap2.originY + y, Graphics.TOP | Graphics.LEFT);
        int rightX = TileMap2.originX + centerX + (width >> 1) + gap;
        graphics.drawRegion(backdropSprite.images[0], 48, 0, 24, 24, Sprite.TRANS_NONE, rightX, TileMap2.originY + y, Graphics.TOP | Graphics.LEFT);
    }

    public static void initScroll(int first, int count, boolean flag) {
        state[29] = ((count & 65535) << 16) | (first & 65535);
        state[28] = 0;
        // The ticker x is 8.8 fixed point and starts at the right edge. It ends when the line has
        // fully passed the left edge.
        state[26] = TileMap2.screenWidth << 8;
        state[27] = -TileMap2.lineWidth(first + state[28]) << 8;
    }

    /**
     * Moves the ticker 4 px a frame (1024 / 256). Returns true on the frame it moves to the next
     * line, wrapping after the last.
     */
    public static boolean updateScroll(Graphics graphics) {
        boolean wrapped = false;
        int count = state[29] >> 16;
        int rowY = TileMap2.screenHeight - 24;
        state[26] -= 1024;
        if (state[26] < state[27]) {
            wrapped = true;
            ++state[28];
            if (state[28] >= count) {
                state[28] = 0;
            }
            state[26] = TileMap2.screenWidth << 8;
            // A 240-pixel screen and a 100-pixel line take 86 frames from x 240 until x passes
            // -100.
            state[27] = -TileMap2.lineWidth((state[29] & 65535) + state[28]) << 8;
        }
        int x = state[26] >> 8;
        TileMap2.drawTextBlock(graphics, state[28] + (state[29] & 65535), x, rowY, 0, 0, 0);
        return wrapped;
    }

    public static void setPhase(int newPhase) {
        phase = newPhase;
    }

    /**
     * Runs one load step per call while playMode is 0. Step 3 ends in startPlay, which sets
     * playMode to 1, so no further step runs.
     */
    public static void runPhase() {
        switch(phase) {
            case 0:
                allocArrays();
                initImages();
                initPopups(4);
                createPlayer();
                break;
            case 1:
                enterScene();
                initSpawns();
                break;
            case 2:
                // The first pass loads sheets and tile images. The second loads frame data and
                // stores spawn entries. Both passes reset setSlots, so each set lands in the same
                // slot.
                loadLevelEntries(false, false, true);
                loadLevelEntries(false, false, false);
                break;
            case 3:
                // The set-id map is needed only while entries are built.
                setSlots = null;
                startPlay();
        }

        ++phase;
    }

    /**
     * Prepares a map's spawns: sizes the entry arrays, creates the fourteen monsters and marks
     * every sprite-set slot free.
     */
    public static void initSpawns() {
        countEntries();
        int idx = 0;

        while(idx < 14) {
            actors[2 + idx] = new Monster(2 + idx);
            ++idx;
        }

        idx = 0;

        // Free slots read -1, so spawnMonster's set search finds no stale set.
        while(idx < loadedSets.length) {
            loadedSets[idx] = -1;
            ++idx;
        }

        typeSheets = new SpriteSheet[48];
        idx = 0;

        while(idx < typeSheets.length) {
            typeSheets[idx] = null;
            ++idx;
        }

        setSlots = new byte[31];
        idx = 0;

        while(idx < setSlots.length) {
            setSlots[idx] = -1;
            ++idx;
        }

        scanIndex = 0;
        setCount = 0;
        linkedType = -1;
        entryCount = 0;
    }

    /**
     * Allocates the fixed-size actor and resource arrays. clearArrays then empties them.
     */
    public static void allocArrays() {
        sheets = new SpriteSheet[14];
        regionTables = new Object[14];
        spawnParams = new int[4];
        markerHits = new int[16];
        altSheets = new SpriteSheet[9];
        actors = new AnimatedSprite[16];
        frameTables = new Object[12];
        loadedSets = new byte[6];
        clearArrays();
    }

    /**
     * Releases loaded images and empties the resource arrays but keeps the arrays, so they can be
     * filled again.
     */
    public static void clearArrays() {
        int idx;
        if (sheets != null) {
            idx = 0;

            while(idx < sheets.length) {
                AudioManager.releaseImageSet(sheets[idx]);
                sheets[idx] = null;
                ++idx;
            }
        }

        if (regionTables != null) {
            idx = 0;

            while(idx < regionTables.length) {
                regionTables[idx] = null;
                ++idx;
            }
        }

        if (spawnParams != null) {
            idx = 0;

            while(idx < spawnParams.length) {
                spawnParams[idx] = 0;
                ++idx;
            }
        }

        if (markerHits != null) {
            idx = 0;

            while(idx < markerHits.length) {
                markerHits[idx] = 0;
                ++idx;
            }
        }

        if (altSheets != null) {
            idx = 0;

            while(idx < altSheets.length) {
                AudioManager.releaseImageSet(altSheets[idx]);
                altSheets[idx] = null;
                ++idx;
            }
        }

        if (frameTables != null) {
            idx = 0;

            while(idx < frameTables.length) {
                frameTables[idx] = null;
                ++idx;
            }
        }

        soundId = 0;
    }

    /**
     * Disposes every actor and releases every image, then drops all the arrays. allocArrays must
     * run before they are used again.
     */
    public static void releaseArrays() {
        int idx;
        if (actors != null) {
            idx = 0;

            while(idx < actors.length) {
                if (actors[idx] != null) {
                    actors[idx].dispose();
                    actors[idx] = null;
                }

                ++idx;
            }

            clearArrays();
        }

        if (typeSheets != null) {
            idx = 0;

            while(idx < typeSheets.length) {
                AudioManager.releaseImageSet(typeSheets[idx]);
                typeSheets[idx] = null;
                ++idx;
            }

            typeSheets = null;
        }

        actors = null;
        sheets = null;
        regionTables = null;
        spawnParams = null;
        markerHits = null;
        altSheets = null;
        frameTables = null;
        loadedSets = null;
    }

    /**
     * Loads every per-type table. freeTables drops them.
     */
    public static void loadTables() {
        spriteData = TileMap2.loadSizedBytes(164);
        animTable = TileMap2.loadSizedBytes(167);
        directionTable = TileMap2.loadSizedBytes(168);
        monsterData = TileMap2.loadSizedBytes(162);
        objectData = TileMap2.loadSizedBytes(166);
        itemTable = TileMap2.loadSizedBytes(161);
        portraitIds = TileMap2.loadSizedBytes(163);
    }

    public static void freeTables() {
        spriteData = null;
        animTable = null;
        directionTable = null;
        monsterData = null;
        objectData = null;
        itemTable = null;
        portraitIds = null;
        labelTable = null;
        lookupTable = null;
    }

    /**
     * spriteData holds 6-byte records: sheet id in byte 0, region data in byte 1, frame data in
     * byte 2, and the extra image count in byte 5. The first six records are the fixed sets. altSheets 1
     * and 3-5 alias some of them, and altSheets 6-8 are recoloured copies of sheets[4].
     */
    public static void initImages() {
        int idx = 0;

        int k;
        for(k = 0; k < 6; ++k) {
            // Byte 5 is passed as the extra image count for each fixed set.
            sheets[k] = TileMap2.loadSprite(spriteData[idx + 0] & 255, spriteData[idx + 5]);
            idx += 6;
        }

        sheets[6] = TileMap2.loadSprite(67, 0);
        sheets[7] = TileMap2.loadSprite(66, 0);
        altSheets[1] = sheets[3];
        altSheets[3] = sheets[0];
        altSheets[4] = sheets[1];
        altSheets[5] = sheets[4];
        altSheets[6] = AudioManager.applyPalette(sheets[4], TileMap2.readPalette(199), -1);
        altSheets[7] = AudioManager.applyPalette(sheets[4], TileMap2.readPalette(200), -1);
        altSheets[8] = AudioManager.applyPalette(sheets[4], TileMap2.readPalette(198), -1);
        idx = 0;

        for(k = 0; k < 6; ++k) {
            regionTables[k] = TileMap2.loadRawBytes(spriteData[idx + 1] & 255);
            idx += 6;
        }

        idx = 0;

        for(k = 0; k < 6; ++k) {
            frameTables[k] = TileMap2.loadBytes(spriteData[idx + 2] & 255);
            idx += 6;
        }

        // The shared animation draws from fixed set 1. The HUD frame and the panel icons come from
        // it.
        TileMap2.animation = new AnimatedSprite();
        TileMap2.animation.sheet = sheets[1];
        TileMap2.animation.regionTable = (byte[]) regionTables[1];
        TileMap2.animation.frameData = (byte[]) frameTables[1];
        // The hero takes actor 0 with fixed set 0 and frame table 0.
        actors[0] = new Hero();
        setActor(0, 0, 0, null, null, 0);
        spawnParams[0] = 0;
        spawnParams[1] = 0;
        actors[0].setup(spawnParams);
    }

    /**
     * Scans map objects into spawn entries. scanIndex is kept in a static so a scan with resume set
     * can stop and go on. Without resume, the scan restarts from the first object and clears
     * setSlots.
     */
    public static void loadLevelEntries(boolean resume, boolean altMode, boolean load) {
        int saveIndex = -1;
        if (!resume) {
            scanIndex = 0;
            setCount = 0;
            linkedType = -1;
            entryCount = 0;
            for (int idx = 0; idx < setSlots.length; idx++) {
                setSlots[idx] = -1;
            }
        }
        // Each map object is five shorts: a header, then four position values. Header bits 13-15
        // give the kind: 32768 monster, 49152 object (unless bit 4096), 0 region.
        int limit = TileMap2.zoneCount * 5;
        while (scanIndex < limit) {
            int kind = TileMap2.zones[scanIndex] & 57344;
            if (kind == 32768 || (kind == 49152 && (TileMap2.zones[scanIndex] & 4096) == 0)) {
                int blocked = 0;
                int mode;
                int typeIndex;
                if (kind == 32768) {
                    mode = 1;
                    short raw = TileMap2.zones[scanIndex];
                    // Bits 6-10 give the type and bits 0-5 an offset. A header of 0x8000 | 5 << 6
                    // | 3 is monster type 5, offset 3.
                    typeIndex = (raw & 1984) >> 6;
                    // Type 19 is never placed.
                    if (typeIndex == 19) {
                        blocked = 1;
                    } else {
                        // Bit 1 of the type's third monsterStats value, or altMode, selects mode 2.
                        // Bit 2 marks an entry that guards a locked exit.
                        if ((monsterStats[typeIndex * 3 + 2] & 1) == 0 && !altMode) {
                            mode = 1;
                        } else {
                            mode = 2;
                        }
                        // Map ids are stored offset by 71, so map 71 reads the first entry of the
                        // table.
                        saveIndex = monsterSaveIndex((saveState[27] & 255) - 71, raw & 63);
                        if ((monsterStats[typeIndex * 3 + 2] & 2) != 0) {
                            gameFlags |= 2048;
                        }
                        // Entries defeated earlier, whose bit handleDeath set at defeatOffset, are
                        // skipped. If such an entry guards an exit, bit 4096 records that the
                        // guard is down.
                        if (TileMap2.getBit(saveState, saveIndex, 0, 1, defeatOffset)) {
                            if ((gameFlags & 2048) != 0) {
                                gameFlags |= 4096;
                            }
                            blocked = 1;
                        }
                    }
                } else {
                    mode = 3;
                    short raw = TileMap2.zones[scanIndex];
                    typeIndex = (raw & 1984) >> 6;
                    if ((objectFlags[typeIndex] & 16384) != 0) {
                        blocked = 1;
                    }
                    saveIndex = objectSaveIndex((saveState[27] & 255) - 71, raw & 63);
                    // Objects whose bit is set in the region starting at byte 29 are not placed.
                    if (TileMap2.getBit(saveState, saveIndex, 0, 1, 29)) {
                        blocked = 1;
                    }
                }
                if (blocked != 0) {
                    scanIndex += 5;
                } else {
                    ++scanIndex;
                    short left = TileMap2.zones[scanIndex++];
                    short top = TileMap2.zones[scanIndex++];
                    int right = left + TileMap2.zones[scanIndex++];
                    int bottom = TileMap2.zones[scanIndex++];
                    // x is half of left plus the fourth short, and y is the fifth short minus 1.
                    int centerX = right >> 1;
                    bottom--;
                    // When resuming in steps, stop after loading a new sprite set and retry this phase
                    if (placeEntry(mode, typeIndex, centerX, bottom, true, saveIndex, load) && resume) {
                        phase--;
                        break;
                    }
                    if (linkedType != -1) {
                        // The linked type reuses the parent's save index and is placed at 0,0.
                        if (placeEntry(1, linkedType, 0, 0, false, saveIndex, load) && resume) {
                            linkedType = -1;
                            phase--;
                            break;
                        }
                        linkedType = -1;
                    }
                }
            } else {
                scanIndex += 5;
            }
        }
    }

    /**
     * Reserves one of six sprite-set slots per distinct set id. It then either loads graphics
     * (load) or records a spawn entry (store). Kinds 1 and 2 read 16-byte monsterData records and
     * use typeSheets 0-27. Other kinds read 5-byte objectData records and use typeSheets 28-47.
     * Returns true only when a new slot was taken.
     */
    public static boolean placeEntry(int kind, int typeIndex, int x, int y, boolean store, int saveIndex, boolean load) {
        boolean result = false;
        int setId;
        int slotBase;
        if (kind != 1 && kind != 2) {
            setId = objectData[typeIndex * 5 + 0] & 255;
            slotBase = 28;
        } else {
            setId = monsterData[typeIndex * 16 + 0] & 255;
            slotBase = 0;
        }
        // setSlots maps a set id (0-30) to its slot, or -1 when not loaded. Once six slots are
        // used, no further set is loaded.
        int activeIdx = setSlots[setId];
        if (activeIdx == -1 && setCount < 6) {
            if (kind == 1) {
                // A linked type is read only when the kind-1 entry takes a new set. Byte 13 is
                // signed, so -1 means none and other values are masked to 0-255.
                linkedType = monsterData[typeIndex * 16 + 13];
                if (linkedType != -1) {
                    linkedType &= 255;
                }
            }
            loadedSets[setCount] = (byte)setId;
            if (load) {
                // Slot n uses sheets and regionTables 8 + n and frameTables 6 + n. releaseSprites frees
                // exactly these ranges.
                sheets[8 + setCount] = TileMap2.loadSprite(spriteData[setId * 6 + 0] & 255, spriteData[setId * 6 + 5]);
                regionTables[8 + setCount] = TileMap2.loadRawBytes(spriteData[setId * 6 + 1] & 255);
            } else {
                byte iconByte = spriteData[setId * 6 + 2];
                frameTables[6 + setCount] = iconByte == -1 ? null : TileMap2.loadBytes(iconByte & 255);
            }
            setSlots[setId] = (byte)setCount;
            activeIdx = setCount++;
            result = true;
        }
        if (load) {
            if (typeSheets[typeIndex + slotBase] == null) {
                byte palette;
                if (kind == 1 || kind == 2) {
                    palette = monsterData[typeIndex * 16 + 1];
                } else {
                    palette = objectData[typeIndex * 5 + 1];
                }
                if (palette == -1) {
                    // A type with no palette shares the slot sheet itself, not a copy.
                    typeSheets[typeIndex + slotBase] = sheets[8 + activeIdx];
                } else {
                    typeSheets[typeIndex + slotBase] = AudioManager.applyPalette(sheets[8 + activeIdx], TileMap2.readPalette(palette & 255), -1);
                }
            }
        } else if (store) {
            int startHealth = 0;
            if (kind == 1) {
                // Starting health is five times byte 6, so 12 gives 60.
                startHealth = 5 * (monsterData[typeIndex * 16 + 6] & 255);
                handleDeath(1, null);
            }
            entryX[entryCount] = (short)x;
            entryY[entryCount] = (short)y;
            // The low byte is 0, so the entry starts spawnable. Slot 2, kind 1 and type 5 pack to
            // 0x02010500.
            entryFlags[entryCount] = ((activeIdx & 255) << 24) | ((kind & 255) << 16) | ((typeIndex & 255) << 8) | 0;
            entryMeta[entryCount] = (startHealth << 16) | ((saveIndex & 255) << 8) | 0;
            entryCount++;
        }
        return result;
    }

    /**
     * Counts the map objects that loadLevelEntries may turn into entries, so the arrays hold them
     * all.
     */
    public static void countEntries() {
        int count = 0;
        int offset = 0;
        int i = 0;
        while (i < TileMap2.zoneCount) {
            int kind = TileMap2.zones[offset] & 57344;
            if (kind == 32768 || (kind == 49152 && (TileMap2.zones[offset] & 4096) == 0)) {
                count++;
            }
            offset += 5;
            i++;
        }
        entryFlags = new int[count];
        entryMeta = new int[count];
        entryX = new short[count];
        entryY = new short[count];
        i = 0;
        while (i < count) {
            // Flag 1 marks an entry as never spawning, so slots the scan leaves unfilled stay
            // idle.
            entryFlags[i] = 1;
            i++;
        }
    }

    /**
     * Sets bit 1 on the monster's entry, which stops updateVisibility from spawning it again.
     * entryIndex -1 marks monsters not tied to an entry.
     */
    public static void retireEntry(Monster monster) {
        if (monster.entryIndex != -1) {
            entryFlags[monster.entryIndex] |= 1;
        }
    }

    /**
     * Streams monsters in and out. Entry flag bits: 1 never spawn, 2 currently spawned, 4 inside
     * an active region this pass. Regions are kind-0 objects whose box overlaps the view rectangle
     * taken from layerInfo 10-13.
     */
    public static void updateVisibility() {
        int viewX = TileMap2.layerInfo[10];
        int viewY = TileMap2.layerInfo[11];
        int viewRight = viewX + TileMap2.layerInfo[12];
        int viewBottom = viewY + TileMap2.layerInfo[13];
        int idx = 0;
        while (idx < entryFlags.length) {
            // Bit 4 is rebuilt from scratch on each pass.
            entryFlags[idx] &= -5;
            idx++;
        }
        int scanPos = 0;
        int obj = 0;
        entryCount = 0;
        while (obj < TileMap2.zoneCount) {
            if ((TileMap2.zones[scanPos] & 57344) == 0) {
                scanPos++;
                short left = TileMap2.zones[scanPos++];
                short top = TileMap2.zones[scanPos++];
                short right = TileMap2.zones[scanPos++];
                short bottom = TileMap2.zones[scanPos++];
                // Skips regions whose box misses the view rectangle entirely.
                if (viewRight < left || viewBottom < top || viewX > right || viewY > bottom) {
                    obj++;
                } else {
                    for (int k = 0; k < entryFlags.length; k++) {
                        // Marks only entries that are still live and not yet marked, and whose
                        // position lies inside the region box.
                        if ((entryFlags[k] & 5) == 0 && entryX[k] >= left && entryX[k] <= right && entryY[k] >= top && entryY[k] <= bottom) {
                            entryFlags[k] |= 4;
                        }
                    }
                    obj++;
                }
            } else {
                scanPos += 5;
                obj++;
            }
        }
        idx = 0;
        while (idx < entryFlags.length) {
            // Spawned but no longer in any visible region: store its health and position
            // back into the entry, then idle the actor.
            if ((entryFlags[idx] & 1) == 0 && (entryFlags[idx] & 2) != 0 && (entryFlags[idx] & 4) == 0) {
                int actorNo = entryMeta[idx] & 255;
                Monster monster = (Monster) actors[actorNo];
                // Keeps the save index and actor byte, and replaces only the health above bit 16.
                entryMeta[monster.entryIndex] &= 65535;
                entryMeta[monster.entryIndex] |= monster.health << 16;
                entryX[idx] = (short)(monster.worldX >> 8);
                entryY[idx] = (short)(monster.worldY >> 8);
                monster.deactivate();
                handleDeath(-1, null);
                entryFlags[idx] &= -3;
            }
            idx++;
        }
        idx = 0;
        while (idx < entryFlags.length) {
            if ((entryFlags[idx] & 1) == 0 && (entryFlags[idx] & 2) == 0 && (entryFlags[idx] & 4) != 0) {
                int setSlot = (entryFlags[idx] >> 24) & 255;
                int kind = (entryFlags[idx] >> 16) & 255;
                int type = (entryFlags[idx] >> 8) & 255;
                // Spawns in mode 1 with flag 0. Returning on -1 leaves the remaining entries to a
                // later pass, once a monster slot is free.
                int spawned = spawnMonster(entryX[idx] << 8, entryY[idx] << 8, 1, kind, type, setSlot, 0);
                if (spawned == -1) {
                    return;
                }
                Monster monster = (Monster) actors[spawned];
                monster.entryIndex = (byte)idx;
                monster.saveIndex = (entryMeta[idx] >> 8) & 255;
                monster.health = entryMeta[idx] >> 16;
                // Stores the actor index in the low byte so the leaving pass above can find the
                // monster.
                entryMeta[idx] &= -256;
                entryMeta[idx] |= spawned & 255;
                entryFlags[idx] |= 2;
            }
            idx++;
        }
    }

    /**
     * Frees everything one map's spawns used: type sheets, monsters, the six slot resources and
     * the entry arrays.
     */
    public static void releaseSprites() {
        int idx;
        if (typeSheets != null) {
            idx = 0;
            while (idx < typeSheets.length) {
                AudioManager.releaseImageSet(typeSheets[idx]);
                typeSheets[idx] = null;
                idx++;
            }
            typeSheets = null;
        }
        idx = 0;
        while (idx < 14) {
            Monster monster = (Monster) actors[2 + idx];
            if (monster != null) {
                monster.release();
                actors[2 + idx] = null;
            }
            idx++;
        }
        idx = 0;
        while (idx < 6) {
            frameTables[6 + idx] = null;
            regionTables[8 + idx] = null;
            AudioManager.releaseImageSet(sheets[8 + idx]);
            sheets[8 + idx] = null;
            idx++;
        }
        entryFlags = null;
        entryMeta = null;
        entryX = null;
        entryY = null;
    }

    /**
     * Binds actor actorNo to the sheet and region data of fixed set sheetNo and to frame table
     * framesNo. A non-null sheetOverride replaces the sheet.
     */
    public static void setActor(int actorNo, int sheetNo, int framesNo, SpriteSheet sheetOverride, SpriteSheet extraSheet, int kind) {
        actors[actorNo].kind = kind;
        actors[actorNo].sheet = sheets[sheetNo];
        actors[actorNo].regionTable = (byte[])regionTables[sheetNo];
        actors[actorNo].frameData = (byte[])frameTables[framesNo];
        if (sheetOverride != null) {
            actors[actorNo].sheet = sheetOverride;
        }
        actors[actorNo].priority = 2;
        actors[actorNo].initFrame(-65536);
    }

    /**
     * Creates count empty popup slots and starts the ring at 0.
     */
    public static void initPopups(int count) {
        popups = new int[count];
        popupData = new int[count];
        int idx = 0;
        while (idx < popups.length) {
            popups[idx] = -1;
            idx++;
        }
        popupIndex = 0;
    }

    public static void addPopup(int value, int x, int y, int kind, int spread, int yOffset) {
        // A busy slot is not overwritten, so the new popup is dropped.
        if (popups[popupIndex] != -1) {
            return;
        }
        // Random offset of about ±spread / 2. Spread 10 gives randomRange(0, 10) - 5.
        int jitter = TileMap2.randomRange(0, spread) - (spread >> 1);
        // y is lifted by yOffset, and the value is stored as an absolute number.
        popups[popupIndex] = (x + jitter << 16) | ((y - yOffset) & 65535);
        popupData[popupIndex] = 10;
        popupData[popupIndex] |= (kind & 255) << 8;
        popupData[popupIndex] |= (Math.abs(value) & 65535) << 16;
        popupIndex++;
        if (popupIndex >= popups.length) {
            popupIndex = 0;
        }
    }

    public static void clearPopups() {
        popupIndex = 0;
        int idx = 0;
        while (idx < popups.length) {
            popups[idx] = -1;
            idx++;
        }
    }

    /**
     * Draws each popup in 8x9 digits from sheets[7], then moves it up 5 px. With a life of 10 it
     * rises 45 px before its slot is freed.
     */
    public static void paintPopups(Graphics graphics) {
        int idx = 0;
        while (idx < popups.length) {
            if (popups[idx] != -1) {
                int px = popups[idx] >> 16;
                int py = popups[idx] & 65535;
                int drawX = TileMap2.originX + MainCanvas.mapOffsetX + TileMap2.toViewX(0, px);
                int drawY = TileMap2.originY + MainCanvas.mapOffsetY + TileMap2.toViewY(0, py);
                int count = (popupData[idx] & -65536) >> 16;
                int sheetRow = (popupData[idx] & 65280) >> 8;
                int life = popupData[idx] & 255;
                // A null Graphics only counts the digits and fills TileMap2.digits.
                int digits = TileMap2.drawNumber(null, count, 0, 0, 0, false, -1);
                int offsetX = 0;
                while (--digits >= 0) {
                    // Digits are 8 px wide in the sheet but placed 6 px apart. digits holds
                    // '0'-'9', so subtracting 48 gives the column.
                    graphics.drawRegion(sheets[7].images[0], (TileMap2.digits[digits] - 48) * 8, sheetRow, 8, 9, Sprite.TRANS_NONE, drawX + offsetX, drawY, Graphics.TOP | Graphics.LEFT);
                    offsetX += 6;
                }
                if (--life <= 0) {
                    popups[idx] = -1;
                } else {
                    py -= 5;
                    popups[idx] = (popups[idx] & -65536) + (py & 65535);
                    popupData[idx] = (popupData[idx] & -256) + (life & 255);
                }
            }
            idx++;
        }
    }

    /**
     * Leaves map play: frees the scene, layers, actors, portraits and music, and sets playMode to
     * 0.
     */
    public static void exitGame() {
        resetScene(false);
        TileMap2.clearLayers(0);
        TileMap2.releaseAnimation();
        releaseArrays();
        player = null;
        MainCanvas.playMode = 0;
        releasePortraits();
        resetMusic();
        System.gc();
    }

    /**
     * Reloads the per-screen and per-type tables and forgets the player and any queued message.
     */
    public static void restartGame() {
        pendingMessage = -1;
        player = null;
        TileMap2.initLayers();
        loadScreenData();
        loadTables();
    }

    /**
     * Frees the save buffers, screen records and tables.
     */
    public static void finishGame() {
        releaseSaveBuffer();
        clearScreenData();
        freeTables();
    }

    /**
     * Screen 19 starts a new load at phase 0 with gameFlags 1027: clear screen, HUD refresh and
     * cleared keys. Any other screen resumes play on the map that is already loaded.
     */
    public static void startGameLevel() {
        MainCanvas.stateFlags &= -16385;
        pendingTarget = 0;
        if (MainCanvas.currentScreen == 19) {
            gameFlags = 1027;
            gameFlags &= -100865;
            MainCanvas.playMode = 0;
            setPhase(0);
        } else {
            gameFlags |= 1024;
            MainCanvas.playMode = 1;
            AudioManager.refreshLayer(TileMap2.layers[0]);
        }
        // Play uses the same centred 240x220 area as screen 1.
        TileMap2.screenWidth = Math.min(240, TileMap2.displayWidth);
        TileMap2.screenHeight = Math.min(220, TileMap2.displayHeight);
        TileMap2.originX = TileMap2.displayWidth - TileMap2.screenWidth >> 1;
        TileMap2.originY = TileMap2.displayHeight - TileMap2.screenHeight >> 1;
    }

    /**
     * Frees one map's graphics and spawns, then saves if a save was requested. keepSprite keeps
     * layer 0 and altSheets[2].
     */
    public static void resetScene(boolean keepSprite) {
        drawQueue = null;
        if (!keepSprite) {
            TileMap2.clearLayers(0);
            AudioManager.releaseImageSet(altSheets[2]);
            altSheets[2] = null;
        }
        releaseSprites();
        gameFlags |= 1024;
        applyPendingState();
    }

    public static void applyPendingState() {
        // Bit 131072 makes the current map both the reload and the previous map, then writes the
        // slot.
        if ((gameFlags & 131072) != 0) {
            gameFlags &= -131073;
            saveState[25] = saveState[27];
            saveState[26] = saveState[27];
            saveAndWrite();
        }
    }

    /**
     * Low 11 bits give the target map. Bit 2048 marks a guarded exit, taken only when the map has
     * a guard (2048) and it is down (4096).
     */
    public static void requestMapChange(int value) {
        if ((value & 2048) != 0) {
            if ((gameFlags & 2048) == 0) {
                return;
            }
            if ((gameFlags & 4096) == 0) {
                return;
            }
        }
        pendingTarget = value & 2047;
        // Sets 8 for the map change and 1024 to clear the screen. Clearing 4096 and 8192 resets
        // guard and portrait-music state for the next map.
        gameFlags |= 1032;
        gameFlags &= -12289;
    }

    /**
     * saveState[27] = -1 means there is no map to enter. The first visit marks the map in the
     * visitOffset region and adds 1 to the counter at byte 4.
     */
    public static void enterScene() {
        if (saveState[27] == -1) {
            return;
        }
        gameFlags &= -100865;
        if (!TileMap2.getBit(saveState, (saveState[27] & 255) - 71, 0, 1, visitOffset)) {
            TileMap2.setBit(saveState, (saveState[27] & 255) - 71, 0, 1, visitOffset);
            saveState[4]++;
        }
        SpriteSheet labelSheet = TileMap2.loadSprite(22, 0);
        // When the map layer does not load, the scene stays unbuilt.
        if (!TileMap2.loadLayer(0, saveState[27] & 255, labelSheet, 4)) {
            return;
        }
        // Releases the label sheet if the map layer did not keep it.
        if (TileMap2.layerSheets[0] != labelSheet) {
            AudioManager.releaseImageSet(labelSheet);
            labelSheet = null;
        }
        TileMap2.setViewSize(0, TileMap2.screenWidth, TileMap2.screenHeight);
        // Centres the map view inside the play area.
        MainCanvas.mapOffsetX = TileMap2.screenWidth - TileMap2.layerInfo[12] >> 1;
        MainCanvas.mapOffsetY = TileMap2.screenHeight - TileMap2.layerInfo[13] >> 1;
        AudioManager.setLayerOffset(TileMap2.layers[0], TileMap2.originX + MainCanvas.mapOffsetX, TileMap2.originY + MainCanvas.mapOffsetY);
        TileMap2.buildCollision(0);
        messageDelay = 0;
        if (TileMap2.mapMessage == -1) {
            pendingMessage = -1;
        } else {
            // Map messages count from event id 117.
            pendingMessage = TileMap2.mapMessage + 117;
        }
    }

    /**
     * Binds player to actor 0 and requests a HUD refresh.
     */
    public static void createPlayer() {
        player = (Hero) actors[0];
        player.init();
        gameFlags |= 2;
    }

    /**
     * Last load step. It places the hero, spawns the visible monsters, clears popups and switches
     * to play.
     */
    public static void startPlay() {
        gameFlags &= -5;
        gameFlags |= 2;
        drawQueue = new int[20];
        drawCount = 0;
        player.locateStart();
        updateVisibility();
        clearPopups();
        MainCanvas.playMode = 1;
        if ((gameFlags & 1) != 0) {
            TileMap2.keyState = 0;
        }
        gameFlags &= -2;
        boolean startFresh = true;
        // Music is queued only while the guard is not down. Chunks are reset only when no music
        // was queued and no message is waiting.
        if ((gameFlags & 4096) == 0) {
            startFresh = !queueMusic(TileMap2.mapMusic, 2);
        }
        if (pendingMessage == -1 && startFresh) {
            AudioManager.resetChunks(2);
            System.gc();
        }
    }

    /**
     * An open dialog takes every key. In play, -6 opens screen 15, '*' opens screen 11 and fire by
     * an event zone queues its event.
     */
    public static void handleInput(int keyCode) {
        if ((gameFlags & 128) != 0) {
            TileMap2.handleKey(keyCode);
        } else if (MainCanvas.playMode == 1) {
            if (keyCode == -6) {
                applyPendingState();
                MainCanvas.pendingScreen = 15;
                MainCanvas.stateFlags |= 10;
                return;
            }
            if (keyCode != -7 && (TileMap2.keyState & 1) == 0) {
                if (keyCode == Canvas.KEY_NUM0) {
                    // Cycle to the next unlocked slot
                    int slotNo = saveState[15];
                    do {
                        if (++slotNo >= 5) {
                            slotNo = 0;
                            break;
                        }
                    } while ((saveState[0] & (1 << slotNo)) == 0);
                    saveState[15] = (byte)slotNo;
                    gameFlags |= 2;
                    player.refreshEffect();
                    return;
                }
                if (keyCode == Canvas.KEY_STAR && (gameFlags & 256) == 0) {
                    MainCanvas.playMode = 9;
                }
            } else if (TileMap2.eventZone != -1 && (gameFlags & 128) == 0) {
                messageDelay = 0;
                pendingMessage = (TileMap2.eventZone & 4095) + 117;
            }
        }
    }

    /**
     * playMode: 0 runs the next load phase, 1 plays, 4 leaves to screen
     * 6, 5 reloads the current slot, 7 switches map, and 9 opens screen 11. While a dialog runs
     * (gameFlags 128), the mode step runs only on frames where dialogFlags bit 1 is set.
     */
    public static boolean updateGame() {
        if ((MainCanvas.stateFlags & 262144) != 0 && queueMusic(TileMap2.mapMusic, 6)) {
            MainCanvas.stateFlags &= -262145;
        }
        // Without a dialog the mode step runs every frame. With a dialog it runs only on frames
        // with dialogFlags bit 1.
        if ((gameFlags & 128) == 0 || (gameFlags & 128) != 0 && (TileMap2.dialogFlags & 1) != 0) {
            switch(MainCanvas.playMode) {
                case 0:
                    runPhase();
                    return true;
                case 1:
                    if ((gameFlags & 4) != 0) {
                        break;
                    }
                    // An encounter waits until the hero's animation clears status bit 2048,
                    // then opens its dialog and pauses monsters if nothing else paused them.
                    if ((gameFlags & 256) != 0) {
                        if ((player.status & 2048) == 0) {
                            player.status |= 2560;
                            if ((gameFlags & 16) == 0) {
                                gameFlags |= 262144;
                                setPause(true, 100000000, false);
                            }
                            player.state = 0;
                            gameFlags &= -257;
                            gameFlags |= 128;
                            player.status |= 2;
                            TileMap2.startDialog(pendingTarget, -1, TileMap2.displayWidth);
                        }
                    } else {
                        // A queued message fires once messageDelay has counted down, unless bit 512 holds
                        // it or a HUD refresh (bit 2) is pending.
                        messageDelay--;
                        if ((gameFlags & 512) == 0 && messageDelay <= 0 && (gameFlags & 2) == 0) {
                            messageDelay = 0;
                            flushEvent();
                        }
                    }
                    // Monsters do not move while a dialog is open.
                    if ((gameFlags & 128) != 0) {
                        return false;
                    }
                    if ((gameFlags & 16) != 0) {
                        turnsLeft--;
                        if (turnsLeft < 0) {
                            turnsLeft = 0;
                            setPause(false, 0, false);
                        }
                    }
                    drawCount = 0;
                    if ((gameFlags & 4) == 0) {
                        player.update();
                    }
                    // Screen positions are 8.8 fixed point: map offset plus the view position.
                    player.posX = (MainCanvas.mapOffsetX << 8) + TileMap2.toViewXFixed(0, player.worldX);
                    player.posY = (MainCanvas.mapOffsetY << 8) + TileMap2.toViewYFixed(0, player.worldY);
                    // Hero entry: index 0, kind 0, depth from its view y.
                    drawQueue[drawCount++] = 0 | (TileMap2.toViewY(0, player.worldY >> 8) & 65535);
                    int idx = 0;
                    while (idx < 14) {
                        Monster monster = (Monster) actors[2 + idx];
                        if ((monster.status & 16) != 0) {
                            // Bits 4 and 256 freeze monsters while updates are skipped or an
                            // encounter waits.
                            if ((gameFlags & 260) == 0) {
                                monster.update();
                            }
                            if ((monster.status & 16) != 0) {
                                monster.posX = (MainCanvas.mapOffsetX << 8) + TileMap2.toViewXFixed(0, monster.worldX);
                                monster.posY = (MainCanvas.mapOffsetY << 8) + TileMap2.toViewYFixed(0, monster.worldY);
                                // Monsters at depth 1024 or more are left out of the sorted pass
                                // and drawn later above the popups.
                                if (monster.depth < 1024) {
                                    drawQueue[drawCount++] = ((2 + idx) & 255) << 24 | (1 << 16) | (monster.depth & 65535);
                                }
                            }
                        }
                        idx++;
                    }
                    gameFlags |= 64;
                    if ((gameFlags & 8) != 0) {
                        MainCanvas.playMode = 7;
                    }
                    break;
                case 4:
                    MainCanvas.pendingScreen = 6;
                    MainCanvas.stateFlags |= 16394;
                    exitGame();
                    return true;
                case 5:
                    resetScene(false);
                    // Reload returns to the slot's map at byte 25, with byte 26 as the previous
                    // map.
                    byte savedTarget = saveState[25];
                    readSaveSlot(currentSlot, 0);
                    saveState[27] = savedTarget;
                    saveState[28] = saveState[26];
                    player.init();
                    setPhase(1);
                    MainCanvas.playMode = 0;
                    return true;
                case 7:
                    gameFlags &= -9;
                    resetScene(false);
                    // The old map becomes the previous map. pendingTarget holds the target map id
                    // set by requestMapChange.
                    saveState[28] = saveState[27];
                    saveState[27] = (byte)(pendingTarget & 255);
                    setPhase(1);
                    MainCanvas.playMode = 0;
                    return true;
                case 9:
                    applyPendingState();
                    MainCanvas.pendingScreen = 11;
                    MainCanvas.stateFlags |= 10;
                    return true;
            }
        }
        // updateDialog returns false while the dialog runs. State 31 loads portraits, and state 32
        // applies a choice from the packed dialogPage.
        if ((gameFlags & 128) != 0) {
            if (!TileMap2.updateDialog()) {
                if (TileMap2.dialogState == 31) {
                    loadPortraits();
                    TileMap2.dialogState = 33;
                } else if (TileMap2.dialogState == 32) {
                    applyResult(TileMap2.dialogTextId, (TileMap2.dialogPage >> 8) & 255, TileMap2.dialogPage & 255, ((TileMap2.dialogPage >> 16) & 255) == 0);
                }
            } else {
                endEncounter();
            }
        }
        return false;
    }

    /**
     * Draws the map, actors sorted by depth, overlays, effects, popups, late monsters, black
     * borders, the HUD and any dialog box.
     */
    public static void paintGame(Graphics graphics) {
        if ((gameFlags & 1024) != 0) {
            gameFlags &= -1025;
            graphics.setColor(0);
            graphics.fillRect(0, 0, TileMap2.displayWidth, TileMap2.displayHeight);
        }
        // Paints only after an update has set gameFlags bit 64, so no stale frame is drawn.
        if (MainCanvas.playMode == 1 && (gameFlags & 64) != 0 && ((gameFlags & 128) == 0 || (gameFlags & 128) != 0 && (TileMap2.dialogFlags & 1) != 0)) {
            TileMap2.drawLayer(0, graphics, TileMap2.originX + MainCanvas.mapOffsetX, TileMap2.originY + MainCanvas.mapOffsetY, false, false);
            paintSorted(graphics);
            TileMap2.drawOverlay(0, graphics, TileMap2.originX + MainCanvas.mapOffsetX, TileMap2.originY + MainCanvas.mapOffsetY, player.drawX, player.drawY, player.drawW, player.drawH);
            int idx = 0;
            while (idx < 14) {
                Monster monster = (Monster) actors[2 + idx];
                if ((monster.status & 16) != 0 && monster.depth < 1024) {
                    TileMap2.drawOverlay(0, graphics, TileMap2.originX + MainCanvas.mapOffsetX, TileMap2.originY + MainCanvas.mapOffsetY, monster.drawX, monster.drawY, monster.drawW, monster.drawH);
                }
                idx++;
            }
            player.paintEffect(graphics);
            paintPopups(graphics);
            idx = 0;
            while (idx < 14) {
                Monster monster = (Monster) actors[2 + idx];
                if ((monster.status & 16) != 0 && monster.depth >= 1024) {
                    monster.render(graphics);
                }
                idx++;
            }
            graphics.setColor(0);
            int offX = TileMap2.originX + MainCanvas.mapOffsetX;
            if (offX > 0) {
                graphics.fillRect(0, 0, offX + 1, TileMap2.displayHeight);
                graphics.fillRect(TileMap2.displayWidth - offX - 1, 0, offX + 1, TileMap2.displayHeight);
            }
            int offY = TileMap2.originY + MainCanvas.mapOffsetY;
            if (offY > 0) {
                graphics.fillRect(0, 0, TileMap2.displayWidth, offY + 1);
                graphics.fillRect(0, TileMap2.displayHeight - offY - 1, TileMap2.displayWidth, offY + 1);
            }
            int savedOriginX = TileMap2.originX;
            int savedOriginY = TileMap2.originY;
            // The HUD is drawn at the display's top left, so the origin is zeroed and restored
            // afterwards.
            TileMap2.originY = 0;
            TileMap2.originX = 0;
            TileMap2.animation.drawFrame(graphics, 0, 3, 6, 0, true, 0);
            if (saveState[15] != 0) {
                player.effect.drawFrame(graphics, 5, 34, 4, 0, true, 0);
            }
            if ((gameFlags & 2) != 0) {
                // Green bar: progress from the value at offset 9 up to nextLevelExp, scaled to 38 px.
                // Example: 150 with bounds 100 and 200 gives 50 * 38 / 100 = 19. Both bars are
                // recomputed only when gameFlags bit 2 asks for it, and that bit is cleared after
                // this frame.
                expBar = (TileMap2.readInt(saveState, 5) - TileMap2.readInt(saveState, 9)) * 38 / (nextLevelExp - TileMap2.readInt(saveState, 9));
                hpBar = TileMap2.readShort(saveState, 2) * 38 / player.maxHealth;
            }
            int digitStartX = 13;
            int digitRowY = 3;
            int digits = TileMap2.drawNumber(null, TileMap2.readShort(saveState, 2), 0, 0, 0, false, -1);
            // Right-aligns two digits from x 13: one digit starts at 18, two at 12.
            int digitX = digitStartX + (6 * (2 - digits) - 1);
            while (--digits >= 0) {
                graphics.drawRegion(sheets[7].images[0], (TileMap2.digits[digits] - 48) * 8, 0, 8, 9, Sprite.TRANS_NONE, TileMap2.originX + digitX, TileMap2.originY + digitRowY, Graphics.TOP | Graphics.LEFT);
                digitX += 6;
            }
            int digitStartX2 = 13;
            int digitRowY2 = 11;
            int digits2 = TileMap2.drawNumber(null, 1 + (saveState[1] & 255), 0, 0, 0, false, -1);
            int digitX2 = digitStartX2 + (6 * (2 - digits2) - 1);
            while (--digits2 >= 0) {
                graphics.drawRegion(sheets[7].images[0], (TileMap2.digits[digits2] - 48) * 8, 0, 8, 9, Sprite.TRANS_NONE, TileMap2.originX + digitX2, TileMap2.originY + digitRowY2, Graphics.TOP | Graphics.LEFT);
                digitX2 += 6;
            }
            int digits3 = TileMap2.drawNumber(null, TileMap2.readInt(saveState, 20), 0, 0, 0, false, -1);
            // Gold is right-aligned to end at x 64, so three digits start at 46.
            int digitX3 = 64 - digits3 * 6;
            int digitRowY3 = 20;
            while (--digits3 >= 0) {
                graphics.drawRegion(sheets[7].images[0], (TileMap2.digits[digits3] - 48) * 8, 0, 8, 9, Sprite.TRANS_NONE, TileMap2.originX + digitX3, TileMap2.originY + digitRowY3, Graphics.TOP | Graphics.LEFT);
                digitX3 += 6;
            }
            graphics.setColor(16711680);
            graphics.fillRect(TileMap2.originX + 25, TileMap2.originY + 4, hpBar, 6);
            graphics.setColor(65280);
            graphics.fillRect(TileMap2.originX + 25, TileMap2.originY + 13, expBar, 5);
            TileMap2.originX = savedOriginX;
            TileMap2.originY = savedOriginY;
            // Clears the HUD refresh request after the bars have been recomputed.
            gameFlags &= -3;
        }
        if ((gameFlags & 128) != 0) {
            int savedOriginX = TileMap2.originX;
            int savedOriginY = TileMap2.originY;
            int savedWidth = TileMap2.screenWidth;
            int savedHeight = TileMap2.screenHeight;
            TileMap2.originY = 0;
            TileMap2.originX = 0;
            // The dialog box and portrait use the whole display, so screen size and origin are set
            // to match and restored afterwards.
            TileMap2.screenWidth = TileMap2.displayWidth;
            TileMap2.screenHeight = TileMap2.displayHeight;
            TileMap2.drawBox(graphics, MainCanvas.frameCounter, 0, TileMap2.displayHeight - TileMap2.dialogHeight);
            paintOverlay(graphics);
            TileMap2.originX = savedOriginX;
            TileMap2.originY = savedOriginY;
            TileMap2.screenWidth = savedWidth;
            TileMap2.screenHeight = savedHeight;
        }
    }

    /**
     * Sorts by signed 16-bit depth so lower entries draw first and nearer actors cover them, then
     * renders each entry by kind.
     */
    public static void paintSorted(Graphics graphics) {
        if (drawCount == 0) {
            return;
        }
        int first = 0;

        // Sort draw entries by their signed depth in the low 16 bits
        while(first < drawCount - 1) {
            int second = first + 1;

            while(second < drawCount) {
                int keyA = drawQueue[first];
                int keyB = drawQueue[second];
                if ((short)(keyA & '\uffff') > (short)(keyB & '\uffff')) {
                    drawQueue[first] = keyB;
                    drawQueue[second] = keyA;
                }

                ++second;
            }

            ++first;
        }

        first = 0;

        while(first < drawCount) {
            int entry = drawQueue[first];
            int kindCode = entry >> 16 & 255;
            int slotCode = entry >> 24;
            switch(kindCode) {
                case 0:
                    player.render(graphics);
                    break;
                case 1:
                    ((Monster)actors[slotCode]).render(graphics);
            }

            ++first;
        }

    }

    /**
     * Pausing sets status bit 2 on every spawned monster for turns updates; a count of zero or
     * less does nothing. Bit 32 records that the hero was hidden here, so unpausing shows it again
     * only in that case.
     */
    public static void setPause(boolean paused, int turns, boolean hideHero) {
        if (paused) {
            if (turns <= 0) {
                return;
            }

            turnsLeft = turns;
            gameFlags |= 16;
            if (hideHero && (player.status & 2) == 0) {
                gameFlags |= 32;
                player.status |= 2;
            }
        } else {
            if ((gameFlags & 32) != 0) {
                player.status &= -3;
            }

            gameFlags &= -49;
        }

        int idx = 0;

        while(true) {
            while(idx < 14) {
                // Only spawned monsters (status bit 16) are paused or released.
                Monster monster = (Monster)actors[2 + idx];
                if ((monster.status & 16) != 0) {
                    if (paused) {
                        monster.status |= 2;
                    } else {
                        monster.status &= -3;
                    }
                }

                ++idx;
            }

            return;
        }
    }

    /**
     * Uses the first of actors 2-15 whose status bit 16 is clear and returns its actor index.
     * Returns -1 when all fourteen are busy or the requested type cannot be used.
     */
    public static int spawnMonster(int x, int y, int mode, int typeIdx, int sub, int value, int flag) {
        int idx = 0;

        while(idx < 14) {
            Monster monster = (Monster)actors[2 + idx];
            if ((monster.status & 16) != 0) {
                ++idx;
            } else {
                switch(mode) {
                    case 1:
                        // Flag 0 spawns type typeIdx with sub as its value. Flag 1 summons the
                        // type's linked type only when that type's set is loaded.
                        if (flag == 0) {
                            monster.spawnAt(x, y, typeIdx, sub);
                        } else if (flag == 1) {
                            byte linkedByte = monsterData[typeIdx * 16 + 13];
                            if (linkedByte == -1) {
                                return -1;
                            }

                            int linked = linkedByte & 255;
                            int setId = monsterData[linked * 16 + 0] & 255;
                            int foundIdx = -1;

                            for(int k = 0; k < loadedSets.length; ++k) {
                                if (loadedSets[k] == setId) {
                                    foundIdx = k;
                                    break;
                                }
                            }

                            if (foundIdx == -1) {
                                return -1;
                            }

                            monster.spawnAt(x, y, mode, linked);
                            // Bit 1024 marks a summon, which countSummons counts. entryIndex -1
                            // keeps it out of the entry bookkeeping.
                            monster.status |= 1024;
                            monster.entryIndex = -1;
                        }
                        break;
                    case 2:
                    case 3:
                    case 5:
                    // Modes 2, 3, 5 and unknown modes set nothing up here but still return the
                    // slot index.
                    default:
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        monster.setAction(mode, x, y, sub, flag, value);
                        break;
                    case 6:
                        int targetSlot;
                        if (typeIdx == -1) {
                            // Random pick from the first 16 bytes of itemTable. A -1 byte there
                            // means no spawn.
                            int rnd = TileMap2.randomRange(0, 15);
                            // Example: a roll of 3 uses itemTable[3] as the item.
                            targetSlot = itemTable[rnd];
                        } else {
                            targetSlot = typeIdx;
                        }

                        if (targetSlot == -1) {
                            return -1;
                        }

                        monster.setAction(mode, x, y, sub, targetSlot, 0);
                        break;
                    case 10:
                    case 11:
                        monster.setAction(mode, x, y, value, typeIdx, sub);
                        break;
                    case 12:
                        monster.setAction(mode, x, y, sub, typeIdx, 0);
                }

                return 2 + idx;
            }
        }

        return -1;
    }

    /**
     * True when at least one of actors 2-15 has status bit 16 clear.
     */
    public static boolean hasFreeSlot() {
        int idx = 0;

        while(idx < 14) {
            if ((((Monster)actors[2 + idx]).status & 16) == 0) {
                return true;
            }

            ++idx;
        }

        return false;
    }

    public static int countSummons() {
        int count = 0;

        for (int idx = 0; idx < 14; ++idx) {
            // Counts monsters with both 16 (spawned) and 1024 (summoned) set.
            if ((((Monster)actors[2 + idx]).status & 1040) == 1040) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Counts spawned monsters whose kind matches.
     */
    public static int countByKind(int kind) {
        int count = 0;

        for (int idx = 0; idx < 14; ++idx) {
            Monster monster = (Monster)actors[2 + idx];
            if ((monster.status & 16) != 0 && monster.kind == kind) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Events marked one-shot in the encoded table run once per save. Their seen bits live at
     * eventOffset, indexed from 117.
     */
    public static void triggerEvent(int eventId) {
        boolean proceed = true;
        int choice = -1;
        if (hasEvent(eventId)) {
            // Events the table marks as repeatable skip this check and run every time.
            if (!TileMap2.getBit(saveState, eventId - 117, 0, 1, eventOffset)) {
                TileMap2.setBit(saveState, eventId - 117, 0, 1, eventOffset);
            } else {
                proceed = false;
            }
        }
        if (proceed) {
            if (eventId == 135) {
                choice = 2;
            } else if (eventId == 128) {
                choice = 0;
            } else if (eventId == 136) {
                choice = 1;
            }
            // Events 128, 135 and 136 each set one of the three two-bit fields at elementOffset, refill
            // health, request a HUD refresh and add 2 to the counter at byte 4.
            if (choice != -1) {
                TileMap2.setBit(saveState, choice, 0, 2, elementOffset);
                TileMap2.writeShort(saveState, 2, (short)player.maxHealth);
                gameFlags |= 2;
                saveState[4] += 2;
            }
            startEncounter(eventId);
        }
    }

    /**
     * Runs the queued message once and clears it.
     */
    public static void flushEvent() {
        if (pendingMessage != -1) {
            triggerEvent(pendingMessage);
            pendingMessage = -1;
        }
    }

    /**
     * Once saveState[0] bit 16 is set, encounters listed in itemTable 28-45 first play the hero's
     * sequence 10, and updateGame opens the dialog when it ends. Other encounters pause monsters
     * and open the dialog at once. Bit 262144 records that this code started the pause, so
     * endEncounter lifts it.
     */
    public static void startEncounter(int encounterId) {
        boolean found = false;
        int idx = 0;
        while (idx < 18) {
            if ((itemTable[28 + idx] & 255) == encounterId) {
                found = true;
                break;
            }
            idx++;
        }
        if (found && (saveState[0] & 16) != 0) {
            player.state = 5;
            player.setEffectFrames(true);
            player.effect.flipFlags = 0;
            player.effect.setSequence(10);
            player.status |= 2048;
            pendingTarget = encounterId;
            gameFlags |= 256;
        } else {
            if ((gameFlags & 16) == 0) {
                gameFlags |= 262144;
                setPause(true, 100000000, false);
            }
            gameFlags |= 128;
            player.status |= 2;
            TileMap2.startDialog(encounterId, -1, TileMap2.displayWidth);
        }
    }

    /**
     * Closes a dialog: lifts the pause it owned, shows the hero and returns to play. Text 118
     * triggers an action at the hero, and 139 leaves play.
     */
    public static void endEncounter() {
        player.setEffectFrames(false);
        if ((gameFlags & 262144) != 0) {
            gameFlags &= -262145;
            setPause(false, 0, false);
        }
        player.status &= -3;
        if ((player.status & 2560) != 0) {
            player.status &= -2561;
        }
        MainCanvas.playMode = 1;
        if (TileMap2.dialogTextId == 118) {
            // Clears status bits 2, 32 and 512 before the action.
            player.status &= -546;
            player.timer = 18;
            spawnMonster(player.worldX, player.worldY, 7, -1, 1028, 0, -1);
            player.state = 4;
        } else if (TileMap2.dialogTextId == 139) {
            MainCanvas.playMode = 4;
        }
        gameFlags &= -129;
        gameFlags |= 1024;
        releasePortraits();
        AudioManager.resetChunks(2);
        System.gc();
    }

    /**
     * Loads every portrait the dialog text names, then fills the price placeholder for dialogs
     * 146-148.
     */
    public static void loadPortraits() {
        if (TileMap2.text == null) {
            return;
        }
        portraits = new SpriteSheet[portraitIds.length];
        int idx = 0;
        // An '@' followed by a letter references a portrait image
        while (idx < TileMap2.text.length) {
            if (TileMap2.text[idx] == '@') {
                // OR with 32 lowercases the letter, so 'A' and 'a' both give 0.
                int portrait = (TileMap2.text[++idx] | 32) - 97;
                if (portrait < portraits.length && portraits[portrait] == null) {
                    portraits[portrait] = TileMap2.loadSprite(portraitIds[portrait] & 255, 0);
                }
            }
            idx++;
        }
        TileMap2.dialogTag = -1;
        if (TileMap2.dialogTextId == 146) {
            TileMap2.fillPlaceholder(0, 0, 500, null);
        } else if (TileMap2.dialogTextId == 147) {
            int level = saveState[14] & 255;
            // Price is level squared times 1000, so level 3 shows 9000. applyResult charges the
            // same amount.
            TileMap2.fillPlaceholder(0, 0, level * level * 1000, null);
        } else if (TileMap2.dialogTextId == 148) {
            int level = saveState[13] & 255;
            TileMap2.fillPlaceholder(0, 0, level * level * 1000, null);
        }
    }

    /**
     * Draws the speaker's portrait above the dialog box. Tags 16 and 19 also queue a track once,
     * until requestMapChange clears bit 8192.
     */
    public static void paintOverlay(Graphics graphics) {
        if (TileMap2.dialogTag < 0) {
            return;
        }
        int overlayY = TileMap2.screenHeight - TileMap2.dialogHeight;
        if (portraits != null && TileMap2.dialogTag < portraits.length) {
            int height = portraits[TileMap2.dialogTag].images[0].getHeight();
            graphics.drawImage(portraits[TileMap2.dialogTag].images[0], TileMap2.originX, TileMap2.originY + overlayY - height, Graphics.TOP | Graphics.LEFT);
        }
        if (portraits != null && TileMap2.dialogTag >= 0 && TileMap2.dialogTag < portraits.length && (gameFlags & 8192) == 0) {
            if (TileMap2.dialogTag == 16) {
                gameFlags |= 8192;
                queueMusic(10, 0);
            } else if (TileMap2.dialogTag == 19) {
                gameFlags |= 8192;
                queueMusic(17, 0);
            }
        }
    }

    /**
     * Releases each portrait image and drops the array.
     */
    public static void releasePortraits() {
        if (portraits != null) {
            int idx = 0;
            while (idx < portraits.length) {
                AudioManager.releaseImageSet(portraits[idx]);
                portraits[idx] = null;
                idx++;
            }
            portraits = null;
        }
    }

    /**
     * dialogChoice is set to 3 on purchase, 4 when refused or gold is short, and 2 to continue.
     * With apply false, only value is compared with limit. Purchased levels stop increasing at 10.
     */
    public static void applyResult(int kind, int value, int limit, boolean apply) {
        switch (kind) {
            case 146: {
                int gold = TileMap2.readInt(saveState, 20);
                if (apply) {
                    if (value != 1 || gold < 500) {
                        TileMap2.dialogChoice = 4;
                    } else {
                        TileMap2.writeInt(saveState, 20, gold - 500);
                        TileMap2.dialogChoice = 3;
                        if (saveState[24] < 10) {
                            saveState[24]++;
                        }
                    }
                } else {
                    TileMap2.dialogChoice = value >= limit ? 4 : 2;
                }
                break;
            }
            case 147: {
                int gold = TileMap2.readInt(saveState, 20);
                if (apply) {
                    if (value != 1) {
                        TileMap2.dialogChoice = 4;
                    } else {
                        int level = saveState[14] & 255;
                        int cost = level * level * 1000;
                        if (gold < cost) {
                            TileMap2.dialogChoice = 4;
                        } else {
                            // Level 2 costs 4000, so 5000 gold leaves 1000 and the level becomes
                            // 3.
                            TileMap2.writeInt(saveState, 20, gold - cost);
                            TileMap2.dialogChoice = 3;
                            if (saveState[14] < 10) {
                                saveState[14]++;
                            }
                            player.updateStats();
                        }
                    }
                } else {
                    TileMap2.dialogChoice = value >= limit ? 4 : 2;
                }
                break;
            }
            case 148: {
                int gold = TileMap2.readInt(saveState, 20);
                if (apply) {
                    if (value != 1) {
                        TileMap2.dialogChoice = 4;
                    } else {
                        int level = saveState[13] & 255;
                        int cost = level * level * 1000;
                        if (gold < cost) {
                            TileMap2.dialogChoice = 4;
                        } else {
                            TileMap2.dialogChoice = 3;
                            TileMap2.writeInt(saveState, 20, gold - cost);
                            if (saveState[13] < 10) {
                                saveState[13]++;
                            }
                            player.updateStats();
                        }
                    }
                } else {
                    TileMap2.dialogChoice = value >= limit ? 4 : 2;
                }
                break;
            }
        }
    }

    /**
     * saveState[15] selects the element mode 0-4. For modes 1-3, one mask bit of the matching pair
     * gives -2 and the other +2; if both are set, the second wins. A non-zero bonus replaces power
     * with a level-based multiplier and sets popupRow to 9. A negative raw result makes the return
     * value negative and sets popupRow to 27.
     */
    public static int computeDamage(int level, int power, int defense, int mask, boolean critical) {
        popupRow = 0;
        byte mode = saveState[15];
        int multiplier = 1;
        if (mask != -1 && mode != 0) {
            // Pairs: mode 1 reads mask bits 1 and 2, mode 2 bits 4 and 8, mode 3 bits 16 and 32.
            // Mode 4 never adds a bonus.
            int dirBonus = 0;
            switch (mode) {
                case 1:
                    if ((mask & 1) != 0) dirBonus = -2;
                    if ((mask & 2) != 0) dirBonus = 2;
                    break;
                case 2:
                    if ((mask & 4) != 0) dirBonus = -2;
                    if ((mask & 8) != 0) dirBonus = 2;
                    break;
                case 3:
                    if ((mask & 16) != 0) dirBonus = -2;
                    if ((mask & 32) != 0) dirBonus = 2;
                    break;
            }
            if (dirBonus != 0) {
                int lvl = 2 + (saveState[16 + (mode - 1)]);
                // Mode 1 level byte 0, defense 50 and bonus +2: lvl 2, (2 << 10) / 1 = 2048, 4 *
                // 2048 >> 10 = 8, plus 1 gives 9. Power is then 0, so raw is 9.
                multiplier = (((lvl * lvl * ((dirBonus << 10) / (1 + defense / 100))) >> 10) + dirBonus / 2);
                popupRow = 9;
                power = 0;
            }
        }
        // Level 10, power 20, defense 50, no bonus: (4 + 20) * 400 / 50 / 40 = 4, times 1 plus 1
        // is 5. A normal hit then rolls 1 to 2.
        int raw = ((level * 2 / 5 + power) * power * power / defense / 40 * multiplier + multiplier);
        int absRaw = Math.abs(raw);
        int lowRoll, highRoll;
        if (!critical) {
            lowRoll = 35 * absRaw / 100;
            highRoll = 50 * absRaw / 100;
        } else {
            lowRoll = 85 * absRaw / 100;
            highRoll = 100 * absRaw / 100;
        }
        int rolled = TileMap2.randomRange(lowRoll, highRoll);
        int result;
        if (raw < 0) {
            result = -rolled;
            popupRow = 27;
        } else {
            result = rolled;
        }
        return result;
    }

    /**
     * Only a negative kind with a monster does anything. Boss types unlock an element mode bit,
     * reset that element's level byte and queue a message after 8 frames.
     */
    public static void handleDeath(int kind, Monster monster) {
        if (monster == null || kind >= 0) {
            return;
        }
        // Records the defeat at defeatOffset so loadLevelEntries skips this spawn point later, and sets
        // 4096 so a guarded exit can open.
        if ((monster.typeFlags & 2) != 0 && monster.saveIndex >= 0) {
            TileMap2.setBit(saveState, monster.saveIndex, 0, 1, defeatOffset);
            saveState[4] += 3;
            gameFlags |= 4096;
        }
        // Type 4 sets bit 2 (mode 1, byte 16), 5 bit 4 (byte 17), 2 bit 8 (byte 18) and 0 bit 16
        // (byte 19).
        switch (monster.typeIndex) {
            case 0:
                saveState[0] |= 16;
                saveState[19] = 0;
                messageDelay = 8;
                pendingMessage = 141;
                saveState[4]++;
                break;
            case 2:
                saveState[0] |= 8;
                saveState[18] = 0;
                messageDelay = 8;
                pendingMessage = 143;
                saveState[4]++;
                break;
            case 4:
                saveState[0] |= 2;
                saveState[16] = 0;
                messageDelay = 8;
                pendingMessage = 140;
                saveState[4]++;
                break;
            case 5:
                saveState[0] |= 4;
                saveState[17] = 0;
                messageDelay = 8;
                pendingMessage = 142;
                saveState[4]++;
                break;
            case 6:
                messageDelay = 8;
                pendingMessage = 139;
                break;
            case 24:
                messageDelay = 8;
                pendingMessage = 138;
                break;
            case 25:
                messageDelay = 8;
                pendingMessage = 145;
        }
    }

    /**
     * Returns 0 to n - 1, so rollChance(12) == 0 happens once in twelve rolls.
     */
    public static int rollChance(int n) {
        return TileMap2.randomRange(0, n - 1);
    }

    /**
     * Indexes 0-2 queue nothing. Index 3 and up queue event 120 + index - 3 with no delay.
     */
    public static void queueOrbMessage(int index) {
        if (index >= 3) {
            messageDelay = 0;
            pendingMessage = 120 + (index - 3);
        }
    }

    /**
     * The encoded table starts with four counts packed as 8, 8, 16 and 16 bits, which is a 6-byte
     * header. The counts size the save record: 29 fixed bytes, then one bit per object, one per
     * event (eventOffset), one per monster (defeatOffset), two bits for each of the elementCount
     * fields (elementOffset), and one per map (visitOffset). Each region is rounded up to whole
     * bytes.
     */
    public static void loadSaveBuffer() {
        // Vibration defaults to on until verifyChecksum reads a stored header.
        vibration = 1;
        ByteReader reader = TileMap2.openReader(21);
        if (reader != null) {
            encodedSave = AudioManager.readBytes(reader, AudioManager.sizeOf(reader));
            reader.bytes = null;
            AudioManager.useBitBuffer(encodedSave);
            mapCount = AudioManager.readBits(8);
            eventCount = AudioManager.readBits(8);
            objectCount = AudioManager.readBits(16);
            monsterCount = AudioManager.readBits(16);
            elementCount = 3;
        }
        // Example: objectCount = 20 needs 3 bytes, so eventOffset = 32. The literal 29 used by
        // loadLevelEntries is the start of this first region.
        stateSize = 29 + (((1 * objectCount) + 7) >> 3);
        eventOffset = stateSize;
        stateSize += (((1 * eventCount) + 7) >> 3);
        defeatOffset = stateSize;
        stateSize += (((1 * monsterCount) + 7) >> 3);
        elementOffset = stateSize;
        stateSize += (((2 * elementCount) + 7) >> 3);
        visitOffset = stateSize;
        stateSize += (((1 * mapCount) + 7) >> 3);
        // Room for three slots. workBuffer adds the 8-byte header in front.
        workSize = 3 * stateSize;
        workBuffer = new byte[workSize + 8];
        saveState = new byte[stateSize];
        resetState();
    }

    public static void releaseSaveBuffer() {
        encodedSave = null;
        saveState = null;
        workBuffer = null;
    }

    /**
     * Reads the 8-byte header: three magic bytes, the vibration byte, and a 32-bit sum split into
     * two 16-bit halves. The sum is compared only when the magic matches, so a buffer that was
     * never written reports false.
     */
    public static boolean verifyChecksum() {
        AudioManager.useBitBuffer(workBuffer);
        AudioManager.bitPosition = 0;
        byte header0 = (byte) AudioManager.readBits(8);
        byte header1 = (byte) AudioManager.readBits(8);
        byte header2 = (byte) AudioManager.readBits(8);
        vibration = AudioManager.readBits(8);
        int stored = (AudioManager.readBits(16) << 16) + AudioManager.readBits(16);
        // A valid save block starts with the bytes 6, 2, 0x82
        if (header0 == 6 && header1 == 2 && header2 == (byte)130) {
            return checksum(8, workSize) == stored;
        }
        return false;
    }

    /**
     * Mode 0 copies a slot into saveState and mode 1 copies saveState into the slot. With
     * stateSize 40, slot 2 starts at byte 88, bit 704.
     */
    public static void readSaveSlot(int slotNo, int mode) {
        AudioManager.useBitBuffer(workBuffer);
        AudioManager.bitPosition = (8 + slotNo * stateSize) << 3;
        if (mode == 0) {
            for (int idx = 0; idx < stateSize; idx++) {
                saveState[idx] = (byte) AudioManager.readBits(8);
            }
        } else if (mode == 1) {
            for (int idx = 0; idx < stateSize; idx++) {
                AudioManager.writeBits(saveState[idx] & 255, 8);
            }
        }
    }

    /**
     * Fills workBuffer from storage.
     */
    public static void loadSaveRecord() {
        AudioManager.loadRecord(workBuffer);
    }

    /**
     * Reads bits from byte offset within a slot of workBuffer, without touching saveState.
     */
    public static int readSaveByte(int slotNo, int offset, int bits) {
        AudioManager.useBitBuffer(workBuffer);
        AudioManager.bitPosition = (8 + slotNo * stateSize + offset) << 3;
        return AudioManager.readBits(bits);
    }

    /**
     * Writes bits at byte offset within a slot of workBuffer. writeSave must follow to store the
     * change.
     */
    public static void writeSaveByte(int slotNo, int offset, int value, int bits) {
        AudioManager.useBitBuffer(workBuffer);
        AudioManager.bitPosition = (8 + slotNo * stateSize + offset) << 3;
        AudioManager.writeBits(value, bits);
    }

    /**
     * Writes the header, then hands the whole buffer to storage. -126 in 8 bits is 0x82, the third
     * magic byte that verifyChecksum checks.
     */
    public static void writeSave() {
        AudioManager.useBitBuffer(workBuffer);
        AudioManager.bitPosition = 0;
        AudioManager.writeBits(6, 8);
        AudioManager.writeBits(2, 8);
        AudioManager.writeBits(-126, 8);
        AudioManager.writeBits(vibration, 8);
        // The checksum covers the three slots from byte 8, not the header, so writing the header
        // does not change it.
        int checksumVal = checksum(8, workSize);
        AudioManager.writeBits(checksumVal >> 16, 16);
        AudioManager.writeBits(checksumVal & 65535, 16);
        AudioManager.saveRecord(workBuffer);
    }

    /**
     * Reloads the stored block first, so the other two slots keep what storage holds, then puts
     * the live record into currentSlot.
     */
    public static void saveAndWrite() {
        loadSaveRecord();
        readSaveSlot(currentSlot, 1);
        writeSave();
    }

    /**
     * Sums signed bytes, so 0xFF adds -1 and the total can be negative.
     */
    public static int checksum(int start, int length) {
        int sum = 0;
        for (int idx = start; idx < start + length; idx++) {
            sum += workBuffer[idx];
        }
        return sum;
    }

    /**
     * After its 6-byte header, encodedSave holds mapCount 16-bit values for objectSaveIndex, then
     * mapCount more for monsterSaveIndex, then one bit per event id starting at 117. Event 117 is
     * therefore the first bit of byte 6 + 4 * mapCount.
     */
    public static boolean hasEvent(int eventId) {
        AudioManager.useBitBuffer(encodedSave);
        AudioManager.bitPosition = ((6 + mapCount * 4) << 3) + (eventId - 117);
        return AudioManager.readBits(1) != 0;
    }

    /**
     * Reads the base from the first table entry index and adds offset. Index 2 reads bytes 10-11.
     */
    public static int objectSaveIndex(int index, int offset) {
        AudioManager.useBitBuffer(encodedSave);
        AudioManager.bitPosition = (6 + index * 2) << 3;
        return offset + AudioManager.readBits(16);
    }

    /**
     * Same lookup in the second table, which starts mapCount entries after the first.
     */
    public static int monsterSaveIndex(int index, int offset) {
        AudioManager.useBitBuffer(encodedSave);
        AudioManager.bitPosition = (6 + mapCount * 2 + index * 2) << 3;
        return offset + AudioManager.readBits(16);
    }

    /**
     * Fresh record: used flag set, level byte 0 (shown as 1), element levels 1 at bytes 13 and 14,
     * start map 71, reload map 82 and no previous map (-1).
     */
    public static void resetState() {
        for (int idx = 0; idx < saveState.length; idx++) {
            saveState[idx] = 0;
        }
        saveState[0] = 1;
        saveState[1] = 0;
        saveState[4] = 0;
        saveState[13] = 1;
        saveState[14] = 1;
        saveState[15] = 0;
        saveState[16] = 0;
        saveState[17] = 0;
        saveState[18] = 0;
        saveState[19] = 0;
        saveState[25] = 82;
        saveState[26] = 82;
        saveState[27] = 71;
        saveState[28] = -1;
        TileMap2.writeInt(saveState, 20, 0);
        saveState[24] = 0;
        TileMap2.writeInt(saveState, 9, 0);
        TileMap2.writeInt(saveState, 5, 0);
        // nextLevelExp comes from Hero.expForLevel, not from a health value. paintGame uses it as the
        // upper end of the green bar. The short at offset 2 starts at Hero.calcMaxHealth for level
        // byte 1.
        nextLevelExp = Hero.expForLevel(saveState[1] & 255);
        TileMap2.writeShort(saveState, 2, (short) Hero.calcMaxHealth(saveState[1] & 255));
    }
}
