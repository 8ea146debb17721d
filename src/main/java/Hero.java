/*
 * Controls the player character: it derives level, health, attack and defense from bytes of
 * GameCore.saveState, places the hero on a newly loaded map, and each frame turns input into
 * movement, tile collision, contact damage, pickups and attack combos. update dispatches on state,
 * and its default path calls scanNearby and then either moveBy for walking or updateCombat for
 * attacking, running handleTileEvent against the body box on both paths. HP, level and experience
 * are kept only in saveState: HP is the short at offset 2, level is byte 1 and experience is the
 * int at offset 5. The status bitfield is shared by every method: bit 32 marks an attack, 64
 * invulnerability, 128 knockback, and 512, 1024 and 2048 drive the effect sprite. locateStart
 * reads the loaded map tables and leaves worldX/worldY in 8.8 fixed point, which moveBy and
 * updateCombat rely on.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Health, level and experience are not fields here. They are read from and written back to
 * GameCore.saveState on each use, so other code that changes those bytes is seen at once.
 */
public class Hero extends AnimatedSprite {
    /**
     * Reset to 8 by init and whenever the hero stops. moveBy decrements it on each successful
     * step, and at 0 the hero switches to the faster running speed.
     */
    public int moveFrames;
    /**
     * Index into the attack combo. 0, 1 and 2 are swings, and 3 means the combo has ended and only
     * the standing pose is held.
     */
    public int attackStep;
    /**
     * Set only by updateStats. updateStats also writes this value into the HP short, so a stat
     * refresh refills HP.
     */
    public int maxHealth;
    public int attackPower;
    public int defense;
    /**
     * Per-frame push in 8.8 units. takeDamage sets one axis to ±3072 (12 px), and moveBy adds it
     * to each step while status bit 128 is set.
     */
    public int knockbackX;
    public int knockbackY;
    /** Attack effect sprite drawn alongside the hero. */
    public AnimatedSprite effect = new AnimatedSprite();

    /**
     * params, when given, supplies the pixel position as entries 0 and 1. Nothing is converted to
     * 8.8 here.
     */
    public void setup(int[] params) {
        if (params != null) {
            // Only the first two entries are read, so params needs at least two values.
            this.worldX = params[0];
            this.worldY = params[1];
        }
        // Plain assignment: every other status bit is cleared, including when params is null.
        this.status = 1;
    }

    public void dispose() {
        super.dispose();
        // The effect is released once and nulled, so a second dispose skips it.
        if (this.effect != null) {
            this.effect.destroy();
            this.effect = null;
        }
    }

    /**
     * Resets movement and state, sets the experience threshold for the stored level, then
     * recomputes stats.
     */
    public void init() {
        this.moveFrames = 8;
        this.status |= 1;
        this.state = 0;
        // The level is the unsigned byte saveState[1]. nextLevelExp holds the threshold for the current
        // level.
        GameCore.nextLevelExp = expForLevel(GameCore.saveState[1] & 255);
        // updateStats writes maxHealth into the HP short, so init also leaves HP full.
        updateStats();
    }

    public void refreshEffect() {
        setEffectFrames(false);
    }

    /**
     * Chooses the sheet, region table and frame table for the effect sprite. With isItem true it
     * always uses tables 4. Otherwise variant 0 uses tables 2, and variants 1..4 keep tables 4 but
     * swap the sheet for altSheets 6, 7, 8 and 5. Any other variant value falls through to plain
     * tables 4.
     */
    public void setEffectFrames(boolean isItem) {
        int sheetId = 4;
        int framesId = 4;
        int override = -1;
        if (!isItem) {
            switch (GameCore.saveState[15]) {
                case 0: {
                    sheetId = 2;
                    framesId = 2;
                    break;
                }
                case 1: {
                    override = 6;
                    break;
                }
                case 2: {
                    override = 7;
                    break;
                }
                case 3: {
                    override = 8;
                    break;
                }
                case 4: {
                    override = 5;
                    break;
                }
            }
        }
        this.effect.sheet = GameCore.sheets[sheetId];
        // The region table is taken from sheetId even when the sheet is later replaced by an alt
        // sheet, so variants 1..4 draw their alt sheet with region table 4.
        this.effect.regionTable = (byte[]) GameCore.regionTables[sheetId];
        this.effect.frameData = (byte[]) GameCore.frameTables[framesId];
        if (override != -1) {
            this.effect.sheet = GameCore.altSheets[override];
        }
        // The sheet and tables must be assigned before initFrame.
        this.effect.initFrame(-65536);
        // -3585 is ~3584, which clears bits 512, 1024 and 2048. paintEffect stops drawing the
        // effect until updateCombat sets 1536 again.
        this.status &= -3585;
    }

    /**
     * 200·level·(level+1) + 200. Level 0 needs 200 and level 3 needs 3·4·200 + 200 = 2600. The cap
     * of 255 in gainExp keeps this far below int overflow.
     */
    public static int expForLevel(int level) {
        return level * (level + 1) * 100 * 2 + 200;
    }

    /**
     * Level comes from the save byte, and strong is passed as true by updateCombat for the third
     * swing. Callers treat a negative result as healing the monster rather than hurting it.
     */
    public int calcDamage(Monster m, boolean strong) {
        int level = GameCore.saveState[1] & 255;
        return GameCore.computeDamage(level, this.attackPower, m.getDefense(), m.getElementMask(), strong);
    }

    /**
     * Adds exp to the int at save offset 5. At most one level is gained per call, even if the
     * total passes several thresholds, because the check runs once.
     */
    public void gainExp(int exp) {
        byte[] save = GameCore.saveState;
        GameCore.gameFlags |= 2;
        int cur = TileMap2.readInt(save, 5) + exp;
        TileMap2.writeInt(save, 5, cur);
        if (cur >= GameCore.nextLevelExp) {
            // Level stops at 255 so the byte never wraps back to 0.
            if ((save[1] & 255) < 255) {
                save[1] = (byte) ((save[1] & 255) + 1);
            }
            TileMap2.writeInt(save, 9, cur);
            // Example: at level 2 the threshold is 2·3·200 + 200 = 1400. Reaching 1400 raises the
            // level to 3, and the next threshold becomes 2600.
            GameCore.nextLevelExp = expForLevel(save[1] & 255);
            // This also refills HP, because updateStats rewrites the HP short with the new
            // maximum.
            updateStats();
            this.state = 0;
            // -1825 is ~1824 and clears bits 32, 256, 512 and 1024. A level-up cancels any attack
            // in progress along with its effect.
            this.status &= -1825;
            // The new actor is placed 512 units (2 px) below the hero in 8.8.
            GameCore.spawnMonster(this.worldX, this.worldY + 512, 9, -1, 1024 | 4, 0, -1);
        }
    }

