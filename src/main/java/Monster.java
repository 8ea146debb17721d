/*
 * Runs one pooled actor slot as a monster (kind 1, or kind 2 with no health), a map object (kind
 * 3), or a short-lived effect or projectile built by setAction. spawnAt fills the shared
 * GameCore.spawnParams, calls setup to read the type's byte records, binds an already loaded
 * sprite set and calls refreshState to pick a starting state. Each tick update drives a state
 * machine on `state`. For kind 1 it also measures distance to the player, then calls tryAttack,
 * fireShot, summon, chooseDirection and updateAnim. applyDamage, contactDamage and die connect the
 * actor to combat. World coordinates are fixed point with 8 fractional bits, so 256 is one pixel.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends AnimatedSprite {
  /**
   * Index of a 6-byte record in GameCore.spriteData, taken from byte 0 of the type record;
   * setAction sets it to -1.
   */
  public int spriteSet;
  public int typeIndex;
  /**
   * Offset into GameCore.animTable of this type's sequence groups: four per direction, with walk
   * at +4, hurt at +8, melee at +12 and shoot/summon at +16.
   */
  public int animBase;
  /**
   * Position in GameCore.loadedSets whose sheet this actor uses; -1 until spawnAt finds a match,
   * and render uses sheets[8 + sheetSlot] for object type 14.
   */
  public int sheetSlot;
  /**
   * Offset into GameCore.animTable of four per-direction flip values passed to
   * setDirectionAndFlip.
   */
  public int flipBase;
  /**
   * Direction 0..3 as used by tryPush and the walk code: 0 up, 1 right, 2 down, 3 left;
   * directionMask holds the matching bit 1 << facing.
   */
  public int facing;
  public int typeFlags;
  /**
   * Tick threshold: in state 9 blinking starts once timer drops below it, and in state 13 it is
   * the length of the death sequence.
   */
  public int maxTimer;
  /**
   * Walk steps left before going idle in state 2; in state 12 it counts the remaining push ticks.
   */
  public int stepsLeft;
  /**
   * Set to -1 for kind 2 so applyDamage refuses all hits.
   */
  public int maxHealth;
  /**
   * Ticks counted since the hit flash began, or since the state 13 death sequence began.
   */
  public int tickCount;
  /**
   * Ticks until tryAttack may run again; it counts down by one per update and stops at 0.
   */
  public int cooldown;
  public int param;
  public int saveIndex;
  /**
   * Per-tick knockback velocity for stepMove, per-tick push step in state 12, or a projectile's
   * target point in state 14.
   */
  public int dx;
  public int dy;
  /**
   * Distance budget for the current walk step: chooseDirection sets it to one tile height and each
   * tick subtracts velX.
   */
  public int stepThreshold;
  /**
   * Draw-order value, normally the view y of worldY, or a fixed depth given to setAction.
   */
  public int depth;
  /**
   * Packed as type >> 8 from setAction: the low byte is the per-tick speed in pixels, the next
   * byte is the contact damage.
   */
  public int projectileStats;

  public Monster(int actorIndex) {
    this.actorIndex = actorIndex;
  }

  public void setup(int[] params) {
    // -1 marks that no sheet slot has been bound yet; spawnAt fills sheetSlot only when it finds
    // the sprite set loaded.
    this.saveIndex = -1;
    this.sheetSlot = -1;
    // params holds x, y, kind and type index; kind 3 reads the 5-byte object record, kinds 1 and
    // 2 the 16-byte monster record.
    this.kind = (byte) params[2];
    this.typeIndex = params[3];
    // Sets the active bit 0x10 that update and render test; it is cleared again only by
    // deactivate.
    this.status = 17;
    this.typeFlags = 0;
    this.cooldown = 72;

    if (this.kind == 3) {
      this.spriteSet = GameCore.objectData[0 + this.typeIndex * 5] & 0xff;
      this.typeFlags = GameCore.objectFlags[this.typeIndex];
      // The low five attribute bits come from byte 2 of the object record; attribute bit 0x10
      // makes die and refreshState mark or free a collision tile.
      setAttrBits(this, 31, GameCore.objectData[2 + this.typeIndex * 5] & 0xff);
      this.flipBase = 0;
    } else if (this.kind == 1 || this.kind == 2) {
      this.spriteSet = GameCore.monsterData[0 + this.typeIndex * 16] & 0xff;
      this.typeFlags = GameCore.monsterStats[2 + this.typeIndex * 3];
      setAttrBits(this, 31, GameCore.monsterData[11 + this.typeIndex * 16] & 0xff);
      if (this.kind == 2) {
        // Kind 2 has no health and animBase -1, so applyDamage returns false and refreshState
        // handles it like an object.
        this.maxHealth = -1;
        this.animBase = -1;
      } else {
        // Health is five times byte 6 of the record, e.g. byte 12 gives 60; the same byte is the
        // attack input in contactDamage.
        this.maxHealth = 5 * (GameCore.monsterData[6 + this.typeIndex * 16] & 0xff);
        this.animBase = 4 * (GameCore.spriteData[3 + this.spriteSet * 6] & 0xff);
      }
      this.status &= -5;
      this.flipBase = 4 * (GameCore.monsterData[12 + this.typeIndex * 16] & 0xff);
    }

    this.health = this.maxHealth;
    this.worldX = params[0];
    this.worldY = params[1];
    this.facing = 2;
    this.direction = 2;
    // Flag bits copied from typeFlags into flags; setAction clears 0x10000 again when the slot is
    // reused.
    if ((this.typeFlags & 0x800) != 0) {
      this.flags |= 0x10000;
    }
    if ((this.typeFlags & 0x1000) != 0) {
      this.flags |= 0xc0000;
    }
  }

  public void release() {
    // Deactivates first so the slot is inactive before the sprite's own reset runs.
    deactivate();
    reset();
  }

  public void deactivate() {
    this.status &= -17;
    this.state = 0;
    setAttrBits(this, 31, 0);
  }

  /**
   * killed turns the slot into the state 8 death effect at the same spot instead of clearing it.
   * notify also spawns a kind 6 actor there. While status bit 0x400 is set, the entry is not
   * retired and nothing is spawned.
   */
  public void die( boolean killed, boolean notify) {
    int oldStatus = this.status;
    if ((oldStatus & 0x400) == 0) {
      GameCore.retireEntry(this);
    }
    if ((this.attrs & 0x10) != 0) {
      // An object that blocked its tile frees that cell, or the map would keep a wall where
      // nothing stands.
      TileMap2.setCollision(0, snapX(this.worldX), snapY(this.worldY), (byte) 0);
    }
    if (killed) {
      setAction(7, this.worldX, this.worldY, 1028, -1, 0);
    } else {
      deactivate();
    }
    if (notify && (oldStatus & 0x400) == 0) {
      GameCore.spawnMonster(this.worldX, this.worldY, 6, -1, -1, 0, -1);
    }
  }

  /**
   * Picks a fresh state after spawning or after a one-shot animation ends, and clears the
   * knockback bit 0x20.
   */
  public void refreshState() {
    this.timer = 0;
    this.state = 0;
    this.status &= -33;
    if (this.kind == 3 || this.kind == 2) {
      // Byte 4 of the sprite set is the still sequence for objects and kind 2; -1 leaves the
      // animation untouched.
      byte staticSeq = GameCore.spriteData[4 + this.spriteSet * 6];
      if (staticSeq != -1) {
        if ((this.attrs & 0x10) != 0) {
          TileMap2.setCollision(0, snapX(this.worldX), snapY(this.worldY), (byte) 1);
        }
        this.status &= -5;
        setDirectionAndFlip((byte) (1 << this.direction), GameCore.animTable[this.flipBase + this.direction]);
        setAnimation(staticSeq & 255);
      }
    } else if (this.kind == 1) {
      // typeFlags bit 4 marks a walker, which snaps to a tile centre before walking so its steps
      // stay on the grid.
      if ((this.typeFlags & 4) != 0) {
        this.worldX = snapX(this.worldX);
        this.worldY = snapY(this.worldY);
        this.state = 2;
        // Speed is (byte 4 - 1) pixels per tick, e.g. byte 3 gives 512, and an alerted monster
        // (0x40) moves one pixel more; the same value goes to both axes.
        this.velY = this.velX = ((GameCore.monsterData[4 + this.typeIndex * 16] & 0xff) - 1) << 8;
        if ((this.status & 0x40) != 0) {
          this.velX += 256;
          this.velY += 256;
        }
        int r = (AudioManager.random.nextInt() & 0xff);
        // r % 4 picks one of four 4-entry preference rows in directionTable for the first wander
        // step.
        chooseDirection(4 * (r % 4), r, this.facing);
      } else {
        // A non-walker re-enters idle whenever refreshState runs, so it only stands and attacks.
        this.state = 1;
        this.timer = TileMap2.randomRange(8, 16);
        this.stepsLeft = TileMap2.randomRange(2, 12);
      }
      updateAnim();
    }
    // posX/posY are the view-space copies of the world position, refreshed so drawing matches the
    // new state at once.
    this.posX = TileMap2.toViewXFixed(0, this.worldX);
    this.posY = TileMap2.toViewYFixed(0, this.worldY);
  }

  /**
   * Returns the centre of the tile column holding b, with layerInfo[6] as tile width; e.g. width
   * 16 and b = 50 << 8 gives (48 + 8) << 8.
   */
  public int snapX(int b) {
    int len = TileMap2.layerInfo[6];
    return (((b >> 8) / len) * len + (len >> 1)) << 8;
  }

  public int snapY(int b) {
    int len = TileMap2.layerInfo[7];
    return (((b >> 8) / len) * len + (len >> 1)) << 8;
  }

  /**
   * Reuses this slot for an effect or projectile: it clears spriteSet and typeFlags, resets
   * status, then rebinds the actor sheet and starting animation for the action.
   */
  public void setAction(int action, int x, int y, int depth, int type, int dir) {
    this.worldX = x;
    this.worldY = y;
    int sheetNo = 3;
    int framesNo = 3;
    int altNo = 1;
    int newState = 8;
    int anim = 0;
    int frame = -1;
    int attr = 0;
    this.spriteSet = -1;
    int flip = 0;
    this.status = 17;
    this.typeFlags = 0;
    switch (action) {
      case 4:
        sheetNo = framesNo = 2;
        altNo = type;
        newState = 7;
        anim = 6;
        flip = dir;
        break;
      case 6:
        // Action 6 lasts 162 ticks: it shows the itemTable frame for param's low byte and blinks
        // during the final 54.
        sheetNo = framesNo = 1;
        altNo = 4;
        newState = 9;
        this.timer = 162;
        this.maxTimer = 54;
        this.param = type;
        anim = 0;
        attr = 4;
        frame = GameCore.itemTable[16 + (this.param & 255)] & 255;
        break;
      case 7: //death
        sheetNo = framesNo = 2;
        altNo = type;
        newState = 8;
        anim = 10;
        break;
      case 9:
        sheetNo = framesNo = 1;
        altNo = 4;
        newState = 11;
        anim = 8;
        break;
      case 11:
      case 10: //projectile
        sheetNo = framesNo = 5;
        altNo = -1;
        newState = 14;
        // type packs the animation index in its low byte and projectileStats above it; animBase 92
        // starts four sequences per projectile animation.
        this.projectileStats = type >> 8;
        this.animBase = 92 + 4 * (type & 0xff);
        this.flipBase = 8;
        this.status |= 0x1000;
        if (action == 11) {
          // Action 11 aims at where the player stands now; the point is fixed for the flight and
          // is not updated later.
          this.dx = GameCore.player.worldX;
          this.dy = GameCore.player.worldY;
        } else {
          // Action 10 packs a signed x component in the high 16 bits of dir and y in the low 16
          // bits; the target lies 192 pixels per unit along it, e.g. components (1, 0) give a
          // point 192 pixels to the right.
          this.dx = this.worldX + ((short) (dir >> 16) * 192 << 8);
          this.dy = this.worldY + ((short) (dir & 0xFFFF) * 192 << 8);
        }
        this.facing = facingToward(this.dx, this.dy);
        attr = 2;
        break;
      case 12:
        sheetNo = framesNo = 1;
        altNo = 4;
        newState = 9;
        anim = type;
        attr = 0;
        // maxTimer exceeds timer, so state 9 toggles visibility on every tick from the first one.
        this.timer = 18;
        this.maxTimer = this.timer + 1;
        break;
    }
    this.state = (byte) newState;
    GameCore.setActor(this.actorIndex, sheetNo, framesNo, altNo == -1 ? null : GameCore.altSheets[altNo], null, action);
    this.posX = TileMap2.toViewXFixed(0, this.worldX);
    this.posY = TileMap2.toViewYFixed(0, this.worldY);
    this.flags &= -65537;
    setAttrBits(this, 31, attr);
    this.initFrame(-65536);
    // Projectiles choose a directional sequence through updateAnim from facing, animBase and
    // flipBase; other effects play anim unflipped.
    if ((this.status & 0x1000) != 0) {
      this.updateAnim();
    } else {
      setDirectionAndFlip((byte) 0, (byte) flip);
      this.status &= -5;
      setAnimation(anim);
      if (frame != -1) {
        // A fixed frame sets status bit 4 after it; setAnimation above runs with that bit cleared.
        setFrame(frame);
        this.status |= 4;
      }
    }
    // depth -1 means derive draw order from the current view y; any other value is kept as a fixed
    // depth.
    if (depth == -1) {
      this.depth = TileMap2.toViewY(0, this.worldY >> 8);
    } else {
      this.depth = depth;
    }
  }

  public void spawnAt(int x, int y, int kind, int typeIndex) {
    int setId;
    // The params array is shared through GameCore, so each call overwrites it before setup reads
    // it.
    int params[] = GameCore.spawnParams;
    params[0] = x;
    params[1]  = y;
    params[2] = kind;
    params[3] = typeIndex;
    setup(params);
    int sheetBase = 0;
    if (this.kind == 1 || this.kind == 2) {
      sheetBase = 0;
      setId = GameCore.monsterData[0 + this.typeIndex * 16] & 0xff;
    } else {
      // Object sheets sit 28 entries after monster sheets in typeSheets; render uses the same
      // offset for object type 14.
      sheetBase = 28;
      setId = GameCore.objectData[0 + this.typeIndex * 5] & 0xff;
    }
    // The sprite set must already be loaded. If no loadedSets entry matches, setup has still run
    // but no sheet is bound, sheetSlot stays -1 and refreshState is skipped.
    for (int i = 0; i < GameCore.loadedSets.length; i++) {
      if (GameCore.loadedSets[i] == setId) {
        GameCore.setActor(this.actorIndex, 8 + i, 6 + i, GameCore.typeSheets[this.typeIndex + sheetBase], null, this.kind);
        this.sheetSlot = i;
        refreshState();
        break;
      }
    }
  }

  /**
   * Returns false only when the target cannot be damaged. During the hit flash (0x800) it returns
   * true but changes nothing, so one attack cannot land on consecutive ticks.
   */
  public boolean applyDamage(int fromX, int fromY, int damage, boolean charged, int popupRow) {
    if (this.maxHealth == -1) {
      return false;
    }
    if ((this.status & 0x800) != 0) {
      return true;
    }
    int xx = this.moveX << 8;
    int yy = this.moveY << 8;
    // The hit effect and damage popup sit at the sprite's move offset, mirrored when flip bit 2 is
    // set.
    if ((this.flipFlags & 2) != 0) {
      xx = -xx;
    }
    GameCore.spawnMonster(this.worldX + xx, this.worldY + yy, 4, -1, 1027, this.flipFlags, -1);
    GameCore.addPopup(damage, (this.worldX + xx) >> 8, (this.worldY + yy) >> 8, popupRow, this.drawW >> 1, this.drawH >> 1);
    // health is clamped to 0..maxHealth, so negative damage heals
    // without going over the maximum.
    this.health -= damage;
    if (this.health < 0) {
      this.health = 0;
    } else if (this.health > this.maxHealth) {
      this.health = this.maxHealth;
    }
    if (this.health <= 0) {
      // Experience is three times max health, e.g. 60 gives 180.
      GameCore.player.gainExp(maxHealth * 3);
      // Flag bits 0x40002 mark a boss: instead of dying at once it enters the state 13 death
      // sequence and sets game flag 0x200.
      if ((this.typeFlags & 0x40002) != 0) {
        GameCore.gameFlags |= 0x200;
        if ((this.typeFlags & 2) != 0) {
          // takes the other live monsters and projectiles down with it
          for (int i = 0; i < 14; i++) {
            // Checks actor slots 2 to 15 and kills every other active monster or projectile with
            // die(true, false), which plays the death effect but spawns no drop.
            Monster other = (Monster)GameCore.actors[2 + i];
            if (other != this && (other.status & 0x10) != 0 && (other.kind == 1 || other.kind == 10 || other.kind == 11)) {
              GameCore.handleDeath(-1, null);
              other.die(true, false);
            }
          }
        }
        GameCore.player.status |= 2;
        setAttrBits(this, 31, 0);
        this.state = 13;
        this.tickCount = 0;
        this.timer = 0;
        this.maxTimer =36;
        // Status bit 0x800 stays set throughout state 13, so further hits are ignored until update
        // ends the sequence after maxTimer ticks.
        this.status |= 0x804;
        GameCore.queueMusic(11, 0);
      } else {
        GameCore.handleDeath(-1, this);
        die(true, true);
      }
    } else {
      // Plays the hurt sequence only if the type has one for the current direction; otherwise the
      // current animation continues.
      if (GameCore.animTable[8 + direction + this.animBase] != -1) {
        this.state = 3;
        updateAnim();
      }
      this.status |= 0x800;
      this.tickCount = 0;
      // A charged hit on a type with flag 8 knocks it 15 pixels per tick in the player's facing
      // direction. Bit 32 blocks a second knockback until stepMove ends the first.
      if (charged && (this.typeFlags & 8) != 0 && (this.status & 32) == 0) {
        this.status |= 32;
        this.dx = this.dy = 0;
        if (GameCore.player.direction == 0) {
          this.dy = -3840;
        } else if (GameCore.player.direction == 2) {
          this.dy = 3840;
        } else if (GameCore.player.direction == 3) {
          this.dx = -3840;
        } else if (GameCore.player.direction == 1) {
          this.dx = 3840;
        }
      }
    }
    return true;
  }

  /**
   * Pushes an object one tile in direction dir. It refuses while a push is running or the target
   * cell is blocked. On success it moves the collision mark at once and leaves the movement to
   * state 12 in update.
   */
  public boolean tryPush(int dir) {
    if (this.state == 12) {
      return false;
    }
    this.dy = this.dx = 0;
    if (dir == 0) {
      this.dy = -(TileMap2.layerInfo[7] << 8);
    } else if (dir == 2) {
      this.dy = TileMap2.layerInfo[7] << 8;
    } else if (dir == 3) {
      this.dx = -(TileMap2.layerInfo[6] << 8);
    } else if (dir == 1) {
      this.dx = TileMap2.layerInfo[6] << 8;
    }
    // Collision is tested at the raw position plus one tile; the marks below use the snapped tile
    // centre.
    if (TileMap2.getCollision(0, this.worldX + this.dx, this.worldY + this.dy) != 0) {
      return false;
    }
    int cx = snapX(this.worldX);
    int cy = snapY(this.worldY);
    TileMap2.setCollision(0, cx, cy, (byte) 0);
    TileMap2.setCollision(0, cx + this.dx, cy + this.dy, (byte) 1);
    this.state = 12;
    this.stepsLeft = 4;
    this.dx >>= 2;
    this.dy >>= 2;
    return true;
  }

  /**
   * State 10 flies toward world origin (0, 0) starting at 12 pixels per tick, gaining 4 more each
   * tick, and deactivates when moveToward reports arrival or a map edge.
   */
  public void startLeap() {
    setAttrBits(this, 31, 0);
    this.velX = 3072;
    this.state = 10;
  }

  public int update() {
    // The random byte is drawn on every call, even for inactive actors, and is shared by this
    // tick's attack, shot and direction choices.
    int r = AudioManager.random.nextInt() & 255;

    if ((this.status & 0x10) == 0) {
      return 0;
    }
    if ((this.status & 0x2) != 0) {
      return 0;
    }
    // The hit-flash bit 0x800 lasts two ticks after a hit, except while the death sequence (state
    // 13) uses it to ignore further damage.
    if ((this.status & 0x800) != 0) {
      if (this.state != 13) {
        this.tickCount++;
        if (this.tickCount > 1) {
          this.status &= -2049;
        }
      }
    }
    // Knockback runs before the state switch and ends by snapping back to a tile centre so walking
    // stays on the grid.
    if ((this.status & 0x20) != 0 && stepMove()) {
      this.status &= -33;
      this.worldX = snapX(this.worldX);
      this.worldY = snapY(this.worldY);
    }
    // state: 1 idle, 2 walk, 3 hurt, 4 melee, 5 shoot, 6 summon, 7/8/11 one-shot
    // effects, 9 blinking item, 10 leap, 12 pushed, 13 dying, 14 projectile.
    switch (this.state) {
      case 3:
      case 4:
        // Hurt and melee go back to normal behaviour once their animation finishes.
        if (AnimatedSprite.isFinished(this)) {
          refreshState();
        }
        break;
      case 5:
      case 6:
        if (AnimatedSprite.isFinished(this)) {
          refreshState();
        } else {
          // The shot or summon fires on the animation's event frame, not when the state begins.
          if (AnimatedSprite.isEventTick(this)) {
            if (this.state == 5) {
              fireShot(r);
            } else {
              summon(r);
            }
          }
        }
        break;
      case 7:
      case 8:
      case 11:
        if (AnimatedSprite.isFinished(this)) {
          deactivate();
        }
        return 0;
      case 9:
        this.timer--;
        if (this.timer < this.maxTimer) {
          toggleVisible();
        }
        if (this.timer <= 0) {
          deactivate();
        }
        return 0;
      case 10:
        this.velX += 1024;
        if (moveToward(0, 0, this.velX)) {
          deactivate();
        }
        this.depth = 1028;
        return 0;
      case 12:
        // A push moves a quarter tile per tick over four ticks, matching tryPush dividing dx/dy by
        // 4 and setting stepsLeft to 4.
        this.worldX += this.dx;
        this.worldY += this.dy;
        this.stepsLeft--;
        if (this.stepsLeft <= 0) {
          this.stepsLeft = 0;
          this.state = 0;
        }
        this.depth = TileMap2.toViewY(0, this.worldY >> 8);
        return 0;
      case 13:
        // Until maxTimer runs out, each tick spawns a kind 8 effect at a random point inside the
        // sprite's draw box around its move offset.
        this.tickCount++;
        if (this.tickCount >= this.maxTimer) {
          GameCore.handleDeath(-1, this);
          // Ends with die(false, false): the slot is simply deactivated, and the boss flag 0x200
          // and player status bit 2 set in applyDamage are cleared.
          die(false, false);
          GameCore.gameFlags &= -513;
          GameCore.player.status &= -3;
        } else {
          int x = this.moveX + TileMap2.randomRange(0, this.drawW) - (this.drawW >> 1);
          int y = this.moveY + TileMap2.randomRange(0, this.drawH) - (this.drawH >> 1);
          GameCore.spawnMonster(this.worldX + (x << 8), this.worldY + (y << 8), 8, -1, 1028, 0, 0);
        }
        return 0;
      case 14:
        // The low byte of projectileStats is the speed in whole pixels, converted to the
        // fixed-point speed moveToward expects.
        if (moveToward(this.dx, this.dy, (this.projectileStats & 255) << 8)) {
          deactivate();
        }
        return 0;
      default:
    }
    if (this.kind == 1) {
      // Bits 0x100 (player within sight range) and 0x200 (player within attack range) are
      // recomputed from scratch each tick.
      this.status &= -769;
      int dx = Math.abs((this.worldX >> 8) - (GameCore.player.worldX >> 8));
      int dy = Math.abs((this.worldY >> 8) - (GameCore.player.worldY >> 8));
      // Squared pixel distance compared with byte 2 squared, e.g. offsets 40 and 30 give 2500,
      // inside a range byte of 64 (4096).
      int d = dx * dx + dy * dy;
      int r2 = GameCore.monsterData[2 + this.typeIndex * 16] & 0xff;
      if (d < r2 * r2) {
        this.status |= 256;
        if ((this.typeFlags & 1024) != 0) {
          // Types with flag 1024 count as in attack range only when the player's vertex box
          // overlaps this monster's box from vertices 8..11.
          if (GameCore.player.worldX + GameCore.player.vertices[2] >= this.worldX + this.vertices[8] && GameCore.player.worldY + GameCore.player.vertices[3] >= this.worldY + this.vertices[9] && GameCore.player.worldX + GameCore.player.vertices[0] <= this.worldX + this.vertices[10] && GameCore.player.worldY + GameCore.player.vertices[1] <= this.worldY + this.vertices[11]) {
            this.status |= 512;
          }
        } else {
          int r3 = GameCore.monsterData[3 + this.typeIndex * 16] & 0xff;
          if (d < r3 * r3) {
            this.status |= 512;
          }
        }

      }
      if ((this.status & 256) != 0 && (this.status & 64) == 0) {
        // Bit 0x40 (alerted) is set on first sight and never cleared here; it makes
        // chooseDirection chase the player and stops the idle countdown.
        this.status |= 64;
        updateAnim();

      }
      this.cooldown--;
      if (this.cooldown < 0) {
        this.cooldown = 0;
      }
      if (this.state == 1) {
        this.timer--;
        if (this.timer <= 0) {
          // When the idle timer runs out, refreshState either starts a new walk or, for
          // non-walkers, a new idle period.
          refreshState();
        } else if (this.cooldown == 0 && (this.status & 0x200) != 0) {
          tryAttack(r);
        }
      } else if (this.state == 2) {
        if ((this.status & 32) == 0) {
          int stepY = 0;
          int stepX = 0;
          // The vertical step is taken from velY and the horizontal from velX; both speeds are
          // set equal in refreshState.
          if ((this.directionMask & 1) != 0) {
            stepY = -this.velY;
          } else if ((this.directionMask & 4) != 0) {
            stepY = this.velY;
          }
          if ((this.directionMask & 8) != 0) {
            stepX = -this.velX;
          } else if ((this.directionMask & 2) != 0) {
            stepX = this.velX;
          }
          // With tile height 16 (4096) and velX 512 the walker moves on eight ticks. On the ninth
          // the budget goes negative, it snaps to the tile centre and picks its next step.
          this.stepThreshold -= this.velX;
          if (this.stepThreshold >= 0) {
            this.worldX += stepX;
            this.worldY += stepY;
            if (this.worldX < 0) {
              // Positions are clamped to 0 and the map limits layerInfo[4] and layerInfo[5] in
              // fixed point.
              this.worldX = 0;
            } else if (this.worldX > TileMap2.layerInfo[4] << 8) {
              this.worldX = TileMap2.layerInfo[4] << 8;
            }
            if (this.worldY < 0) {
              this.worldY = 0;
            } else if (this.worldY > TileMap2.layerInfo[5] << 8) {
              this.worldY = TileMap2.layerInfo[5] << 8;
            }
          } else {
            this.worldX = snapX(this.worldX);
            this.worldY = snapY(this.worldY);
            this.stepThreshold = 0;
            int wait = 0;
            if (this.cooldown == 0 && (this.status & 0x200) != 0) {
              // An attack started at a tile centre skips the step countdown for this step.
              if (tryAttack(r)) {
                wait = 1;
              }
            }

            // stepsLeft counts the steps down to the next idle spell.
            if (wait == 0 && (this.status & 64) == 0) {
              this.stepsLeft--;
              if (this.stepsLeft <= 0) {
                this.stepsLeft = TileMap2.randomRange(2, 12);
                this.timer = TileMap2.randomRange(8, 16);
                this.state = 1;
              }
            }
            // A new direction is chosen only if the monster is still walking, since the countdown
            // above may have switched it to idle.
            if (this.state == 2) {
              chooseDirection(this.facing * 4, r, this.facing);
            }
          }
          updateAnim();
        }
      }
    }
    this.depth = TileMap2.toViewY(0, this.worldY >> 8);
    return 0;
  }

  /**
   * Lists the attacks the type has and the current limits allow. It picks one at random, starts
   * its state and cooldown, and returns false if none was listed or the picked one has no sequence
   * for this facing.
   */
  public boolean tryAttack(int r) {
    boolean shot = false;
    int count = 0, bits = 0;
    int shift = 0;
    int room = GameCore.hasFreeSlot() ? 1 : 0;
    // Each candidate takes one byte of bits: 2 summon, 3 shoot, 1 melee. Summons need fewer than
    // three existing summons, and shots need no kind 10 or 11 actor alive; both also need a free
    // slot.
    if ((this.typeFlags & 0x30) != 0 && GameCore.countSummons() < 3 && room != 0) {
      bits = (2) << shift;
      shift += 8;
      count++;
    }
    if ((this.typeFlags & 0x1c0) != 0) {
      if (GameCore.countByKind(10) == 0 && GameCore.countByKind(11) == 0) {
        if (room != 0) {
          bits |= 3 << shift;
          shift += 8;
          count++;
        }
      }
    }
    if ((this.typeFlags & 0x200) != 0) {
      bits |= 1 << shift;
      count++;
    }
    if (count > 0) {
      // r % count picks a byte, e.g. summon plus melee gives bits 0x102 and count 2; r = 5 picks
      // byte 1, which is melee.
      int mask = bits >> ((r % count) << 3) & 255;
      switch (mask) {
        case 1:
          if (GameCore.animTable[12 + this.facing + this.animBase] != -1) {
            shot = true;
            this.state = 4;
          }
          break;
        case 2:
          if (GameCore.animTable[16 + this.facing + this.animBase] != -1) {
            shot = true;
            this.state = 6;
          }
          break;
        case 3:
          if (GameCore.animTable[16 + this.facing + this.animBase] != -1) {
            shot = true;
            this.state = 5;
          }
          break;
      }
    }
    // Cooldown is 18 ticks per unit of the type's rate byte; a byte of 4 gives 72, the same value
    // setup starts with.
    if (shot) {
      updateAnim();
      this.cooldown = (18 * (GameCore.monsterData[7 + this.typeIndex * 16] & 0xff));
    }
    return shot;
  }

  public void fireShot(int r) {
    // Bytes 14 and 15 are the signed muzzle offset in pixels, mirrored with the sprite's flip and
    // added to its move offset.
    int x = GameCore.monsterData[14 + this.typeIndex * 16];
    int y = GameCore.monsterData[15 + this.typeIndex * 16];
    int type = 10;
    if ((this.flipFlags & 2) != 0) {
      x = -x;
    }
    if ((this.flipFlags & 1) != 0) {
      y = -y;
    }
    x = this.worldX + ((x + this.moveX) << 8);
    y = this.worldY + ((y + this.moveY) << 8);

    // Flags 0xc0 with 0x100 choose kind 10 or 11 from r's low bit; 0x100 alone always gives kind
    // 11, and otherwise kind 10.
    if ((this.typeFlags & 0xc0) != 0 && (this.typeFlags & 0x100) != 0) {
      type = ((r & 1) == 0) ? 10 : 11;
    } else {
      if ((this.typeFlags & 0x100) != 0) {
        type = 11;
      }
    }
    int arg = 0;
    // Byte 8 of -1 means the type fires nothing, but the cooldown below is still reset.
    byte op = GameCore.monsterData[8 + this.typeIndex * 16];
    if (op != -1) {
      arg = op & 255;
      // arg packs bytes 8, 9 and 10 from low to high, the same layout setAction reads from its
      // type argument: animation, then speed, then damage.
      arg |= (GameCore.monsterData[9 + this.typeIndex * 16] & 255) << 8;
      arg |= (GameCore.monsterData[10 + this.typeIndex * 16] & 255) << 16;
      if (type == 10) {
        int vectors = 28;
        GameCore.spawnMonster(x, y, 10, arg, ((GameCore.directionTable[vectors + 0] << 16) + ((short) GameCore.directionTable[vectors + 1] & 0xffff)), 1028, 0);
        // Flag 0x80 adds two more shots along the next two packed vectors from directionTable
        // 28..33, making a three-way spread.
        if ((this.typeFlags & 0x80) != 0) {
          GameCore.spawnMonster(x, y, 10, arg, ((GameCore.directionTable[vectors + 2] << 16) + ((short) GameCore.directionTable[vectors + 3] & 0xffff)), 1028, 0);
          GameCore.spawnMonster(x, y, 10, arg, ((GameCore.directionTable[vectors + 4] << 16) + ((short) GameCore.directionTable[vectors + 5] & 0xffff)), 1028, 0);
        }
      } else {
        GameCore.spawnMonster(x, y, 11, arg, 1, 1028, 0);
      }
    }
    this.cooldown = (18 * (GameCore.monsterData[7 + this.typeIndex * 16] & 0xff));
  }

  public void summon(int r) {
    int count = GameCore.countSummons();
    if (count < 3) {
      int x = GameCore.monsterData[14 + this.typeIndex * 16];
      int y = GameCore.monsterData[15 + this.typeIndex * 16];
      if ((this.flipFlags & 2) != 0) {
        x = -x;
      }
      if ((this.flipFlags & 1) != 0) {
        y = -y;
      }
      x = this.worldX + ((x + this.moveX) << 8);
      y = this.worldY + ((y + this.moveY) << 8);
      // Spawns copies of its own type until the total reaches three or spawnMonster returns -1;
      // flag 16 stops after one per cast, e.g. with one summon alive at most two are added.
      for (int i = 0; i < 3; i++) {
        if (GameCore.spawnMonster(x, y, 1, this.typeIndex, -1, 0, 1) == -1) {
          break;
        }
        if (++count >= 3) {
          break;
        }
        if ((this.typeFlags & 16) != 0) {
          break;
        }
      }
    }

    this.cooldown = (18 * (GameCore.monsterData[7 + this.typeIndex * 16] & 0xff));
  }

  /**
   * Returns the direction from this actor toward the point along the longer axis; a tie goes
   * horizontal, so equal offsets give 1 or 3.
   */
  public int facingToward(int x1, int y1) {
    int dx = this.worldX - x1;
    int dy = this.worldY - y1;
    if (Math.abs(dx) < Math.abs(dy)) {
      if (dy > 0) {
        return 0;
      }
      return 2;
    } else {
      if (dx > 0) {
        return 3;
      }
      return 1;
    }
  }

  public void updateAnim() {
    int base = 0;
    switch (this.state) {
      default:
      case 1:
      case 10:
        break;
      case 14:
        break;
      case 2:
        base = 4;
        break;
      case 5:
      case 6:
        base = 16;
        break;
      case 3:
        base = 8;
        break;
      case 4:
        base = 12;
    }
    int dir = this.facing;
    // An alerted monster without flag 8192 turns its sprite toward the player while facing and
    // directionMask keep its movement direction.
    if ((this.status & 64) != 0) {
      if ((this.typeFlags & 8192) == 0) {
        dir = facingToward(GameCore.player.worldX, GameCore.player.worldY);
      }
    }
    // Falls back to the standing sequence of the same direction when the state has none for it.
    byte sequence = GameCore.animTable[dir + base + this.animBase];
    if (sequence == -1) {
      sequence = GameCore.animTable[0 + dir + this.animBase];
    }
    // The animation is restarted only when the sequence or flip changes, so a continuing state does
    // not reset every tick.
    if (getSequence() != sequence || this.flipFlags != GameCore.animTable[dir + this.flipBase]) {
      setDirectionAndFlip(this.directionMask, GameCore.animTable[dir + this.flipBase]);
      setAnimation(sequence);
    }
  }

  /**
   * Sets facing and directionMask for the next one-tile step, or sends the monster idle when no
   * direction is open. Blocked directions come as bits 1 << direction from the tile map.
   */
  public void chooseDirection(int offset, int r, int idleDirection) {
    int best = -1;
    int flags = TileMap2.getBlockedDirections(0, this.worldX, this.worldY, false);
    this.status &= -129;
    // The step budget is one tile height in fixed point, used for horizontal and vertical steps
    // alike.
    this.stepThreshold = (TileMap2.layerInfo[7] << 8);
    if ((this.status & 64) == 0) {
      // A wandering monster tries the four directions of directionTable row offset in order; when
      // r % 6 is 0 it starts one entry later and wraps around.
      int x = (r % 6 == 0) ? 1 : 0;
      int first = GameCore.directionTable[offset + (0 + x) % 4];
      int second = GameCore.directionTable[offset + (1 + x) % 4];
      int third = GameCore.directionTable[offset + (2 + x) % 4];
      int fourth = GameCore.directionTable[offset + (3 + x) % 4];
      if ((flags & (1 << first)) == 0) {
        best = first;
      } else if ((flags & (1 << second)) == 0) {
        best = second;
      } else if ((flags & (1 << third)) == 0) {
        best = third;
      } else if ((flags & (1 << fourth)) == 0) {
        best = fourth;
      }
    } else {

      // A chasing monster aims at the centre of the player's tile, computed as in snapX and snapY.
      int nx = ((GameCore.player.worldX >> 8) / TileMap2.layerInfo[6]) * TileMap2.layerInfo[6] + (TileMap2.layerInfo[6] >> 1);
      nx <<= 8;
      int ny = (((GameCore.player.worldY >> 8) / TileMap2.layerInfo[7]) * TileMap2.layerInfo[7] + (TileMap2.layerInfo[7] >> 1));
      ny <<= 8;
      int dx = Math.abs(this.worldX - nx);
      int dy = Math.abs(this.worldY - ny);
      // Within one step of that tile centre on both axes it stops instead of jittering around the
      // player.
      if (dx < this.stepThreshold && dy < this.stepThreshold) {
        best = -1;
      } else {
        // candidate directions in order of preference
        int primary = 0, secondary = 0, tertiary = 0, last = 0;
        // The horizontal axis leads only if it is the longer offset and r is even; otherwise the
        // vertical axis leads. The opposite of the leading direction is tried last.
        if (dx > dy && (r & 1) == 0) {
          if (this.worldY < GameCore.player.worldY) {
            secondary = 2;
            tertiary = 0;
          } else {
            secondary = 0;
            tertiary = 2;
          }
          if (this.worldX < GameCore.player.worldX) {
            primary = 1;
            last = 3;
          } else {
            primary = 3;
            last = 1;
          }
        } else {
          if (this.worldX < GameCore.player.worldX) {
            secondary = 1;
            tertiary = 3;
          } else {
            secondary = 3;
            tertiary = 1;
          }
          if (this.worldY < GameCore.player.worldY) {
            primary = 2;
            last = 0;
          } else {
            primary = 0;
            last = 2;
          }
        }
        if ((flags & (1 << primary)) == 0) {
          best = primary;
        } else if ((flags & (1 << secondary)) == 0) {
          best = secondary;
        } else if ((flags & (1 << tertiary)) == 0) {
          best = tertiary;
        } else if ((flags & (1 << last)) == 0) {
          best = last;
        }
      }
    }
    if (best == -1) {
      // Status bit 128 records that the monster got stuck; it idles 10, 15 or 20 ticks and then
      // turns to idleDirection.
      this.status |= 128;
      this.stepThreshold = 0;
      this.direction = idleDirection;
      this.state = 1;
      this.timer = 10 + 5 * (r % 3);
    } else {
      this.facing = best;
      this.directionMask = (byte) (1 << best);
    }
  }

  /**
   * Applies one tick of knockback and returns true when it should end. A blocked target cell ends
   * it without moving. Otherwise the speed decays by 1280 per tick to a final 256, e.g. 3840,
   * 2560, 1280 and then 256 for 31 pixels in all.
   */
  public boolean stepMove() {
    boolean done = false;
    int nx = this.worldX + this.dx;
    int ny = this.worldY + this.dy;
    if (nx < 0) {
      nx = 0;
    } else if (nx > TileMap2.layerInfo[4] << 8) {
      nx = TileMap2.layerInfo[4] << 8;
    }
    if (ny < 0) {
      ny = 0;
    } else if (ny > TileMap2.layerInfo[5] << 8) {
      ny = TileMap2.layerInfo[5] << 8;
    }
    if (TileMap2.getCollision(0, nx, ny) != 0) {
      done = true;
    } else {
      this.worldX = nx;
      this.worldY = ny;
      // Only dx decays while it is non-zero; dy decays only when dx is 0, which fits the
      // single-axis knockback set in applyDamage.
      if (this.dx != 0) {
        if (Math.abs(this.dx) <= 256) {
          done = true;
        } else if (Math.abs(this.dx) - 1280 < 256) {
          this.dx = (this.dx > 0) ? 256 : -256;
        } else {
          this.dx -= (this.dx > 0) ? 1280 : -1280;
        }
      } else {
        if (this.dy != 0) {
          if (Math.abs(this.dy) <= 256) {
            done = true;
          } else if (Math.abs(this.dy) - 1280 < 256) {
            this.dy = (this.dy > 0) ? 256 : -256;
          } else {
            this.dy -= (this.dy > 0) ? 1280 : -1280;
          }
        }
      }
    }
    return done;
  }

  // Bresenham-style stepping toward the target; true once reached or at the map edge
  public boolean moveToward(int targetX, int targetY, int speed) {
    int x1 = this.worldX;
    int y1 = this.worldY;
    int x2 = targetX;
    int y2 = targetY;
    int diff = x2 - x1;
    int sx = diff < 0 ? -1 : 1;
    diff = y2 - y1;
    int sy = diff < 0 ? -1 : 1;
    int ax = Math.abs(x2 - x1);
    int ay = Math.abs(y2 - y1);
    int tx2 = 0;
    int ty2 = 0;
    boolean finished = false;
    if (ax == 0 && ay == 0) {
      finished = true;
    } else {
      // Below 8 fixed-point units of offset on one axis, the move runs along the other axis at
      // half speed, capped at the remaining distance.
      if (ax < 8) {
        int step;
        if (ay < (speed >> 1)) {
          step = ay;
        } else {
          step = (speed >> 1);
        }
        if (ay != 0) {
          y1 += step * sy;
        }
      } else {
        if (ay < 8) {
          int step;
          if (ax < (speed >> 1)) {
            step = ax;
          } else {
            step = (speed >> 1);
          }
          if (ax != 0) {
            x1 += step * sx;
          }

        } else {
          tx2 = x1;
          ty2 = y1;
          // Each increment moves one pixel; speed >> 8 is the pixel budget, and a diagonal
          // increment uses two of it.
          int pr_dx = (x1 > targetX) ? -256 : 256;
          int pr_dy = (y1 > targetY) ? -256 : 256;
          int step = speed >> 8;

          if (ax >= ay) {
            int incr, incr2, d;
            incr = ay << 1;
            incr2 = incr - (ax << 1);
            d = incr - ax;
            while (true) {
              if (ax < 0) {
                break;
              }
              if (step <= 0) {
                break;
              }
              // x1 and y1 lag one increment behind tx2 and ty2, so the saved position is the one
              // before the last increment. For example, speed 1024 on a horizontal line saves a
              // 3-pixel move.
              x1 = tx2;
              y1 = ty2;
              tx2 += pr_dx;
              step--;
              if (d > 0) {
                ty2 += pr_dy;
                step--;
                d += incr2;
              } else {
                d += incr;
              }

              --ax;
            }
            // Once the main axis reaches or passes the target, the other axis snaps to the target
            // and the move reports finished.
            if (pr_dx > 0) {
              if (x1 >= targetX) {
                finished = true;
                y1 = targetY;
              }
            } else if (x1 <= targetX) {
              finished = true;
              y1 = targetY;
            }
          } else {
            int incr, incr2, d;
            incr = ax << 1;
            incr2 = incr - (ay << 1);
            d = incr - ay;

            while (true) {
              if (ay < 0) {
                break;
              }
              if (step <= 0) {
                break;
              }
              x1 = tx2;
              y1 = ty2;
              ty2 += pr_dy;
              step--;
              if (d > 0) {
                tx2 += pr_dx;
                step--;
                d += incr2;
              } else {
                d += incr;
              }

              --ay;
            }
            if (pr_dy > 0) {
              if (y1 >= targetY) {
                finished = true;
                x1 = targetX;
              }
            } else if (y1 <= targetY) {
              finished = true;
              x1 = targetX;
            }
          }
        }
      }
    }
    // Reaching or passing any map edge also counts as finished, so projectiles leaving the map are
    // removed by their state handler.
    if (x1 <= 0) {
      finished = true;
    } else if (x1 >= TileMap2.layerInfo[4] << 8) {
      finished = true;
    }
    if (y1 <= 0) {
      finished = true;
    } else if (y1 >= TileMap2.layerInfo[5] << 8) {
      finished = true;
    }
    this.worldX = x1;
    this.worldY = y1;
    this.depth = TileMap2.toViewY(0, this.worldY >> 8);

    return finished;
  }


  public void render(Graphics g) {
    int x = 0;
    int y = 0;
    // Types with flag 0x20000 and kind 10 and 11 actors draw sheet 6's shadow first, 12 pixels
    // left of and 7 above the view position.
    boolean shadow = (this.typeFlags & 131072) != 0 || this.kind == 10 || this.kind == 11;
    if ((this.status & 0x10) == 0) {
      return;
    }
    if (shadow) {
      x = ((TileMap2.originX + (this.posX >> 8)) - 12);
      y = ((TileMap2.originY + (this.posY >> 8)) - 7);
      if (this.kind == 1) {
        if (this.typeIndex == 24 || this.typeIndex == 25) {
          y += this.moveY;
        }
      }
      g.drawImage(GameCore.sheets[6].images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (this.kind == 1) {
      this.sheet = GameCore.typeSheets[this.typeIndex];
    } else if (this.kind == 3) {
      // Object type 14 switches to its alternate sheet while game flag 0x8000 is set.
      if (this.typeIndex == 14) {
        if ((GameCore.gameFlags & 0x8000) != 0) {
          this.sheet = GameCore.typeSheets[this.typeIndex + 28];
        } else {
          this.sheet = GameCore.sheets[8 + this.sheetSlot];
        }
      }

    }
    super.render(g);
    if (shadow) {
      // Widens the draw rectangle left by super.render to cover the 24 by 14 shadow box too.
      if (x + 24 > this.drawX + this.drawW) {
        this.drawW =(x + 24 - drawX);
      }
      if (y + 14 > this.drawY + this.drawH) {
        this.drawH = (y +  14 - drawY);
      }
      if (x < this.drawX ) {
        this.drawX = x;
      }
      if (y < this.drawY ) {
        this.drawY = y;
      }
    }
  }

  public int getDefense() {
    // Each monster has a 3-entry stats record: defense, attack and typeFlags, read by setup and
    // contactDamage.
    return GameCore.monsterStats[0 + this.typeIndex * 3];
  }

  public int getElementMask() {
    return GameCore.monsterData[5 + this.typeIndex * 16] & 0xff;
  }

  /**
   * Damage this actor deals on contact against the given defense. Monsters compute it from record
   * byte 6 and their stats attack value, passing true for types with boss flag 2. Projectiles
   * instead end themselves, as below.
   */
  public int contactDamage(int defense) {
    int injure = 0;
    if (kind == 10 || kind == 11) {
      deactivate();
      timer = 0;
      GameCore.popupRow = 0;
      // Projectiles return their damage byte from projectileStats bits 8..15 and are removed on
      // contact.
      return projectileStats >> 8 & 255;
    }

    injure = GameCore.computeDamage(GameCore.monsterData[6 + this.typeIndex * 16] & 0xff, GameCore.monsterStats[1 + this.typeIndex * 3], defense, -1, (this.typeFlags & 2) != 0);

    return injure;
  }

}
