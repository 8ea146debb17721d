import javax.microedition.lcdui.Graphics;

// ===========================================================================
// AnimatedSprite — sprite with frame/animation state
// ===========================================================================
public class AnimatedSprite {
    // Sprite data tables
    public SpriteSheet sheet = null;
    /**
     * Four bytes per region: x, y, width, height, each stored halved and doubled on read.
     */
    public byte[] regionTable   = null;
    public byte[] frameData     = null;
    public byte[] auxData       = null;
    public byte[] extraData     = null;

    // Animation state
    public int dataOffset;           // current sequence offset into frameData
    /**
     * Points at the flag byte of the current frame record.
     */
    private int frameOffset;         // current frame offset into frameData
    /**
     * Counts 1..duration; a frame ends once the tick passes its duration.
     */
    private int frameTick;           // tick within current frame
    private int frameFlags;          // flags from current frame
    /**
     * Read from byte 1 of the sequence header; setFrame clamps indexes to this.
     */
    private int frameCount;          // total frame count of current sequence
    private byte frameIndex;         // current frame index

    // Per-frame offset (from animation frame data)
    public int offsetX, offsetY;
    // Animation displacement
    public int moveX, moveY;

    // Transform flags XORed into the drawn region (bit0: mirror vertically, bit1: mirror horizontally)
    public byte flipFlags;

    // Attribute flags
    // bit0: animation finished
    // bit1: sequence has a first box
    // bit2: sequence has a second box
    // bit16: draw a mirrored copy beside the sprite
    // bits 18-20: add the motion offsets to the boxes
    public int flags;

    // Counter (generic use)
    public int counter = 0;

    // Draw position (screen coords)
    public int drawX, drawY;
    // Draw size
    public int drawW, drawH;

    // Three bounding boxes of four ints each
    public int[] vertices = new int[12];

    public int timer;
    public int kind;

    public int posX, posY;  // position in fixed-point (>>8 for screen)
    public int health;
    public int actorIndex;
    public int worldX, worldY;
    public int direction;
    public byte directionMask;
    public int velX, velY;
    public int attrs;               // additional state flags
    public int status;              // bit0: draw, bits 1-2: hold the animation
    public byte state;
    public int priority;
    public int entryIndex;

    /**
     * Runs initFrame(0) first, so flags starts with every bit cleared; initDefaults then keeps
     * only bits 16 and up.
     */
    public AnimatedSprite() {
        initFrame(0);
        health = 0;
        kind = 0;
        actorIndex = 0;
        posY = 0;
        posX = 0;
        directionMask = 4;
        initDefaults();
    }

    public void setup(final int[] params) {
    }

    public void initDefaults() {
        this.priority = 2;
        this.state = 0;
        this.attrs = 0;
        this.velY = 0;
        this.velX = 0;
        this.timer = 0;
        this.status = 0x1;
        this.directionMask = 2;
        this.flipFlags = 0;
        // The mask -65536 keeps bits 16 and up (mirrored copy, box motion) and clears the low
        // state bits.
        this.initFrame(-65536);
    }

    /**
     * Every flags bit not set in keepMask is cleared, so 0 clears all and -1 keeps all.
     */
    public void initFrame(final int keepMask) {
        this.frameOffset = 0;
        this.frameTick = 1;
        this.dataOffset = -1;
        this.counter = 0;
        this.flipFlags = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.moveY = 0;
        this.moveX = 0;
        this.flags &= keepMask;
        this.frameFlags = 0;
        this.frameCount = 0;
        this.frameIndex = 0;
    }

    public void destroy() {
        this.clear();
        this.vertices = null;
    }

    public void dispose() {
        this.destroy();
    }

    /**
     * dataOffset holds the sequence number times four, so this gives the sequence number back.
     */
    public int getSequence() { return dataOffset >> 2; }

    // Reset all fields to initial state
    public void reset() {
        clear();
    }

    public void clear() {
        sheet = null;
        regionTable = null;
        frameData = null;
        auxData = null;
        extraData = null;
        // Keep array allocated, just reset values
        initFrame(0);
    }

    // Clears the bits clear and sets the bits set in the sprite's attrs
    public void setAttrBits(final AnimatedSprite sprite, final int clear, final int set) {
        sprite.attrs = ((sprite.attrs & ~clear) | set);
    }

    public void toggleVisible() {
        this.status ^= 0x1;
    }

    /**
     * Bit 0 is set only by advance, when a non-looping sequence passes its last frame.
     */
    public static boolean isFinished(final AnimatedSprite sprite) {
        return (sprite.flags & 0x1) != 0x0;
    }