    /**
     * 9 HP at level 0, rising by 2 per level, so level 10 gives 29.
     */
    public static int calcMaxHealth(int level) {
        return 2 * level + 9;
    }

    /**
     * The bonus bytes are read as unsigned, and each adds a fixed amount on top of the level-based
     * base: 4 attack per point in byte 13 and 6 defense per point in byte 14.
     */
    public void updateStats() {
        int level = GameCore.saveState[1] & 255;
        this.maxHealth = calcMaxHealth(level);
        // HP is overwritten with the new maximum, not kept at its old value.
        TileMap2.writeShort(GameCore.saveState, 2, (short) this.maxHealth);
        GameCore.gameFlags |= 2;
        // Rounded tenths. Level 5 gives (60+4)/10 = 6, so attack is 7 + 4 per point in
        // saveState[13]. Defense uses 9/10 per level and 6 per point in saveState[14].
        int base = (level * 12 + 4) / 10;
        this.attackPower = 1 + base + 4 * (GameCore.saveState[13] & 255);
        base = (level * 9 + 4) / 10;
        this.defense = 1 + base + 6 * (GameCore.saveState[14] & 255);
    }

    /**
     * Picks the hero's spawn point by scanning the 5-short zone records. A default start is used
     * when no target is stored. Otherwise an edge record is used when the map was entered through
     * an edge, or a record whose symbol matches saveState[28]. If nothing matches, the hero is
     * placed at the map centre.
     */
    public void locateStart() {
        int targetSymbol = GameCore.saveState[28] != -1 ? GameCore.saveState[28] & 255 : - 1;
        boolean foundType = false;
        boolean isStart = false;
        int bestIdx = -1;
        // The checks below read layerInfo[4] and [5] as the map's pixel width and height. edgeDir
        // 1 matches a record near the top, 3 the bottom, 4 the left and 2 the right.
        int edgeDir = GameCore.zoneFlags >> 16;
        int offset = 0;
        for (int idx = 0; idx < TileMap2.zoneCount; ++idx) {
            // Object records are 5 shorts: a header word, then x1, y1, x2, y2. Bits 0xE000 of the
            // header give the record kind. Kind 32768 with type 19 (bits 6..10) is the default
            // start and is only looked for when saveState[28] is -1.
            if (targetSymbol == -1 && (TileMap2.zones[offset] & 57344) == 32768) {
                int type = (TileMap2.zones[offset] & 1984) >> 6;
                if (type == 19) {
                    isStart = true;
                    bestIdx = offset + 1;
                    foundType = true;
                    break;
                }
            } else if ((TileMap2.zones[offset] & 57344) == 16384) {
                if (edgeDir != 0) {
                    int cx = TileMap2.zones[offset + 1] + TileMap2.zones[offset + 3] >> 1;
                    int cy = TileMap2.zones[offset + 2] + TileMap2.zones[offset + 4] >> 1;
                    if (cy <= 36) {
                        if (edgeDir == 1) {
                            foundType = true;
                        }
                    } else if (cy >= TileMap2.layerInfo[5] - 36) {
                        if (edgeDir == 3) {
                            foundType = true;
                        }
                    } else if (cx <= 36) {
                        if (edgeDir == 4) {
                            foundType = true;
                        }
                    } else if (cx >= TileMap2.layerInfo[4] - 36) {
                        if (edgeDir == 2) {
                            foundType = true;
                        }
                    }
                    if (foundType) {
                        bestIdx = offset + 1;
                        break;
                    }
                } else {
                    // Without edgeDir, the low 11 bits are compared with the target symbol. When
                    // targetSymbol is -1 this never matches.
                    int flagsVal = TileMap2.zones[offset] & 8191;
                    if ((flagsVal & 2047) == targetSymbol) {
                        // The first match is kept. A later match replaces it only if it has bit
                        // 4096, which also marks it as a start. The loop keeps scanning, so the
                        // last such record wins.
                        if (bestIdx == -1 || (flagsVal & 4096) != 0) {
                            if ((flagsVal & 4096) != 0) {
                                isStart = true;
                            }
                            bestIdx = offset + 1;
                        }
                        foundType = true;
                    }
                }
            }
            offset += 5;
        }
        if (foundType && bestIdx != -1) {
            int x1 = TileMap2.zones[bestIdx++];
            int y1 = TileMap2.zones[bestIdx++];
            int x2 = TileMap2.zones[bestIdx++];
            int y2 = TileMap2.zones[bestIdx++];
            // The spawn point starts at the centre of the chosen rectangle, in pixels.
            this.worldX = x2 + x1 >> 1;
            this.worldY = y2 + y1 >> 1;
            // A non-start record moves the hero 12 px outside the rectangle. The side is chosen by
            // comparing squared distances to the right, left, top and bottom edge midpoints, and
            // ties keep the earlier choice. Example: if the right midpoint is nearest, the hero
            // ends at x1 - 12, left of the area.
            if (!isStart) {
                // step out of the area towards the nearest map edge
                int dist0 = (TileMap2.layerInfo[4] - this.worldX) * (TileMap2.layerInfo[4] - this.worldX) + ((TileMap2.layerInfo[5] >> 1) - this.worldY) * ((TileMap2.layerInfo[5] >> 1) - this.worldY);
                int px = x1 - 12;
                int py = this.worldY;
                int dist1 = (0 - this.worldX) * (0 - this.worldX) + ((TileMap2.layerInfo[5] >> 1) - this.worldY) * ((TileMap2.layerInfo[5] >> 1) - this.worldY);
                if (dist1 < dist0) {
                    dist0 = dist1;
                    px = x2 + 12;
                    py = this.worldY;
                }
                dist1 = ((TileMap2.layerInfo[4] >> 1) - this.worldX) * ((TileMap2.layerInfo[4] >> 1) - this.worldX) + (0 - this.worldY) * (0 - this.worldY);
                if (dist1 < dist0) {
                    dist0 = dist1;
                    py = y2 + 12;
                    px = this.worldX;
                }
                dist1 = ((TileMap2.layerInfo[4] >> 1) - this.worldX) * ((TileMap2.layerInfo[4] >> 1) - this.worldX) + (TileMap2.layerInfo[5] - this.worldY) * (TileMap2.layerInfo[5] - this.worldY);
                if (dist1 < dist0) {
                    dist0 = dist1;
                    py = y1 - 12;
                    px = this.worldX;
                }
                this.worldX = px;
                this.worldY = py;
            } else {
                // On a start record the hero keeps its current direction and gets that direction's
                // flip and standing animation.
                this.setDirectionAndFlip((byte) (1 << this.direction), GameCore.animTable[0 + this.direction]);
                this.setAnimation(GameCore.animTable[12 + this.direction]);
            }
        } else {
            // Fallback when nothing matched: the hero faces direction 0 at the map centre.
            this.direction = 0;
            this.setDirectionAndFlip((byte) 4, GameCore.animTable[0 + this.direction]);
            this.setAnimation(GameCore.animTable[12 + this.direction]);
            this.worldX = TileMap2.layerInfo[4] >> 1;
            this.worldY = TileMap2.layerInfo[5] >> 1;
        }
        // The camera is aimed 48 px above the hero.
        TileMap2.setViewPosition(0, this.worldX, this.worldY - 48, false, true);
        // From here on worldX/worldY hold 8.8 fixed point, so 1 pixel = 256. setViewPosition
        // above must still get plain pixels, so the shift has to come after it.
        this.worldX <<= 8;
        this.worldY <<= 8;
        // 1280 in 8.8 is 5 px per frame, the walking speed that update also restores when the hero
        // stops.
        this.velY = 1280;
        this.velX = 1280;
        // posX/posY are also 8.8. They are built from the screen position of the world point plus
        // the MainCanvas map offsets.
        this.posX = (MainCanvas.mapOffsetX << 8) + TileMap2.toViewXFixed(0, this.worldX);
        this.posY = (MainCanvas.mapOffsetY << 8) + TileMap2.toViewYFixed(0, this.worldY);
        this.setEffectFrames(false);
    }

