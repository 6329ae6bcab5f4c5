/*
 * Runs a tick clock that raises the difficulty level held in direction every hundred ticks, and
 * rolls weighted tables to pick enemy types that go into pooled slots. Each slot pool is a group
 * of Enemy objects in cells with matching flags in flags, and the extra last flag entry counts
 * used slots; resetSlotPool must build a group before findFreeSlot, initSlot or markSlotUsed index
 * it. Drops flow updateSlot → spawnByChance → spawnEnemyOfType → findFreeSlot/initSlot →
 * markSlotUsed. Contact and collision checks take hp from player, while key, idle, map-load, reset
 * and respawn helpers change shared level state.
 */
package unnamed;

import game.GameCanvas;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

// Part 12 of 13 of the GameEngine class; its other members are declared in the other parts.
public final class GameEngine {

    public byte mode = 0;
    public int selectedIndex = -1;
    public int prevIndex = -1;
    public int hoverIndex = -1;
    public int lastIndex = -1;
    public boolean paused = false;
    public short score = 0;
    public boolean comboActive = false;
    public int countdownTimer;
    public int animTimer;
    public int auxCounter;
    private GameCanvas canvas;
    private boolean active = false;
    public short[][] anchorPoints = { { 0 }, { 0 }, { 227, 346 }, { 500, 342 }, { 71, 289 }, { 75, 333 },
            { 232, 347 }, { 164, 323 }, { 77, 297, 442, 336 }, { 320, 287, 441, 342 } };
    private boolean started = false;
    private boolean active2 = true;
    public boolean finished = false;
    private boolean soundOn = false;
    private boolean musicOn = false;
    private boolean bossSpawned = false;
    /**
     * advanceTick reads counters[9] as the highest level that direction may reach.
     */
    public int[] counters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private boolean hasItem = false;
    private short[] damageRange = { 1, 5, 1, 5, 5, 10, 10, 20, 20, 30, 30, 50, 50, 80, 80, 120, 120, 150, 120, 150,
            120, 150 };
    public byte difficulty2 = 0;
    public int ammo2 = 0;
    private int boundLeft = 0;
    private int boundRight = 0;
    private int boundTop = 0;
    private int boundBottom = 0;
    public int cameraX;
    public int cameraY;
    public byte direction;
    private RecordStore recordStore;
    public Hero player;
    public Hero[] enemies;
    /**
     * Slot capacity per group; flags[group] holds one more entry than this, used as the used-slot
     * count.
     */
    private byte[] counts;
    /**
     * Slot pools indexed by group; spawned enemies go into group 3, and updateSlot walks group 0.
     */
    private Enemy[][] cells;
    private byte[][] flags;
    /**
     * Enemy objects tested against the player each time checkPlayerCollisions runs.
     */
    private Vector attackingUnits;
    private boolean loaded;
    private byte cellsPerRow;
    public boolean animating2;
    public int animFrame3;
    public byte chapter;
    private boolean blocked;
    private boolean battleOver;
    public int energy2;
    public int checkpointBase;
    /**
     * Holds the value def had before advanceTick last moved it.
     */
    public short atk;
    /**
     * Tick count advanced by advanceTick; resetLevelState sets it back to 0.
     */
    public short def;
    private short bestScore2;
    private short bonusCounter;
    public short crit;
    /**
     * Negative means unclaimed; tryClaimTrigger stores a value only while it is negative.
     */
    public byte gender;
    public byte actionCooldown;
    public byte blinkTimer;
    private boolean battleEnded;
    private boolean isHardMode;
    private boolean hardMode;
    private boolean armed;
    private int[] actorRanges;
    public int currentWeapon;
    private int[] actorPower;
    public byte battleStage;
    public byte stepIndex;
    public byte actionCode;
    private int currentRound;
    public int[] ammo;
    private int[] ammoTypes;
    private byte dialogFont;
    public short[][] triggers;
    private short[][][] doorCells;
    private long startTime;
    private int elapsedCounter;
    private int bonusSpawns;
    private int lastSaveTime;
    public byte bestStep;
    public byte idleTicks;
    private int comboCount;
    private int comboTimer;

