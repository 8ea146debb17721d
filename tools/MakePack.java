import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource pack: the "/h" index, the chunk files it names ('a' and 'b' data, 'i'
 * images) and the music files "/m<track>". Run as: java tools/MakePack.java src/main/resources
 *
 * The content is the least the game needs. Art is flat placeholder colour of the size the code
 * reads (16-colour indexed PNGs with PLTE right after IHDR, as AudioManager's palette code expects);
 * music is a one-note MIDI file.
 */
public class MakePack {
    /**
     * Entries by id, sorted. put() rejects a second entry for the same id.
     */
    static final TreeMap<Integer, byte[]> entries = new TreeMap<>();

    // Palette indexes of the placeholder art.
    static final int BLACK = 0, WHITE = 1, GREY = 2, DARK = 3, KEY = 4, RED = 5, GREEN = 6, BLUE = 7, YELLOW = 8,
            BROWN = 9, DKGREEN = 10, CYAN = 11, ORANGE = 12, PURPLE = 13, PINK = 14, LIGHT = 15;
    static final int[] PALETTE = {0x000000, 0xffffff, 0x808080, 0x404040, 0xff00ff, 0xd02020, 0x30b030, 0x3050e0,
            0xf0e040, 0x906030, 0x206020, 0x40d0d0, 0xf09020, 0x8030b0, 0xf0a0c0, 0xc0c0c0};

    public static void main(String[] args) throws IOException {
        // Without an argument the pack is written into the source resources folder.
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        images();
        frames();
        tables();
        texts();
        layers();
        maps();
        // Chunks: 'a' holds data entries 0-21, 'i' every image (22-67), 'b' the rest; 201 closes
        // the index.
        int[][] chunks = {{0, 'a'}, {22, 'i'}, {68, 'b'}, {201, 'z'}};
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        for (int[] c : chunks) {
            // Each index record is 3 bytes: the start id as 16 bits, low byte first, then the
            // chunk letter.
            index.write(c[0] & 255);
            index.write(c[0] >> 8);
            index.write(c[1]);
        }
        write(out, "h", indexFile(index.toByteArray(), chunks.length));
        for (int c = 0; c + 1 < chunks.length; c++) {
            List<byte[]> list = new ArrayList<>();
            for (int id = chunks[c][0]; id < chunks[c + 1][0]; id++) {
                // Removing entries lets the check below catch ids that no chunk covers, such as
                // any id of 201 or more.
                byte[] e = entries.remove(id);
                // An id with no content still takes its place in the chunk as an empty entry, so
                // positions stay id - start.
                list.add(e == null ? new byte[0] : e);
            }
            // Each chunk file is named by its single letter.
            write(out, String.valueOf((char) chunks[c][1]), chunkFile(list));
        }
        if (!entries.isEmpty()) {
            throw new IllegalStateException("entries outside every chunk: " + entries.keySet());
        }
        int[] tracks = {0, 1, 2, 3, 10, 11};
        for (int i = 0; i < tracks.length; i++) {
            // Track i gets its own pitch: 60 + 2i. Track 10, the fifth, plays note 68.
            write(out, "m" + tracks[i], midi(60 + i * 2));
        }
    }

    // ------------------------------------------------------------------ containers

    /** u32 count, count + 1 absolute u32 offsets, then the entries. */
    static byte[] chunkFile(List<byte[]> list) {
        Bytes b = new Bytes();
        int n = list.size();
        b.le32(n);
        // Offsets count from the start of the file: a 4-byte count and n + 1 offsets come first.
        // With 22 entries the first entry starts at 4 + 92 = 96.
        int offset = 4 + 4 * (n + 1);
        for (byte[] e : list) {
            b.le32(offset);
            offset += e.length;
        }
        // The extra final offset marks the end, so entry i's length is offset[i + 1] - offset[i].
        b.le32(offset);
        for (byte[] e : list) {
            b.raw(e);
        }
        return b.bytes();
    }

    /** The index has one offset per record; only the first and last offsets give its length. */
    static byte[] indexFile(byte[] records, int count) {
        Bytes b = new Bytes();
        // The header holds one less than the record count. With 4 records the offsets are 20, 23,
        // 26, then 20 + 12 = 32, the end of all records.
        b.le32(count - 1);
        int start = 4 + 4 * count;
        for (int i = 0; i < count - 1; i++) {
            b.le32(start + 3 * i);
        }
        b.le32(start + records.length);
        b.raw(records);
        return b.bytes();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    static void put(int id, byte[] data) {
        // Two writers of one id would silently overwrite each other, so a duplicate throws.
        if (entries.put(id, data) != null) {
            throw new IllegalStateException("entry " + id + " written twice");
        }
    }

    /** Tables read by loadSizedBytes: a 4-byte header, a little-endian length, the bytes. */
    static void sized(int id, int... values) {
        // u8 keeps only the low 8 bits, so values must fit a byte and negatives wrap: -1 is stored
        // as 255.
        Bytes b = new Bytes().le32(0).le32(values.length);
        for (int v : values) {
            b.u8(v);
        }
        put(id, b.bytes());
    }

    /** A palette for readPalette: a 4-byte header and 16 RGB colours. */
    static void palette(int id, int... colours) {
        Bytes b = new Bytes().le32(0);
        for (int c : colours) {
            // The shifts with u8's low-byte write give red, green and blue in that order.
            b.u8(c >> 16).u8(c >> 8).u8(c);
        }
        put(id, b.bytes());
    }

    // ------------------------------------------------------------------ images

    static void images() {
        // 22: map and menu tiles, 16 px, ids 1-16 (1-based) in rows of 8.
        int[] tileColours = {GREEN, GREY, BLUE, BROWN, LIGHT, DKGREEN, YELLOW, CYAN, DARK, ORANGE, BLACK, PURPLE, PINK,
                RED, WHITE, DARK};
        // 128 x 32 px gives 8 columns by 2 rows of 16 px cells, room for exactly the 16 tile
        // colours.
        Png tiles = new Png(128, 32, DARK);
        // The map sheet gets its transparency from AudioManager.assembleEntry, so it has none.
        tiles.opaque = true;
        for (int i = 0; i < tileColours.length; i++) {
            // Each tile is a 14 px square inset by 1 px, leaving a DARK border. Tile index 9 sits
            // at (17, 17).
            tiles.rect(i % 8 * 16 + 1, i / 8 * 16 + 1, 14, 14, tileColours[i]);
        }
        put(22, tiles.bytes());
        // 23: panel tiles.
        put(23, sheet(64, 16, new int[][] {{0, 0, 16, 16, BLUE}, {16, 0, 16, 16, DARK}, {32, 0, 16, 16, LIGHT},
                {48, 0, 16, 16, BROWN}}));
        put(24, new Png(160, 48, ORANGE).bytes());
        put(25, new Png(160, 48, RED).bytes());
        put(30, new Png(192, 24, CYAN).bytes());
        put(40, new Png(192, 24, PURPLE).bytes());
        // 45: the font, one 6x11 cell per glyph (glyph = character - 33); 140 glyphs.
        Png font = new Png(840, 11, KEY);
        for (int g = 0; g < 140; g++) {
            font.rect(g * 6, 2, 4, 7, WHITE);
        }
        put(45, font.bytes());
        // 47: frame corner (0, 24x48), edge (24, 24x48) and cursor (48, 24x24).
        put(47, sheet(72, 48, new int[][] {{0, 0, 24, 48, BROWN}, {24, 0, 24, 48, ORANGE}, {48, 0, 24, 24, YELLOW}}));
        put(54, new Png(64, 64, PINK).bytes());
        put(58, new Png(24, 24, YELLOW).bytes());
        // 66: damage and HUD digits, 8x9 cells in four colour rows.
        Png digits = new Png(80, 36, KEY);
        int[] rows = {WHITE, CYAN, YELLOW, RED};
        for (int r = 0; r < 4; r++) {
            for (int d = 0; d < 10; d++) {
                digits.rect(d * 8 + 1, r * 9 + 1, 6, 7, rows[r]);
            }
        }
        put(66, digits.bytes());
        put(67, new Png(24, 14, DARK).bytes());
        // Sprite sheets: one flat box per region, see frames().
        put(26, sheet(64, 32, new int[][] {{0, 0, 16, 24, BLUE}, {16, 0, 16, 24, CYAN}, {32, 0, 16, 24, WHITE}}));
        put(27, sheet(96, 32, new int[][] {{0, 0, 64, 32, DARK}, {64, 0, 12, 12, YELLOW}, {76, 0, 12, 12, PINK},
                {64, 12, 12, 12, WHITE}, {76, 12, 12, 12, RED}, {64, 24, 8, 8, GREEN}, {72, 24, 8, 8, BLUE},
                {80, 24, 16, 8, YELLOW}}));
        put(28, sheet(48, 24, new int[][] {{0, 0, 24, 24, WHITE}, {24, 0, 12, 12, YELLOW}, {24, 12, 24, 12, RED}}));
        put(29, sheet(16, 16, new int[][] {{0, 0, 16, 16, ORANGE}}));
        put(31, sheet(48, 24, new int[][] {{0, 0, 24, 24, RED}, {24, 0, 16, 16, GREEN}, {24, 16, 8, 8, CYAN}}));
        put(32, sheet(8, 8, new int[][] {{0, 0, 8, 8, RED}}));
        put(33, sheet(48, 24, new int[][] {{0, 0, 24, 24, PURPLE}, {24, 0, 24, 24, PINK}}));
        put(34, sheet(48, 24, new int[][] {{0, 0, 16, 16, BROWN}, {16, 0, 16, 24, GREY}, {32, 0, 12, 12, YELLOW}}));
        put(35, new Png(48, 48, PINK).bytes());
        put(36, new Png(48, 48, CYAN).bytes());
        put(37, new Png(48, 48, YELLOW).bytes());
    }

    static byte[] sheet(int w, int h, int[][] boxes) {
        Png p = new Png(w, h, KEY);
        for (int[] b : boxes) {
            p.rect(b[0], b[1], b[2], b[3], b[4]);
        }
        return p.bytes();
    }

    /** Region tables (loadRawBytes): a 7-byte header, then x/2, y/2, w/2, h/2 per region. */
    static void regions(int id, int[][] boxes) {
        // The header is 7 zero bytes. Halving means odd coordinates lose a pixel and each value
        // must be at most 510.
        Bytes b = new Bytes().raw(new byte[7]);
        for (int[] r : boxes) {
            b.u8(r[0] / 2).u8(r[1] / 2).u8(r[2] / 2).u8(r[3] / 2);
        }
        put(id, b.bytes());
    }

    // ------------------------------------------------------------------ animation data

    // Hero sequence ids in frame data 1, read through the animation table.
    static int idleUp, idleSide, idleDown, walkUp, walkSide, walkDown;
    static int[][] attack = new int[3][3];
    static int effectUp, effectSide, effectDown, elementUp, elementSide, elementDown;
    static int shot, mStand, mWalk, mHurt, mMelee, mShoot, altarSeq, altarDone, blockSeq, itemSeq;
    static int[] elementIcon = new int[3];

    static void frames() {
        // Title actor (sheet 58, regions 179, frames 11): sequences 49 (title) and 9 (ending).
        regions(179, new int[][] {{0, 0, 24, 24}});
        Anim title = new Anim();
        // at() puts sequence 49 at byte 196 of the frame data, wherever the free space is.
        title.at(49, Anim.LOOP, null, null, f(0, -12, -12).time(4, 0, 0, 0), f(0, -12, -14).time(4, 0, 0, 0));
        title.at(9, Anim.LOOP, null, null, f(0, -12, -12));
        put(11, title.bytes());
        // Ending animation (sheet 54, regions 175, frames 7).
        regions(175, new int[][] {{0, 0, 48, 48}});
        Anim ending = new Anim();
        ending.at(0, 0, null, null, f(0, 0, 0));
        put(7, ending.bytes());

        // Set 0, the hero (sheet 26): regions 0 stand, 1 walk, 2 attack. Box A is the body.
        regions(0, new int[][] {{0, 0, 16, 24}, {16, 0, 16, 24}, {32, 0, 16, 24}});
        // Boxes are left, top, width and height from the anchor. The body is 12 px wide, so it
        // reaches 6 px to each side.
        int[] body = {-6, -8, 12, 8};
        // Front boxes per facing: up, side (right; left is mirrored), down.
        int[][] front = {{-8, -28, 16, 20}, {4, -14, 18, 16}, {-8, -4, 16, 20}};
        Anim hero = new Anim();
        int[] idle = new int[3];
        int[] walk = new int[3];
        for (int d = 0; d < 3; d++) {
            // Standing does not loop: the push mode's attack uses it and ends when it finishes.
            idle[d] = hero.add(0, body, null, f(0, -8, -24).time(2, 0, 0, 0).box(front[d]));
            walk[d] = hero.add(Anim.LOOP, body, null, f(1, -8, -24).time(3, 0, 0, 0), f(0, -8, -24).time(3, 0, 0, 0));
            for (int s = 0; s < 3; s++) {
                // Three attack steps per facing, with the same art for each step.
                attack[s][d] = hero.add(0, body, null, f(2, -8, -24).time(2, 0, 0, 0).box(front[d]),
                        f(2, -8, -24).time(2, 0, 0, 0).box(front[d]));
            }
        }
        idleUp = idle[0];
        idleSide = idle[1];
        idleDown = idle[2];
        walkUp = walk[0];
        walkSide = walk[1];
        walkDown = walk[2];
        put(1, hero.bytes());

        // Set 1 (sheet 27): HUD frame, item frames, level-up effect and element icons. Sequence 0
        // holds the drop frames (0 gold, 1 heal, 2 revive), 6 the HUD frame, 8 the level-up effect.
        regions(2, new int[][] {{0, 0, 64, 32}, {64, 0, 12, 12}, {76, 0, 12, 12}, {64, 12, 12, 12}, {76, 12, 12, 12},
                {64, 24, 8, 8}, {72, 24, 8, 8}, {80, 24, 16, 8}});
        Anim hud = new Anim();
        int[] item = {-6, -12, 12, 12};
        hud.at(0, 0, item, null, f(1, -6, -12), f(2, -6, -12), f(3, -6, -12));
        hud.at(6, 0, null, null, f(0, 0, 0));
        // A step of -1 per tick moves the effect up. The -1 is stored as 255.
        hud.at(8, 0, null, null, f(7, -8, -32).time(4, 0, 0, -1), f(7, -8, -36).time(4, 0, 0, -1));
        int[] iconRegion = {4, 5, 6};
        for (int i = 0; i < 3; i++) {
            // add() puts the icons in the first free space after the fixed sequences 0, 6 and 8.
            // tables() copies their ids.
            elementIcon[i] = hud.add(Anim.LOOP, item, null, f(iconRegion[i], -4, -20));
        }
        put(3, hud.bytes());

        // Set 2 (sheet 28): the hero's own attack effect, the hit spark (6) and the death effect (10).
        regions(4, new int[][] {{0, 0, 24, 24}, {24, 0, 12, 12}, {24, 12, 24, 12}});
        Anim effect = new Anim();
        effect.at(6, 0, null, null, f(1, -6, -18).time(3, 0, 0, 0));
        effect.at(10, 0, null, null, f(2, -12, -12).time(3, 0, 0, 0), f(2, -12, -10).time(3, 0, 0, 0));
        int[][] reach = {{-10, -40, 20, 24}, {8, -18, 24, 20}, {-10, 0, 20, 24}};
        effectUp = effect.add(0, null, null, f(0, -12, -40).time(3, 0, 0, 0).box(reach[0]));
        effectSide = effect.add(0, null, null, f(0, 8, -24).time(3, 0, 0, 0).box(reach[1]));
        effectDown = effect.add(0, null, null, f(0, -12, 0).time(3, 0, 0, 0).box(reach[2]));
        put(5, effect.bytes());

        // Set 3 (sheet 29): explosions, sequence 0.
        regions(6, new int[][] {{0, 0, 16, 16}});
        Anim boom = new Anim();
        boom.at(0, 0, null, null, f(0, -8, -8).time(2, 0, 0, 0), f(0, -8, -10).time(2, 0, 0, 0));
        put(8, boom.bytes());

        // Set 4 (sheet 31): element attack effects, the element icon (4) and the encounter pose (10).
        regions(9, new int[][] {{0, 0, 24, 24}, {24, 0, 16, 16}, {24, 16, 8, 8}});
        Anim element = new Anim();
        element.at(4, Anim.LOOP, null, null, f(1, 0, 0));
        element.at(10, 0, null, null, f(2, -4, -32).time(6, 0, 0, 0), f(2, -4, -34).time(6, 0, 0, 0));
        elementUp = element.add(0, null, null, f(0, -12, -40).time(3, 0, 0, 0).box(reach[0]));
        elementSide = element.add(0, null, null, f(0, 8, -24).time(3, 0, 0, 0).box(reach[1]));
        elementDown = element.add(0, null, null, f(0, -12, 0).time(3, 0, 0, 0).box(reach[2]));
        put(10, element.bytes());

        // Set 5 (sheet 32): projectiles; the frame box is what hurts the hero.
        regions(12, new int[][] {{0, 0, 8, 8}});
        Anim shots = new Anim();
        shot = shots.add(Anim.LOOP, null, null, f(0, -4, -12).box(-4, -12, 8, 8));
        put(13, shots.bytes());

        // Monster set (sheet 33): box A is the body the hero hits, box B the shooting range and the
        // frame box the part that hurts the hero.
        regions(14, new int[][] {{0, 0, 24, 24}, {24, 0, 24, 24}});
        Anim monster = new Anim();
        int[] mBody = {-10, -20, 20, 20};
        // The range reaches 64 px to each side, 96 px up and 96 px down.
        int[] range = {-64, -96, 128, 192};
        int[] touch = {-8, -16, 16, 16};
        mStand = monster.add(Anim.LOOP, mBody, range, f(0, -12, -24).box(touch));
        mWalk = monster.add(Anim.LOOP, mBody, range, f(0, -12, -24).time(4, 0, 0, 0).box(touch),
                f(1, -12, -25).time(4, 0, 0, 0).box(touch));
        mHurt = monster.add(0, mBody, range, f(1, -12, -24).time(2, 0, 0, 0).box(touch));
        mMelee = monster.add(0, mBody, range, f(1, -12, -24).time(3, 0, 0, 0).box(touch),
                f(1, -12, -24).time(3, 0, 0, 0).box(-14, -22, 28, 28));
        // A 6-tick frame whose event falls on tick 3.
        mShoot = monster.add(0, mBody, range, f(1, -12, -24).time(6, 3, 0, 0).box(touch));
        put(15, monster.bytes());

        // Object sets (sheet 34): blocks, altars and items share regions and frames.
        regions(16, new int[][] {{0, 0, 16, 16}, {16, 0, 16, 24}, {32, 0, 12, 12}});
        Anim objects = new Anim();
        blockSeq = objects.add(Anim.LOOP, new int[] {-8, -15, 16, 15}, null, f(0, -8, -15));
        altarSeq = objects.add(Anim.LOOP, new int[] {-8, -15, 16, 15}, null, f(1, -8, -23));
        altarDone = objects.add(Anim.LOOP, new int[] {-8, -15, 16, 15}, null, f(1, -8, -25), f(1, -8, -23));
        itemSeq = objects.add(Anim.LOOP, new int[] {-6, -12, 12, 12}, null, f(2, -6, -12));
        put(17, objects.bytes());
    }

    static Frame f(int region, int dx, int dy) {
        return new Frame(region, dx, dy);
    }

    static class Frame {
        int flags;
        int region, dx, dy;
        int[] timing, box;

        Frame(int region, int dx, int dy) {
            this.region = region;
            this.dx = dx;
            this.dy = dy;
        }

        /** Duration in ticks, the event tick, and a step per tick. */
        Frame time(int duration, int event, int sx, int sy) {
            timing = new int[] {duration, event, sx, sy};
            flags |= 4;
            return this;
        }

        Frame box(int... ltwh) {
            box = ltwh;
            // Flag 8 tells that a 4-byte box follows the frame, after any timing.
            flags |= 8;
            return this;
        }
    }

    /** Frame data: sequence n starts at byte 4n, so each sequence takes its id from its offset. */
    static class Anim {
        /**
         * LOOP shares the first byte with 0x20 (box A present) and 0x10 (box B present).
         */
        static final int LOOP = 0x80;
        byte[] data = new byte[1024];
        boolean[] used = new boolean[1024];
        int length;

        /**
         * Tries ids from 0 upward and takes the first one whose bytes from 4 * id onward are all
         * free.
         */
        int add(int flags, int[] boxA, int[] boxB, Frame... frames) {
            int size = size(boxA, boxB, frames);
            for (int id = 0;; id++) {
                if (free(id * 4, size)) {
                    return at(id, flags, boxA, boxB, frames);
                }
            }
        }

        /**
         * A sequence longer than 4 bytes also covers the following ids. Those ids can then no
         * longer be used, and at() throws on any overlap.
         */
        int at(int id, int flags, int[] boxA, int[] boxB, Frame... frames) {
            int start = id * 4;
            int size = size(boxA, boxB, frames);
            if (!free(start, size)) {
                throw new IllegalStateException("sequence " + id + " overlaps another");
            }
            Bytes b = new Bytes();
            // Header: flags, frame count, total units, then each frame's unit offset from the
            // first frame.
            b.u8(flags | (boxA != null ? 0x20 : 0) | (boxB != null ? 0x10 : 0)).u8(frames.length);
            int units = 0;
            for (Frame f : frames) {
                units += units(f);
            }
            b.u8(units);
            units = 0;
            for (Frame f : frames) {
                b.u8(units);
                units += units(f);
            }
            for (Frame f : frames) {
                // dx, dy and region are one byte each, so negative offsets are stored as two's
                // complement.
                b.u8(f.flags).u8(f.dx).u8(f.dy).u8(f.region);
                if (f.timing != null) {
                    for (int v : f.timing) {
                        b.u8(v);
                    }
                }
                if (f.box != null) {
                    for (int v : f.box) {
                        b.u8(v);
                    }
                }
            }
            // Box A, then box B, follow all the frames.
            for (int[] box : new int[][] {boxA, boxB}) {
                if (box != null) {
                    for (int v : box) {
                        b.u8(v);
                    }
                }
            }
            byte[] bytes = b.bytes();
            System.arraycopy(bytes, 0, data, start, size);
            for (int i = start; i < start + size; i++) {
                used[i] = true;
            }
            // length is the highest used byte. Gaps left between sequences stay zero.
            length = Math.max(length, start + size);
            return id;
        }

        boolean free(int start, int size) {
            for (int i = start; i < start + size; i++) {
                if (used[i]) {
                    return false;
                }
            }
            return true;
        }

        static int units(Frame f) {
            return 1 + (f.timing != null ? 1 : 0) + (f.box != null ? 1 : 0);
        }

        static int size(int[] boxA, int[] boxB, Frame[] frames) {
            // 3 header bytes, one offset byte per frame, 4 bytes per unit and 4 per box. mStand
            // takes 3 + 1 + 4 + 4 + 8 = 20 bytes.
            int size = 3 + frames.length + (boxA != null ? 4 : 0) + (boxB != null ? 4 : 0);
            for (Frame f : frames) {
                size += 4 * units(f);
            }
            return size;
        }

        byte[] bytes() {
            // Rounded up to a multiple of 4: 197 bytes become 200.
            byte[] out = new byte[(length + 3) & ~3];
            System.arraycopy(data, 0, out, 0, length);
            return out;
        }
    }

    // ------------------------------------------------------------------ tables

    static final int ALTAR_SET = 24, BLOCK_SET = 25, ITEM_SET = 26;
    static final int MONSTER_ROW = 25;

    static void tables() {
        // 167, the animation table: [0-3] hero flips per facing (0 up, 1 right, 2 down, 3 left),
        // [4-7] monster flips, [8-11] projectile flips, [12-15] hero stand, [16-19] walk,
        // [20-31] attack steps, [32-91] attack effects (32 + 20 * level + 4 * mode + facing),
        // [92-95] projectile 0, [100-119] the monster row: stand, walk, hurt, melee, shoot.
        int[] anim = new int[120];
        // Only facing 3, left, is mirrored. It reuses the side art with flip 2.
        int[] flips = {0, 0, 0, 2};
        for (int d = 0; d < 4; d++) {
            // Facings 1 and 3 share the side sequences.
            int side = d == 0 ? 0 : d == 2 ? 2 : 1;
            anim[d] = anim[4 + d] = anim[8 + d] = flips[d];
            anim[12 + d] = side == 0 ? idleUp : side == 1 ? idleSide : idleDown;
            anim[16 + d] = side == 0 ? walkUp : side == 1 ? walkSide : walkDown;
            for (int s = 0; s < 3; s++) {
                anim[20 + 4 * s + d] = attack[s][side];
            }
            for (int level = 0; level < 3; level++) {
                for (int mode = 0; mode < 5; mode++) {
                    int[] seqs = mode == 0 ? new int[] {effectUp, effectSide, effectDown}
                            : new int[] {elementUp, elementSide, elementDown};
                    // Level 1, mode 2, facing 3 lands at 32 + 20 + 8 + 3 = 63. Mode 0 uses the
                    // hero's own effect and every other mode uses the element effect.
                    anim[32 + 20 * level + 4 * mode + d] = seqs[side];
                }
            }
            // Entries 96-99 repeat the projectile sequence.
            anim[92 + d] = anim[96 + d] = shot;
            // MONSTER_ROW 25 starts at 100: stand 100-103 up to shoot 116-119, the last entries of
            // the 120.
            int row = 4 * MONSTER_ROW;
            anim[row + d] = mStand;
            anim[row + 4 + d] = mWalk;
            anim[row + 8 + d] = mHurt;
            anim[row + 12 + d] = mMelee;
            anim[row + 16 + d] = mShoot;
        }
        sized(167, anim);
        // 168, the direction table: [4r..4r+3] the order in which a walker facing r tries the four
        // directions, and [28-33] the three (x, y) unit vectors of straight shots.
        sized(168, 0, 1, 3, 2, 1, 2, 0, 3, 2, 3, 1, 0, 3, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 1, 1, 1);

        // 164, sprite sets: sheet, regions, frames, animation row, static sequence, extra images.
        int[] sets = new int[31 * 6 + 3];
        int[][] fixed = {{26, 0, 1}, {27, 2, 3}, {28, 4, 5}, {29, 6, 8}, {31, 9, 10}, {32, 12, 13}};
        for (int s = 0; s < 31; s++) {
            // Sets 0-5 have their own art. Sets 24-26 use the object sheet and every other set the
            // monster sheet.
            int[] r = s < 6 ? fixed[s] : s >= ALTAR_SET && s <= ITEM_SET ? new int[] {34, 16, 17} : new int[] {33, 14, 15};
            sets[s * 6] = r[0];
            sets[s * 6 + 1] = r[1];
            sets[s * 6 + 2] = r[2];
            sets[s * 6 + 3] = MONSTER_ROW;
            // Value 5, the extra images, stays 0 for every set.
            sets[s * 6 + 4] = s == ALTAR_SET ? altarSeq : s == BLOCK_SET ? blockSeq : s == ITEM_SET ? itemSeq : mStand;
        }
        for (int i = 0; i < 3; i++) {
            sets[186 + i] = elementIcon[i];
        }
        sized(164, sets);

        // 162, monster types (16 bytes): set, palette, sight radius, attack radius, speed + 1,
        // weakness mask, level, cooldown / 18, shot graphic, shot speed, shot damage, attributes
        // (1 solid, 2 harmful, 4 collectible, 8 hittable, 16 holds its cell), flip row, linked
        // type, shot x and y.
        // Each type has a sprite set of its own (6-11, all with the same art): a summoned type is
        // loaded only along with a summoner that takes a new set. The slime (never on a map with
        // the walker) shares the walker's. Levels and weaknesses are set so that a new hero can
        // win: the slime sits still and has 5 HP, the guardian 10, and the last foe is weak to
        // flame (mode 1), the element the guardian teaches.
        int[] monsters = new int[28 * 16];
        for (int t = 0; t < 28; t++) {
            // Every type first gets these defaults. The calls below then replace whole 16-value
            // rows.
            monster(monsters, t, 6, -1, 64, 24, 2, 0, 1, 4, -1, 0, 0, 10, 1, -1, 0, 0);
        }
        monster(monsters, 12, 6, -1, 64, 24, 2, 0x3f, 3, 4, -1, 0, 0, 10, 1, -1, 0, 0); // walker, melee
        // The palette is given as a table id. -1, stored as 255, gives no recolour.
        monster(monsters, 7, 6, 197, 24, 24, 1, 0x3f, 1, 4, -1, 0, 0, 10, 1, -1, 0, 0); // slime, hurts by touch
        monster(monsters, 21, 7, 197, 96, 0, 1, 0, 1, 3, 0, 4, 2, 10, 1, -1, 0, -8); // straight shot
        monster(monsters, 10, 8, 197, 96, 80, 2, 0, 1, 3, 0, 3, 2, 10, 1, -1, 0, -8); // aimed shot
        monster(monsters, 22, 9, -1, 96, 0, 1, 0, 2, 4, -1, 0, 0, 10, 1, 12, 0, 16); // summoner
        monster(monsters, 4, 10, 198, 128, 96, 1, 0, 2, 3, 0, 3, 3, 10, 1, 12, 0, 8); // boss: 3-way, summons
        monster(monsters, 6, 11, 199, 128, 96, 1, 2, 1, 3, 0, 3, 3, 10, 1, 12, 0, 8); // last boss
        sized(162, monsters);

        // 166, object types (5 bytes): set, palette, attributes, element or flag id, the altar's
        // sequence once that element is owned.
        int[] objects = new int[20 * 5];
        object(objects, 1, ITEM_SET, -1, 4, 0, 0); // revive
        for (int t = 2; t <= 5; t++) {
            object(objects, t, ITEM_SET, 200, 4, 0, 0); // element orbs
        }
        // 1 | 8 | 16: solid, hittable and holding its cell.
        object(objects, 9, BLOCK_SET, -1, 1 | 8 | 16, 0, 0); // push block
        for (int t = 10; t <= 12; t++) {
            object(objects, t, BLOCK_SET, 198, 1 | 8 | 16, 0, 0); // element blocks
        }
        object(objects, 15, ALTAR_SET, -1, 1 | 8 | 16, 0, altarDone); // altar of element 0
        sized(166, objects);

        // 161: drop table (16 drop kinds: 0 heal, 1 revive, 2-6 gold), item frames for each
        // kind, gold / 10 for kinds 2-6, and the encounter list (none).
        int[] items = new int[46];
        int[] drops = {0, 2, 2, 3, 0, 1, 2, 4, 0, 2, 3, 2, 0, 5, 2, 6};
        System.arraycopy(drops, 0, items, 0, 16);
        int[] itemFrames = {1, 2, 0, 0, 0, 0, 0};
        System.arraycopy(itemFrames, 0, items, 16, 7);
        int[] gold = {25, 50, 100, 200, 250};
        // Stored as gold / 10, so kind 2 drops 250 gold.
        System.arraycopy(gold, 0, items, 23, 5);
        sized(161, items);
        // 163: portrait images for the dialog tags @a, @b and @q; portrait q (16) also plays track 10.
        sized(163, 35, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 37);

        // Palettes: 198-200 recolour the element sheet (altSheets 8, 6, 7), 197 a monster.
        palette(198, recolour(ORANGE));
        palette(199, recolour(RED));
        palette(200, recolour(CYAN));
        palette(197, recolour(GREEN));

        // 21, the save layout: 12 maps (71-82), 32 events (117-148), 16 objects, 16 monsters;
        // then per map the first object index and the first monster index; then the one-shot
        // events.
        Bytes save = new Bytes().u8(12).u8(32).be16(16).be16(16);
        // One base per map, 71 to 82. Map 72's monster sub 3 is save entry 2 + 3 = 5, and map 82's
        // objects start at 12.
        int[] objectBase = {0, 8, 10, 11, 11, 11, 11, 11, 11, 11, 11, 12};
        int[] monsterBase = {0, 2, 8, 9, 9, 9, 9, 9, 9, 9, 9, 10};
        for (int b : objectBase) {
            save.be16(b);
        }
        for (int b : monsterBase) {
            save.be16(b);
        }
        int[] oneShot = {123, 128, 135, 136, 140, 141, 142, 143};
        byte[] bits = new byte[4];
        for (int e : oneShot) {
            // The events from 117 form a bit set, highest bit first. Event 123 is offset 6, so
            // byte 0 gets mask 0x02. Event 140 is offset 23, so byte 2 gets mask 0x01.
            bits[(e - 117) >> 3] |= 0x80 >> ((e - 117) & 7);
        }
        save.raw(bits);
        put(21, save.bytes());
    }

    static int[] recolour(int index) {
        int[] p = PALETTE.clone();
        // Index 0 and KEY keep their colours. XOR with i * 0x050505 keeps the other 15 entries
        // apart from each other.
        for (int i = 1; i < 16; i++) {
            if (i != KEY) {
                p[i] = PALETTE[index] ^ (i * 0x050505);
            }
        }
        return p;
    }

    static void monster(int[] table, int type, int... v) {
        System.arraycopy(v, 0, table, type * 16, 16);
    }

    static void object(int[] table, int type, int... v) {
        System.arraycopy(v, 0, table, type * 5, 5);
    }

    // ------------------------------------------------------------------ texts

    static void text(int id, String... lines) {
        // A zero byte comes first. Lines are joined with '\n' in ISO-8859-1, one byte per
        // character.
        Bytes b = new Bytes().u8(0);
        b.raw(String.join("\n", lines).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        put(id, b.bytes());
    }

    static void texts() {
        // 165, the screen table: next, back, title line, banner, music, fill (1 black), first text
        // line, line count, text block.
        int[][] screens = {
            {1, -1, -1, 24, -1, 1, 0, 0, 0}, // 0 splash
            {2, -1, -1, 25, 0, 1, 0, 0, 150}, // 1 title
            {0, 1, 0, 0, 0, 1, 0, 0, 150}, // 2 main menu
            {2, 2, 0, 0, 0, 1, 2, 0, 151}, // 3 help
            {9, 2, 0, 0, 0, 1, 0, 0, 152}, // 4 new game / continue
            {4, 4, 0, 0, 0, 1, 3, 0, 153}, // 5 delete a slot
            {7, -1, -1, 0, 3, 1, 0, 0, 0}, // 6 ending
            {2, 2, 0, 0, 0, 1, 0, 0, 154}, // 7 about
            {-1, 2, 0, 0, 0, 1, 3, 0, 155}, // 8 exit
            {19, -1, -1, 0, -1, 1, 0, 0, 156}, // 9 loading
            {2, 2, 0, 0, 0, 1, 0, 0, 157}, // 10 options
            {12, 17, 0, 0, -1, 1, 0, 0, 158}, // 11 status
            {13, 11, 0, 0, -1, 1, 0, 0, 159}, // 12 elements
            {16, 12, 0, 0, -1, 1, 0, 0, 152}, // 13 save
            {13, 13, 0, 0, -1, 1, 3, 0, 153}, // 14 delete from the save screen
            {2, 20, 0, 0, -1, 1, 4, 0, 169}, // 15 quit
            {17, 13, 0, 0, -1, 1, 2, 0, 160}, // 16 in-game help
            {11, 16, 0, 0, -1, 1, 4, 0, 169}, // 17 quit
            {0, -1, 0, 0, -1, 1, 3, 0, 149}, // 18 sound
        };
        // 19 screens of 9 values, in screen-number order.
        int[] table = new int[19 * 9];
        for (int s = 0; s < 19; s++) {
            System.arraycopy(screens[s], 0, table, s * 9, 9);
        }
        sized(165, table);

        text(149, "SOUND", "ON", "OFF", "Play with sound?");
        text(150, "MAIN MENU", "", "", "", "NEW GAME / CONTINUE", "HELP", "OPTIONS", "ABOUT", "EXIT",
                "(C) PLACEHOLDER", "PRESS FIRE", "Choose with UP and DOWN, FIRE selects.", "Press * to go back.");
        String[] help = new String[28];
        help[0] = "HELP";
        help[1] = "UP and DOWN scroll this text.";
        for (int i = 2; i < help.length; i++) {
            help[i] = "Help " + (i - 1) + ": arrows walk, FIRE attacks.";
        }
        text(151, help);
        text(152, "GAME SLOTS", "", "", "", "", "EMPTY", "HP ", "/", " GAINED ", "Save into a slot with FIRE.",
                "0 deletes a slot.", "LEFT and RIGHT turn the page.", "FIRE starts or continues a game.",
                "0 deletes a slot.", "* goes back.");
        text(153, "DELETE", "YES", "NO", "Delete this game?");
        text(154, "VERSION ~~~~~~~~", "Pages turn by themselves.", "A small action role-playing game.",
                "Placeholder art and sound.", "Made with MIDP 2.0.", "Thanks for playing.", "", "");
        text(155, "EXIT", "YES", "NO", "Leave the game?");
        text(156, "", "Loading...");
        text(157, "OPTIONS", "ON", "OFF", "SOUND", "VIBRATION", "LEFT and RIGHT change, FIRE stores.");
        text(158, "STATUS", "LEVEL ", "EXP ", "NEXT ", "HP", "", "/", " ATK ", " DEF ", "x ", "", "",
                "LEFT and RIGHT turn the page.");
        text(159, "ELEMENTS", "", "", "", "", "", "", "", "", "", "", "ELEMENTS",
                "LEFT and RIGHT turn the page.");
        String[] ingame = new String[26];
        ingame[0] = "HELP";
        ingame[1] = "LEFT and RIGHT turn the page.";
        for (int i = 2; i < ingame.length; i++) {
            ingame[i] = "Help " + (i - 1) + ": FIRE at signs and people.";
        }
        text(160, ingame);
        text(169, "QUIT", "YES", "NO", "LEFT and RIGHT turn the page.", "Save and leave to the menu?");

        // Dialogs: message n is text 117 + n.
        text(118, "You have fallen.", "You wake up where you last rested.");
        text(119, "A sign: the village lies to the east.");
        text(120, "The orb of storm makes your storm stronger.");
        text(121, "The orb of flame makes your flame stronger.");
        text(122, "The orb of frost makes your frost stronger.");
        text(123, "A cold wind blows from the cave.");
        text(124, "@aHello, traveller. The cave lies to the east.", "@bBeware of what lives there.");
        text(125, "@qListen to my song.");
        text(128, "You receive the flame charm.");
        text(139, "The last foe falls. Peace returns to the land.");
        text(140, "The guardian falls. You learn the flame element.");
        // Shops: "@z" + branch lengths, question lines, option count, a spare letter and the
        // option's line count; then the two answers, the branches, the question and the option.
        text(146, "@zbbbbab", "YES", "NO", "Thank you!", "Come back any time.", "A revive costs ~~~~~ gold.",
                "Buy one?");
        text(147, "@zbbbbab", "YES", "NO", "Your defence grows.", "Come back any time.",
                "Defence training costs ~~~~~~ gold.", "Train?");
        text(148, "@zbbbbab", "YES", "NO", "Your attack grows.", "Come back any time.",
                "Attack training costs ~~~~~~ gold.", "Train?");
    }

    // ------------------------------------------------------------------ layers and maps

    /** Menu layers (no zones): 16 px tiles from the grid, one hex digit per tile id. */
    static void layers() {
        // -1 means no music, so no track byte follows the header.
        put(113, layer(grid(15, 14, '1'), -1));
        put(112, layer(grid(10, 24, '6'), -1));
        put(114, layer(grid(12, 9, '1'), -1));
        put(115, layer(grid(12, 7, '1'), -1));
        put(116, layer(grid(12, 6, '1'), -1));
    }

    static String[] grid(int cols, int rows, char c) {
        String[] g = new String[rows];
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cols; i++) {
            b.append(c);
        }
        for (int r = 0; r < rows; r++) {
            g[r] = b.toString();
        }
        return g;
    }

    /**
     * Map tiles: '.' grass 1, '#' wall 2, '~' water 3, '=' path 4, ':' floor 5, 'T' tree 6,
     * 'D' door 7, 'x' cracked rock 8, 'S' spring 9.
     */
    static final String TILE_CHARS = " .#~=:TDxS";

    static byte[] layer(String[] rows, int music, int[]... zones) {
        int cols = rows[0].length();
        Bits b = new Bits();
        // 8-bit fields: columns and rows (each at most 255), then fixed values. The fifth is 16
        // only when a track byte follows.
        b.put(cols, 8).put(rows.length, 8).put(0, 8).put(4, 8).put(music == -1 ? 0 : 16, 8).put(16, 8).put(16, 8);
        if (music != -1) {
            b.put(music, 8);
        }
        for (String row : rows) {
            for (int c = 0; c < cols; c++) {
                char ch = row.charAt(c);
                // Digits give ids 1-9 directly. Unknown characters (-1) and the space (0) are
                // rejected.
                int id = ch >= '1' && ch <= '9' ? ch - '0' : TILE_CHARS.indexOf(ch);
                if (id <= 0) {
                    throw new IllegalArgumentException("tile " + ch);
                }
                // Ids take 4 bits, so two tiles share a byte and ids above 15 do not fit.
                b.put(id, 4);
            }
        }
        Bytes out = new Bytes().raw(b.bytes());
        // A layer without zones ends after the tiles, with no count byte.
        if (zones.length > 0) {
            out.u8(zones.length);
            for (int[] z : zones) {
                // The size byte holds cells * 8: 31 gives 248, while 32 would give 256.
                if (z[3] * 8 > 255 || z[4] * 8 > 255) {
                    throw new IllegalArgumentException("zones are at most 31 cells wide and high");
                }
                // Zone records: type and id, then left, top, width and height in half pixels.
                out.be16(z[0]).be16(z[1] * 8).be16(z[2] * 8).u8(z[3] * 8).u8(z[4] * 8);
            }
        }
        return out.bytes();
    }

    // Zone types, with their cell box in tiles.
    static int[] free(int x, int y, int w, int h) {
        return new int[] {0, x, y, w, h};
    }

    static int[] wall(int x, int y, int w, int h) {
        return new int[] {0x2000, x, y, w, h};
    }

    /** A door to map target; arrival spots carry 4096 and never fire. */
    static int[] door(int target, int x, int y, int w, int h) {
        // Map 82 as a target gives 0x4052. A target flagged 4096 is an arrival spot.
        return new int[] {0x4000 | target, x, y, w, h};
    }

    static int[] spring(int x, int y, int w, int h) {
        return new int[] {0x6000 | 1, x, y, w, h};
    }

    /** A monster of the given type; sub is its index among this map's monsters. */
    static int[] monster(int type, int sub, int x, int y) {
        // sub must be below 64 and type must fit the bits above it. Type 7, sub 1 gives 0x81C1.
        return new int[] {0x8000 | type << 6 | sub, x, y, 1, 1};
    }

    /** Message 117 + n; with 4096 it opens on entry, otherwise on FIRE. */
    static int[] event(int n, int x, int y, int w, int h) {
        return new int[] {0xA000 | n, x, y, w, h};
    }

    static int[] object(int type, int sub, int x, int y) {
        return new int[] {0xC000 | type << 6 | sub, x, y, 1, 1};
    }

    /** A cracked cell that an attack breaks. */
    static int[] marker(int kind, int x, int y) {
        // Bit 4096 sets a marker apart from an object of the same kind.
        return new int[] {0xC000 | 4096 | kind << 6, x, y, 1, 1};
    }

    /**
     * In map 71, monster type 19 at cell (4, 9) is where a new game puts the hero, at 72, 152 px.
     * event(4096 | 6) opens message 123 on entry.
     */
    static void maps() {
        // 71: the field where a new game starts.
        put(71, layer(new String[] {
            "########################",
            "#.....................:#",
            "#....==....x.T.....T..:#",
            "#....==...............:#",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.........#...........:D",
            "#.....................:D",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.........#...........:#",
            "#.....................:#",
            "#......~~~~~..........:#",
            "#.....................:#",
            "#.....................:#",
            "#.....................:#",
            "########################"},
            1,
            free(1, 1, 10, 18), free(11, 1, 12, 18), free(23, 8, 1, 2), wall(10, 4, 1, 4), wall(10, 10, 1, 4),
            wall(7, 15, 5, 1), door(82, 23, 8, 1, 2), monster(19, 0, 4, 9), event(2, 5, 2, 2, 2),
            event(4096 | 6, 1, 17, 2, 2), monster(7, 0, 16, 12), monster(7, 1, 20, 16), object(9, 0, 3, 5), marker(3, 11, 2),
            object(12, 1, 13, 4), object(15, 2, 19, 4), object(1, 3, 3, 13), object(3, 4, 5, 13)));
        // 82: the village, where a new game respawns.
        put(82, layer(new String[] {
            "####################",
            "#::::::::::::::::::#",
            "#:SS:::::::::::::::#",
            "#:SS:::::::::::::::#",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "D::::::::::::::::::D",
            "D::::::::::::::::::D",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "#::::::::::::::::::#",
            "####################"},
            2,
            free(1, 1, 18, 13), free(0, 6, 1, 2), free(19, 6, 1, 2), door(71, 0, 6, 1, 2),
            door(72, 19, 6, 1, 2), door(4096 | 82, 9, 7, 1, 1), spring(2, 2, 2, 2), event(29, 6, 2, 1, 1),
            event(30, 8, 2, 1, 1), event(31, 10, 2, 1, 1), event(7, 14, 2, 1, 1), event(8, 12, 2, 1, 1),
            event(11, 16, 11, 1, 1)));
        // 72: the cave, a long hall: the straight shooter, the aimed shooter, the summoner and the
        // guardian stand far apart, each in its own region (regions spawn their monsters when the
        // view reaches them).
        put(72, layer(new String[] {
            "################################################",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "D::::::::::::::::::::::::::::::::::::::::::::::D",
            "D::::::::::::::::::::::::::::::::::::::::::::::D",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "#::::::::::::::::::::::::::::::::::::::::::::::#",
            "################################################"},
            1,
            free(1, 1, 12, 13), free(13, 1, 12, 13), free(25, 1, 12, 13), free(37, 1, 10, 13), free(0, 6, 1, 2),
            free(47, 6, 1, 2), door(82, 0, 6, 1, 2), door(2048 | 73, 47, 6, 1, 2), monster(21, 0, 6, 2),
            monster(10, 1, 18, 12), monster(22, 2, 30, 2), monster(4, 3, 42, 6)));
        // 73: the lair of the last foe.
        put(73, layer(new String[] {
            "################",
            "#::::::::::::::#",
            "#::::::::::::::#",
            "#::::::::::::::#",
            "#::::::::::::::#",
            "D::::::::::::::#",
            "D::::::::::::::#",
            "#::::::::::::::#",
            "#::::::::::::::#",
            "#::::::::::::::#",
            "################"},
            3,
            free(1, 1, 14, 9), free(0, 5, 1, 2), door(72, 0, 5, 1, 2), monster(6, 0, 11, 5), object(4, 0, 4, 2)));
    }

    // ------------------------------------------------------------------ music

    /** A format-0 MIDI file holding one note. */
    static byte[] midi(int note) {
        Bytes track = new Bytes();
        // Program change to 0, then note on at velocity 100. Every event has delta 0 except the
        // note off.
        track.u8(0).u8(0xC0).u8(0);
        track.u8(0).u8(0x90).u8(note).u8(100);
        // The note off comes 0x60 = 96 ticks later, one quarter note at 96 ticks per quarter.
        track.u8(0x60).u8(0x80).u8(note).u8(0);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] t = track.bytes();
        Bytes b = new Bytes();
        // Header: length 6, format 0, one track, 96 ticks per quarter note.
        b.raw("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96);
        b.raw("MTrk".getBytes()).be32(t.length).raw(t);
        return b.bytes();
    }

    // ------------------------------------------------------------------ byte helpers

    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        /**
         * Little-endian, low byte first. u8 keeps the low 8 bits of each shifted value.
         */
        Bytes le32(int v) {
            return u8(v).u8(v >> 8).u8(v >> 16).u8(v >> 24);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Most significant bit first, as AudioManager.readBits reads. */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Most significant bit first: put(5, 4) then put(3, 4) gives the byte 0x53.
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            if (count > 0) {
                // A partial last byte is padded with zero bits. count returns to 0, so a later put
                // starts a new byte.
                put(0, 8 - count);
            }
            return out.toByteArray();
        }
    }

    /** An 8-bit indexed PNG with a 16-colour palette right after IHDR; the KEY colour is clear. */
    static class Png {
        final int w, h;
        final byte[] pixels;
        boolean opaque;

        Png(int w, int h, int fill) {
            this.w = w;
            this.h = h;
            pixels = new byte[w * h];
            // Pixels are palette indexes. Every byte starts as the fill colour.
            java.util.Arrays.fill(pixels, (byte) fill);
        }

        void rect(int x, int y, int rw, int rh, int colour) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    pixels[j * w + i] = (byte) colour;
                }
            }
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.raw(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            // Bit depth 8, colour type 3 (indexed), with default compression, filter and
            // interlace.
            chunk(b, "IHDR", new Bytes().be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0).bytes());
            Bytes plte = new Bytes();
            for (int c : PALETTE) {
                plte.u8(c >> 16).u8(c >> 8).u8(c);
            }
            chunk(b, "PLTE", plte.bytes());
            if (!opaque) {
                // Alpha for palette entries 0-4: 0-3 stay opaque and entry 4, KEY, is clear. Later
                // entries default to opaque.
                chunk(b, "tRNS", new byte[] {-1, -1, -1, -1, 0});
            }
            Bytes raw = new Bytes();
            for (int y = 0; y < h; y++) {
                // Every scanline starts with filter type 0, no filter.
                raw.u8(0);
                raw.out.write(pixels, y * w, w);
            }
            Deflater d = new Deflater(9);
            d.setInput(raw.bytes());
            d.finish();
            byte[] buf = new byte[raw.bytes().length + 64];
            int n = d.deflate(buf);
            d.end();
            chunk(b, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(b, "IEND", new byte[0]);
            return b.bytes();
        }

        static void chunk(Bytes b, String type, byte[] data) {
            CRC32 crc = new CRC32();
            crc.update(type.getBytes());
            crc.update(data);
            // The CRC covers the type and data but not the length.
            b.be32(data.length).raw(type.getBytes()).raw(data).be32((int) crc.getValue());
        }
    }
}