    /**
     * Runs one frame of the attack combo: it starts or advances the swing, starts the effect
     * sprite, hits monsters under the attack boxes, breaks marker tiles and requests a hit pause.
     * Bit 4096 marks a swing that began this frame and is cleared on exit.
     */
    public void updateCombat() {
        Monster m;
        int seqId;
        int i;
        int variant = GameCore.saveState[15];
        int seqIdx;
        if ((this.status & 32) == 0) {
            // 4128 sets bits 32 and 4096. -1281 clears 256 and 1024, so a fresh combo starts with
            // no hit recorded.
            this.status |= 4128;
            this.status &= -1281;
            this.state = 3;
            this.attackStep = 0;
            // Swings use animTable[20 + 4·step + direction], so step 1 facing 2 gives 26. Variant
            // 4 always uses the standing sequence at 12.
            seqIdx = variant != 4 ? 20 + this.attackStep * 4 : 12;
            this.setAnimation(GameCore.animTable[seqIdx + this.direction] & 255);
        } else {
            if (AnimatedSprite.isFinished(this) || this.attackStep > 2) {
                this.status |= 4096;
                ++this.attackStep;
                // The combo goes on to the next swing only if the previous swing hit something
                // (bit 256). Otherwise it drops to step 3.
                if (this.attackStep <= 2 && (this.status & 256) != 0) {
                    seqIdx = variant != 4 ? 20 + this.attackStep * 4 : 12;
                    seqId = GameCore.animTable[seqIdx + this.direction] & 255;
                    this.status &= -257;
                } else {
                    this.attackStep = 3;
                    seqId = GameCore.animTable[12 + this.direction] & 255;
                    // While key bit 1 stays down the hero holds step 3. On release the state
                    // returns to 0, and -1313 clears 32, 256 and 1024, ending the attack.
                    if ((TileMap2.keyState & 1) == 0) {
                        this.state = 0;
                        this.status &= -1313;
                    }
                }
                if (this.getSequence() != seqId) {
                    this.setAnimation(seqId);
                }
                // Step 3 returns before any hit test, so a held pose never deals damage.
                if (this.attackStep == 3) {
                    return;
                }
            }
        }
        // Variant 0 shows the effect only on the third swing, and every other variant on each new
        // swing. Variant 0 always uses sequence 32 + direction.
        if ((this.status & 4096) != 0 && (variant == 0 && this.attackStep == 2 || variant > 0)) {
            this.effect.flipFlags = GameCore.animTable[0 + this.direction];
            i = 0;
            if (variant != 0) {
                int lvl;
                // The level for the effect comes from saveState[16 + variant - 1] >> 1, clamped to
                // 0..2. The sequence index is 32 + lvl*20 + 4*variant + direction. For example,
                // variant 2 with a stored 5 gives lvl 2 and 32+40+8 = 80 + direction.
                lvl = GameCore.saveState[16 + (variant - 1)] >> 1;
                if (lvl < 0) {
                    lvl = 0;
                } else if (lvl > 2) {
                    lvl = 2;
                }
                i = lvl * 20;
            }
            i += 32;
            this.effect.setSequence(GameCore.animTable[i + 4 * GameCore.saveState[15] + this.direction] & 255);
            // 1536 sets 512 and 1024. Bit 512 makes paintEffect draw and allows the second hit
            // pass below.
            this.status |= 1536;
        }
        // Pass 0 tests the hero's attack box, vertices[4..7]. Pass 1 tests the effect's box,
        // offset by the hero's position, and runs only for a nonzero variant with bit 512 set.
        i = 0;
        while (i < 2) {
            int x1;
            int y1;
            int x2;
            int y2;
            if (i == 0) {
                x1 = this.worldX + this.vertices[4];
                y1 = this.worldY + this.vertices[5];
                x2 = this.worldX + this.vertices[6];
                y2 = this.worldY + this.vertices[7];
            } else {
                x1 = this.worldX + this.effect.vertices[4];
                y1 = this.worldY + this.effect.vertices[5];
                x2 = this.worldX + this.effect.vertices[6];
                y2 = this.worldY + this.effect.vertices[7];
            }
            // Actors 2..15 are treated as monsters. A monster is hit when its body box,
            // vertices[0..3], overlaps the current attack box.
            for (int k = 0; k < 14; ++k) {
                m = (Monster)GameCore.actors[2 + k];
                if ((m.flags & 2) == 0 || (m.status & 2048) != 0 || (m.status & 16) == 0 || (m.attrs & 8) == 0 || m.worldX + m.vertices[2] < x1 || m.worldY + m.vertices[3] < y1 || m.worldX + m.vertices[0] > x2 || m.worldY + m.vertices[1] > y2) continue;
                // Monsters of kind 3 are interacted with instead of damaged.
                if (m.kind == 3) {
                    this.interact(m);
                    continue;
                }
                // Variant 4 only interacts and never deals damage.
                if (variant == 4) continue;
                int damage = this.calcDamage(m, this.attackStep == 2);
                // Variant 3 transfers health. A negative result heals the monster and costs the
                // hero the same amount, and a positive result damages the monster and heals the
                // hero by it, clamped to maxHealth.
                if (variant == 3) {
                    if (damage < 0) {
                        m.health += -damage;
                        if (m.health < 0) {
                            m.health = 0;
                        } else if (m.health > m.maxHealth) {
                            m.health = m.maxHealth;
                        }
                        GameCore.addPopup(-damage, m.worldX + m.moveX >> 8, m.worldY + m.moveY >> 8, GameCore.popupRow, m.drawW, m.drawH >> 1);
                        // If that cost kills the hero, variant is set to 0 so the outer loop also
                        // stops after this break.
                        if (this.takeDamage(-damage, false, 0)) {
                            variant = 0;
                            break;
                        }
                        continue;
                    }
                    if (m.applyDamage(this.worldX, this.worldY, damage, this.attackStep == 2, GameCore.popupRow)) {
                        this.status |= 256;
                    }
                    GameCore.addPopup(damage, this.worldX >> 8, this.worldY >> 8, 27, this.drawW, this.drawH >> 1);
                    int curHp = TileMap2.readShort(GameCore.saveState, 2);
                    if ((curHp += damage) < 0) {
                        curHp = 0;
                    } else if (curHp > this.maxHealth) {
                        curHp = this.maxHealth;
                    }
                    TileMap2.writeShort(GameCore.saveState, 2, (short)curHp);
                    GameCore.gameFlags |= 2;
                    continue;
                }
                // Any other variant with a negative result heals the monster, since subtracting a
                // negative adds. This path never sets the hit bit.
                if (damage < 0) {
                    GameCore.addPopup(-damage, m.worldX + m.moveX >> 8, m.worldY + m.moveY >> 8, GameCore.popupRow, m.drawW, m.drawH >> 1);
                    m.health -= damage;
                    if (m.health < 0) {
                        m.health = 0;
                        continue;
                    }
                    if (m.health <= m.maxHealth) continue;
                    m.health = m.maxHealth;
                    continue;
                }
                if (!m.applyDamage(this.worldX, this.worldY, damage, this.attackStep == 2, GameCore.popupRow)) continue;
                // Marks the swing as a hit, which lets the combo continue and triggers the hit
                // pause.
                this.status |= 256;
            }
            if (variant == 0) break;
            if ((this.status & 512) == 0) break;
            ++i;
        }
        int hx1 = this.worldX + this.vertices[4];
        int hy1 = this.worldY + this.vertices[5];
        int hx2 = this.worldX + this.vertices[6];
        int hy2 = this.worldY + this.vertices[7];
        // findMarkers packs each hit as cell << 8 | tileType. Example: 0x0305 is tile type 5 in
        // cell 3, which on a 10-column map is row 0, column 3.
        int cnt = TileMap2.findMarkers(0, GameCore.markerHits, hx1, hy1, hx2, hy2);
        if (cnt > 0) {
            for (i = 0; i < cnt; ++i) {
                int packed = GameCore.markerHits[i];
                int tileType = packed & 0xFF;
                int cellIdx = packed >> 8;
                int row = cellIdx / TileMap2.layerInfo[1];
                int col = cellIdx - row * TileMap2.layerInfo[1];
                // (tileType + 1) << 2 leaves the low two bits at 0. moveBy blocks only on 1 or 2
                // there, so the broken tile becomes passable: type 5 gives 24.
                TileMap2.collision[cellIdx] = (byte)(tileType + 1 << 2);
                AudioManager.setTile(TileMap2.layers[0], col, row, 11, 0);
                // Spawns are placed at the cell centre, converted to 8.8. Type 13 skips the type 6
                // spawn.
                int ex = col * TileMap2.layerInfo[6] + (TileMap2.layerInfo[6] >> 1);
                int ey = row * TileMap2.layerInfo[7] + (TileMap2.layerInfo[7] >> 1);
                ex <<= 8;
                ey <<= 8;
                if (tileType != 13) {
                    GameCore.spawnMonster(ex, ey, 6, -1, -1, 0, -1);
                }
                GameCore.spawnMonster(ex, ey, 8, -1, 1024 | 4, 0, 0);
            }
        }
        // 4352 is 4096 + 256: a swing that started and hit on this frame. Steps 0 and 2 request
        // phase 2, and step 1 requests phase 1.
        if ((this.status & 4352) == 4352) {
            int phase;
            if (this.attackStep == 0) {
                phase = 2;
            } else if (this.attackStep == 1) {
                phase = 1;
            } else {
                phase = 2;
            }
            GameCore.setPause(true, phase, true);
        }
        // Clears 4096 so the new-swing flag lasts exactly one frame.
        this.status &= -4097;
    }