    /**
     * Each multiple of 100 raises direction to floor(def / 100), capped by counters[9] and at 5,
     * but never below 1 from 200 on; direction is never lowered. For example, with counters[9] =
     * 3, reaching 500 gives setTimer(4) and direction 3. setTimer gets def / 100 − 1 only for 100
     * through 500.
     */
    private void advanceTick() {
        atk = def;
        // A step of 2 lands on the multiples of 100 only while def is even; resetLevelState starts
        // it at 0.
        if (battleStage != 9) {
            def++;
        } else {
            def += 2;
        }
        // def is a short, so past 32767 it wraps negative; from then on only the energy2 reset
        // below runs on multiples of 100.
        if (def % 100 == 0) {
            if (def == 100) {
                setTimer(0);
                // At 100 the level rises to 1 only when counters[9] is at least 1, while every
                // later branch forces at least 1.
                if (counters[9] >= 1 && direction < 1) {
                    direction = 1;
                }
            } else if (def == 200) {
                setTimer(1);
                if (direction < 1) {
                    direction = 1;
                }
                if (counters[9] >= 2 && direction < 2) {
                    direction = 2;
                }
            } else if (def == 300) {
                setTimer(2);
                if (direction < 1) {
                    direction = 1;
                }
                if (counters[9] >= 2 && direction < 2) {
                    direction = 2;
                }
                if (counters[9] >= 3 && direction < 3) {
                    direction = 3;
                }
            } else if (def == 400) {
                setTimer(3);
                if (direction < 1) {
                    direction = 1;
                }
                if (counters[9] >= 2 && direction < 2) {
                    direction = 2;
                }
                if (counters[9] >= 3 && direction < 3) {
                    direction = 3;
                }
                if (counters[9] >= 4 && direction < 4) {
                    direction = 4;
                }
            } else if (def == 500) {
                setTimer(4);
                if (direction < 1) {
                    direction = 1;
                }
                if (counters[9] >= 2 && direction < 2) {
                    direction = 2;
                }
                if (counters[9] >= 3 && direction < 3) {
                    direction = 3;
                }
                if (counters[9] >= 4 && direction < 4) {
                    direction = 4;
                }
                if (counters[9] >= 5 && direction < 5) {
                    direction = 5;
                }
            } else if (def > 500) {
                if (direction < 1) {
                    direction = 1;
                }
                if (counters[9] >= 2 && direction < 2) {
                    direction = 2;
                }
                if (counters[9] >= 3 && direction < 3) {
                    direction = 3;
                }
                if (counters[9] >= 4 && direction < 4) {
                    direction = 4;
                }
                if (counters[9] >= 5 && direction < 5) {
                    direction = 5;
                }
            }
            // energy2 goes back to checkpointBase at every multiple of 100, including 600, 700 and
            // so on.
            energy2 = checkpointBase;
        }
    }