    /**
     * True while the tick equals the frame's event tick, byte 5; a frame without bit 2 gives 0,
     * which the tick never equals, since it starts at 1.
     */
    public static boolean isEventTick(final AnimatedSprite sprite) {
        return getEventTick(sprite) == sprite.frameTick;
    }

    public boolean isLooping() {
        // Bit 7 of the sequence header byte marks a looping sequence; dataOffset must not be -1.
        return (this.frameData[this.dataOffset + 0] & 0x80) != 0x0;
    }

    public static int getEventTick(final AnimatedSprite sprite) {
        return ((sprite.frameFlags & 0x4) != 0x0) ? (sprite.frameData[sprite.frameOffset + 5] & 0xFF) : 0;
    }

    /**
     * Out-of-range indexes are clamped; with frameCount 0 the result is -1, which is not caught.
     */
    public void setFrame(int index) {
        if (index >= this.frameCount) {
            index = this.frameCount - 1;
        }
        else if (index < 0) {
            index = 0;
        }
        this.frameIndex = (byte)index;
        final int tableStart = this.dataOffset + 3;
        // The frame table follows the 3-byte header; each entry counts 4-byte units after the
        // table. Example: dataOffset 8, frameCount 2, entry 3 gives 8+3+2+12 = 25.
        this.frameOffset = tableStart + this.frameCount + ((this.frameData[tableStart + index] & 0xFF) << 2);
        this.frameFlags = this.frameData[this.frameOffset];
    }

    // -----------------------------------------------------------------------
    // setSequence — starts the given animation sequence
    // -----------------------------------------------------------------------
    public void setSequence(final int sequence) {
        // Picking the current sequence again restarts it only when it is non-looping and has
        // finished; a looping sequence keeps playing.
        if (this.dataOffset == sequence << 2) {
            if (!this.isLooping() && isFinished(this)) {
                this.restart();
            }
        }
        else {
            this.dataOffset = sequence << 2;
            // Header byte 1 is the frame count; header byte 0 holds the loop and box bits tested
            // below.
            this.frameCount = (this.frameData[this.dataOffset + 1] & 0xFF);
            this.restart();
            // Header bit 5 sets flags bit 1, meaning the sequence has a first box.
            if ((this.frameData[this.dataOffset + 0] & 0x20) != 0x0) {
                this.flags |= 0x2;
            }
            else {
                this.flags &= 0xFFFFFFFD;
            }
            // Header bit 4 sets flags bit 2, meaning the sequence has a second box.
            if ((this.frameData[this.dataOffset + 0] & 0x10) != 0x0) {
                this.flags |= 0x4;
            }
            else {
                this.flags &= 0xFFFFFFFB;
            }
        }
        this.updateVertices();
    }