    /**
     * Applies dmg to the HP short, shows a popup and spawns a hit actor. It returns true whenever
     * HP reached 0, whether or not a revive was used.
     */
    public boolean takeDamage(int dmg, boolean knockback, int popupRow) {
        // HP is the short at saveState offset 2. Negative dmg heals, and the result is clamped to
        // 0..maxHealth.
        int curHp = TileMap2.readShort(GameCore.saveState, 2);
        if ((curHp -= dmg) < 0) {
            curHp = 0;
        } else if (curHp > this.maxHealth) {
            curHp = this.maxHealth;
        }
        TileMap2.writeShort(GameCore.saveState, 2, (short)curHp);
        GameCore.gameFlags |= 2;
        GameCore.addPopup(dmg, this.worldX >> 8, this.worldY >> 8, popupRow, this.drawW, this.drawH >> 1);
        GameCore.spawnMonster(this.worldX, this.worldY, 4, -1, 1024 | 3, this.flipFlags, -1);
        MainCanvas.vibrate();
        if (TileMap2.readShort(GameCore.saveState, 2) <= 0) {
            // saveState[24] counts revives. At 0 the hero is hidden and text 118 is shown.
            // Otherwise one revive is used, HP is refilled, and 18 frames of invulnerability (bit
            // 64) begin.
            if (GameCore.saveState[24] == 0) {
                this.status |= 1;
                GameCore.startEncounter(118);
            } else {
                GameCore.saveState[24] = (byte)(GameCore.saveState[24] - 1);
                TileMap2.writeShort(GameCore.saveState, 2, (short)this.maxHealth);
                GameCore.gameFlags |= 2;
                // The revive sets bit 64 but not 128, so there is invulnerability with no
                // knockback.
                this.status |= 64;
                this.status &= -2;
                this.timer = 18;
                this.state = 6;
                // startLeap runs only if spawnMonster returned a real slot, not -1.
                int slot = GameCore.spawnMonster(this.worldX, this.worldY, 6, 1, 1024 | 4, 0, -1);
                if (slot != -1) {
                    ((Monster)GameCore.actors[slot]).startLeap();
                }
            }
            return true;
        }
        if (knockback) {
            // 192 sets 128 (knockback) and 64 (invulnerability). The invulnerability block in
            // update clears both when timer runs out.
            this.status |= 192;
            this.knockbackX = this.knockbackY = 0;
            // The push is opposite to the facing direction. Facing 0 walks with negative dy, so
            // the push is +3072 on Y, 12 px.
            if (this.direction == 0) {
                this.knockbackY = 768 * 4;
            } else if (this.direction == 2) {
                this.knockbackY = -768 * 4;
            } else if (this.direction == 3) {
                this.knockbackX = 768 * 4;
            } else if (this.direction == 1) {
                this.knockbackX = -768 * 4;
            }
            this.timer = 18;
        }
        return false;
    }

