/*
 * Holds the game's whole mutable state in one object: fixed lookup tables for costs, positions,
 * timings, damage and hit points, alongside counters, flags, cursors and references to sprites,
 * cells, vectors, a record store and an audio player. Most fields are public, so other classes
 * read and write them directly, with no accessors or synchronization in between. Fields without an
 * initializer start at Java's defaults of zero, false or null, so every array, vector and object
 * field must be assigned before anything dereferences it.
 */
package unnamed;

import game.GameCanvas;
import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can add fields or change behavior; every caller works with
 * exactly this field set.
 */
public final class GameEngine {
    public byte mode = 0;
    private GameCanvas canvas;
    /**
     * These four index fields start at -1 rather than the default 0, so a fresh engine never holds
     * a value that matches array index 0.
     */
    public int selectedIndex = -1;
    public int prevIndex = -1;
    public int hoverIndex = -1;
    public int lastIndex = -1;
    public int hitCount = 0;
    /**
     * Static, so a single Random is shared by every engine instance; it stays null until something
     * assigns it, and any use before then throws a NullPointerException.
     */
    private static Random random = null;
    public boolean paused = false;
    /**
     * A short, so the score tops out at 32767 and wraps to a negative number if it is raised past
     * that.
     */
    public short score = 0;
    public boolean comboActive = false;
    public int areaWidth;
    public int elapsedTicks;
    public int centerX;
    public int cameraY;
    public int bonus = 0;
    private boolean paused2 = false;
    /**
     * Ten entries that never decrease, running from 6 up to 14, so later indexes never cost less
     * than earlier ones.
     */
    private int[] levelCosts = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
    private byte[] flagBytes = {0, 0, 0, 0};
    /**
     * Rows vary in length: rows 8 and 9 hold two bytes and every other row holds one. Rows 0 and 1
     * hold only zero.
     */
    public byte[][] encounterTable = {{0}, {0}, {7}, {9}, {8}, {12}, {8}, {14}, {0, 13}, {0, 14}};
    /**
     * Parallel to encounterTable. In rows 2 through 9 there are two shorts for each byte of the
     * matching encounterTable row. For example, row 8 has two bytes, 0 and 13, and four shorts,
     * 77, 297, 442 and 336. Rows 0 and 1 hold a single zero, so code reading two values from them
     * would go past the end of the row.
     */
    public short[][] positionTable = {{0}, {0}, {227, 346}, {500, 342}, {71, 289}, {75, 333}, {232, 347}, {164, 323}, {77, 297, 442, 336}, {320, 287, 441, 342}};
    /**
     * Nine strictly increasing values from 1 to 32, so a search can stop at the first entry above
     * a given number.
     */
    public short[] thresholds = {1, 6, 10, 15, 18, 20, 24, 28, 32};
    private int eventId = 0;
    private boolean active = false;
    /**
     * Unlike the other flags here, this one starts true.
     */
    private boolean active2 = true;
    public boolean dirty = false;
    public boolean canAttack = false;
    public boolean leftPressed = false;
    public boolean finished = false;
    private int cooldown2 = 0;
    public short frameIndex2 = 0;
    private boolean soundOn = false;
    private boolean musicOn = false;
    private boolean bossSpawned = false;
    private boolean altUsed = false;
    private boolean cutsceneShown = false;
    private boolean exitRequested = false;
    private boolean[] unlocked = {false, false, false};
    /**
     * Ten zeros, the same length as animFrames, unitCounts and animFrames2, so one index from 0 to
     * 9 is valid in all four arrays.
     */
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte difficulty = 0;
    private boolean bossActive = false;
    private boolean bossAlive = false;
    private boolean hasItem = false;
    private boolean animating = false;
    /**
     * The first five entries are 1 and the last five are 15. animFrames2 follows the same split,
     * with 14 and 22.
     */
    public byte[] animFrames = {1, 1, 1, 1, 1, 15, 15, 15, 15, 15};
    public byte[] unitCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] animFrames2 = {14, 14, 14, 14, 14, 22, 22, 22, 22, 22};
    /**
     * Five rows that line up with routeDelays and routeDamage. Each row has the same length in all
     * three tables: one entry for rows 0 to 2 and two entries for rows 3 and 4. An index taken
     * from one table is therefore valid in the other two.
     */
    public byte[][] levelLayout = {{1}, {2}, {0}, {4, 3}, {5, 6}};
    public short[][] routeDelays = {{120}, {120}, {120}, {70, 170}, {70, 170}};
    public short[][] routeDamage = {{260}, {260}, {260}, {260, 300}, {260, 300}};
    private boolean bonusActive = false;
    private int pendingBonus = 0;
    public int comboCount2 = 0;
    public int gold = 0;
    private short[] statBonus = {10, 1, 5, 1, 2};
    /**
     * Twenty-two values that form eleven adjacent pairs. In each pair the first value never
     * exceeds the second, for example (5, 10) or (80, 120), and the last three pairs all repeat
     * (120, 150).
     */
    private short[] damageRange = {1, 5, 1, 5, 5, 10, 10, 20, 20, 30, 30, 50, 50, 80, 80, 120, 120, 150, 120, 150, 120, 150};
    public byte state = 0;
    private byte lastDir = -1;
    private byte nextDir = -1;
    public byte facing = -1;
    private boolean bonusOn = false;
    private boolean blinking = false;
    private boolean cutsceneStarted = false;
    private byte curSkill = -1;
    /**
     * Thirty rows of ten bytes, each byte being 0, 1, 2 or 5. Rows 1 through 9 are identical. Rows
     * 20 and 25 to 29 equal row 10, and rows 21 to 24 repeat rows 16 to 19. Changing one copy does
     * not change the others.
     */
    private byte[][] towerTypes = {{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2}, {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2}, {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}};
    /**
     * Ten two-byte rows whose second value is always 6. Signed bytes cap any entry at 127, so a
     * first value above that would not fit.
     */
    private byte[][] hitBoxTable = {{40, 6}, {40, 6}, {60, 6}, {100, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}, {80, 6}};
    /**
     * Eleven entries, one more than the ten-entry tables above, so index 10 is valid here but not
     * in those tables.
     */
    private int[] hpTable = {145, 86, 117, 234, 268, 342, 341, 319, 545, 519, 644};
    public int cameraX = 0;
    public int bossHp = 0;
    private int minScrollX = 0;
    private int minScrollY = 0;
    private int pathIndex = 0;
    public int[] scoreTable = null;
    public byte difficulty2 = 0;
    public int ammo2 = 0;
    private byte mode2 = 0;
    private int boundX = 0;
    private int boundY = 0;
    private int boundLeft = 0;
    private int boundRight = 0;
    private int boundTop = 0;
    private int boundBottom = 0;
    private byte defaultPose = 0;
    public byte mapCode = 0;
    /**
     * From this field onward nothing has an initializer. Numbers start at 0, booleans at false,
     * and every array, Vector, Sprite, Cell and stream reference starts as null.
     */
    private int attackCounter;
    public int posX;
    public int posY;
    private InputStream dataStream;
    public int loadedBytes;
    public int activeEnemy;
    private byte bufferIndex;
    private byte bossPhase;
    private byte[] actFrames;
    private byte[] enemyIndex;
    public byte direction;
    private byte hintLevel;
    private byte[] compressedBuf;
    /**
     * RecordStore is the MIDP persistent storage API. It stays null until a store is opened and
     * assigned here.
     */
    private RecordStore recordStore;
    private boolean recordsOpen;
    private boolean hasCheckpoint;
    public boolean dialogOpen;
    public byte soundId;
    private boolean autoPlay;
    private byte[] emoteFrames;
    public byte cursorPos;
    private byte mpRate;
    public byte costume;
    public byte pendingState;
    public byte armorType;
    private byte[] saveBuffer;
    public byte fileType;
    public int pendingMenu;
    public int cursorIndex;
    private int continueAction;
    public int[] cursorStates;
    public boolean hasPlayer;
    public Sprite player;
    public Sprite bonusSprite;
    /**
     * The sprite and cell arrays stay null until they are allocated, so their length is only known
     * once they are assigned.
     */
    public Sprite[] enemies;
    private byte[] attackFrames;
    private byte[] enemyStates;
    private byte[] deathFrames;
    public Cell[] towers;
    public Cell[] bullets;
    private byte bagPage;
    private byte bagIndex;
    private byte[] counts;
    private Cell[][] cells;
    private byte[][] flags;
    /**
     * Vector synchronizes each call and stores plain Object references, so anything taken out of
     * these vectors must be cast back to its real type.
     */
    public Vector messages;
    private Vector pending;
    public Vector meleeUnits;
    private Vector attackingUnits;
    private Vector effects;
    private boolean loaded;
    public byte fadeLevel;
    private byte energy;
    public byte dialogIndex2;
    public byte armor;
    public byte dmgBonus;
    public boolean attackHeld;
    private byte cellsPerRow;
    private byte minLevel;
    public boolean autoTrigger;
    public byte lastTaskId;
    public boolean animating2;
    public int animFrame3;
    public byte currentAnim;
    public byte animFrame2;
    public byte animLength;
    private byte fallbackState;
    private byte[] animQueue;
    public byte chapter;
    public byte dialogSpeed;
    private boolean blocked;
    private boolean battleOver;
    public byte endingId;
    private byte[] equipSlots;
    private byte attackStyle;
    private byte defense2;
    public int energy2;
    public int checkpointBase;
    private int damageBonus;
    private int cursorMode;
    private int animFrame;
    private byte shakeAmt;
    /**
     * Combat stats stored as shorts are limited to the range -32768 to 32767, and the byte-typed
     * stats nearby are limited to -128 to 127. A value raised past the limit wraps around instead
     * of stopping at the maximum.
     */
    public short atk;
    public short def;
    private short bestScore2;
    private byte dodge;
    private byte attack2;
    private short bonusCounter;
    private short agility;
    public short crit;
    public byte gender;
    public byte actionCooldown;
    public byte blinkTimer;
    private byte rankId;
    public byte cameraMode;
    private byte bossCount;
    private byte pkFlag;
    private byte aura;
    private byte lastSaveSlot;
    private byte delayTicks;
    private byte edgeFlag;
    private SmsSender menu;
    public byte attackType;
    public byte[] dataBuffer;
    private int activeSkill;
    private int fallbackCounter;
    public int fightTimer;
    private boolean battleEnded;
    public int[] hitBonus;
    public int[] dodgeBonus;
    public byte[] critBonus;
    public boolean[] itemOwned;
    public boolean isFree;
    public int bonus2;
    private int itemAction;
    public int animPos;
    public int animTarget;
    private GameMIDlet midlet;
    public byte bgm;
    public byte[] cellTypes;
    private short[] mapTiles;
    private int enemyOffset;
    public byte lastTile;
    public Cell[] decorations;
    public int attackTimer;
    private int eventCount;
    public int battleCount;
    public boolean canRide;
    public boolean attacking;
    private boolean isHardMode;
    public boolean canSwim;
    public int cameraZoom;
    private boolean hardMode;
    private boolean saveDirty;
    public int[] frameTimes;
    public byte frameIndex;
    public int frameDelay;
    public boolean looping;
    private byte[] targetTable;
    private byte[] armorCodes;
    private byte[] accessoryCodes;
    private int[] hitFrameIds;
    private int[] deathFrameIds;
    private int[] bonusLevels;
    private byte[] actorFlags;
    private byte[] bodyStates;
    public Vector chatLog;
    private int chatIndex;
    public byte listCursor;
    private byte listSize;
    private byte[] buffer2;
    private byte cursorX;
    private byte brightness;
    private byte[] flashColors;
    private byte[] fadeColors;
    private byte flipMode;
    private byte rotation;
    private int[] damageTable;
    private int[] actorRanges;
    public int attack;
    public int defense;
    public int currentWeapon;
    public int bonusPercent;
    private int[] altRangeTable;
    private int[] colOffsets;
    private int[] actorPower;
    private byte cellFlags;
    private byte cellType;
    private byte cellState;
    public int cellCount;
    public byte doorState;
    private byte lightLevel;
    private byte stepLimit;
    private byte defaultAction;
    private byte stepMode;
    private int currentStage;
    private boolean hasTarget;
    private byte[] tileMap;
    private byte defaultStance;
    public byte battleStage;
    private byte blockedRow;
    public byte blockedCol;
    public byte chapterIndex;
    public int totalScore;
    public int[] attackCounts;
    private byte[] stepFlags;
    private int nextThreshold;
    public int jumpHeight;
    public int jumpDistance;
    public byte stepIndex;
    public byte entryDir;
    private byte jumpPhase;
    private byte[] ammoCodes;
    private byte ammoCount;
    private byte ammoMax;
    private short chestGold;
    private short chestXp;
    private byte maxSteps;
    private byte baseStep;
    private byte mapPhase;
    public byte actionCode;
    private short npcX;
    private short npcY;
    private int currentRound;
    public int[] ammo;
    private int[] ammoTypes;
    public int dialogIndex;
    public int dialogMax;
    public byte dialogSpeaker;
    private byte dialogFont;
    public byte choiceCount;
    private byte choiceIndex;
    public short[][] triggers;
    private byte shopState;
    public byte conditionFlag;
    private byte[] shopPrices;
    public byte cooldown;
    public byte shopSell;
    public byte cursorRow;
    public byte cursorCol;
    public int lastEventValue;
    public int pendingDamage;
    private short[][][] doorCells;
    private int[] bestScores;
    public int[] bestSteps;
    private byte mapLayer;
    public int[] lastResults;
    /**
     * Stored as a long, unlike the int counters around it, so it can hold values beyond the int
     * range.
     */
    private long startTime;
    private int elapsedCounter;
    private int bonusSpawns;
    private int lastSaveTime;
    public byte bestStep;
    public int bestScore;
    public int lastScore;
    public byte gridCol;
    private int comboCount;
    private int comboTimer;
    public byte hits;
    private byte animTick;
    private byte animPeriod;
    private boolean hudVisible;
    public byte exitIndex;
    public byte hudScale;
    private byte[] hudTiles;
    private byte[] hudPalette;
    public byte[][] bitmapRows;
    public int bitmapWidth;
    private Cell[] bitmapItems;
    public byte[] bitmapData;
    public short[][] bitmapRects;
    private byte bitmapStride;
    private byte bitmapFlags;
    public boolean inCombat;
    private byte bitmapFormat;
    private int bitmapOffset;
    private byte bitmapDepth;
    private byte bitmapAlpha;
    private byte[] cursorSequence;
    private byte cursorTarget;
    /**
     * Player and VolumeControl come from the Mobile Media API. Both are null until audio objects
     * are created and stored here.
     */
    private Player audioPlayer;
    private boolean audioReady;
    public int audioPosition;
    private VolumeControl volumeControl;
    private boolean audioMuted;
    private byte[] audioBuffer;
    public byte audioGain;
    public int altMode;
    /**
     * A two-dimensional int array left null until assigned. Each row is its own array, so rows may
     * differ in length.
     */
    public int[][] colorTable;
    public byte colorMode;
    public int colorCount;
    private boolean colorDirty;

}