    // Rebuilds the three boxes in vertices from the animation data:
    // vertices[0..3] and vertices[8..11] from the sequence, vertices[4..7] from the frame.
    // Each box is left, top, right, bottom shifted left by 8.
    public void updateVertices() {
        int pos = 0;
        boolean present = false;
        // Nothing to rebuild before a sequence is set, or once destroy has dropped the array.
        if (this.vertices == null || this.dataOffset == -1) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            int shiftX = 0;
            int shiftY = 0;
            int base;
            if (i == 0) {
                present = ((this.flags & 0x2) != 0x0);
                // Header byte 2 gives, in 4-byte units, where the sequence's boxes start after the
                // frame table.
                pos = this.dataOffset + ((this.frameData[this.dataOffset + 2] & 0xFF) << 2) + 3 + this.frameCount;
                base = 0;
                if ((this.flags & 0x40000) != 0x0) {
                    shiftX = this.moveX;
                    shiftY = this.moveY;
                }
            }
            else if (i == 1) {
                // The second box follows the first only when the first is present.
                if (present) {
                    pos += 4;
                }
                present = ((this.flags & 0x4) != 0x0);
                base = 8;
                if ((this.flags & 0x100000) != 0x0) {
                    shiftX = this.moveX;
                    shiftY = this.moveY;
                }
            }
            else {
                // Frame bit 3 marks a frame box; it follows the 4-byte frame header and, when bit
                // 2 is set, 4 more bytes of timing and motion.
                present = ((this.frameFlags & 0x8) != 0x0);
                pos = this.frameOffset;
                pos += 4;
                if ((this.frameFlags & 0x4) != 0x0) {
                    pos += 4;
                }
                base = 4;
                if ((this.flags & 0x80000) != 0x0) {
                    shiftX = this.offsetX;
                    shiftY = this.offsetY;
                }
            }
            int left;
            int top;
            int width;
            int height;
            // Left and top are signed bytes; width and height are unsigned. A missing box becomes
            // all zeros.
            if (present) {
                int at = pos;
                left = this.frameData[at++] + shiftX;
                top = this.frameData[at++] + shiftY;
                width = (this.frameData[at++] & 0xFF);
                height = (this.frameData[at] & 0xFF);
            }
            else {
                height = 0;
                width = 0;
                top = 0;
                left = 0;
            }
            // The shift by 8 matches the fixed-point posX/posY scale. Example: left -3, width 10
            // gives -768 and 1792.
            this.vertices[base] = left << 8;
            this.vertices[base + 1] = top << 8;
            this.vertices[base + 2] = (left + width) << 8;
            this.vertices[base + 3] = (top + height) << 8;
            // A horizontal flip mirrors the box around x = 0 and swaps left and right so that left
            // stays the smaller value.
            if ((this.flipFlags & 0x2) != 0x0) {
                final int right = this.vertices[base + 2];
                this.vertices[base + 2] = -this.vertices[base];
                this.vertices[base] = -right;
            }
        }
    }

    private void restart() {
        this.setFrame(0);
        this.frameTick = 1;
        // Clears only the finished bit; the box bits set by setSequence remain.
        this.flags &= 0xFFFFFFFE;
        this.offsetX = 0;
        this.offsetY = 0;
        this.moveY = 0;
        this.moveX = 0;
    }

    // -----------------------------------------------------------------------
    // drawAt — draws the current frame at position (x, y) with mirror transform
    // -----------------------------------------------------------------------
    public void drawAt(final Graphics g, final int x, final int y) {
        // Frame bit 4 marks an empty frame; nothing is drawn and drawX/Y/W/H keep their old
        // values.
        if ((this.frameFlags & 0x10) != 0x0) {
            return;
        }
        // Frame byte 3 selects a region entry of 4 bytes.
        final int region = (this.frameData[this.frameOffset + 3] & 0xFF) << 2;
        final int srcX = (this.regionTable[region + 0] & 0xFF) << 1;
        final int srcY = (this.regionTable[region + 1] & 0xFF) << 1;
        final int width = (this.regionTable[region + 2] & 0xFF) << 1;
        final int height = (this.regionTable[region + 3] & 0xFF) << 1;
        int transform = 0;
        // Frame bits 0 and 1 are swapped into the transform's bit order, so frame bit 0 becomes
        // the horizontal mirror.
        if ((this.frameFlags & 0x1) != 0x0) {
            transform |= 0x2;
        }
        if ((this.frameFlags & 0x2) != 0x0) {
            transform |= 0x1;
        }
        transform ^= this.flipFlags;
        int left;
        // When flipped, the frame's x offset is reflected around x and the region width is
        // subtracted, so the image ends at the mirrored spot.
        if ((this.flipFlags & 0x2) != 0x0) {
            left = x - (this.frameData[this.frameOffset + 1] + width + this.offsetX);
        }
        else {
            left = x + this.frameData[this.frameOffset + 1] + this.offsetX;
        }
        int top;
        if ((this.flipFlags & 0x1) != 0x0) {
            top = y - (this.frameData[this.frameOffset + 2] + height + this.offsetY);
        }
        else {
            top = y + this.frameData[this.frameOffset + 2] + this.offsetY;
        }
        this.drawX = TileMap2.originX + left;
        this.drawY = TileMap2.originY + top;
        this.drawW = width;
        this.drawH = height;
        g.drawRegion(this.sheet.images[0], srcX, srcY, this.drawW, this.drawH, transform, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
        if ((this.flags & 0x10000) != 0x0) {
            // The copy is drawn mirrored horizontally next to the first image, on the side the
            // sprite faces; drawW then covers both images.
            g.drawRegion(this.sheet.images[0], srcX, srcY, this.drawW, this.drawH, transform ^ 0x2, this.drawX + (((this.flipFlags & 0x2) == 0x0) ? this.drawW : (-this.drawW)), this.drawY, Graphics.TOP | Graphics.LEFT);
            this.drawW <<= 1;
        }
    }

    // -----------------------------------------------------------------------
    // drawFrame — draws frame of sequence at (x, y) plus TileMap2.originX/Y;
    // withOffset adds the frame's own offset, flip is XORed into the transform
    // -----------------------------------------------------------------------
    public void drawFrame(final Graphics g, final int x, final int y, final int sequence, final int frame, final boolean withOffset, final int flip) {
        final int seqStart = sequence << 2;
        // Locates the frame the same way setFrame does, without changing this sprite's state.
        final int frameStart = seqStart + (3 + (this.frameData[seqStart + 1] & 0xFF) + ((this.frameData[seqStart + 3 + frame] & 0xFF) << 2));
        final int frameBits = this.frameData[frameStart] & 0xFF;
        int pos = frameStart + 1;
        int transform = 0;
        if ((frameBits & 0x1) != 0x0) {
            transform |= 0x2;
        }
        if ((frameBits & 0x2) != 0x0) {
            transform |= 0x1;
        }
        transform ^= flip;
        this.drawX = TileMap2.originX + x;
        this.drawY = TileMap2.originY + y;
        if (withOffset) {
            // Bytes 1 and 2 of the frame are signed x/y offsets; they are skipped when withOffset is
            // false.
            this.drawX += this.frameData[pos++];
            this.drawY += this.frameData[pos++];
        }
        else {
            pos += 2;
        }
        final int region = (this.frameData[pos] & 0xFF) << 2;
        final int srcX = (this.regionTable[region] & 0xFF) << 1;
        final int srcY = (this.regionTable[region + 1] & 0xFF) << 1;
        final int width = (this.regionTable[region + 2] & 0xFF) << 1;
        final int height = (this.regionTable[region + 3] & 0xFF) << 1;
        g.drawRegion(this.sheet.images[0], srcX, srcY, width, height, transform, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
    }

    // -----------------------------------------------------------------------
    // advance — moves the animation on by one tick
    // -----------------------------------------------------------------------
    public void advance() {
        int duration = 1;
        if ((this.frameFlags & 0x4) != 0x0) {
            duration = (this.frameData[this.frameOffset + 4] & 0xFF);
        }
        ++this.frameTick;
        if (this.frameTick > duration) {
            // True only on the last frame of the sequence, found through the last entry of the
            // frame table.
            if (this.frameOffset == this.dataOffset + 3 + this.frameCount + ((this.frameData[this.dataOffset + 3 + this.frameCount - 1] & 0xFF) << 2)) {
                this.moveX = 0;
                this.moveY = 0;
                // A non-looping sequence stops on its last frame: the finished bit is set and the
                // tick is held at the duration.
                if ((this.frameData[this.dataOffset + 0] & 0x80) == 0x0) {
                    this.flags |= 0x1;
                    this.frameTick = duration;
                    return;
                }
                // A looping sequence goes back to frame 0 at the start of the record area.
                this.frameOffset = this.dataOffset + 3 + this.frameCount;
                this.frameFlags = this.frameData[this.frameOffset];
                this.frameIndex = 0;
            }
            else {
                // Frame records are 4, 8 or 12 bytes: a header plus optional timing/motion (bit 2)
                // and box (bit 3) blocks.
                int units = 1;
                if ((this.frameFlags & 0x4) != 0x0) {
                    ++units;
                }
                if ((this.frameFlags & 0x8) != 0x0) {
                    ++units;
                }
                this.frameOffset += units << 2;
                this.frameFlags = this.frameData[this.frameOffset];
                ++this.frameIndex;
            }
            this.frameTick = 1;
            this.offsetY = 0;
            this.offsetX = 0;
            // The frame box, and any box that follows motion, has to match the new frame.
            this.updateVertices();
        }
        else {
            if ((this.frameFlags & 0x4) != 0x0) {
                // Bytes 6 and 7 are signed steps per tick; offsetX/Y reset each frame, while
                // moveX/Y build up until the last frame or a restart.
                this.offsetX += this.frameData[this.frameOffset + 6];
                this.offsetY += this.frameData[this.frameOffset + 7];
                this.moveX += this.frameData[this.frameOffset + 6];
                this.moveY += this.frameData[this.frameOffset + 7];
            }
            // Bits 18-20 make the boxes follow motion, so they have to be rebuilt every tick.
            if ((this.flags & 0x1C0000) != 0x0) {
                this.updateVertices();
            }
        }
    }

    /**
     * The flip affects the box coordinates, so the boxes are rebuilt at once.
     */
    public void setDirectionAndFlip(final byte directionMask, final byte flipFlags) {
        this.directionMask = directionMask;
        this.flipFlags = flipFlags;
        this.updateVertices();
    }

    public void setAnimation(final int sequence) {
        this.setSequence(sequence);
    }

    public void render(final Graphics graphics) {
        if ((this.status & 0x1) != 0x0) {
            this.drawAt(graphics, this.posX >> 8, this.posY >> 8);
        }
        // The animation moves on even while hidden, unless bit 1 or 2 holds it.
        if ((this.status & 0x6) == 0x0) {
            this.advance();
        }
    }
}