    /**
     * Variant 4 pushes a spriteSet-25 object of type 9. Types 11, 12 and 10 are removed only by
     * variants 2, 1 and 3, with their save bit set first. Sprite sets 24 and 30 may drop an item
     * or switch animation, depending on their element bit.
     */
    public void interact(Monster m) {
        int element;
        int variant = GameCore.saveState[15];
        if (m.spriteSet == 25) {
            if (m.typeIndex == 9 && variant == 4) {
                m.tryPush(this.direction);
            } else if (m.typeIndex == 11 && variant == 2 || m.typeIndex == 12 && variant == 1 || m.typeIndex == 10 && variant == 3) {
                if (m.saveIndex != -1) {
                    TileMap2.setBit(GameCore.saveState, m.saveIndex, 0, 1, 29);
                }
                m.die(true, false);
            }
        } else if (m.spriteSet == 24 || m.spriteSet == 30) {
            // objectData rows are 5 bytes. Byte 3 is the element and byte 4 the animation to show
            // once its field is set.
            element = GameCore.objectData[m.typeIndex * 5 + 3] & 255;
            int animSeq = GameCore.objectData[m.typeIndex * 5 + 4] & 255;
            // While the element's save bit is clear, the drop roll runs on every hit.
            if (!TileMap2.getBit(GameCore.saveState, element, 0, 2, GameCore.elementOffset)) {
                // While the field is clear there is a chance roll (rollChance(12) == 0) to drop the
                // item mapped at spriteData[186 + element].
                if (GameCore.rollChance(12) == 0) {
                    int item = GameCore.spriteData[186 + element] & 255;
                    GameCore.spawnMonster(m.worldX, m.worldY, 12, item, 1024 | 4, 0, -1);
                }
            } else if (animSeq != -1 && m.getSequence() != animSeq) {
                m.setAnimation(animSeq);
            }
        }
    }

    /**
     * Always returns 0. Kind 6 items act on param's low byte, and other items count by typeIndex.
     * Every handled item ends with startLeap.
     */
    public int collectItem(Monster item) {
        int t;
        int bonus = 0;
        if (item.kind == 6) {
            t = item.param & 255;
            switch (t) {
                case 0: {
                    // Heals half of maxHealth, rounded down, capped at the maximum. Example:
                    // maxHealth 29 adds 14.
                    bonus = TileMap2.readShort(GameCore.saveState, 2) + this.maxHealth * 50 / 100;
                    if (bonus > this.maxHealth) {
                        bonus = this.maxHealth;
                    }
                    TileMap2.writeShort(GameCore.saveState, 2, (short)bonus);
                    GameCore.gameFlags |= 2;
                    break;
                }
                case 1: {
                    // Byte 24 is the revive count that takeDamage spends. It stops at 255.
                    if ((GameCore.saveState[24] & 255) < 255) {
                        GameCore.saveState[24] = (byte)(GameCore.saveState[24] + 1);
                    }
                    break;
                }
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: {
                    // The itemTable value times 10. Parameters 2..6 map to entries 23..27.
                    int money = (GameCore.itemTable[23 + ((item.param & 255) - 2)] & 255) * 10;
                    GameCore.addPopup(money, this.worldX >> 8, this.worldY >> 8, 18, this.drawW, this.drawH >> 1);
                    int cur = TileMap2.readInt(GameCore.saveState, 20);
                    // No cap is applied to the money total stored as the int at offset 20.
                    TileMap2.writeInt(GameCore.saveState, 20, cur + money);
                }
            }
        } else {
            t = item.typeIndex;
            // Types 1..5 are recorded, and 2..5 also queue a message. Any other type just leaps
            // away and returns without being counted.
            if (t != 1) {
                switch (t) {
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: {
                        GameCore.queueOrbMessage(item.typeIndex);
                        break;
                    }
                    default: {
                        item.startLeap();
                        return 0;
                    }
                }
            }
            // Byte 4 is incremented without a cap, so it wraps after 255.
            GameCore.saveState[4]++;
            if (item.saveIndex != -1) {
                TileMap2.setBit(GameCore.saveState, item.saveIndex, 0, 1, 29);
            }
            int counterIndex = 0;
            // Counters 16..19 are the bytes updateCombat reads as effect levels for variants 1..4.
            // Type 4 feeds variant 1, 5 feeds 2, 3 feeds 3 and 2 feeds 4. Type 1 adds a revive.
            switch (item.typeIndex) {
                case 1: {
                    counterIndex = 24;
                    break;
                }
                case 2: {
                    counterIndex = 19;
                    break;
                }
                case 3: {
                    counterIndex = 18;
                    break;
                }
                case 4: {
                    counterIndex = 16;
                    break;
                }
                case 5: {
                    counterIndex = 17;
                    break;
                }
            }
            if ((GameCore.saveState[counterIndex] & 255) + 1 <= 255) {
                GameCore.saveState[counterIndex] = (byte)((GameCore.saveState[counterIndex] & 255) + 1);
            }
            GameCore.retireEntry(item);
        }
        item.startLeap();
        return 0;
    }