    // Picks a type for the category by a random roll and spawns it.
    private void spawnByChance(int category, int x, int y, int dir, int power) {
        // While animating2 is set no roll is made and nothing spawns.
        if (animating2) {
            return;
        }
        int type = -1;
        int range = 100;
        int base = 0;
        // roll falls in 0..99 for a non-negative random value, and every band below is tested
        // against that range.
        int roll = base + nextRandomValue() % range;
        // Each category is a band table; a roll in no band leaves type at -1 and nothing spawns.
        // Category 0, for example, spawns only on rolls 0..19, a 20% chance.
        switch (category) {
            case 0:
                if (roll < 20) {
                    // In every table the lowest band gives type 4 up to round 4 and type 5 after
                    // that.
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                }
                break;
            case 1:
                if (roll < 40) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                }
                break;
            // These bands cover 0..99 completely, so category 2 always spawns something.
            case 2:
                if (roll < 30) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 30 && roll < 45) {
                    type = 8;
                } else if (roll >= 45 && roll < 60) {
                    type = 9;
                } else if (roll >= 60 && roll < 75) {
                    type = 10;
                } else if (roll >= 75 && roll < 80) {
                    type = 11;
                } else if (roll >= 80 && roll < 95) {
                    type = 12;
                } else if (roll >= 95 && roll <= 100) {
                    type = 13;
                }
                break;
            // Rolls 95..99 match no band here and spawn nothing; a roll of 50 lands in 39..53 and
            // gives type 9.
            case 3:
                if (roll < 20) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 20 && roll < 24) {
                    type = 6;
                } else if (roll >= 24 && roll < 39) {
                    type = 8;
                } else if (roll >= 39 && roll < 54) {
                    type = 9;
                } else if (roll >= 54 && roll < 69) {
                    type = 10;
                } else if (roll >= 69 && roll < 74) {
                    type = 11;
                } else if (roll >= 74 && roll < 89) {
                    type = 12;
                } else if (roll >= 89 && roll <= 94) {
                    type = 13;
                }
                break;
            // Rolls 92..99 spawn nothing in this table.
            case 4:
                if (roll < 10) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 10 && roll < 50) {
                    type = 6;
                } else if (roll >= 50 && roll < 52) {
                    type = 7;
                } else if (roll >= 52 && roll < 82) {
                    type = 8;
                } else if (roll >= 82 && roll < 87) {
                    type = 11;
                } else if (roll >= 87 && roll < 92) {
                    type = 13;
                }
                break;
            case 5:
                if (roll < 10) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 10 && roll < 50) {
                    type = 6;
                } else if (roll >= 50 && roll < 52) {
                    type = 7;
                } else if (roll >= 52 && roll < 57) {
                    type = 11;
                } else if (roll >= 57 && roll < 87) {
                    type = 12;
                } else if (roll >= 87 && roll < 92) {
                    type = 13;
                }
                break;
            case 6:
                if (roll < 10) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 10 && roll < 50) {
                    type = 6;
                } else if (roll >= 50 && roll < 52) {
                    type = 7;
                } else if (roll >= 52 && roll < 82) {
                    type = 9;
                } else if (roll >= 82 && roll < 87) {
                    type = 11;
                } else if (roll >= 87 && roll < 92) {
                    type = 13;
                }
                break;
            case 7:
                if (roll < 10) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 10 && roll < 50) {
                    type = 6;
                } else if (roll >= 50 && roll < 52) {
                    type = 7;
                } else if (roll >= 52 && roll < 82) {
                    type = 10;
                } else if (roll >= 82 && roll < 87) {
                    type = 11;
                } else if (roll >= 87 && roll < 92) {
                    type = 13;
                }
                break;
            // Only rolls below 65 spawn, so 35% of rolls give nothing.
            case 8:
                if (roll < 50) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 50 && roll < 60) {
                    type = 6;
                } else if (roll >= 60 && roll < 65) {
                    type = 13;
                }
                break;
            case 9:
                if (roll < 20) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 20 && roll < 80) {
                    type = 6;
                } else if (roll >= 80 && roll < 85) {
                    type = 13;
                }
                break;
            case 10:
                if (roll < 20) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 20 && roll < 76) {
                    type = 6;
                } else if (roll >= 76 && roll < 81) {
                    type = 8;
                } else if (roll >= 81 && roll < 86) {
                    type = 9;
                } else if (roll >= 86 && roll < 91) {
                    type = 10;
                } else if (roll >= 91 && roll < 96) {
                    type = 12;
                } else if (roll >= 96 && roll < 98) {
                    type = 13;
                }
                break;
            case 11:
                if (roll < 20) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 20 && roll < 40) {
                    type = 6;
                } else if (roll >= 40 && roll < 70) {
                    type = 8;
                } else if (roll >= 70 && roll < 98) {
                    type = 10;
                } else if (roll >= 98 && roll < 100) {
                    type = 13;
                }
                break;
            case 12:
                if (roll < 20) {
                    if (currentRound <= 4) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                } else if (roll >= 20 && roll < 40) {
                    type = 6;
                } else if (roll >= 40 && roll < 41) {
                    type = 7;
                } else if (roll >= 41 && roll < 71) {
                    type = 9;
                } else if (roll >= 71 && roll < 98) {
                    type = 12;
                } else if (roll >= 98 && roll < 100) {
                    type = 13;
                }
                break;
            // There is no round split here: rolls below 40 give 6, and 40 and 41 give 7 because
            // the first band catches 41 before the 41..70 band sees it.
            case 13:
                if (roll >= 40) {
                    if (roll >= 40 && roll < 42) {
                        type = 7;
                    } else if (roll >= 41 && roll < 71) {
                        type = 9;
                    } else if (roll >= 71 && roll < 98) {
                        type = 12;
                    } else if (roll >= 98 && roll < 100) {
                        type = 13;
                    }
                } else {
                    type = 6;
                }
                break;
            // Categories 70 and 71 ignore the roll and always spawn a fixed type.
            case 70:
                type = 5;
                break;
            case 71:
                type = 6;
                break;
            default:
                break;
        }
        if (type != -1) {
            spawnEnemyOfType(type, x, y, dir, power);
        }
    }

    /**
     * Takes a group 3 slot, starts it with kind 18, the sprite that GameData.spriteIds lists for
     * the type, and speed -1, then tags it with the type and the caller's group value. When every
     * slot is taken, findFreeSlot returns 0, so slot 0 is overwritten and the used count stays
     * unchanged.
     */
    private void spawnEnemyOfType(int type, int x, int y, int dir, int group) {
        byte slot = findFreeSlot(3);
        initSlot(3, slot, 18, GameData.spriteIds[type], x, y, -1, dir);
        cells[3][slot].type = type;
        cells[3][slot].group = group;
    }

    /**
     * Rebuilds the pool with counts[group] new Enemy objects marked used, plus a zeroed flag array
     * whose extra last entry starts the used count at 0. findFreeSlot reads only the flags, not
     * Enemy.used.
     */
    private void resetSlotPool(int group) {
        cells[group] = null;
        cells[group] = new Enemy[counts[group]];
        for (int slot = 0; slot < counts[group]; slot++) {
            cells[group][slot] = null;
            cells[group][slot] = new Enemy();
            cells[group][slot].used = true;
        }
        flags[group] = new byte[counts[group] + 1];
    }

    /**
     * Returns the first slot whose flag is 0, or 0 when none is free, so a full pool can't be told
     * apart from a free slot 0.
     */
    private byte findFreeSlot(int group) {
        for (int slot = 0; slot < counts[group]; slot++) {
            if (flags[group][slot] == 0) {
                return (byte) slot;
            }
        }
        return 0;
    }

    /**
     * Nothing happens when the enemy's group equals side or when side is not negative. Otherwise,
     * if the hero can attack and the range roll passes, player (not the hero argument) loses hp
     * equal to enemy.type and gets a hit timer of 20.
     */
    private void checkContact(Enemy enemy, Hero hero, int side) {
        if (enemy.group == side) {
            return;
        }
        if (side < 0 && hero.canAttack && randomInRange(hero.getRange(), enemy.getRange())) {
            player.hp -= enemy.type;
            player.hitTimer = 20;
            updateActor(player, -1);
        }
    }

    /**
     * data needs at least six entries, in initSlot's order: kind, sprite, x, y, speed, dir.
     */
    private void setSlotFromArray(int group, int slot, int[] data) {
        cells[group][slot].init(data[0], data[1], data[2], data[3], data[4], data[5]);
        markSlotUsed(group, slot);
    }

    private void initSlot(int group, int slot, int kind, int sprite, int x, int y, int speed, int dir) {
        cells[group][slot].init(kind, sprite, x, y, speed, dir);
        markSlotUsed(group, slot);
    }

    // The extra last entry of a group's flags counts its used slots.
    private void markSlotUsed(int group, int slot) {
        // The zero check keeps a re-initialized slot from being counted twice. With counts[3] = 4
        // and slots 0 and 2 marked, flags[3][4] is 2. Nothing here clears a flag, so the count
        // only grows until resetSlotPool.
        if (flags[group][slot] == 0) {
            flags[group][slot] = 1;
            flags[group][counts[group]]++;
        }
    }

    /**
     * size is read once, so only the units present at the start are checked. A hit needs
     * player.state other than 13, the player's point inside the unit's box, and a passing range
     * roll.
     */
    private void checkPlayerCollisions() {
        int size = attackingUnits.size();
        Object unused = null;
        for (int i = 0; i < size; i++) {
            Enemy enemy = (Enemy) attackingUnits.elementAt(i);
            if (player.state != 13
                    && containsPoint(player.x, player.y, enemy.left, enemy.top,
                            enemy.right, enemy.bottom)
                    && randomInRange(enemy.getRange(), player.getRange())) {
                // Puts the player one pixel outside the box edge picked by player.dir: 0 right, 1
                // below, 2 left, 3 above. Any other dir leaves the position as it is but still
                // applies the hit.
                switch (player.dir) {
                    case 0:
                        player.x = enemy.right + 1;
                        break;
                    case 1:
                        player.y = enemy.bottom + 1;
                        break;
                    case 2:
                        player.x = enemy.left - 1;
                        break;
                    case 3:
                        player.y = enemy.top - 1;
                        break;
                }
                // Faces right when the player now stands right of the unit's x; each hit costs
                // exactly 1 hp with a 13-tick hit timer.
                player.facingRight = player.x > enemy.x ? (byte) 1 : (byte) 0;
                player.hitTimer = 13;
                player.hp--;
                updateActor(player, -1);
            }
        }
    }

    /**
     * Works only when the player can act, the group 0 slot's stage is non-negative and the reach
     * roll passes; otherwise it returns stage without touching the slot. Stage 5 returns -1 before
     * the ammo tally and re-init.
     */
    private int updateSlot(int slot) {
        Enemy enemy = cells[0][slot];
        if (player.canAct && enemy.stage >= 0 && randomInRange(player.getReach(), enemy.getRange())) {
            if (enemy.stage <= 1) {
                // Six x,y offset pairs; the loop runs kind + 1 times, so kind above 5 reads past
                // the table.
                int[] offsets = { 0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 40, 20 };
                int ex = enemy.x;
                int ey = enemy.y;
                for (int k = 0; k < enemy.kind + 1; k++) {
                    // The shift binds looser than the minus, so this is half the width, not an
                    // absolute midpoint. The test reads ex from the previous pass. Example: bounds
                    // 0..400, x 300, kind 2 gives drops at x 300, 280 and 260 in category 10.
                    if (ex > boundRight - boundLeft >> 1) {
                        ex = enemy.x - offsets[k << 1];
                    } else {
                        ex = enemy.x + offsets[k << 1];
                    }
                    if (ey > boundTop + (boundBottom - boundTop >> 1)) {
                        ey = enemy.y - offsets[(k << 1) + 1];
                    } else {
                        ey = enemy.y + offsets[(k << 1) + 1];
                    }
                    spawnByChance(enemy.kind + 8, ex, ey, enemy.dir, actorPower[1]);
                }
            }
            // Stage 3 spawns type kind − 30 at the slot with power 0, and only when kind is above
            // 1.
            if (enemy.stage == 3) {
                int ex = enemy.x;
                int ey = enemy.y;
                int dir = enemy.dir;
                int type = enemy.kind - 30;
                int power = 0;
                GameEngine ge = this;
                if (enemy.kind > 1) {
                    ge.spawnEnemyOfType(type, ex, ey, dir, power);
                }
            }
            if (enemy.stage == 5) {
                return -1;
            }
            if (actionCode == 1) {
                int type = enemy.typeCode;
                GameEngine self = this;
                // The tally runs only when dialogFont is negative or equals ammo2, and ammo[6] is
                // non-negative; typeCode 1 counts as 0.
                if ((dialogFont < 0 || self.dialogFont == self.ammo2) && self.ammo[6] >= 0) {
                    if (type == 1) {
                        type = 0;
                    }
                    // When the target and the typeCode are both 4 or 22, a match adds one and the
                    // other code takes one away. For example, target 4 with typeCode 22 lowers
                    // ammo[6].
                    if ((self.ammoTypes[6] == 4 || self.ammoTypes[6] == 22)
                            && (type == 4 || type == 22)) {
                        if (type == self.ammoTypes[6]) {
                            self.ammo[6]++;
                        } else {
                            self.ammo[6]--;
                        }
                    } else if (type == self.ammoTypes[6]) {
                        self.ammo[6]++;
                    }
                }
            }
            // Re-initializes the slot with frame cellFrames[stage × 4] and speed 1, or -1 for
            // stage 4.
            initSlot(0, slot, 18, GameData.cellFrames[enemy.stage << 2], enemy.x, enemy.y,
                    enemy.stage != 4 && enemy.stage != 5 ? 1 : -1, enemy.dir);
        }
        return enemy.stage;
    }

    /**
     * Adds amount to player.hp and clamps at maxHp, setting hpDisplay only when it clamps. A
     * negative amount is not clamped from below.
     */
    private void addScore(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.hpDisplay = player.maxHp;
        }
    }

    /**
     * The first call after gender becomes negative wins and stores the value cast to byte; later
     * calls return false.
     */
    private boolean tryClaimTrigger(int value) {
        if (gender >= 0) {
            return false;
        }
        gender = (byte) value;
        return true;
    }

    private void setActionCooldown(int value) {
        actionCooldown = (byte) value;
    }

    /**
     * Counts down to -1 and stops there; for example, a start of 2 goes 1, 0, -1 and then stays.
     */
    private void decrementCooldown() {
        if (actionCooldown >= 0) {
            actionCooldown--;
        }
    }

    /**
     * The argument is ignored, and the timer is always set to 15.
     */
    private void resetBlink(byte b) {
        blinkTimer = 15;
    }

    /**
     * Runs only while animFrame3 is positive. It spawns 20 pixels left of boundRight at baseY plus
     * a roll in 0..spreadY−1, so spreadY must not be 0. The frame comes from a second, separate
     * pick of 3, 7 or 9, so actorRanges needs at least 10 entries and the frame size can differ
     * from the setup size.
     */
    private void spawnParticles(Hero particle, int baseY, int spreadY) {
        if (animFrame3 > 0) {
            int[] sizes = { 3, 7, 9 };
            int size = sizes[0 + nextRandomValue() % 3];
            int spawnX = boundRight - 20;
            int offsetY = 0 + nextRandomValue() % spreadY;
            particle.setup(size, 1, 0, spawnX, baseY + offsetY, 1, 1);
            particle.setFrame(actorRanges[sizes[0 + nextRandomValue() % 3]]);
        }
    }

    /**
     * The outer array is sized mapRows.length / cellsPerRow but is filled per doorLayout row, so
     * doorLayout must not have more rows than that and cellsPerRow must not be 0.
     */
    private void buildDoorCells() {
        doorCells = new short[GameData.mapRows.length / cellsPerRow][][];
        int unused = 0;
        for (int row = 0; row < GameData.doorLayout.length; row++) {
            // The first pass counts entries with column 3 equal to 2, so each row array is sized
            // exactly. The second pass copies columns 0, 1, 2 and 4 into four-short records.
            int count = 0;
            for (int col = 0; col < GameData.doorLayout[row].length; col++) {
                if (GameData.doorLayout[row][col][3] == 2) {
                    count++;
                }
            }
            doorCells[row] = new short[count][4];
            int idx = 0;
            for (int col2 = 0; col2 < GameData.doorLayout[row].length; col2++) {
                if (GameData.doorLayout[row][col2][3] == 2) {
                    doorCells[row][idx][0] = GameData.doorLayout[row][col2][0];
                    doorCells[row][idx][1] = GameData.doorLayout[row][col2][1];
                    doorCells[row][idx][2] = GameData.doorLayout[row][col2][2];
                    doorCells[row][idx++][3] = GameData.doorLayout[row][col2][4];
                }
            }
        }
    }

    /**
     * Map 10 keeps the previous mapData. Map 3, for example, loads "/data/other/map_s3.data".
     */
    private void loadMapData(int mapId) {
        if (mapId == 10) {
            return;
        }
        GameData.mapData = loadIntArray(new StringBuffer().append("/data/other/map_s").append(mapId).append(".data").toString());
        // The last trigger with type 4 and third field 0 sets dialogFont; without one, dialogFont
        // keeps its old value, which updateSlot's ammo tally compares with ammo2.
        if (difficulty2 != 0 && triggers != null) {
            for (int i2 = 0; i2 < triggers.length; i2++) {
                if (triggers[i2][0] == 4 && triggers[i2][2] == 0) {
                    dialogFont = (byte) triggers[i2][1];
                }
            }
        }
    }

    /**
     * Zeroing def and atk restarts advanceTick's hundred-tick steps from the start; direction and
     * energy2 are left as they are.
     */
    private void resetLevelState() {
        elapsedCounter = 0;
        startTime = System.currentTimeMillis();
        def = 0;
        comboActive = false;
        atk = 0;
        bestScore2 = 0;
        bonusCounter = 0;
        crit = 0;
        comboTimer = 0;
        bonusSpawns = 0;
        lastSaveTime = 0;
        bestStep = 0;
    }

    private void handleKeyAction(int key) {
        switch (key) {
            case 4:
                // Pause toggles only when stepIndex is 9; otherwise the key is ignored.
                if (stepIndex != 9) {
                    return;
                }
                if (!paused) {
                    paused = true;
                } else {
                    paused = false;
                }
                break;
            // Keys 5, 14 and 6 all call setState(22, 2) and clear paused and score, and also clear
            // blocked when chapter is 1; key 6 clears paused and score before the call. Other keys
            // do nothing.
            case 5:
            case 14:
                setState(22, 2);
                paused = false;
                score = 0;
                if (blocked && chapter == 1) {
                    blocked = false;
                    return;
                }
                break;
            case 6:
                paused = false;
                score = 0;
                setState(22, 2);
                if (blocked && chapter == 1) {
                    blocked = false;
                    return;
                }
                break;
        }
    }

    /**
     * idleTicks counts up to 21 and is not reset here, so every call after that calls setState(22,
     * 2) again.
     */
    private void tickIdle() {
        if (idleTicks <= 20) {
            idleTicks++;
        } else {
            setState(22, 2);
        }
    }

    /**
     * recalcStats runs before setup, and the frame comes from currentWeapon afterwards.
     */
    private void spawnAt(int kind, int x, int y, int dir) {
        recalcStats();
        player.setup(kind, player.facingRight, 0, x, y, 0, -1);
        player.setFrame(currentWeapon);
    }

    private void respawnUnits() {
        // Picks the frame entry cyclically, for example comboTimer 7 with 3 frames gives entry 1;
        // resetLevelState zeroes comboTimer, so the first respawn after it uses entry 0.
        comboCount = comboTimer % GameData.spriteFrames.length;
        enemies[0] = null;
        enemies[0] = new Hero();
        enemies[0].setup(GameData.spriteFrames[comboCount], 1, 0, 200, 180,
                GameData.spriteSizes[comboCount], 0);
        enemies[0].setFrame(actorRanges[enemies[0].frame]);
        enemies[0].typeId = 5;
        enemies[0].lifetime = 100;
        enemies[0].state = 0;
        enemies[0].hitTimer = 0;
        updateActor(enemies[0], 0);
        player.x = 29;
        player.y = 178;
        player.facingRight = 0;
        player.state = 0;
        player.hitTimer = 0;
        updateActor(player, -1);
        // updateFrame and rebuildQueue run only after both actors have been placed and updated.
        updateFrame();
        rebuildQueue();
    }

}