    /**
     * Tests the hero's body box, vertices[0..3], against each active monster. Monsters with attrs
     * 2 damage the hero through their attack box, vertices[4..7], and the first such hit ends the
     * scan. Monsters with attrs 4 are picked up on body overlap.
     */
    public boolean scanNearby() {
        int hx1 = this.worldX + this.vertices[0];
        int hy1 = this.worldY + this.vertices[1];
        int hx2 = this.worldX + this.vertices[2];
        int hy2 = this.worldY + this.vertices[3];
        byte oldState = this.state;
        boolean damaged = false;
        for (int i = 0; i < 14; ++i) {
            Monster m = (Monster)GameCore.actors[2 + i];
            if ((m.status & 16) == 0) continue;
            // While invulnerable, attrs-2 monsters skip this branch and can still be picked up
            // below. When not invulnerable, an attrs-2 monster that doesn't overlap is skipped
            // outright.
            if ((this.status & 64) == 0 && (m.attrs & 2) != 0) {
                if (m.worldX + m.vertices[6] < hx1 || m.worldY + m.vertices[7] < hy1 || m.worldX + m.vertices[4] > hx2 || m.worldY + m.vertices[5] > hy2) continue;
                this.takeDamage(m.contactDamage(this.defense), true, GameCore.popupRow);
                damaged = true;
                break;
            }
            if ((m.attrs & 4) == 0 || m.worldX + m.vertices[2] < hx1 || m.worldY + m.vertices[3] < hy1 || m.worldX + m.vertices[0] > hx2 || m.worldY + m.vertices[1] > hy2) continue;
            this.collectItem(m);
        }
        // True when a hit happened or the state changed, which makes update skip movement this
        // frame.
        return this.state != oldState || damaged;
    }

    /**
     * findZones sets triggerZone, eventZone and exitZone for the box. They are handled in that
     * priority: a map change first, then an event message, then exit zone 1. Returns whether any
     * zone was found.
     */
    public boolean handleTileEvent(int hx1, int hy1, int hx2, int hy2) {
        if (TileMap2.findZones(hx1, hy1, hx2, hy2) != 0) {
            if (TileMap2.triggerZone != -1) {
                GameCore.requestMapChange(TileMap2.triggerZone);
            } else if (TileMap2.eventZone != -1 && (GameCore.gameFlags & 128) == 0 && (TileMap2.eventZone & 4096) != 0) {
                GameCore.messageDelay = 0;
                // The message id is the low 12 bits plus 117. It is queued only if bit 4096 is set
                // and gameFlags bit 128 is clear.
                GameCore.pendingMessage = (TileMap2.eventZone & 4095) + 117;
            } else if (TileMap2.exitZone != -1 && TileMap2.exitZone == 1) {
                if ((GameCore.gameFlags & 32768) == 0) {
                    // 163840 sets bits 32768 and 131072, once per stay in the zone.
                    GameCore.gameFlags |= 163840;
                }
                int hp = TileMap2.readShort(GameCore.saveState, 2);
                // Heals 2 HP per call while inside the zone. Example: 27 of 28 becomes 29, clamped
                // to 28. Bit 65536 stays set while healing, which makes render blink the hero.
                if (hp < this.maxHealth) {
                    GameCore.gameFlags |= 65536;
                    hp = hp + 2;
                    if (hp > this.maxHealth) {
                        hp = this.maxHealth;
                    }
                    TileMap2.writeShort(GameCore.saveState, 2, (short)hp);
                    GameCore.gameFlags |= 2;
                } else {
                    GameCore.gameFlags &= -65537;
                }
            }
            return true;
        }
        // -98305 is ~98304 and clears 65536 and 32768 when the hero is in no zone.
        GameCore.gameFlags &= -98305;
        return false;
    }

    /**
     * Always returns 0. Status bit 2 freezes the hero entirely.
     */
    public int update() {
        if ((this.status & 2) != 0) {
            return 0;
        }
        // Bit 64 is invulnerability. When timer runs out it also clears knockback (128).
        if ((this.status & 64) != 0) {
            // Blinks every frame while invulnerable. When the timer ends, -193 clears both 64 and
            // 128.
            this.toggleVisible();
            --this.timer;
            if (this.timer <= 0) {
                this.timer = 0;
                this.status &= -193;
                this.status |= 1;
            }
        }
        switch (this.state) {
            // A countdown that then switches MainCanvas.playMode to 5.
            case 4: {
                --this.timer;
                if (this.timer > 0) break;
                MainCanvas.playMode = 5;
                break;
            }
            // Forces direction 1 with its standing animation, re-applying it only when the
            // sequence or facing differs.
            case 5: {
                this.direction = 1;
                int seqId = GameCore.animTable[12 + this.direction] & 255;
                if (this.getSequence() == seqId && this.directionMask == 1 << this.direction) break;
                this.setDirectionAndFlip((byte)(1 << this.direction), GameCore.animTable[0 + this.direction]);
                this.setAnimation(seqId);
                break;
            }
            case 6: {
                // The invulnerability block above decrements the same timer when bit 64 is set.
                --this.timer;
                if (this.timer > 0) break;
                this.timer = 18;
                this.state = 0;
                break;
            }
            default: {
                if (this.scanNearby()) {
                    this.handleTileEvent(this.worldX + this.vertices[0], this.worldY + this.vertices[1], this.worldX + this.vertices[2], this.worldY + this.vertices[3]);
                    return 0;
                }
                // Walking happens only while key bit 1 is up and no attack is running. Vertical
                // keys are read first, so with a diagonal both dx and dy move, but dir takes the
                // horizontal value.
                if ((TileMap2.keyState & 1) == 0 && (this.status & 32) == 0) {
                    int dir = -1;
                    int dx = 0;
                    int dy = 0;
                    if ((TileMap2.keyState & 4) != 0) {
                        dir = 0;
                        dy = - this.velY;
                    } else if ((TileMap2.keyState & 8) != 0) {
                        dir = 2;
                        dy = this.velY;
                    }
                    if ((TileMap2.keyState & 16) != 0) {
                        dir = 3;
                        dx = - this.velX;
                    } else if ((TileMap2.keyState & 32) != 0) {
                        dir = 1;
                        dx = this.velX;
                    }
                    if (dir == -1) {
                        this.state = 0;
                        // The speed and countdown reset only when the animation actually changes
                        // to standing, not on every idle frame.
                        int seqId = GameCore.animTable[12 + this.direction] & 255;
                        if (this.getSequence() != seqId) {
                            this.velY = 1280;
                            this.velX = 1280;
                            this.moveFrames = 8;
                            this.setAnimation(seqId);
                        }
                        // Knockback keeps pushing through moveBy even with no input.
                        if ((this.status & 128) != 0) {
                            this.moveBy(0, 0, this.direction, true);
                        }
                    } else {
                        this.state = 1;
                        // Turning costs half a step. Walking at 1280 moves 640 (2.5 px) on the
                        // frame the facing changes.
                        if (this.directionMask != 1 << dir) {
                            dx >>= 1;
                            dy >>= 1;
                        }
                        this.moveBy(dx, dy, dir, true);
                    }
                    this.handleTileEvent(this.worldX + this.vertices[0], this.worldY + this.vertices[1], this.worldX + this.vertices[2], this.worldY + this.vertices[3]);
                    break;
                }
                // While attacking on an event zone, the attack is skipped unless the event is
                // one-shot and has already been seen.
                if (this.handleTileEvent(this.worldX + this.vertices[0], this.worldY + this.vertices[1], this.worldX + this.vertices[2], this.worldY + this.vertices[3]) && TileMap2.eventZone != -1) {
                    int eventId = (TileMap2.eventZone & 4095) + 117;
                    int oneShot = GameCore.hasEvent(eventId) ? 1 : 0;
                    if (oneShot == 0 || oneShot != 0 && !TileMap2.getBit(GameCore.saveState, eventId - 117, 0, 1, GameCore.eventOffset)) {
                        return 0;
                    }
                }
                this.updateCombat();
                break;
            }
        }
        return 0;
    }

    /**
     * Moves by dx/dy in 8.8 plus any knockback. It clamps to the map, rejects moves into solid
     * monsters, resolves tile corners, then applies the position and camera. It returns false
     * without moving on a monster hit or on corner patterns 6, 9 and 15, after possibly updating
     * facing.
     */
    public boolean moveBy(int dx, int dy, int motionDir, boolean checkCols) {
        boolean valid = false;
        int x1 = this.worldX + this.vertices[0];
        int y1 = this.worldY + this.vertices[1];
        int x2 = this.worldX + this.vertices[2];
        int y2 = this.worldY + this.vertices[3];
        if ((this.status & 128) != 0) {
            dx += this.knockbackX;
            dy += this.knockbackY;
            // Only one axis decays per call, X first, by 512. It never drops below 512 in size:
            // 3072 reaches 512 and then keeps pushing 2 px a frame until update clears bit 128.
            if (Math.abs(this.knockbackX) > 512) {
                this.knockbackX -= this.knockbackX > 0 ? 512 : -512;
                if (Math.abs(this.knockbackX) < 512) {
                    this.knockbackX = this.knockbackX > 0 ? 512 : -512;
                }
            } else if (Math.abs(this.knockbackY) > 512) {
                this.knockbackY -= this.knockbackY > 0 ? 512 : -512;
                if (Math.abs(this.knockbackY) < 512) {
                    this.knockbackY = this.knockbackY > 0 ? 512 : -512;
                }
            }
        }
        int addX = this.worldX + dx;
        int addY = this.worldY + dy;
        // Clamp the new position to the map bounds in 8.8 before the box test.
        if (addX < 0) {
            addX = 0;
        } else if (addX > TileMap2.layerInfo[4] << 8) {
            addX = TileMap2.layerInfo[4] << 8;
        }
        if (addY < 0) {
            addY = 0;
        } else if (addY > TileMap2.layerInfo[5] << 8) {
            addY = TileMap2.layerInfo[5] << 8;
        }
        // Unless status bit 4 is set, facing and the walking animation, animTable[16 + dir],
        // follow the motion direction.
        if ((this.status & 4) == 0) {
            byte animSeq = GameCore.animTable[16 + motionDir];
            if (this.getSequence() != animSeq || this.directionMask != 1 << motionDir) {
                this.direction = motionDir;
                this.setDirectionAndFlip((byte)(1 << this.direction), GameCore.animTable[0 + this.direction]);
                this.setAnimation(animSeq);
            }
        }
        int newX1 = addX + this.vertices[0];
        int newY1 = addY + this.vertices[1];
        int newX2 = addX + this.vertices[2];
        int newY2 = addY + this.vertices[3];
        if (checkCols) {
            for (int k = 0; k < 14; ++k) {
                Monster m = (Monster)GameCore.actors[2 + k];
                // Only active monsters with attrs 1 block. Any overlap of the new body box with
                // their body box rejects the whole move.
                if ((m.flags & 2) == 0 || (m.status & 16) == 0 || (m.attrs & 1) == 0) continue;
                if (m.worldX + m.vertices[2] < newX1 || m.worldY + m.vertices[3] < newY1 || m.worldX + m.vertices[0] > newX2 || m.worldY + m.vertices[1] > newY2) continue;
                return false;
            }
        }
        int cols = TileMap2.layerInfo[1];
        int rows = TileMap2.layerInfo[2];
        int tileW = TileMap2.layerInfo[6];
        int tileH = TileMap2.layerInfo[7];
        int minX = 0;
        int minY = 0;
        // Tile-grid bounds in 8.8. A box past an edge is pushed back inside: newX2 = mapW + 300
        // gives a shift of 301, leaving newX2 = mapW - 1.
        int mapW = cols * tileW << 8;
        int mapH = rows * tileH << 8;
        int shift;
        if (newX1 < minX) {
            shift = newX1 - minX;
            addX -= shift;
            newX1 -= shift;
            newX2 -= shift;
        } else if (newX2 >= mapW) {
            shift = newX2 - mapW + 1;
            addX -= shift;
            newX1 -= shift;
            newX2 -= shift;
        }
        if (newY1 < minY) {
            shift = newY1 - minY;
            addY -= shift;
            newY1 -= shift;
            newY2 -= shift;
        } else if (newY2 >= mapH) {
            shift = newY2 - mapH + 1;
            addY -= shift;
            newY1 -= shift;
            newY2 -= shift;
        }
        int tileX1 = newX1 >> 8;
        tileX1 = tileX1 / tileW;
        int tileY1 = newY1 >> 8;
        tileY1 = tileY1 / tileH;
        int tileX2 = newX2 >> 8;
        tileX2 = tileX2 / tileW;
        int tileY2 = newY2 >> 8;
        tileY2 = tileY2 / tileH;
        // bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
        int corners = 0;
        // A tile blocks when the low two bits of its collision byte are 1 or 2.
        if ((TileMap2.collision[tileY1 * cols + tileX1] & 3) == 1 || (TileMap2.collision[tileY1 * cols + tileX1] & 3) == 2) {
            corners |= 1;
        }
        if ((TileMap2.collision[tileY1 * cols + tileX2] & 3) == 1 || (TileMap2.collision[tileY1 * cols + tileX2] & 3) == 2) {
            corners |= 2;
        }
        if ((TileMap2.collision[tileY2 * cols + tileX1] & 3) == 1 || (TileMap2.collision[tileY2 * cols + tileX1] & 3) == 2) {
            corners |= 4;
        }
        if ((TileMap2.collision[tileY2 * cols + tileX2] & 3) == 1 || (TileMap2.collision[tileY2 * cols + tileX2] & 3) == 2) {
            corners |= 8;
        }
        int fixY = 0;
        int fixX = 0;
        int overlap;
        if (corners != 0) {
            // With one blocked corner, the old box edge (x1/x2, before this move) shows the
            // approach. If it already overlapped the tile's column, the hero came vertically and
            // is stopped on Y. A horizontal overlap of 12 px or less also nudges it 4 px (1024)
            // sideways to slide around the corner. The other axis works the same way.
            if (corners == 8) {
                int threshold = tileX2 * tileW << 8;
                // Example: tileW 16 and tileX2 5 give a threshold of 80 px. A right edge that was
                // at 84 px overlaps by 4, so the hero stops 1 px above the tile and is nudged 4 px
                // left.
                if (x2 > threshold) {
                    overlap = newX2 - threshold;
                    fixY = newY2 - (tileY2 * tileH - 1 << 8);
                    if (overlap >> 8 <= 12) {
                        fixX = 1024;
                    }
                } else {
                    overlap = newY2 - (tileY2 * tileH << 8);
                    fixX = newX2 - (tileX2 * tileW - 1 << 8);
                    if (overlap >> 8 <= 12) {
                        fixY = 1024;
                    }
                }
            } else if (corners == 4) {
                int threshold = (tileX1 * tileW + tileW - 1) * 256;
                if (x1 < threshold) {
                    overlap = threshold - newX1;
                    fixY = newY2 - (tileY2 * tileH - 1 << 8);
                    if (overlap >> 8 <= 12) {
                        fixX = -1024;
                    }
                } else {
                    overlap = newY1 - (tileY2 * tileH << 8);
                    fixX = newX1 - (tileX1 * tileW + tileW << 8);
                    if (overlap >> 8 <= 12) {
                        fixY = 1024;
                    }
                }
            } else if (corners == 2) {
                int threshold = tileX2 * tileW << 8;
                if (x2 > threshold) {
                    overlap = newX2 - threshold;
                    fixY = newY1 - (tileY1 * tileH + tileH << 8);
                    if (overlap >> 8 <= 12) {
                        fixX = 1024;
                    }
                } else {
                    overlap = (tileY1 * tileH + tileH - 1) * 256 - newY2;
                    fixX = newX2 - (tileX2 * tileW - 1 << 8);
                    if (overlap >> 8 <= 12) {
                        fixY = -1024;
                    }
                }
            } else if (corners == 1) {
                int threshold = (tileX1 * tileW + tileW - 1) * 256;
                if (x1 < threshold) {
                    overlap = threshold - newX1;
                    fixY = newY1 - (tileY1 * tileH + tileH << 8);
                    if (overlap >> 8 <= 12) {
                        fixX = -1024;
                    }
                } else {
                    overlap = (tileY1 * tileH + tileH - 1) * 256 - newY1;
                    fixX = newX1 - (tileX1 * tileW + tileW << 8);
                    if (overlap >> 8 <= 12) {
                        fixY = -1024;
                    }
                }
            } else if (corners == 12) {
                fixY = newY2 - (tileY2 * tileH - 1 << 8);
            } else if (corners == 10) {
                fixX = newX2 - (tileX2 * tileW - 1 << 8);
            } else if (corners == 5) {
                fixX = newX1 - (tileX1 * tileW + tileW << 8);
            } else if (corners == 3) {
                fixY = newY1 - (tileY1 * tileH + tileH << 8);
            } else if (corners == 11) {
                fixY = newY1 - (tileY1 * tileH + tileH << 8);
                fixX = newX2 - (tileX2 * tileW - 1 << 8);
            } else if (corners == 14) {
                fixY = newY2 - (tileY2 * tileH - 1 << 8);
                fixX = newX2 - (tileX2 * tileW - 1 << 8);
            } else if (corners == 13) {
                fixY = newY2 - (tileY2 * tileH - 1 << 8);
                fixX = newX1 - (tileX1 * tileW + tileW << 8);
            } else if (corners == 7) {
                fixY = newY1 - (tileY1 * tileH + tileH << 8);
                fixX = newX1 - (tileX1 * tileW + tileW << 8);
            } else {
                return false;
            }
        }
        addY -= fixY;
        newY1 -= fixY;
        newY2 -= fixY;
        addX -= fixX;
        newX1 -= fixX;
        newX2 -= fixX;
        this.worldX = addX;
        this.worldY = addY;
        valid = true;
        // The camera follows 48 px above the hero, as in locateStart, and visibility is refreshed
        // after each move.
        int sx = this.worldX >> 8;
        TileMap2.setViewPosition(0, sx, (this.worldY >> 8) - 48, false, true);
        GameCore.updateVisibility();
        // moveFrames counts down from 8 on each successful move. After 8 moves the speed rises to
        // 1792 (7 px) and state 2 marks running. Stopping resets it in update.
        --this.moveFrames;
        if (this.moveFrames <= 0) {
            this.moveFrames = 0;
            this.state = 2;
            this.velY = 1792;
            this.velX = 1792;
        }
        return valid;
    }

    public void render(Graphics g) {
        // While gameFlags bit 65536 is set (healing in an exit zone), the hero is drawn only on
        // odd frames, so it blinks.
        if ((GameCore.gameFlags & 65536) == 0 || (GameCore.gameFlags & 65536) != 0 && (MainCanvas.frameCounter & 1) != 0) {
            super.render(g);
        }
    }

    /**
     * Draws and advances the effect at the hero's screen position (posX/posY are 8.8) while bit
     * 512 or 2048 is set. When the animation finishes, the bits are cleared, unless gameFlags bit
     * 128 is set.
     */
    public void paintEffect(Graphics g) {
        if ((this.status & 2560) != 0) {
            this.effect.drawAt(g, this.posX >> 8, this.posY >> 8);
            this.effect.advance();
            if (AnimatedSprite.isFinished(this.effect) && (GameCore.gameFlags & 128) == 0) {
                this.status &= -2561;
            }
        }
    }
}
