/*
 * Holds the game's whole mutable state in one object: fixed lookup tables for costs, positions,
 * timings, damage and hit points, alongside counters, flags, cursors and references to sprites,
 * cells, vectors, a record store and an audio player. Most fields are public, so other classes
 * read and write them directly, with no accessors or synchronization in between. Fields without an
 * initializer start at Java's defaults of zero, false or null, so every array, vector and object
 * field must be assigned before anything dereferences it.
 */
package unnamed;

import com.sina.utils.wma.WMANotify;
import com.sina.utils.wma.WMASender;
import game.GameCanvas;
import game.GameMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can add fields or change behavior; every caller works with
 * exactly this field set.
 */
public final class GameEngine implements WMANotify {
    public byte mode = 0;
    private GameCanvas canvas;
    /**
     * Frames spent in the current state. It starts at -1, becomes 0 in the constructor and goes up
     * by one on every frame not frozen by awaitingConfirm; an immediate setState and
     * applyPendingState reset it to 0. States 0 and 9 compare it with 80 and state 27 with 60,
     * enemies in state 22 are held at action 0 while it is below 10, and handleIntroKey compares
     * it with 30 and 295.
     */
    public int stateTicks = -1;
    /**
     * Frame counter bumped every frame. Every 100th value clears attackCounter, scripted room
     * events wait until it reaches 20, and the battle milestone waits until 40.
     */
    public int frameCounter = -1;
    /**
     * Loading step counter for state 1. It is incremented before use, so loadStep - 1 is the
     * loadOrder position loaded this frame, and it is reset to 0 when loading finishes.
     */
    public int loadStep = -1;
    /**
     * Counts frames spent in state 22.
     */
    public int playTicks = -1;
    public int letterboxStep = 0;
    /**
     * Random number generator behind nextRandomValue and randomInRange. It is static, so every
     * engine shares it; it stays null until the constructor assigns a fresh Random, which each new
     * engine does again.
     */
    private static Random random = null;
    public boolean legendOpen = false;
    /**
     * A short, so the offset tops out at 32767 and wraps to a negative number if it is raised past
     * that.
     */
    public short legendOffset = 0;
    public boolean comboFlash = false;
    /**
     * Width and height are fixed in the constructor, and centerX and centerY are derived from them
     * by halving.
     */
    public int areaWidth;
    public int areaHeight;
    public int centerX;
    public int centerY;
    /**
     * Ramps between 0 and 10, rising by one per frame while panelOpen is set and falling by one per
     * frame otherwise.
     */
    public int panelStep = 0;
    /**
     * While true, panelStep climbs toward 10, and typedChars and cardTypedChars are zeroed on each frame
     * of that climb.
     */
    private boolean panelOpen = false;
    /**
     * Hard-mode damage scales indexed by stepIndex: ten non-decreasing entries from 6 to 14. While
     * hardMode is set, damage the player deals is divided by the entry and damage the player takes
     * is multiplied by it.
     */
    private int[] hardModeScales = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
    /**
     * One-shot markers for the bonus steps reached in state 28: dialogId 4 sets index 3,
     * dialogId 5 index 0, dialogId 11 index 1 and dialogId 28 index 2. Once an entry is 1, that
     * step is not offered again by the handlers here.
     */
    private byte[] skillsLearned = {0, 0, 0, 0};
    /**
     * Rooms holding a weapon marker, one row per stepIndex. Entry i of a row goes with the x and y
     * at markerPositions[stepIndex][2 * i] and [2 * i + 1]. Rows 8 and 9 list two rooms and rows 0
     * and 1 hold only a placeholder 0; checkWeaponMarkers and the canvas read a row only while
     * stepIndex is above 1.
     */
    public byte[][] markerRooms = {{0}, {0}, {7}, {9}, {8}, {12}, {8}, {14}, {0, 13}, {0, 14}};
    /**
     * Marker positions parallel to markerRooms: an x and a y for each room in the matching row, so
     * row 8, with rooms 0 and 13, holds 77, 297, 442 and 336. Rows 0 and 1 hold a single 0, so
     * reading a pair from them would go past the end of the row; the readers only use rows above 1.
     */
    public short[][] markerPositions = {{0}, {0}, {227, 346}, {500, 342}, {71, 289}, {75, 333}, {232, 347}, {164, 323}, {77, 297, 442, 336}, {320, 287, 441, 342}};
    /**
     * Minimum playerLevel for the next weapon upgrade, indexed by weaponLevel: nine ascending
     * values from 1 to 32. State 32 refuses the upgrade below it and the battle milestone waits
     * for it; both check weaponLevel < 8 first, so they never read the ninth entry.
     */
    public short[] thresholds = {1, 6, 10, 15, 18, 20, 24, 28, 32};
    /**
     * Selects the player behaviour in state 22 and the gauge branch in state 33, and is passed to
     * handleMapKey in state 13.
     */
    private int eventId = 0;
    private boolean keyDown = false;
    /**
     * Unlike the other flags here, this one starts true.
     */
    private boolean keyPending = true;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean upHeld = false;
    public boolean downHeld = false;
    /**
     * Zeroed when a boss heals mid-fight. Boss spawns and alternate encounters wait until it is at
     * or below zero, and trigger type 7 checks it too.
     */
    private int killsLeft = 0;
    /**
     * Position within bannerSlideX while pendingBanners is positive. Each wrap back to 0 uses up one banner.
     */
    public short frameIndex2 = 0;
    /**
     * Set once the type-9 half-health transition has run, so it cannot run again.
     */
    private boolean halfHealthTriggered = false;
    /**
     * Set when a boss heals itself at half health. From then on every living enemy not already in
     * action 25 is switched into it.
     */
    private boolean enemiesRetreat = false;
    /**
     * One-shot guard for the boss spawns of rounds 3, 5, 7 and 9.
     */
    private boolean bossSpawned = false;
    /**
     * One-shot guard for the alternate combat encounters of rounds 4, 8 and 10.
     */
    private boolean altUsed = false;
    /**
     * Guards the opening of the defend sequences in rounds 3 and 7 and the room-8 transition of
     * round 7. Until it is set, round 3 room 7 holds type-7 enemies at half health.
     */
    private boolean cutsceneShown = false;
    /**
     * One-shot guard for the hint tasks of rounds 8 and 10.
     */
    private boolean roomTaskShown = false;
    /**
     * One-shot flags for the three room dialogs of round 4, in rooms 1, 4 and 9. prepareStage
     * clears all three, and restartRoom clears the one for the room it restarts.
     */
    private boolean[] round4TasksShown = {false, false, false};
    /**
     * Ten progress counters, filled by pickups and purchases and written whole to the save record.
     * Indexes 0 and 1 are the currencies spent on upgrades in state 32 and on purchases in state
     * 33, index 2 is bought up to 20, and indexes 3 to 8 are stat upgrades read by recalcStats
     * (index 8 adds to health, attack and defense at once; index 6 is capped at 50). Index 9 is the
     * rank that caps chargeLevel in addComboHit; mission completion raises it, startStage lifts it
     * to at least 4 on stage 0, and state 34 can stash it in savedMaxCharges for the reset in
     * states 18 and 26 to put back.
     */
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte recolorPending = 0;
    /**
     * Set the frame counters[2] equals exactly 20, after queueMessage(18) has fired once.
     */
    private boolean flamesDoneShown = false;
    /**
     * Set once counters[2] reaches 1, after queueMessage(19) has fired once.
     */
    private boolean firstFlameShown = false;
    /**
     * Set once counters[8] reaches 1, after queueMessage(20) has fired once.
     */
    private boolean firstSealShown = false;
    private boolean introHintShown = false;
    /**
     * Current frame of ten HUD animation slots. Slots 0 to 4 loop from 1 up to their
     * animFrameLimits entry of 14; slots 5 to 9 rest at 15 and, once enabled in animActive, play a
     * chained sequence up to 22 before all five return to 15.
     */
    public byte[] animFrames = {1, 1, 1, 1, 1, 15, 15, 15, 15, 15};
    /**
     * Enable flags for the chained animation slots 5 to 9; a value of 1 lets that slot advance,
     * and entries 0 to 4 are unused. The eventId-13 action sets entries 5 to 9 to 1, and
     * updateWorld clears them when slot 9 reaches its limit.
     */
    public byte[] animActive = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Upper frame limit per slot for animFrames.
     */
    private byte[] animFrameLimits = {14, 14, 14, 14, 14, 22, 22, 22, 22, 22};
    /**
     * Five rows that line up with rankGlyphX and rankGlyphY. Each row has the same length in all
     * three tables: one entry for rows 0 to 2 and two entries for rows 3 and 4. An index taken
     * from one table is therefore valid in the other two.
     */
    public byte[][] rankGlyphs = {{1}, {2}, {0}, {4, 3}, {5, 6}};
    public short[][] rankGlyphX = {{120}, {120}, {120}, {70, 170}, {70, 170}};
    public short[][] rankGlyphY = {{260}, {260}, {260}, {260, 300}, {260, 300}};
    private boolean halfDamage = false;
    /**
     * Keeps counters[9] as it was before stage 0 raised it; mission 10 compares against this value
     * rather than counters[9].
     */
    private int savedMaxCharges = 0;
    /**
     * Receives chargeLevel when the eventId-13 action fires, just before chargeLevel is cleared.
     */
    public int spentCharges = 0;
    public int gold = 0;
    /**
     * Amount gained per upgrade count, read by recalcStats: health 10 per counters[3], attack 1
     * per [4], defense 5 per [5], crit 1 per [6], maxGauge 2 per [7].
     */
    private short[] statBonus = {10, 1, 5, 1, 2};
    /**
     * Eleven (base, spread) pairs indexed by currentRound * 2. Money pickups add base +
     * nextRandomValue() % spread to counters[0], tripled in hardMode, so round 2 gives 5 plus 0 to
     * 9. The last three pairs all repeat (120, 150).
     */
    private short[] moneyRange = {1, 5, 1, 5, 5, 10, 10, 20, 20, 30, 30, 50, 50, 80, 80, 120, 120, 150, 120, 150, 120, 150};
    /**
     * Current screen id. render() draws by it, and updateState and the key handling in update()
     * branch on it; ids 15 and 21, and any id above 35, draw nothing but still get the blackout,
     * flash and message steps. Changes normally go through setState, but state 0 writes 2 and
     * state 2 writes 1 here directly.
     */
    public byte state = 0;
    /**
     * State that was active before the latest switch; states 6, 7 and 29 return to it when closed.
     * setState leaves it unchanged when leaving state 9, and applyPendingState when leaving the
     * state held in resumeState.
     */
    private byte previousState = -1;
    /**
     * Target state of a deferred switch started by setState with timing 0.
     */
    private byte nextState = -1;
    /**
     * In state 9 this becomes the next state. The value 3 also rewinds stateTicks to
     * pausedTick.
     */
    public byte resumeState = -1;
    private boolean bonusOn = false;
    private boolean blinking = false;
    /**
     * Lasts one frame. It forces every active enemy into action 11 and is cleared near the end of
     * the play frame.
     */
    private boolean cutsceneStarted = false;
    /**
     * Set to 20 together with a 20-frame action cooldown, then counted down by one per play frame
     * until it reaches -1.
     */
    private byte invincibleTimer = -1;
    /**
     * Thirty rows of ten bytes, each byte being 0, 1, 2 or 5. Rows 1 through 9 are identical. Rows
     * 20 and 25 to 29 equal row 10, and rows 21 to 24 repeat rows 16 to 19. Changing one copy does
     * not change the others.
     */
    private byte[][] aiStateChoices = {{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2}, {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2}, {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}};
    /**
     * Per sprite type (0 to 9), a {horizontal, vertical} reach that checkNearPlayer compares distX
     * and distY against. The vertical reach is always 6.
     */
    private byte[][] attackReach = {{40, 6}, {40, 6}, {60, 6}, {100, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}, {80, 6}};
    /**
     * Eleven kill totals indexed by loadedStage, used as the denominator of the lastResults[2]
     * percentage.
     */
    private int[] killTotals = {145, 86, 117, 234, 268, 342, 341, 319, 545, 519, 644};
    /**
     * Added to an enemy's x in side-scroll mode to test it against the left edge 0 and the right
     * edge areaWidth.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * 地图滚动最小X值
     */
    private int minScrollX = 0;
    /**
     * 地图滚动最小Y值
     */
    private int minScrollY = 0;
    private int focusY = 0;
    /**
     * One value per loading step, each passed to canvas.loadSprite. It starts null, so it must be
     * assigned before state 1 runs.
     */
    public int[] loadOrder = null;
    public byte loadedStage = 0;
    /**
     * Current room index, set by loadRoom. It selects the rows of GameData.roomLayouts,
     * roomEnemies and roomExits and of doorCells, and together with currentRound picks the
     * scripted checks of each round.
     */
    public int room = 0;
    /**
     * Room type read from GameData.roomParams by loadRoom. Type 1 is side-scrolling: state 22 uses
     * the side-scroll branches for the player and enemies, and the camera stops following
     * horizontally. Type 7 suppresses enemy drops and counts removed enemies in duelsWon.
     */
    private byte roomType = 0;
    private int roomWidth = 0;
    private int roomHeight = 0;
    /**
     * Any living enemy whose x falls to this value or less during a defend sequence is removed
     * and counted in escapedCount.
     */
    private int boundLeft = 0;
    private int boundRight = 0;
    private int boundTop = 0;
    private int boundBottom = 0;
    private byte stageTheme = 0;
    public byte mapCode = 0;
    /**
     * Counts enemy hits on the player; every third hit uses a playerHitReactions animation instead
     * of animation 13 and resets the count. It is also zeroed whenever frameCounter is a multiple
     * of 100.
     */
    private int attackCounter;
    /**
     * Transition phase. It is 0 when idle, setState(..., 0) sets it to 1, and applyPendingState
     * acts only at 2 and then sets 3. While it is above 0, setState ignores every call.
     */
    public int transitionPhase;
    public int flashStep;
    /**
     * Shared by every resource loader: each opens a resource into it, reads the body, closes it
     * and sets it back to null, so only one load can be in progress at a time.
     */
    private InputStream dataStream;
    public int restartChoice;
    public int activeEnemy;
    private byte bufferIndex;
    /**
     * Goes from 1 to 2 when the round-10 type-8 boss falls to 1 hp, so the health doubling happens
     * only once.
     */
    private byte bossPhase;
    /**
     * Special player animations of eventId 11, looked up as actFrames[battleTier[weaponLevel]].
     * The constructor copies its first entry into skillFrames, so it must be assigned before
     * skillFrames.
     */
    private byte[] actFrames;
    private byte[] battleTier;
    public byte chargeLevel;
    private byte chargeOverride;
    /**
     * Indexed by chargeLevel to pick the player animation of the eventId-13 action.
     */
    private byte[] chargeFrames;
    /**
     * RecordStore is the MIDP persistent storage API. It stays null until a store is opened and
     * assigned here.
     */
    private RecordStore recordStore;
    private boolean firstVisit;
    private boolean extraWait;
    /**
     * Player animation, scripted room events and exit tests run only while this is true.
     */
    public boolean roomReady;
    public byte entryTicks;
    private boolean canContinue;
    private byte[] menuTargets;
    public byte cursorPos;
    private byte menuRow;
    public byte menuTop;
    public byte shownMenuTop;
    public byte drinkChoice;
    private byte[] pauseTargets;
    public byte pauseCursor;
    public int stageScrollX;
    public int cursorIndex;
    /**
     * Passed to updateScroll every frame of state 12.
     */
    private int stageScrollStep;
    /**
     * X offset of each of the ten stage-list page dots the canvas draws. updateScroll and
     * resetStageMenu set 0 for pages before cursorIndex, 2 for the selected page and 4 for pages
     * after it.
     */
    public int[] pageOffsets;
    public boolean stageSliding;
    /**
     * Built on loading step 6. State 22 reads it every frame.
     */
    public Sprite player;
    /**
     * Built when loading ends. States 3 and 29 animate it through updateActor.
     */
    public Sprite demoSprite;
    /**
     * Enemies of the current room. Loading step 6 makes a single inactive placeholder, and
     * loadRoom rebuilds the array from GameData.roomEnemies, with one hidden placeholder for a room
     * without enemies. The enemy loops in state 22 skip enemies that are inactive or on animation
     * 14.
     */
    public Sprite[] enemies;
    /**
     * Player attack animations indexed by player.comboStep, used by eventId 4 outside combat and
     * in side-scrolling rooms.
     */
    private byte[] attackFrames;
    /**
     * Entries 0 to 4 are player animations chosen by comboStep. Entry 2 is also a player kind
     * excluded from the eventId-13 action.
     */
    private byte[] skillFrames;
    /**
     * Player animations indexed by comboStep, used once player.frame passes 9.
     */
    private byte[] deathFrames;
    public Cell[] towers;
    public Cell[] bullets;
    private byte towerCount;
    private byte bulletCount;
    /**
     * Slot capacity per group; slotUsed[group] holds one more entry than this, used as the used-slot
     * count.
     */
    private byte[] poolSizes;
    /**
     * Four slot pools indexed by group, then slot. It stays null until loadRoom allocates it and
     * resetSlotPool gives each group poolSizes[group] cells; a slot counts only while its slotUsed
     * entry is positive. Group 0 holds the room's object cells that checkObjectHit walks, groups 1
     * and 2 take effects through findFreeSlot, and group 3 holds the pickups made by spawnItem.
     */
    private Cell[][] cells;
    /**
     * Per-layer cell flags; the slot at index poolSizes[layer] holds the layer's live count,
     * which addCells and the position log read.
     */
    private byte[][] slotUsed;
    /**
     * Live group-2 cells of category 3, 2 and 1, rebuilt every frame by updateWorld. The canvas
     * draws categories 1 and 3, and rebuildQueue appends category 2 after the sorted renderQueue.
     * The vectors are created empty in the constructor and hold plain Object references, so
     * anything taken out must be cast back to its real type.
     */
    public Vector category3Cells;
    private Vector category2Cells;
    public Vector category1Cells;
    /**
     * Enemy objects tested against the player each time checkPlayerCollisions runs.
     */
    public Vector attackingUnits;
    public Vector effects;
    /**
     * When false, state 4 copies menuTop into shownMenuTop every frame.
     */
    private boolean menuSliding;
    public byte menuSlide;
    private byte menuSlideTarget;
    public byte itemScroll;
    public byte itemRow;
    public byte itemIndex;
    public boolean buyDetail;
    /**
     * Number of shorts per room in GameData.roomParams: loadStage sizes roomParams as the map
     * file's count times this, and buildDoorCells divides by it to get the number of rooms.
     */
    private byte cellStride;
    /**
     * Width of each cellRows entry read by loadStage.
     */
    private byte cellRowWidth;
    /**
     * Room exits are tested only while this is set. Both defend sequences clear it on every frame
     * they run.
     */
    public boolean exitsOpen;
    public byte lastTaskId;
    /**
     * True during a defend sequence. In that sequence enemies skip scripted AI, and defendTimer
     * counts down to the end of the wave.
     */
    public boolean defending;
    public int defendTimer;
    public byte currentMessage;
    public byte messageFrame;
    public byte messageLength;
    private byte fallbackState;
    /**
     * FIFO of nine message ids waiting to be shown; render() takes the front entry as
     * currentMessage and shifts the rest down. A negative slot is free: queueMessage fills the
     * first free slot unless the id repeats the entry before it, and clearMessages resets every
     * slot to -1.
     */
    private byte[] messageQueue;
    public byte currentHint;
    public byte hintFrame;
    private boolean hintPinned;
    /**
     * One-shot guard so the battle milestone fires queueHint(14) only once.
     */
    private boolean upgradeHintShown;
    public byte hintLength;
    /**
     * Used by update() as a FIFO of hint ids with the same shifting scheme as messageQueue, where
     * -1 marks a free slot.
     */
    private byte[] hintQueue;
    private byte attackStyle;
    private byte defense2;
    /**
     * A gauge. The eventId-11 attack costs 400, and the eventId-13 action needs it to equal
     * maxGauge and then empties it. Defend sequences refill it by 3 or 10 per frame while it
     * is below maxGauge.
     */
    public int gauge;
    public int maxGauge;
    /**
     * Derived from maxGauge in recalcStats as maxGauge*4/100, so a maxGauge of 1000 gives 40.
     */
    private int hitGaugeGain;
    /**
     * Derived as maxGauge/10, so a maxGauge of 1000 gives 100.
     */
    private int hurtGaugeGain;
    /**
     * Derived as maxGauge*6/1000 with integer division, so a maxGauge of 1000 gives 6.
     */
    private int lowHpGaugeGain;
    private byte shakeAmt;
    /**
     * Value comboHits had before addComboHit last raised it. Like comboHits it is a short, so a
     * value past 32767 wraps to a negative number instead of stopping at the maximum.
     */
    public short prevComboHits;
    /**
     * Tick count advanced by addComboHit; resetLevelState sets it back to 0.
     */
    public short comboHits;
    private short bestComboHits;
    /**
     * Set to 60 and 3 whenever a hit lands in either direction.
     */
    private byte comboTimeLeft;
    private byte comboHold;
    /**
     * Grows by the length of the current room's GameData.roomEnemies row plus pendingSpawns each
     * time a boss heals.
     */
    private short killCount;
    /**
     * Counts enemies that reach boundLeft during a defend sequence. The 20th one ends the sequence
     * with missionState 3.
     */
    private short escapedCount;
    /**
     * Number of full passes through bannerSlideX still to play.
     */
    public short pendingBanners;
    /**
     * Negative means unclaimed; startShake stores a value only while it is negative.
     */
    public byte shakeTimer;
    public byte flashTimer;
    public byte slowMoTimer;
    private byte focusActor;
    /**
     * Frames left while focusActor holds the focus, set from an actor's type-0 event and counted
     * down to -1 by updateWorld. While it is zero or more, updateActor updates only focusActor,
     * and the eventId-13 action runs only while it is negative.
     */
    public byte focusTicks;
    private byte bossCount;
    private byte markedKind;
    private byte markedRank;
    private byte markedRoom;
    /**
     * While positive, updateState returns at once, which skips even the closing applyPendingState
     * and updateSmsAndMusic calls.
     */
    private byte awaitingConfirm;
    private byte messageHoldFrame;
    private WMASender smsSender;
    // Outcome of the last SMS, set on the sender's thread: 0 none, 1 sent, 2 refused.
    private volatile byte smsResult;
    public byte smsStatus;
    /**
     * SMS purchase state, twelve bytes built by initUnits. Entries 0 to 2 become 1 once option 0,
     * 1 or 2 is fully paid, and entry 6 + n counts the messages sent for option n. Entry 0 equal
     * to 1, with a non-zero stepIndex, allows revival on death and opens the further SMS offers;
     * entry 1 lets playerLevel rise past 19; entry 2 equal to 1 gives weaponLevel 9, and
     * checkWeaponMarkers runs only while it is 0.
     */
    public byte[] smsProgress;
    private int smsView;
    private int smsReturnView;
    public int smsOption;
    private boolean smsPrompted;
    /**
     * smsUnitPrice, smsTotalPrice and smsNeeded are parallel six-entry arrays read with the same
     * option index.
     */
    public int[] smsUnitPrice;
    public int[] smsTotalPrice;
    public byte[] smsNeeded;
    /**
     * Which SMS offers are made. Entry 6 lets the state 18 cursor reach its SMS entry at index 0,
     * entries 1 to 4 build SMS option list 8, and entries 3, 4 and 7 choose what runs when a
     * purchase or upgrade falls short. Entry 5 is required for revival on death, entry 2 for
     * checkWeaponMarkers and entry 1 for the level cap.
     */
    public boolean[] smsOffered;
    public boolean noSmsSent;
    public int smsListSize;
    private int smsReturnState;
    public int smsPage;
    public int smsLastPage;
    private GameMIDlet midlet;
    public byte blackoutFrames;
    public byte[] visitedLevels;
    /**
     * Flattened pairs taken from the type-11 conditions: value1 at even indexes and value2 at the
     * following odd index.
     */
    private short[] conditionPairs;
    private int pendingSpawns;
    public byte blinkingExit;
    public Cell[] exitMarkers;
    public int typedChars;
    private int cardTypedChars;
    public int cardLine;
    public boolean typingDone;
    public boolean cardTypingDone;
    private boolean hardModeUnlocked;
    public boolean choosingDifficulty;
    public int difficultyChoice;
    private boolean hardMode;
    private boolean allRanksMaxed;
    /**
     * Only its length is used here, as the cycle length for frameIndex2.
     */
    public int[] bannerSlideX;
    public byte helpPage;
    public int pausedTick;
    /**
     * State 9 acts only while this is set and clears it when it does.
     */
    public boolean resuming;
    private byte[] enemyHitReactions;
    private byte[] playerHitReactions;
    private byte[] weakAttackThresholds;
    /**
     * extraHitTicks, extraHitActions and knockdownTicks are parallel six-entry arrays;
     * extraHitActions holds the same values as chargeFrames, in the same order.
     */
    private int[] extraHitTicks;
    private int[] extraHitActions;
    private int[] knockdownTicks;
    private byte[] groundStates;
    private byte[] sealedRooms;
    /**
     * Draw queue kept in ascending y by enqueue, with category2Cells entries appended after the
     * sorted part.
     */
    public Vector renderQueue;
    private int renderQueueSize;
    public byte listCursor;
    private byte listSize;
    private byte[] statusMenuStates;
    private byte cursorX;
    private byte equipSlot;
    private byte[] slotCursors;
    private byte[] slotScrollTops;
    private byte slotWindowSize;
    private byte slotEntryCount;
    /**
     * Per-enemy tables of 17 entries indexed by family, filled by recalcStats from the 1-based
     * npcTable rows, so slot 0 is never written and a family must stay below 17. damageTable holds
     * the damage an enemy deals to the player and enemyMaxHp its starting health.
     */
    private int[] damageTable;
    private int[] enemyMaxHp;
    public int attack;
    public int defense;
    public int maxHealth;
    public int critPercent;
    private int[] hitDamage;
    private int[] critDamage;
    private int[] killExp;
    private byte cellFlags;
    /**
     * Target map of an exit touched during combat, kept here instead of loading it at once;
     * pendingExitRow keeps the target position.
     */
    private byte pendingExitRoom;
    private byte pendingExitRow;
    public int dialogId;
    public byte dialogLine;
    private byte dialogType;
    private byte dialogChoice;
    private byte dialogExitState;
    private byte dialogLineCount;
    /**
     * Row into GameData.dialogScenes, read at nextDialog << 2, so there are four entries per
     * stage. A negative value disables the check.
     */
    private int nextDialog;
    /**
     * Trigger conditions are checked only while this is false. The round-7 room-8 transition
     * requires it to be true.
     */
    private boolean dialogsDone;
    private byte[] hintDialogs;
    private byte savedWeaponLevel;
    public byte weaponLevel;
    private byte blockedRow;
    public byte blockedCol;
    public byte playerLevel;
    public int experience;
    public int[] stepUnlocks;
    private byte[] stepFlags;
    /**
     * Experience total needed to leave the current level, taken from column 3 of the level's
     * levelStats row.
     */
    private int nextThreshold;
    public int levelExpSpan;
    public int levelStartExp;
    public byte stepIndex;
    public byte campaignPage;
    private byte subStage;
    private byte[] subStageIds;
    private byte atLastSubStage;
    private byte startRoom;
    private short startX;
    private short startY;
    private byte listTop;
    private byte visibleRows;
    private byte mapPhase;
    /**
     * Set to 2 when a defend timer runs out and 3 when 20 enemies get through. Exits are deferred
     * while it is below 1 in combat, and the battle milestone needs it to equal 1.
     */
    public byte missionState;
    /**
     * Countdown started from missionEndDelay; it runs while non-negative, and reaching 0 resolves the current
     * missionState.
     */
    private short missionEndTimer;
    private short missionEndDelay;
    /**
     * Selects which scripted room checks run, together with room for the room.
     */
    private int currentRound;
    /**
     * Progress per condition type, 0 to 18. Loading step 6 and loadTasks allocate it with 19
     * entries of -1, and initConditions sets the types the current mission uses to 0;
     * countCondition ignores a type still at -1.
     */
    public int[] conditionProgress;
    /**
     * Target value per condition type, normally the row's value1; type 17 takes value2 instead.
     */
    private int[] conditionTargets;
    public int mainType;
    public int mainValue2;
    public byte timerRow;
    private byte missionMap;
    public byte choiceCount;
    private byte choiceIndex;
    /**
     * One row per mission condition, laid out as {type, value1, value2}.
     */
    public short[][] conditions;
    private byte shopState;
    public byte killAllHint;
    /**
     * Indexed by currentRound; gives the count a type-1 condition must reach.
     */
    private byte[] requiredCounts;
    public byte noticeTimer;
    public byte noticeKind;
    public byte pickupTimer;
    public byte pickupKind;
    public int pickupAmount;
    public int pickupGain;
    /**
     * One row per area, rewritten each update, holding kind, x, y and frame for each recorded
     * first-layer cell.
     */
    private short[][][] doorCells;
    /**
     * Index 0 keeps the lowest time, with 0 meaning none recorded; indexes 1 and 2 keep the highest
     * values.
     */
    private int[] bestScores;
    public int[] bestRanks;
    private byte mapLayer;
    /**
     * Results of the last round: elapsed seconds, bestComboHits, a percentage of killTotals and a
     * percentage of maxHp.
     */
    public int[] lastResults;
    /**
     * Stored as a long, unlike the int counters around it, so it can hold values beyond the int
     * range.
     */
    private long startTime;
    private int elapsedCounter;
    private int damageTaken;
    private int damageRatio;
    public byte lastRank;
    public int bestScore;
    public int lastScore;
    public byte bannerTick;
    private int duelIndex;
    private int duelsWon;
    public byte medalPieces;
    private byte animTick;
    private byte animPeriod;
    private boolean hudVisible;
    /**
     * Chooses demoSprite's animation in state 29. Values 0 to 10 are mapped; other values leave
     * it unchanged.
     */
    public byte skillIndex;
    public byte tipIndex;
    private byte[] loadNextStates;
    /**
     * Indexed by stepIndex; gives the entrance that startLoading receives when a stage starts from
     * the menu.
     */
    private byte[] stepScenes;
    public byte[][] loadScripts;
    public int loadScene;
    private Cell[] boxItems;
    public byte[] boxShown;
    public short[][] markerBoxes;
    /**
     * Row of markerBoxes checked by the eventId-4 combat test. A negative value skips the lookup.
     */
    private byte activeBox;
    /**
     * Index of the marker sprite in cells[2], or -1 when no marker is shown.
     */
    private byte markerSlot;
    /**
     * Set by boss spawns and alternate encounters. It defers room exits and enables the eventId-4
     * check.
     */
    public boolean inCombat;
    private byte bitmapFormat;
    private int bitmapOffset;
    private byte bitmapDepth;
    private byte bitmapAlpha;
    private byte[] musicTracks;
    private byte currentTrack;
    /**
     * Player and VolumeControl come from the Mobile Media API. Both are null until audio objects
     * are created and stored here.
     */
    private Player audioPlayer;
    private boolean musicEnabled;
    /**
     * Volume step from 0 to 9. The mixer level is ten times this, so step 3 gives level 30, and in
     * state 6 step 0 turns musicEnabled off.
     */
    public int volume;
    private VolumeControl volumeControl;
    private boolean musicPending;
    private byte[] musicStates;
    /**
     * Byte counter driven by state 33: eventId 2 counts it down and reloads it at zero, eventId 3
     * counts it up to a cap.
     */
    public byte quantity;
    /**
     * Selects which gauge rules state 33 uses. The eventId-4 combat check sets it to 1.
     */
    public int shopTab;
    /**
     * A two-dimensional int array left null until assigned. Each row is its own array, so rows may
     * differ in length.
     */
    public int[][] prices;
    public byte prologuePage;
    public int offerCursor;
    private boolean colorDirty;

    /*
     * Holds the game's mutable state in one object and builds it at startup. The constructor first
     * sets every field to its starting value. It then fixes a 240 by 320 screen and creates the shared
     * random generator. Next it sizes and resets one slot per GameData.npcFiles entry, loads the binary
     * tables into the static GameData fields, and runs the level, actor, item, task and effect setup
     * in that order. Many fields are public, so any holder of the engine reads and changes them
     * directly. Several arrays are parallel and share one index, so their lengths must stay equal.
     */
    /**
     * Each field gets its start value before any loading, so the later steps see known defaults.
     * The setup calls at the end rely on that order.
     */
    public GameEngine(GameCanvas canvas, int width, int height, GameMIDlet midlet) {
        attackCounter = 0;
        transitionPhase = 0;
        flashStep = 0;
        dataStream = null;
        restartChoice = 0;
        activeEnemy = -1;
        bufferIndex = 0;
        bossPhase = 1;
        actFrames = new byte[]{6, 22, 23};
        battleTier = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2};
        chargeLevel = 0;
        chargeOverride = -1;
        chargeFrames = new byte[]{10, 11, 19, 21, 24, 25};
        firstVisit = false;
        extraWait = false;
        roomReady = false;
        canContinue = false;
        menuTargets = new byte[]{5, 22, 6, 7, 16, 8, -1};
        cursorPos = 0;
        menuRow = 0;
        menuTop = 0;
        shownMenuTop = 0;
        drinkChoice = 0;
        pauseTargets = new byte[]{35, 22, 6, 7, 4};
        pauseCursor = 0;
        stageScrollX = 0;
        cursorIndex = 0;
        stageScrollStep = 1;
        pageOffsets = new int[]{0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        stageSliding = false;
        player = null;
        demoSprite = null;
        enemies = null;
        attackFrames = new byte[]{2, 2, 3, 4, 5};
        // The second entry reads actFrames[0], which is 6, so this line must come after
        // actFrames is set.
        skillFrames = new byte[]{0, actFrames[0], 7, 8, 9};
        deathFrames = new byte[]{0, 6, 6, 6, 6};
        towers = null;
        bullets = null;
        towerCount = 0;
        bulletCount = 0;
        poolSizes = new byte[]{20, 20, 20, 40};
        cells = null;
        // Four rows that start null, one per poolSizes entry; a row must be filled before
        // anything reads it.
        slotUsed = new byte[4][];
        category3Cells = new Vector();
        category2Cells = new Vector();
        category1Cells = new Vector();
        attackingUnits = new Vector();
        effects = new Vector();
        menuSliding = false;
        menuSlide = 0;
        menuSlideTarget = 0;
        itemScroll = 0;
        itemRow = 0;
        itemIndex = 0;
        buyDetail = false;
        cellStride = 10;
        cellRowWidth = 5;
        exitsOpen = false;
        lastTaskId = 0;
        defending = false;
        defendTimer = -1;
        currentMessage = -1;
        messageFrame = 0;
        messageLength = 16;
        fallbackState = 0;
        // Nine entries of -1. currentMessage starts at -1 while messageFrame starts at 0, so no
        // message shows until the first one is taken from the front of this queue.
        messageQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        currentHint = -1;
        hintFrame = 0;
        hintPinned = false;
        upgradeHintShown = false;
        hintLength = 32;
        // Nine entries of -1, one per queued hint.
        hintQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        attackStyle = 0;
        defense2 = 16;
        gauge = 0;
        maxGauge = 1000;
        hitGaugeGain = 40;
        hurtGaugeGain = 100;
        lowHpGaugeGain = 6;
        shakeAmt = 0;
        prevComboHits = 0;
        comboHits = 0;
        bestComboHits = 0;
        comboTimeLeft = -1;
        comboHold = 0;
        killCount = 0;
        escapedCount = 0;
        pendingBanners = 0;
        shakeTimer = -1;
        flashTimer = -1;
        slowMoTimer = -1;
        focusActor = -1;
        focusTicks = -1;
        bossCount = 0;
        markedKind = -1;
        markedRank = -1;
        markedRoom = -1;
        awaitingConfirm = 0;
        messageHoldFrame = 16;
        smsStatus = 0;
        smsProgress = null;
        smsView = -1;
        smsReturnView = -1;
        smsOption = -1;
        smsPrompted = false;
        smsUnitPrice = new int[]{1, 1, 1, 1, 1, 1};
        smsTotalPrice = new int[]{2, 2, 2, 2, 2, 2};
        smsNeeded = new byte[]{2, 2, 2, 2, 2, 2};
        // Eight flags; only entries 3 and 7 start false.
        smsOffered = new boolean[]{true, true, true, false, true, true, true, false};
        noSmsSent = true;
        smsListSize = 0;
        smsReturnState = 0;
        smsPage = 0;
        smsLastPage = 0;
        blackoutFrames = 0;
        visitedLevels = null;
        conditionPairs = null;
        pendingSpawns = 0;
        blinkingExit = -1;
        exitMarkers = null;
        typedChars = 0;
        cardTypedChars = 0;
        cardLine = 0;
        typingDone = false;
        cardTypingDone = false;
        hardModeUnlocked = false;
        choosingDifficulty = false;
        difficultyChoice = 0;
        hardMode = false;
        allRanksMaxed = false;
        // Twenty values that never decrease, running from -40 up to 350 and staying at 120 from
        // index 9 to 13, so frameIndex2 must stay within 0 to 19.
        bannerSlideX = new int[]{-40, -10, 20, 50, 80, 90, 100, 110, 115, 120, 120, 120, 120, 120, 130, 150, 200, 250, 300, 350};
        helpPage = 0;
        pausedTick = 0;
        resuming = false;
        enemyHitReactions = new byte[]{9, 8, 7, 11, 10};
        playerHitReactions = new byte[]{13, 18, 20, 12, 22};
        // Twelve entries, and only the first three (5, 2 and 1) are nonzero.
        weakAttackThresholds = new byte[]{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        extraHitTicks = new int[]{42, 65, 61, 73, 70, 96};
        extraHitActions = new int[]{10, 11, 19, 21, 24, 25};
        knockdownTicks = new int[]{72, 87, 69, 77, 141, 79};
        // Twenty-six entries; the only nonzero ones are index 12 (1), index 14 (2) and index 20
        // (1).
        groundStates = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0};
        sealedRooms = new byte[]{2, 4, 5, 7, 9, 8, 12, 8, 14, 13, 14};
        renderQueue = new Vector();
        renderQueueSize = 0;
        listCursor = 0;
        listSize = 0;
        statusMenuStates = new byte[]{32, 11, 24, 33};
        cursorX = 0;
        equipSlot = 0;
        slotCursors = new byte[]{0, 0, 0};
        slotScrollTops = new byte[]{0, 0, 0};
        slotWindowSize = 5;
        slotEntryCount = 10;
        damageTable = new int[17];
        enemyMaxHp = new int[17];
        attack = 0;
        defense = 0;
        maxHealth = 0;
        critPercent = 0;
        hitDamage = new int[17];
        critDamage = new int[17];
        killExp = new int[17];
        cellFlags = 0;
        pendingExitRoom = -1;
        pendingExitRow = -1;
        dialogId = -1;
        dialogLine = -1;
        dialogType = -1;
        dialogChoice = -1;
        dialogExitState = -1;
        dialogLineCount = 0;
        nextDialog = -1;
        dialogsDone = false;
        hintDialogs = new byte[]{0, 3, 4, 5, 9, 10, 11, 17, 26, 27, 28, 31, 42, 62};
        savedWeaponLevel = 0;
        weaponLevel = 0;
        blockedRow = -1;
        blockedCol = -1;
        playerLevel = 0;
        experience = 0;
        // Only the first position starts filled, with 0; the other nine hold -1.
        stepUnlocks = new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        stepFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        nextThreshold = 0;
        levelExpSpan = 0;
        levelStartExp = 0;
        stepIndex = 0;
        campaignPage = 0;
        subStage = 0;
        subStageIds = null;
        atLastSubStage = 0;
        startRoom = 0;
        startX = 0;
        startY = 0;
        listTop = 0;
        visibleRows = 5;
        mapPhase = 0;
        missionState = -1;
        missionEndTimer = 0;
        missionEndDelay = 200;
        currentRound = -1;
        conditionProgress = null;
        conditionTargets = null;
        mainType = -1;
        mainValue2 = -1;
        timerRow = -1;
        missionMap = -1;
        choiceCount = -1;
        choiceIndex = -1;
        conditions = null;
        shopState = 0;
        killAllHint = 0;
        // Eleven entries of 1, with 20 at indexes 3 and 7.
        requiredCounts = new byte[]{1, 1, 1, 20, 1, 1, 1, 20, 1, 1, 1};
        noticeTimer = -1;
        noticeKind = -1;
        pickupTimer = -1;
        pickupKind = 0;
        pickupAmount = 0;
        pickupGain = 0;
        doorCells = null;
        bestScores = new int[10];
        bestRanks = new int[10];
        mapLayer = 0;
        lastResults = new int[4];
        startTime = 0L;
        elapsedCounter = 0;
        damageTaken = 0;
        damageRatio = 0;
        lastRank = 0;
        bestScore = 0;
        lastScore = 0;
        bannerTick = -1;
        duelIndex = 0;
        duelsWon = 0;
        medalPieces = 0;
        animTick = 0;
        animPeriod = 15;
        hudVisible = false;
        skillIndex = 0;
        tipIndex = 0;
        loadNextStates = new byte[]{4, 22, 4, 15, 22, 12, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
        stepScenes = new byte[]{1, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        // Sixteen rows of different lengths, from 6 to 21 entries, so code reading a row must use
        // that row's own length.
        loadScripts = new byte[][]{{0, -32, 102, 18, 20, 21},
                {0, -32, -100, -41, -101, 102, 102, 108, 102, 101, 102, 102, 100, 106},
                {-100, -41, -28, -29, -30, -31, 111, 102, 102, 102, 102, 41},
                {-100, -28, -29, -30, -31, -41, 111, 102, 102, 102, 31},
                {-100, -41, -101, 102, 102, 102, 102, 101, 100},
                {-100, -41, -28, -29, -30, -31, -19, 111, 102, 102, 102, 102, 41, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100, 105},
                {0, -32, -100, -41, -101, 102, 102, 107, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 108, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 110, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 107, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 107, 102, 110, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 110, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 108, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
                {0, -32, -100, -41, -101, 102, 102, 102, 110, 102, 109, 102, 108, 102, 19, 102, 101, 102, 102, 100, 106}};
        loadScene = 0;
        boxItems = new Cell[3];
        boxShown = new byte[]{0, 0, 0};
        markerBoxes = null;
        activeBox = -1;
        markerSlot = -1;
        inCombat = false;
        bitmapFormat = 0;
        bitmapOffset = 0;
        bitmapDepth = 0;
        bitmapAlpha = 0;
        // Set to null here and filled later by loadData, which the constructor calls after this
        // point.
        musicTracks = null;
        currentTrack = -1;
        // Starts true, but the constructor sets it to false again before returning.
        musicEnabled = true;
        volume = 4;
        musicPending = false;
        musicStates = new byte[]{3, 4, 22, 25, 12, 23, 17, 26, 6, 7, 8, 16};
        quantity = 1;
        shopTab = 0;
        // The first row has ten prices and the second has three, which repeat the last three
        // values of the first row.
        prices = new int[][]{{2000, 200, 200, 200, 400, 200, 600, 1, 50, 125}, {1, 50, 125}};
        prologuePage = 0;
        offerCursor = 0;
        String[] codeParts = {"01", "11", "17", "06", "06", "02"};
        String[] numberParts = {"01", "02", "03", "04", "05", "06"};
        colorDirty = false;
        this.midlet = midlet;
        state = 0;
        this.canvas = canvas;
        // fixed screen size, the passed size is not used
        areaWidth = 240;
        areaHeight = 320;
        // With the fixed size, centerX is 240 >> 1 = 120 and centerY is 320 >> 1 = 160.
        centerX = areaWidth >> 1;
        centerY = areaHeight >> 1;
        random = new Random();
        stateTicks = 0;
        musicEnabled = false;
        // Slots are sized from GameData.npcFiles before the reset loop below uses them. If npcFiles
        // is empty, the loop runs zero times.
        allocateNpcArrays(GameData.npcFiles.length);
        // Must run after the field defaults above, since it overwrites musicTracks. Running it
        // earlier would leave musicTracks null.
        loadData();
        for (int index = 0; index < GameData.npcFiles.length; index++) {
            // Every slot is reset with 0 before the init steps run, so they start from the same
            // state for each record.
            loadNpcData(index, 0);
        }
        // These five steps run only after the data tables are loaded and all slots are reset.
        loadMiniMap();
        loadPanelData();
        loadFinalWeapons();
        initTasks();
        loadCoverImages();
    }

    // reads the binary data tables; some results are read but not kept
    private void loadData() {
        // Each file goes through the loader whose return type matches its target field: byte,
        // short or int arrays, or two-dimensional byte or short tables. Changing a loader
        // therefore means changing the field type too.
        GameData.actions = loadBytes("/data/npc/act.data");
        GameData.actionsXz = loadBytes("/data/npc/act_xz.data");
        GameData.actionsXzx = loadBytes("/data/npc/act_xzx.data");
        GameData.moves = loadShorts("/data/npc/move.data");
        GameData.movesR = loadByteTable("/data/npc/moveR.data");
        GameData.actionEffectB = loadShorts("/data/npc/a_e_b.data");
        GameData.actionEffectM = loadShorts("/data/npc/a_e_m.data");
        GameData.actionEffects = loadBytes("/data/npc/a_e.data");
        GameData.actionEffectP = loadBytes("/data/npc/a_e_p.data");
        GameData.manActions = loadBytes("/data/npc/man_act.data");
        GameData.levelStats = loadInts("/data/npc/s1.data");
        // The s2, s3, s_1, fight and path reads below are discarded, but each file is still read
        // in sequence.
        loadInts("/data/npc/s2.data");
        loadInts("/data/npc/s3.data");
        GameData.upgrades = loadInts("/data/npc/up.data");
        GameData.icons = loadBytes("/data/npc/icon.data");
        GameData.playerBase = loadBytes("/data/npc/s0.data");
        loadBytes("/data/npc/s_1.data");
        GameData.wars = loadBytes("/data/task/war.data");
        loadShorts("/data/task/fight.data");
        GameData.manSkills = loadBytes("/data/npc/man_skill.data");
        GameData.a2Ids = loadBytes("/data/npc/a2_id.data");
        GameData.a2Props = loadBytes("/data/npc/a2_prop.data");
        GameData.roomShu = loadBytes("/data/npc/room_shu.data");
        GameData.oneal = loadShorts("/data/npc/oneal.data");
        GameData.manx = loadBytes("/data/npc/manx.data");
        GameData.duels = loadBytes("/data/npc/duel.data");
        GameData.duelRanks = loadBytes("/data/npc/duel1.data");
        GameData.names = loadBytes("/data/npc/name.data");
        GameData.dialogScenes = loadShorts("/data/other/d1.data");
        GameData.dialogLines = loadShortTable("/data/other/d2.data");
        GameData.linePortraits = loadShorts("/data/other/d3.data");
        GameData.lineSpeakers = loadShorts("/data/other/d4.data");
        GameData.d5 = loadShorts("/data/other/d5.data");
        // The only result kept on this instance rather than in the static GameData fields.
        musicTracks = loadBytes("/data/mid/mlist.data");
        GameData.gradeThresholds = loadInts("/data/task/g1.data");
        GameData.rankThresholds = loadBytes("/data/task/g2.data");
        loadByteTable("/data/task/path.data");
    }

    // reads the text resources; some results are read but not kept
    private void loadTexts() {
        // Both the .xtx and .UFO files go through the same readTextLines. Results land in static
        // GameData fields, so every instance shares them, and a later call replaces them. The
        // new.UFO and SMS_W.UFO reads are discarded.
        GameData.downText = readTextLines("/data/other/down.xtx");
        GameData.npcText = readTextLines("/data/other/npc.xtx");
        GameData.dialogText = readTextLines("/data/other/dialog.xtx");
        GameData.tipsText = readTextLines("/data/other/tips.xtx");
        GameData.tipsYouxiaText = readTextLines("/data/other/tips_youxia.UFO");
        GameData.daojuText = readTextLines("/data/other/daoju_M.UFO");
        GameData.wuqiText = readTextLines("/data/other/wuqi.UFO");
        GameData.warText = readTextLines("/data/task/war.xtx");
        GameData.war1Text = readTextLines("/data/task/war1.xtx");
        GameData.fightText = readTextLines("/data/task/fight.xtx");
        GameData.jieshaoText = readTextLines("/data/other/jieshao.UFO");
        GameData.jsText = readTextLines("/data/other/JS.UFO");
        GameData.fight1Text = readTextLines("/data/task/fight1.xtx");
        GameData.headText = readTextLines("/data/other/head.xtx");
        readTextLines("/data/task/new.UFO");
        GameData.tieshiText = readTextLines("/data/other/xaiotieshi.UFO");
        readTextLines("/data/other/SMS_W.UFO");
    }

    /*
     * Sets up a level from the static GameData tables and runs a small frame counter that ends in a
     * dialog state. loadRoom reads the level's bounds and scroll limits, clamps cameraX and cameraY,
     * and rebuilds towers, bullets, doors, exitMarkers and, only on a level's first visit, enemies. It
     * then works out exitsOpen and the survey stage, and finally marks the level in visitedLevels as
     * visited. startRoomEntry, loadRoom and updateRoomEntry share firstVisit, extraWait, roomReady and
     * entryTicks.
     */
    /**
     * 加载关卡数据
     * 
     * 包括地图边界、物件、门、敌人和出口等
     * 
     * @param level 关卡索引
     */
    private void loadRoom(int level) {
        playTicks = 0;
        blackoutFrames = 0;
        room = level;
        blinkingExit = -1;
        // roomParams holds 10 entries per level, and this method reads offsets 0, 1 and 3 to 8.
        // For example, level 2 reads indices 20, 21 and 23 to 28.
        roomWidth = GameData.roomParams[level * 10];
        roomHeight = GameData.roomParams[level * 10 + 1];
        boundLeft = GameData.roomParams[level * 10 + 3];
        boundRight = GameData.roomParams[level * 10 + 4];
        boundTop = GameData.roomParams[level * 10 + 5];
        boundBottom = GameData.roomParams[level * 10 + 6];
        roomType = (byte) GameData.roomParams[level * 10 + 7];
        pendingSpawns = GameData.roomParams[level * 10 + 8];
        inCombat = false;
        // These limits are negative when the level is larger than the area. For example, areaWidth
        // 240 and roomWidth 400 give minScrollX -160.
        minScrollX = areaWidth - roomWidth;
        minScrollY = areaHeight - 48 - roomHeight;
        focusY = centerY + 24;
        // Clamps cameraX into [minScrollX, 0] and cameraY into [minScrollY, 0]. With the numbers
        // above, 50 becomes 0 and -300 becomes -160.
        if (cameraX > 0)
            cameraX = 0;
        if (cameraY > 0)
            cameraY = 0;
        if (cameraX < minScrollX)
            cameraX = minScrollX;
        if (cameraY < minScrollY)
            cameraY = minScrollY;

        activeEnemy = -1;

        activeBox = -1;
        markerSlot = -1;
        player.forceAction(0);
        player.stunTime = 0;
        // 初始化各物件容器
        cells = new Cell[poolSizes.length][];

        // The four pools are reset before the door loop below takes slots from pool 0 and writes
        // cells[0][slot].
        resetSlotPool(0);
        resetSlotPool(1);
        resetSlotPool(2);
        resetSlotPool(3);

        category3Cells.removeAllElements();
        category2Cells.removeAllElements();
        category1Cells.removeAllElements();

        // Two passes over the objects. The first counts rows tagged 1 and 3 in column 3 so each
        // array gets its exact size. The counters are then zeroed and reused as write cursors.
        // Tags {1,3,1,2} give two towers and one bullet, and tag 2 is ignored. An array stays null
        // when its count is zero.
        towerCount = 0;
        bulletCount = 0;
        for (int i = 0; i < GameData.roomLayouts[room].length; i++) {
            if (GameData.roomLayouts[room][i][3] == 1) {
                towerCount++;
            } else if (GameData.roomLayouts[room][i][3] == 3) { // 子弹
                bulletCount++;
            }
        }
        towers = null;
        bullets = null;

        if (towerCount > 0) { // 建筑
            towers = new Cell[towerCount];
        }
        if (bulletCount > 0) { // 子弹
            bullets = new Cell[bulletCount];
        }
        towerCount = 0;
        bulletCount = 0;
        for (int i = 0; i < GameData.roomLayouts[room].length; i++) {
            if (GameData.roomLayouts[room][i][3] == 1) {
                towers[towerCount] = new Cell();
                towers[towerCount++].init(18, GameData.roomLayouts[room][i][0], GameData.roomLayouts[room][i][1],
                        GameData.roomLayouts[room][i][2], -1, 0);
            } else if (GameData.roomLayouts[room][i][3] == 3) { // 子弹
                bullets[bulletCount] = new Cell();
                bullets[bulletCount++].init(18, GameData.roomLayouts[room][i][0], GameData.roomLayouts[room][i][1],
                        GameData.roomLayouts[room][i][2], -1, 0);
            }
        }

        // 门从doorCells读取
        for (int i = 0; i < doorCells[room].length; i++) {
            // Door rows with a negative id are skipped. Column 3 is copied to typeCode only after
            // initSlot has filled the slot.
            if (doorCells[room][i][0] >= 0) { // id
                byte slot = findFreeSlot(0);
                initSlot(0, slot, 18, doorCells[room][i][0], doorCells[room][i][1], doorCells[room][i][2], -1, 0);
                cells[0][slot].typeCode = doorCells[room][i][3];
            }
        }

        // Enemies are rebuilt only while visitedLevels[level] is 0, which the end of this method
        // changes to 1. On later visits the old enemies array is kept and killsLeft is 0.
        if (visitedLevels[level] == 0) {
            enemies = null;
            bossCount = 0;
            // An empty enemy list gets one hidden placeholder at y -15000, so the enemies array is
            // never empty.
            if (GameData.roomEnemies[room] == null || GameData.roomEnemies[room].length <= 0) {
                enemies = new Sprite[1];
                enemies[0] = new Sprite();
                enemies[0].init(0, 0, 0, 150, -15000, 0, 0); // 占位空敌人
                enemies[0].visible = false;
                if (loadedStage == 9)
                    respawnUnits();
            } else {
                // 敌人
                enemies = new Sprite[GameData.roomEnemies[room].length];
                // For example, 3 enemies with pendingSpawns 2 give 5, and any nonzero value turns
                // exitsOpen off below.
                killsLeft = GameData.roomEnemies[room].length + pendingSpawns;
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = new Sprite();
                    int id = GameData.roomEnemies[room][i][0] + 1;
                    // (side + 1) % 2 maps the player's side 0 to 1 and 1 to 0, which puts enemies
                    // on the other side.
                    enemies[i].init(id, (player.facing + 1) % 2, GameData.roomEnemies[room][i][3],
                            GameData.roomEnemies[room][i][1], GameData.roomEnemies[room][i][2],
                            GameData.roomEnemies[room][i][5], i);
                    enemies[i].setHealth(enemyMaxHp[enemies[i].family]);
                    if (enemies[i].rank > 3) {
                        bossCount++;
                        musicPending = true;
                    }
                }

                // In this case the first enemy is re-initialised with markedKind and markedRank. It keeps
                // its side, dir, x and y, and its pose is set again to match.
                if (missionState == 1 && conditionProgress[9] >= 0 && room == markedRoom) {
                    enemies[0].init(markedKind, enemies[0].facing, enemies[0].variant, enemies[0].x, enemies[0].y, markedRank, 0);
                    enemies[0].setHealth(enemyMaxHp[enemies[0].family]);
                }
                if (enemies[0].state == 0) {
                    enemies[0].setHealth(enemyMaxHp[2]);
                }
            }
            firstVisit = true;
            roomReady = false;
            entryTicks = 0;
            frameCounter = 0;
        } else {
            pendingSpawns = 0;
            killsLeft = 0;
        }

        // exitsOpen is true only when killsLeft is zero, defending is false and the level
        // differs from sealedRooms[currentRound].
        if (killsLeft != 0 || defending || level == sealedRooms[currentRound])
            exitsOpen = false;
        else
            exitsOpen = true;
        // This is set on every call, whatever the enemy loop decided.
        musicPending = true;

        if (missionState == 1) {
            if (cutsceneShown) {
                defending = true;
                pendingSpawns = 0;
                exitsOpen = false;
                defendTimer = 1920;
                player.x = 20;
                // The player is centred vertically between the walls. For example, boundTop 40 and
                // boundBottom 200 give y = 120.
                player.y = boundTop + (boundBottom - boundTop) / 2;
            }

            if (missionMap >= 0 && missionMap != level) {
                initConditions();
            }
            if (missionMap == level) {
                choiceCount = 0;
                exitsOpen = false;
            }

            if (visitedLevels[level] == 0) {
                nextDialog = -1;
                // dialogScenes uses 4 entries per record. A record matches when entry+1 minus 1
                // equals currentRound and entry+2 equals room. The stage is the record number i
                // >> 2, so i = 8 gives stage 2.
                for (int i = 0; i < GameData.dialogScenes.length; i += 4) {
                    if (GameData.dialogScenes[i + 1] - 1 == currentRound && GameData.dialogScenes[i + 2] == room) {
                        nextDialog = (i >> 2);
                        break;
                    }
                }
            } else
                nextDialog = -1;

            if (nextDialog != -1) {
                // The match above already required entry+2 to equal room, which equals level, so
                // this test holds whenever a stage was found.
                if (GameData.dialogScenes[(nextDialog << 2) + 2] == level) {
                    dialogsDone = false;
                }
            }
        }

        shakeAmt = 0;

        // Exits with column 0 equal to zero are skipped, again using a count pass and then a fill
        // pass. The position starts at the rectangle's midpoint, so columns 1 to 4 of 100, 50,
        // 140, 90 give (120, 70). Column 8 then pins one coordinate 20 inside a wall, so side 2
        // with boundRight 300 gives x = 280.
        if (GameData.roomExits[level] != null) {
            short[][] exits = GameData.roomExits[level];
            exitMarkers = null;
            int count = 0;
            if (exits == null || exits.length == 0) {

            } else {
                for (int i = 0; i < exits.length; i++) {
                    if (exits[i][0] != 0)
                        count++;
                }
                exitMarkers = new Cell[count];
                int index = 0;
                for (int i = 0; i < exits.length; i++) {
                    if (exits[i][0] != 0) {
                        exitMarkers[index] = new Cell();
                        int x = exits[i][1] + (exits[i][3] - exits[i][1]) / 2;
                        int y = exits[i][2] + (exits[i][4] - exits[i][2]) / 2;
                        switch (exits[i][8]) {
                            case 0: // 左墙
                                x = boundLeft + 20;
                                break;
                            case 1: // 上墙
                                y = boundTop + 20;
                                break;
                            case 2: // 右墙
                                x = boundRight - 20;
                                break;
                            case 3: // 下墙
                                y = boundBottom - 20;
                                break;
                        }
                        // roomShu holds 15 entries per stepIndex plus column 6. A set flag
                        // selects type 26 + side, otherwise 45 + side.
                        if (GameData.roomShu[(stepIndex * 15) + exits[i][6]] == 1) { // 任务完成了
                            exitMarkers[index].init(18, 26 + exits[i][8], x, y, -1, 0);
                        } else {
                            exitMarkers[index].init(18, 45 + exits[i][8], x, y, -1, 0);
                        }
                        index++;
                    }
                }
            }
        }

        bannerTick = -1;

        // When comboHits is 0, comboTimeLeft keeps its earlier value.
        if (comboHits != 0) {
            comboTimeLeft = 60;
        }

        comboFlash = false;
        prevComboHits = 0;

        enemiesRetreat = false;
        halfHealthTriggered = false;
        bossPhase = 1;
        cutsceneShown = false;

        escapedCount = 0;
        // 标记关卡已进入过
        if (level <= visitedLevels.length)
            if (visitedLevels[level] == 0) {
                // Marking the level visited is what makes the next load skip the enemy rebuild.
                visitedLevels[level] = 1;
            }
    }

    private void resetStageMenuAndSave() {
        // startStage runs first and writeSaveData second, so the save happens after the stage call
        // has finished.
        resetStageMenu(1);
        writeSaveData();
    }

    /**
     * 初始化状态
     */
    private void startRoomEntry() {
        // Because firstVisit starts false, the first full count of updateRoomEntry goes straight to
        // the dialog branch unless loadRoom has set firstVisit to true since then.
        firstVisit = false;
        extraWait = true;
        roomReady = false;
        entryTicks = 0;
    }

    /**
     * 更新状态：计数超过5帧后处理一次
     */
    private void updateRoomEntry() {
        // Once roomReady is set, every later call returns here. Starting from 0, six calls raise
        // entryTicks to 6 and the seventh acts. If both flags are true, that call only clears
        // extraWait and restarts the count, and the next cycle reaches the dialog branch.
        if (roomReady)
            return;
        if (entryTicks > 5) {
            if (extraWait && firstVisit) {
                extraWait = false;
                entryTicks = 0;
            } else {
                clearMessages();
                clearHints();
                firstVisit = false;
                extraWait = false;
                roomReady = true;
                entryTicks = 0;
            }
        } else
            ++entryTicks;
    }

    /*
     * Turns one pending input event into game-state changes. update picks a handler by the screen code
     * held in state and the event code held in eventId. Each handler edits the shared fields, moves
     * between screens through setState, queues messages through queueMessage or runs openSmsScreen.
     * Dispatch is gated by keyDown, keyPending and transitionPhase, and while awaitingConfirm is positive only one skip
     * event is honoured. Several screens keep a cursor and a scroll offset as a pair of fields that
     * must move together, and updateState runs at the end of every call.
     */
    // Dispatches the pending key event to the handler of the current screen state.
    public final void update() {
        // Handlers run only when both flags are set and transitionPhase is zero or below. keyPending is cleared
        // first, so the same pending event is not dispatched again on the next call unless
        // something sets the flag anew.
        if(keyDown && keyPending && transitionPhase <= 0) {
            keyPending = false;
            if(awaitingConfirm > 0) {
                // While a delay is counting, only event 4 arriving with messageFrame equal to
                // messageHoldFrame is honoured. It zeroes the delay, jumps messageFrame to messageLength, then
                // acts on the animation that ended.
                if(eventId == 4 && messageFrame == messageHoldFrame) {
                    awaitingConfirm = 0;
                    messageFrame = messageLength;
                    if(currentMessage == 13) {
                        // Same test as list code 11 in state 19: owning item 1, playerLevel at
                        // least 19 and smsProgress[1] still 0 mark the battle ended and run event
                        // 1.
                        if(smsProgress[0] == 1 && stepIndex != 0 && smsOffered[1] && playerLevel >= 19 && smsProgress[1] == 0) {
                            smsPrompted = true;
                            openSmsScreen(1);
                        }
                        mode = 0;
                    }
                    if(currentMessage == 11) {
                        setState(27, 2);
                    }
                }
            } else {
                switch(state) {
                
                    // Both branches set state to 1 directly, then open the save store and load NPC
                    // data. Events 4 and 5 start with sound on at step 4, and event 6 starts with
                    // sound off at step 0.
                    case 2: {
                        switch(eventId) {
                            case 5: case 4: {
                                musicEnabled = true;
                                state = 1;
                                loadStep     = 0;
                                stateTicks  = 0;
                                volume = 4;
                                initSaveStore();
                                loadNpcData(0, 2);
                                canvas.collectGarbage();
                                break;
                            }
                            case 6: {
                                state = 1;
                                loadStep     = 0;
                                stateTicks  = 0;
                                volume = 0;
                                musicEnabled    = false;
                                volume = 0;
                                initSaveStore();
                                loadNpcData(0, 2);
                                canvas.collectGarbage();
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 3: {
                        // Screens 3, 12 and 14 pass the event straight to their own key handlers.
                        handleIntroKey(eventId);
                        break;
                    }
                
                    case 4: {
                        // This screen ignores all events while menuSliding is set.
                        if(!menuSliding) {
                            switch(eventId) {
                                // cursorPos is the absolute entry in menuTargets and menuRow its
                                // row within a window of four. menuTop holds the scroll offset
                                // cursorPos minus menuRow, and startMenuSlide runs only when that offset
                                // changes. Example: at cursorPos 0 and menuRow 0, both clamp to 0,
                                // the offset stays 0 and no fade starts.
                                case 0: {
                                    upHeld = true;
                                    cursorPos--;
                                    if(cursorPos < 0) {
                                        cursorPos = 0;
                                    }
                                    menuRow--;
                                    if(menuRow < 0) {
                                        menuRow = 0;
                                        if(menuTop != cursorPos - menuRow) {
                                            menuTop = (byte)(cursorPos - menuRow);
                                            startMenuSlide(0, -5);
                                        }
                                    }
                                    break;
                                }
                                // Example: with cursorPos 3 and menuRow 3, event 1 gives cursorPos
                                // 4 and menuRow 4, which clamps back to 3. The offset becomes 1,
                                // differs from 0, and startMenuSlide(0, 5) runs.
                                case 1: {
                                    downHeld = true;
                                    cursorPos++;
                                    if(cursorPos >= menuTargets.length) {
                                        cursorPos = (byte)(menuTargets.length - 1);
                                    }
                                    menuRow++;
                                    if(menuRow > 3) {
                                        menuRow = 3;
                                        if(menuTop != cursorPos - menuRow) {
                                            menuTop = (byte)(cursorPos - menuRow);
                                            startMenuSlide(0, 5);
                                        }
                                    }
                                    break;
                                }
                                // Each menuTargets entry is a target screen code; a few codes are
                                // handled specially before the default setState.
                                case 4: case 5: {
                                    switch(menuTargets[cursorPos]) {
                                        case -1: {
                                            // Entry -1 only raises stopped on the canvas
                                            // instead of changing screen.
                                            canvas.stopped = true;
                                            break;
                                        }
                                        case 5: {
                                            if(!canContinue) {
                                                resetGame();
                                            } else {
                                                setState(menuTargets[cursorPos], 2);
                                            }
                                            break;
                                        }
                                        case 7: {
                                            loadHelpText();
                                            break;
                                        }
                                        // Without canContinue, entry 22 only queues message 0. With
                                        // canContinue it rebuilds a run: it reloads progress, clears
                                        // triggers and events, and replays events 0 and 1 through
                                        // handleStageMenuKey. It then enters screen 12 and loads
                                        // the fight1 task text before resetStageMenuAndSave.
                                        case 22: {
                                            if(!canContinue) {
                                                queueMessage(0);
                                            } else {
                                                defending = false;
                                                loadProgress();
                                                clearMessages();
                                                clearHints();
                                                campaignPage = 0;
                                                canContinue = true;
                                                handleStageMenuKey(0);
                                                handleStageMenuKey(1);
                                                setState(12, 2);
                                                currentRound = -1;
                                                missionState = -1;
                                                GameData.fightText = readTextLines("/data/task/fight1.xtx");
                                                resetStageMenuAndSave();
                                            }
                                            break;
                                        }
                                        default: {
                                            setState(menuTargets[cursorPos], 2);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    
                    case 5: {
                        switch(eventId) {
                            case 2: case 3: case 0: case 1: {
                                // Any of events 0 to 3 toggles restartChoice between 0 and 1, so two
                                // presses return to the starting choice.
                                restartChoice = (restartChoice + 1) % 2;
                                break;
                            }
                            case 4: case 5: {
                                // Choice 0 loads the defaults and writes them to the save before
                                // resetGame, then zeroes the step and menu counters. Choice 1
                                // returns to screen 4 without changes.
                                if(restartChoice == 0) {
                                    loadDefaults();
                                    writeSaveData();
                                    resetGame();
                                    
                                    stepIndex = 0;
                                    listTop = 0;
                                    cursorIndex = 0;
                                    
                                    stageScrollX = 0;
                                } else {
                                    setState(4, 2);
                                }
                                break;
                            }
                            case 6 : {
                                setState(4, 2);
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 6: {
                        if(eventId == 2) {
                            // Across several screens, event 0 raises upHeld, event 1
                            // downHeld, event 2 leftHeld and event 3 rightHeld, in addition to the
                            // screen's own action.
                            leftHeld = true;
                            // Unlike other screens, this one applies the level at once through
                            // volumeControl, once a player has made one.
                            volume--;
                            if(volume < 0) {
                                volume = 0;
                            }
                            if(!musicEnabled && volume > 0) {
                                currentTrack = -1;
                            }
                            // Stepping down to 0 switches sound off and stops the music; any
                            // higher step only changes the level.
                            musicEnabled = volume != 0;
                            if(!musicEnabled) {
                                stopMusic();
                            } else if(volumeControl != null) {
                                volumeControl.setLevel((volume * 10));
                            }
                        }
                        if(eventId == 3) {
                            rightHeld = true;
                            volume++;
                            if(volume > 9) {
                                volume = 9;
                            }
                            // Raising the volume while sound is off switches it on and starts the
                            // track at musicTracks[6] before the level is set.
                            if(!musicEnabled) {
                                musicEnabled = true;
                                currentTrack = (musicTracks[6]);
                                loadMusic(currentTrack);
                                startMusic();
                            }
                            if(volumeControl != null) {
                                volumeControl.setLevel((volume * 10));
                            }
                        }
                        if(eventId == 6) {
                            // Leaving commits musicEnabled from the final step before returning to
                            // previousState.
                            musicEnabled = volume != 0;
                            if(!musicEnabled) {
                                stopMusic();
                            }
                            if(state != 4) {
                                setState(previousState, 2);
                            } 
                        }
                        break;
                    }
                    
                    case 7: {
                        switch(eventId) {
                            case 2: {
                                leftHeld = true;
                                // helpPage wraps over 0 to 6 in both directions: 0 minus one
                                // gives 6, and 6 plus one gives 0.
                                helpPage--;
                                if(helpPage < 0) {
                                    helpPage = 6;
                                }
                                break;
                            }
                            case 3: {
                                rightHeld = true;
                                helpPage++;
                                if(helpPage >= 7) {
                                    helpPage = 0;
                                }
                                break;
                            }
                            case 6: {
                                // Closing drops the cached table and asks the canvas to collect
                                // garbage before returning.
                                GameData.helpText = null;

                                this.canvas.collectGarbage();
                                if(state != 4) {
                                    setState(previousState, 2);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 8: {
                        switch(eventId) {
                            case 6: {
                                setState(4, 2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 9: {
                        if(eventId == 4 || eventId == 5) {
                            // The first confirm starts resuming and resets stateTicks; later
                            // confirms do nothing while resuming stays set.
                            if(!resuming) {
                                resuming  = true;
                                stateTicks = 0;
                            }
                        }
                        break;
                    }
                    
                    case 10: {
                        switch(eventId) {
                            case 4: case 5: {
                                // Only task 0 loads a level and recomputes stats; every task then
                                // goes through closeTask.
                                if(lastTaskId == 0) {
                                    missionState = 1;
                                    loadStage(loadedStage);
                                    recalcStats();
                                }
                                closeTask();
                                break;
                            }
                            case 6: {
                                // Cancelling marks dialogsDone and sets nextDialog to -1 before
                                // the task finishes.
                                dialogsDone = true;
                                System.out.println("d_over3"+dialogsDone);
                                nextDialog = -1;
                                closeTask();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                
                    case 11: {
                        switch(eventId) {
                            case 2: {
                                // cursorX wraps over 0 to 2.
                                cursorX--;
                                if(cursorX < 0) {
                                    cursorX = 2;
                                }
                                break;
                            }
                            case 3: {
                                cursorX++;
                                if(cursorX > 2) {
                                    cursorX = 0;
                                }
                                break;
                            }
                            case 6: {
                                showStatusList();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }

                    case 12: {
                        handleStageMenuKey(eventId);
                        break;
                    }

                    case 13: {
                        switch(eventId) {
                            case 4: {
                                // Event 4 toggles legendOpen; other events are ignored here.
                                if(!legendOpen) {
                                    legendOpen = true;
                                } else {
                                    legendOpen = false;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;

                    case 14: {
                        handlePrologueKey(eventId);
                    }
                    break;

                    case 15: {
                        if(eventId == 0 || eventId == 1) {
                            // fallbackState toggles between 0 and 1. Confirming with 0 opens
                            // screen 32, while confirming with 1, or cancelling, queues hint 14,
                            // sets hintPinned and goes to screen 22.
                            fallbackState = (byte)((fallbackState) == 0 ? 1 : 0);
                        }
                        if(eventId == 5 || eventId == 4) {
                            if(fallbackState == 0) {
                                setState(32, 2);
                            } else {
                                queueHint(14);
                                hintPinned = true;
                                setState(22, 2);
                            }
                        }
                        if(eventId == 6) {
                            queueHint(14);
                            hintPinned = true;
                            setState(22, 2);
                        }
                        break;
                    }
                    
                    case 16: {
                        switch(eventId) {
                            case 2: {
                                leftHeld = true;
                                // Events 2, 3 and 5 all flip mapLayer between 0 and 1.
                                mapLayer = (byte)((mapLayer) == 0 ? 1 : 0);
                                break;
                            }
                            case 3: {
                                rightHeld = true;
                                mapLayer = (byte)((mapLayer) == 0 ? 1 : 0);
                                break;
                            }
                            case 5: {
                                mapLayer = (byte)((mapLayer) == 0 ? 1 : 0);
                                break;
                            }
                            case 6: {
                                setState(4, 2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 17: {
                        if(eventId == 6) {
                            // When stepIndex has run to the length of GameData.warText, it is
                            // stepped back to the last valid index and screen 25 opens; otherwise
                            // phase 5 starts.
                            if(stepIndex == GameData.warText.length) {
                                stepIndex--;
                                setState(25, 2);
                            } else {
                                startLoading(5);
                                campaignPage = 0;
                            }
                        }
                        break;
                    }
                    
                    case 18: {
                        switch(eventId) {
                            // pauseCursor cycles over pauseTargets, and without item 6 entry 0 is
                            // skipped. With five entries, going down from 1 wraps to 4 and going
                            // up from 4 wraps to 1; with item 6 the range is 0 to 4.
                            case 0: {
                                upHeld = true;
                                if(smsOffered[6]) {
                                    pauseCursor--;
                                    if((pauseCursor) < 0) {
                                        pauseCursor = (byte)(pauseTargets.length - 1);
                                    }
                                } else {
                                    pauseCursor--;
                                    if((pauseCursor) < 1) {
                                        pauseCursor = (byte)(pauseTargets.length - 1);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                downHeld = true;
                                if(smsOffered[6]) {
                                    pauseCursor++;
                                    if(pauseCursor >= pauseTargets.length) {
                                        pauseCursor = 0;	
                                    }
                                } else {
                                    pauseCursor++;
                                    if(pauseCursor >= pauseTargets.length) {
                                        pauseCursor = 1;
                                    }
                                }
                                break;
                            }
                            case 4: case 5: {
                                // pauseTargets entries are screen codes. Code 4 runs the same reset
                                // as screen 26 and code 7 shows help. Code 35 runs event 8 when
                                // smsProgress[0] is set and stepIndex is non-zero, otherwise it
                                // queues message 30.
                                switch(pauseTargets[pauseCursor]) {
                                    case 4: {
                                        // Reset sequence: clears the phase and bonus flags and
                                        // puts back counters[9] if screen 34 stashed a value, then
                                        // starts phase 2 with power levels reset.
                                        bossPhase = 1;
                                        roomTaskShown = false;
                                        halfDamage = false;
                                        defending = false;
                                        if(savedMaxCharges != 0) {
                                            counters[9] = savedMaxCharges;
                                            savedMaxCharges = 0;
                                        }
                                        chargeLevel = 0;
                                        startLoading(2);
                                        resetMenuCursor();
                                        break;
                                    }
                                    case 7: {
                                        loadHelpText();
                                        break;
                                    }
                                    case 35: {
                                        if(smsProgress[0] != 0 && stepIndex != 0) {
                                            openSmsScreen(8);
                                        } else {
                                            queueMessage(30);
                                        }
                                        break;
                                    }
                                    default: {
                                        setState(pauseTargets[pauseCursor], 2);
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Cancel goes to the screen stored at pauseTargets[1].
                                this.setState(this.pauseTargets[1], 2);
                            }
                        }
                        break;
                    }
                    
                    case 19: {
                        switch(eventId) {
                            case 0: {
                                // listCursor wraps over 0 to listSize minus 1.
                                listCursor--;
                                if((listCursor) < 0) {
                                    listCursor = (byte)(listSize - 1);
                                }
                                break;
                            }
                            case 1: {
                                listCursor++;
                                if((listCursor) >= listSize) {
                                    listCursor = 0;
                                }
                                break;
                            }
                            case 4: case 5: {
                                switch(statusMenuStates[listCursor]) {
                                    case 11: {
                                        if(smsOffered[1] && playerLevel >= 19 && smsProgress[1] == 0) {
                                            queueMessage(100);
                                        }
                                        setState(11, 2);
                                        break;
                                    }
                                    case 24: {
                                        // The task id is one less than the list row, and
                                        // equipSlot is that id mod 3. Row 4 gives task 3 and slot
                                        // 0; row 2 gives task 1 and slot 1.
                                        lastTaskId = (byte)((listCursor - 1));
                                        equipSlot = (byte)(lastTaskId % 3);
                                        setState(24, 2);
                                        break;
                                    }
                                    case 32: {
                                        setState(32, 2);
                                        break;
                                    }
                                    case 33: {
                                        shopTab = 0;
                                        setState(33, 2);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                setState(22, 2);
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 22: {
                        switch(eventId) {
                            case 5: {
                                setState(18, 2);
                                if(smsOffered[6]) {
                                    pauseCursor = 0;
                                } else {
                                    pauseCursor = 1;
                                }
                                break;
                            }
                            case 6: {
                                showStatusList();
                                break;
                            }
                            case 12: {
                                setState(32, 2);
                            }
                        }
                        break;
                    }
                
                    case 23: {
                        switch(eventId) {
                            case 6: {
                                // At the last sub-stage, the combo state of the current step is cleared,
                                // the step advances and screen 17 opens with 0 as its second
                                // argument instead of the usual 2. Otherwise the sub-stage
                                // restarts and screen 22 opens.
                                if(atLastSubStage > 0) {
                                    stepFlags[stepIndex] = 0;
                                    advanceStep();
                                    medalPieces = 0;
                                    animTick = 0;
                                    setState(17, 0);
                                } else {
                                    startLevel();
                                    setState(22, 2);
                                }
                            }
                        }
                        break;
                    }
                    
                    case 24: {
                        switch(eventId) {
                            case 2: {
                                // slotCursors[equipSlot] wraps within 0 to slotEntryCount minus 1, and
                                // slotScrollTops[equipSlot] stays between flash minus slotWindowSize plus 1
                                // and flash. Example with slotEntryCount 10 and slotWindowSize 3: decrementing
                                // flash from 0 wraps it to 9 and sets fade to 7.
                                slotCursors[equipSlot]--;
                                
                                if(slotCursors[equipSlot] < 0) {
                                    slotCursors[equipSlot] = (byte)(slotEntryCount - 1);
                                    slotScrollTops[equipSlot] = (byte)(slotEntryCount - slotWindowSize);
                                } else {
                                    if(slotScrollTops[equipSlot] > slotCursors[equipSlot]) {
                                        slotScrollTops[equipSlot] = slotCursors[equipSlot];
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // Example: with flash 5 and fade 3, incrementing gives flash 6; 3
                                // is below 6 minus 3 plus 1 = 4, so fade rises to 4. Passing
                                // slotEntryCount resets both to 0.
                                slotCursors[equipSlot]++;
                                if(slotCursors[equipSlot] >= slotEntryCount) {
                                    slotCursors[equipSlot] = 0;
                                    slotScrollTops[equipSlot] = 0;
                                } else {
                                    if(slotScrollTops[equipSlot] < (slotCursors[equipSlot] - slotWindowSize + 1)) {
                                        slotScrollTops[equipSlot] = (byte)(slotCursors[equipSlot] - slotWindowSize + 1);
                                    }
                                }
                                break;
                            }
                        }
                         
                        switch(eventId) {
                            // itemRow is the row within a window of five and itemScroll the
                            // negative scroll offset, so itemIndex, the absolute entry, stays equal
                            // to itemRow minus itemScroll. Six presses of event 1 from the top
                            // give itemRow 4, itemScroll -2 and itemIndex 6; here the entries run 0
                            // to 9.
                            case 0: {
                                upHeld = true;
                                if(itemRow > 0) {
                                    itemRow--;
                                } else if(itemScroll<0){
                                    itemScroll++;
                                }
                                if(itemIndex > 0) {
                                    itemIndex--;
                                    // Moving the cursor sets quantity to 0 on this screen, while
                                    // screen 33 sets it to 1.
                                    quantity = 0;
                                }
                                break;
                            }
                            case 1: {
                                downHeld = true;
                                if(itemRow < 4) {
                                    itemRow++;
                                } else if(itemScroll-4>-9){
                                    itemScroll--;
                                }
                                if(itemIndex < 9) {
                                    itemIndex++;
                                    quantity = 0;
                                }
                                break;
                            }
                            
                            case 6: {
                                itemIndex = 0;
                                itemScroll = 0;
                                itemRow = 0;
                                showStatusList();
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 25: {
                        // The first confirm or cancel only sets typingDone; the second queues
                        // messages 6 and 11 and writes the save data.
                        if(eventId == 6 || eventId == 4 || eventId == 5) {
                            if(!typingDone) {
                                typingDone = true;
                            } else {
                                queueMessage(6);
                                queueMessage(11);
                                writeSaveData();
                            }
                        }
                        break;
                    }

                    case 26: {
                        if(eventId == 6) {
                            if(smsOffered[0]) {
                                bossPhase = 1;
                                roomTaskShown = false;
                                halfDamage = false;
                                defending = false;
                                if(savedMaxCharges != 0) {
                                    counters[9] = savedMaxCharges;
                                    savedMaxCharges = 0;
                                }
                                chargeLevel = 0;
                                restartRoom();
                                startLoading(2);
                                resetMenuCursor();
                            } else {
                                restartRoom();
                            }
                        }
                        break;
                    }
                    
                    case 28: {
                        switch(eventId) {
                            case 0: {
                                // dialogChoice toggles between 0 and 1, but only while isChoiceLine
                                // reports true.
                                if(isChoiceLine()) {
                                    dialogChoice--;
                                    if(dialogChoice < 0) {
                                        dialogChoice = 1;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                if(isChoiceLine()) {
                                    dialogChoice++;
                                    if(dialogChoice > 1) {
                                        dialogChoice = 0;
                                    }
                                }
                                break;
                            }
                            case 4 : case 5 : case 14 : {
                                // The first confirm only tops panelStep up to 10. After that, each
                                // advance takes two presses: the first sets typingDone when cardLine
                                // is 0 or less, or cardTypingDone otherwise; the second clears that
                                // flag and the timers.
                                if(panelStep < 10) {
                                    panelStep = 10;
                                    break;
                                }
                                if(cardLine <= 0) {
                                    if(!typingDone) {
                                        typingDone = true;
                                        break;
                                    }
                                    typingDone = false;
                                    typedChars = 0;
                                    cardTypedChars = 0;
                                } else {
                                    if(!cardTypingDone) {
                                        cardTypingDone = true;
                                        break;
                                    }
                                    cardTypingDone = false;
                                    cardTypedChars = 0;
                                    typedChars = 0;
                                }
                                
                                // Each completed pair of presses advances dialogLine. On reaching
                                // dialogLineCount, it is held at dialogLineCount minus 1, the combat flags are
                                // cleared and the next screen is chosen from dialogId.
                                dialogLine++;
                                if((dialogLine >= dialogLineCount)) {
                                    dialogLine--;
                                    typedChars = 0;
                                    cardTypedChars = 0;
                                    typingDone = false;
                                    cardTypingDone = false;
                                    panelOpen = false;
                                    // dialogId 4, 5, 11 and 28 each open their bonus step once,
                                    // guarded by skillsLearned, with a new demoSprite. dialogId 17
                                    // loads level 11 on the first visit only, and any other cell
                                    // goes to dialogExitState.
                                    if(dialogId == 4 && skillsLearned[3] != 1) {
                                        showSkill(0);
                                        demoSprite = new Sprite();
                                        demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                        skillsLearned[3] = 1;
                                    } else if(dialogId == 5 && skillsLearned[0] != 1) {
                                        showSkill(1);
                                        demoSprite = new Sprite();
                                        demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                        skillsLearned[0] = 1;
                                    } else if(dialogId == 11 && skillsLearned[1] != 1) {
                                        showSkill(2);
                                        demoSprite = new Sprite();
                                        demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                        skillsLearned[1] = 1;
                                    } else if(dialogId == 28 && skillsLearned[2] != 1) {
                                        showSkill(3);
                                        demoSprite = new Sprite();
                                        demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                        skillsLearned[2] = 1;
                                    } else if(dialogId == 17) {
                                        if(!cutsceneShown) {
                                            cutsceneShown = true;
                                            player.facing = 0;
                                            loadRoom(11);
                                            setState(22, 2);
                                        }
                                    } else {
                                        setState(dialogExitState, 2);
                                    }
                                    
                                    // With dialogType 4, dialogId 58 jumps to the cell chosen by
                                    // pendingExitRoom and pendingExitRow, but only when dialogChoice is 0. Other
                                    // cells record missionState 2 and choice dialogChoice plus 1, and
                                    // both paths open screen 22.
                                    if(dialogType == 4) {
                                        if(dialogId == 58) {
                                            if(dialogChoice == 0) {
                                                placeAtDoor(GameData.roomExits[pendingExitRoom][pendingExitRow]);
                                                loadRoom(pendingExitRoom);
                                                startRoomEntry();
                                            }
                                        } else {
                                            missionState = 2;
                                            missionEndTimer = missionEndDelay;
                                            choiceIndex = (byte)(dialogChoice + 1);
                                        }
                                        setState(22, 2);
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Cancel offers the same one-shot steps without advancing
                                // dialogLine. dialogId 5 also queues messages 22 and 23 once at
                                // weaponLevel 0, and dialogId 76 queues message 29 and stays.
                                // dialogId 54 and 73 only set dialogExitState to 34.
                                if(dialogId == 4 && skillsLearned[3] != 1) {
                                    showSkill(0);
                                    demoSprite = new Sprite();
                                    demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                    skillsLearned[3] = 1;
                                } else if(dialogId == 5 && skillsLearned[0] != 1) {
                                    showSkill(1);
                                    demoSprite = new Sprite();
                                    demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                    skillsLearned[0] = 1;
                                    if(weaponLevel == 0 && !introHintShown) {
                                        queueMessage(22);
                                        queueMessage(23);
                                        introHintShown = true;
                                    }
                                } else if(dialogId == 11 && skillsLearned[1] != 1) {
                                    showSkill(2);
                                    demoSprite = new Sprite();
                                    demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                    skillsLearned[1] = 1;
                                } else if(dialogId == 28 && skillsLearned[2] != 1) {
                                    showSkill(3);
                                    demoSprite = new Sprite();
                                    demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                    skillsLearned[2] = 1;
                                } else if(dialogId != 54 && dialogId != 73) {
                                    if(dialogId == 17) {
                                        if(!cutsceneShown) {
                                            cutsceneShown = true;
                                            player.facing = 0;
                                            loadRoom(11);
                                        } else {
                                            break;
                                        }
                                    } else if(dialogId == 76) {
                                        queueMessage(29);
                                        break;
                                    }
                                    setState(22, 2);
                                } else {
                                    dialogExitState = 34;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 29: {
                        if(eventId == 6 || eventId == 4) {
                            // Exits 0 to 3 lead to screen 22 and any other exit to previousState; either
                            // way the demo sprite is dropped and skillIndex returns to -1.
                            if(skillIndex == 0 || skillIndex == 1 || skillIndex == 2 || skillIndex == 3) {
                                setState(22, 2);
                            } else {
                                setState(previousState, 2);
                            }
                            demoSprite = null;
                            skillIndex = -1;
                        }
                        break;
                    }
                    
                    case 31: {
                        if(eventId == 5 || eventId == 4) {
                            // Step 9 ends the run: it sets hard mode and opens screen 25.
                            // Otherwise the step and cursor advance together unless cursorIndex is
                            // already 9, and message stepIndex plus 34 is queued when the new step
                            // has no attacks, so step 3 queues 37.
                            if(stepIndex == 9) {
                                typingDone = false;
                                typedChars = 0;
                                if(!hardModeUnlocked) {
                                    hardModeUnlocked = true;
                                }
                                setState(25, 2);
                            } else {
                                startLoading(5);
                                if(cursorIndex != 9) {
                                    stepIndex++;
                                    cursorIndex++;
                                    stageSliding = true;
                                    stageScrollStep = -1;
                                    if(stepUnlocks[stepIndex] == 0) {
                                        queueMessage(stepIndex + 34);
                                    }
                                }
                            }
                            
                            // Per-step data is dropped after either path. The chained assignment
                            // copies maxHp into both hp and displayedHp.
                            missionState = 0;
                            conditionProgress = null;
                            conditionTargets = null;
                            conditions  = null;
                            player.hp = player.displayedHp = player.maxHp;
                            
                            campaignPage  = 0;
                            
                        }
                        break;
                    }
                    
                    case 32: {
                        switch (eventId) {
                            case 4: case 5: {
                                // Row weaponLevel plus 1 of GameData.upgrades, with stride
                                // statStride, holds the counters[0] cost in column 3 and the
                                // counters[1] cost in column 4. At stage 2 these sit at 3 times
                                // statStride plus 3 and plus 4. A low playerLevel and a short
                                // counters[1] each queue their own message, so both can appear.
                                if (weaponLevel < 8) {
                                    if (playerLevel < thresholds[weaponLevel]) {
                                        queueMessage(24);
                                    }
                                    if (counters[1] < GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 4]) {
                                        queueMessage(3);
                                    }
                                    if (playerLevel >= thresholds[weaponLevel]) {
                                        if (counters[0] >= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 3]) {
                                            if (counters[1] >= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 4]) {
                                                counters[0] -= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 3];
                                                counters[1] -= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 4];
                                                // An upgrade pays both costs, raises weaponLevel,
                                                // recomputes stats and queues message 4. Reaching
                                                // stage 3 or 6 also opens bonus step 9 or 10.
                                                weaponLevel++;
                                                recalcStats();
                                                recolorPending  = 1;
                                                upgradeHintShown = false;
                                                queueMessage(4);
                                                if (weaponLevel == 3) {
                                                    showSkill(9);
                                                    demoSprite = new Sprite();
                                                    demoSprite.init(0, 0, 0, 100,150, 0, -1);
                                                }
                                                if (weaponLevel == 6) {
                                                    showSkill(10);
                                                    demoSprite = new Sprite();
                                                    demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                                                }
                                            }
                                        } else if (smsOffered[7]) {
                                            queueMessage(2);
                                            if (smsProgress[0] == 1 && stepIndex != 0) {
                                                openSmsScreen(9);
                                            }
                                        } else if (smsOffered[3] && smsProgress[0] == 1 && stepIndex != 0) {
                                            smsPrompted = true;
                                            openSmsScreen(3);
                                        } else if (smsOffered[4] && smsProgress[0] == 1 && stepIndex != 0) {
                                            smsPrompted = true;
                                            openSmsScreen(4);
                                        } else {
                                            queueMessage(2);
                                        }
                                    }
                                }
                                break;
                            }
                            case 6 : {
                                showStatusList();
                                break;
                            }
                        }
                        
                        break;
                    }
                    
                    case 33: {
                        // Until a confirm sets buyDetail, events move the cursor; after that,
                        // confirm buys and cancel releases the hold. In mode 0 the window allows
                        // itemIndex 0 to 6; in mode 1, itemRow and itemIndex both stop at 2.
                        if(!buyDetail) {
                            switch(eventId) {
                                case 0: {
                                    upHeld = true;
                                    if(itemRow > 0) {
                                        itemRow--;
                                    } else if(itemScroll<0){
                                        itemScroll++;
                                    }
                                    if(itemIndex > 0) {
                                        itemIndex--;
                                        quantity = 1;
                                    }
                                    break;
                                }
                                case 1: {
                                    downHeld = true;
                                    if(shopTab == 0) {
                                        if(itemRow < 4) {
                                            itemRow++;
                                        } else if(itemScroll-4>-6){
                                            itemScroll--;
                                        }
                                    } else {
                                        if(itemRow < 2) {
                                            itemRow++;
                                        }
                                    }
                                    
                                    if(shopTab == 0) {
                                        if(itemIndex < 6) {
                                            itemIndex++;
                                            quantity = 1;
                                        }
                                    } else {
                                        if(itemIndex < 2) {
                                            itemIndex++;
                                        }
                                        quantity = 1;
                                    }
                                    break;
                                }
                                case 4: case 5: {
                                    buyDetail = true;
                                    break;
                                }
                                case 6: {
                                    itemIndex = 0;
                                    itemScroll = 0;
                                    itemRow = 0;
                                    if(shopTab == 0) {
                                        showStatusList();
                                    } else {
                                        setState(22, 2);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        switch(eventId) {
                            case 4: case 5: {
                                // The price is prices[shopTab][itemIndex] times quantity, paid
                                // from counters[shopTab]. In mode 1, entry 2 first checks
                                // counters[2] against 20, so that shortfall is reported before the
                                // price.
                                if(shopTab == 1 && itemIndex == 2 && counters[2] < 20) {
                                    queueMessage(16);
                                } else if(counters[shopTab] < prices[(shopTab)][itemIndex] * quantity) {
                                    if(shopTab == 0) {
                                        if(smsOffered[7]) {
                                            queueMessage(2);
                                            if(smsProgress[0] == 1 && stepIndex != 0) {
                                                openSmsScreen(9);
                                            }
                                        } else if(smsOffered[3] && smsProgress[0] == 1 && stepIndex != 0) {
                                            smsPrompted = true;
                                            openSmsScreen(3);
                                        } else if(smsOffered[4] && smsProgress[0] == 1 && stepIndex != 0) {
                                            smsPrompted = true;
                                            openSmsScreen(4);
                                        } else {
                                            queueMessage(10);
                                        }
                                    } else {
                                        queueMessage(3);
                                    }
                                } else if(quantity == 0) {
                                    queueMessage(25);
                                } else {
                                    // counters[6] is capped at 50, and a purchase that would pass
                                    // the cap is refused with message 5. After a purchase,
                                    // quantity is cut to the room left: 48 owned leaves a gain of
                                    // at most 2.
                                    if(itemIndex == 4) {
                                        if(counters[6]+quantity > 50) {
                                            queueMessage(5);
                                            break;
                                        }
                                    }
                                    if(shopTab == 0) {
                                        // Mode 0 turns counters[0] into a stock. Entry 0 adds to
                                        // counters[1], and entries 1 to 6 add to counters[itemIndex
                                        // plus 2], so entry 3 raises counters[5]. Every entry but
                                        // 0 recomputes stats.
                                        switch(itemIndex) {
                                            case 0: {
                                                counters[1] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                break;
                                            }
                                            case 1: {
                                                counters[3] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                break;
                                            }
                                            case 2: {
                                                counters[4] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                break;
                                            }
                                            case 3: {
                                                counters[5] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                break;
                                            }
                                            case 4: {
                                                counters[6] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                if(quantity > 50 - counters[6]) {
                                                    quantity = (byte)(50 - counters[6]);
                                                }
                                                break;
                                            }
                                            case 5: {
                                                counters[7] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                break;
                                            }
                                            case 6: {
                                                counters[8] += quantity;
                                                counters[0] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                recalcStats();
                                                break;
                                            }
                                        }
                                    } else {
                                        // Mode 1 pays from counters[1]. Entry 0 adds 1200 to
                                        // counters[0] per unit, and entry 1 adds to counters[2] up
                                        // to 20. Entry 2 sets weaponLevel to 9 once counters[2]
                                        // reaches 20, charges the price once whatever quantity
                                        // is, and refreshes the canvas images.
                                        switch(itemIndex) {
                                            case 0: {
                                                counters[0] += quantity*1200; 
                                                counters[1] -= prices[(shopTab)][itemIndex] * quantity;
                                                queueMessage(14);
                                                if(counters[1] > 50) {
                                                    quantity = 1;
                                                } else {
                                                    quantity = 1;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                if(counters[2] < 20) {
                                                    counters[2] += quantity; 
                                                    counters[1] -= prices[(shopTab)][itemIndex] * quantity;
                                                    queueMessage(14);
                                                } else {
                                                    queueMessage(5);
                                                }
                                                break;
                                            }
                                            case 2: {
                                                if(weaponLevel != 9) {
                                                    if(counters[2] >= 20) {
                                                        weaponLevel = 9;
                                                        counters[1] -= prices[(shopTab)][itemIndex];
                                                        queueMessage(14);
                                                        recalcStats();
                                                        recolorPending  = 1;
                                                        queueMessage(4);
                                                        flamesDoneShown = true;
                                                        this.canvas.reloadWeaponSheets();
                                                    } else {
                                                        queueMessage(16);
                                                    }
                                                } else {
                                                    queueMessage(17);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Cancel ends the hold and resets the quantity to 1 while staying
                                // on this screen.
                                buyDetail = false;
                                quantity = 1;
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 34: {
                        if(eventId == 0 || eventId == 1) {
                            // drinkChoice toggles between 0 and 1. Choice 0 queues message 28, or at
                            // round 10 stashes counters[9] in savedMaxCharges and sets it to 5 until
                            // the reset sequence restores it. Choice 1 sets halfDamage.
                            drinkChoice = (byte)((drinkChoice) == 0 ? 1 : 0);
                        }
                        if(eventId == 5 || eventId == 4) {
                            if(drinkChoice == 0) {
                                System.out.println("xuanze_ze="+drinkChoice);
                                if(currentRound != 10) {
                                    chargeOverride = 3;
                                    queueMessage(28);
                                } else {
                                    savedMaxCharges = counters[9];
                                    counters[9] = 5;
                                    queueMessage(26);
                                }
                                setState(22, 2);
                            } else {
                                halfDamage = true;
                                setState(22, 2);
                                queueMessage(27);
                            }
                        }
                        break;
                    }
                    
                    case 35: {
                    switch (smsView) {
                        // smsView 0 to 5 share one handler that moves smsPage between 0 and
                        // smsLastPage. Event 5 acts only once smsPage has reached smsLastPage, and
                        // event 6 resets smsPage and leaves through leaveSmsScreen.
                        case 0: case 1: case 2: case 3: case 4: case 5: {
                            if(!(eventId == 2 || eventId == 20)) {
                                if(!(eventId == 3 || eventId == 21)) {
                                    if(eventId == 5) {
                                        if(smsPage == smsLastPage) {
                                            smsPage = 0;
                                            sendSms(smsView);
                                        }
                                    } else if(eventId == 6) {
                                        smsPage = 0;
                                        leaveSmsScreen(smsView);
                                    }
                                } else {
                                    if(smsPage != smsLastPage) {
                                        smsPage++;
                                    }
                                }
                            } else {
                                if(!(this.smsPage == 0)) {
                                    this.smsPage--;
                                }
                            }
                            break;
                        }
                        case 6: {
                            if(eventId == 5) {
                                sendSms(smsOption);
                            } else if(eventId == 6) {
                                leaveSmsScreen(smsOption);
                                smsStatus = 0;
                            }
                            break;
                        }
                        case 7: {
                            // With smsStatus 3, cancel leaves to smsReturnState for smsOption 0 to
                            // 5, also queuing message 13 for entry 1 in mode 1. It then clears
                            // smsPrompted and smsListSize.
                            if(smsStatus == 3) {
                                if(eventId == 6) {
                                    switch(smsOption) {
                                        case 0: case 1: case 2: case 3: case 4: case 5: {
                                            switch(smsOption) {
                                                case 0: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 9: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 3: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 2: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 4: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 5: {
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                                case 1: {
                                                    if(mode == 1) {
                                                        queueMessage(13);
                                                    }
                                                    setState(smsReturnState, 2);
                                                    break;
                                                }
                                            }
                                            smsPrompted = false;
                                            smsListSize = 0;
                                            break;
                                        }
                                    }
                                    smsStatus = 0;
                                }
                            } else if(smsStatus == 2) {
                                // With smsStatus 2, cancel makes smsOption the active skill and
                                // sets noSmsSent when smsProgress[6 plus smsOption] is zero or below;
                                // smsOption 2 reads smsProgress[8].
                                if(eventId == 6) {
                                    if(smsProgress[6+smsOption] > 0) {
                                        noSmsSent = false;
                                    } else {
                                        noSmsSent = true;
                                    }
                                    smsView = smsOption;
                                }
                            }
                            break;
                        }
                        case 8: {
                            // Collects the ids of owned items 1 to 4 in order, as digits in a
                            // string, then parses them back. Owning items 1 and 3 gives the list
                            // {1, 3}.
                            StringBuffer sb = new StringBuffer();
                            
                            int[] candidates = {1, 2, 3, 4};
                            
                            for(int i = 0; i < candidates.length; i++) {
                                if(smsOffered[(i+1)]) {
                                    sb.append(candidates[i]);
                                }
                            }
                            String[] str = new String[sb.length()];
                            int[] owned = new int[sb.length()];
                            
                            for(int i = 0; i < sb.length(); i++) {
                                str[i] = sb.toString().substring(i, (i+1));
                                owned[i] = Integer.parseInt(str[i]);
                            }
                            
                            if(eventId == 0) {
                                // offerCursor wraps over 0 to smsListSize minus 1.
                                if(offerCursor == 0) {
                                    offerCursor = (smsListSize-1);
                                } else {
                                    offerCursor--;
                                }
                            } else if(eventId == 1) {
                                if(offerCursor == (smsListSize-1)) {
                                    offerCursor = 0;
                                } else {
                                    offerCursor++;
                                }
                            } else if(eventId == 5) {
                                // A chosen id whose smsProgress entry is 0 runs its event and
                                // records 8 as smsReturnView. Otherwise, ids 1 and 2 queue
                                // messages 21 and 17.
                                if(smsProgress[owned[offerCursor]] == 0) {
                                    smsPrompted = false;
                                    openSmsScreen(owned[offerCursor]);
                                    smsReturnView = 8;
                                    offerCursor = 0;
                                } else {
                                    if(owned[offerCursor] == 1) {
                                        queueMessage(21);
                                    } else if(owned[offerCursor] == 2) {
                                            queueMessage(17);
                                    }
                                }
                            } else if(eventId == 6) {
                                offerCursor = 0;
                                leaveSmsScreen(8);
                            }
                            break;
                        }
                        case 9: {
                            // Same cursor pattern over the fixed ids 3 and 4; choosing one runs
                            // its event and records 9 as smsReturnView.
                            int[] options = {3,4};
                            if(eventId == 0) {
                                if(offerCursor == 0) {
                                    offerCursor = options.length-1;
                                } else {
                                    offerCursor--;
                                }
                            } else if(eventId == 1) {
                                if(offerCursor == options.length-1) {
                                    offerCursor = 0;
                                } else {
                                    offerCursor++;
                                }
                            } else if(eventId == 5) {
                                openSmsScreen(options[offerCursor]);
                                smsReturnView = 9;
                                offerCursor = 0;

                            } else if(eventId == 6) {
                                leaveSmsScreen(9);
                                offerCursor = 0;
                            }
                            break;
                        }
                     }
                     break;
                    }
                }
            }
        }
        // Runs on every call, including calls where the gate above blocked dispatch.
        this.updateState();
    }

    /*
     * Advances the game by one frame in updateState: it bumps shared frame counters, eases panelStep
     * toward 10 or 0, then dispatches on state to one per-state routine. State 1 loads one entry of
     * loadOrder per frame and builds player, enemies and demoSprite, and later states need those
     * objects. State 22 is the main play frame, run in this order: choose the player's animation from
     * eventId, run the scripted checks of the current round and room, drive every active enemy, handle
     * player death, test room exits, and finally check milestone counters. Many private booleans are
     * one-shot guards, so each scripted event fires once until other code clears them. Unless the
     * frame returns early, every pass ends with applyPendingState and updateSmsAndMusic.
     */
    /**
     * Runs one frame: counter upkeep first, then the branch of the current state, then the pose
     * and state restore calls. Some branches build the objects that later states use, so the order
     * of states matters.
     */
    private void updateState() {

        // Freezes the whole frame. No counters advance and the closing calls do not run.
        if (this.awaitingConfirm > 0)
            return;
        this.frameCounter++;

        // frameCounter starts at -1, so the first frame makes it 0, and 0 % 100 == 0 clears
        // attackCounter at once; after that it is cleared at 100, 200 and so on.
        if (this.frameCounter % 100 == 0)
            this.attackCounter = 0;
        stateTicks++;
        if (!cardTypingDone)
            cardTypedChars++;
        if (!typingDone)
            typedChars++;
        // Starting from 0, panelStep reaches 10 after ten paused frames. typedChars and cardTypedChars
        // are zeroed only on those ten frames and count normally afterwards.
        if (panelOpen) {
            if (panelStep < 10) {
                panelStep++;
                typedChars = 0;
                cardTypedChars = 0;
            }
        } else {
            if (panelStep > 0)
                panelStep--;
        }
        switch (this.state) {

            case 0:
                // stateTicks starts at -1, so if nothing else changes it, the switch to state 2
                // happens on the frame it becomes 81, the 82nd frame.
                if (this.stateTicks > 80)
                    this.state = 2;
                break;

            case 4:
                // A difference of exactly 1 between menuSlide and menuSlideTarget, for example 3 and 4, or
                // menuSliding being false, copies menuTop into shownMenuTop before stepMenuSlide.
                if (abs(this.menuSlide - this.menuSlideTarget) == 1 || !this.menuSliding)
                    this.shownMenuTop = this.menuTop;
                stepMenuSlide();
                break;

            // loading, one step per frame
            case 1:
                // With a loadOrder of N entries, steps 1 to N each load one sprite, and step N+1
                // takes the else branch to finish. If N is below 6, the heroes and units below are
                // never built here.
                this.loadStep++;
                if (this.loadStep - 1 < loadOrder.length) {
                    canvas.loadSprite(loadOrder[this.loadStep - 1]);

                    // The fifth loading step, loadOrder[4], also loads text data.
                    if (this.loadStep == 5) {
                        loadTexts();
                    }
                    if (this.loadStep == 6) {
                        // The sixth step builds the units, the player and a single enemy. The
                        // enemy is left inactive so the enemy loops in state 22 skip it.
                        initUnits();
                        player = new Sprite();
                        player.init(0, 0, 0, 100, 100, 0, -1);
                        enemies = new Sprite[1];
                        enemies[0] = new Sprite();
                        enemies[0].init(0, 0, 0, 100, 100, 0, 0);
                        enemies[0].active = false;
                        conditionProgress = new int[19];
                        fill(conditionProgress, -1);
                    }
                } else {
                    // Loading is finished. loadStep is cleared for the next load, and
                    // demoSprite is made for states 3 and 29.
                    this.setState(3, 0);
                    this.loadStep = 0;
                    this.demoSprite = new Sprite();
                    this.demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                }
                break;

            case 3:

                updateActor(this.demoSprite, -1);
                break;

            case 17:
                updateResult();
                break;
            case 33:
                // eventId 2 and 3 drive quantity using limits that depend on shopTab, itemIndex
                // and the counters.
                switch (eventId) {

                    case 2:
                        if (shopTab == 0) {
                            if (quantity <= 0) {
                                if (itemIndex == 4) {
                                    // The reload value shrinks as counters[6] grows: counters[6] =
                                    // 12 reloads to 38.
                                    quantity = (byte) (50 - counters[6]);
                                } else {
                                    quantity = 50;
                                }
                            } else
                                quantity--;
                        } else {
                            if (itemIndex == 0) {
                                if (quantity <= 0) {
                                    // The reload follows counters[1] but is capped at 50, so the
                                    // byte cast never wraps.
                                    if (counters[1] > 50) {
                                        quantity = 50;
                                    } else {
                                        quantity = (byte) counters[1];
                                    }
                                } else {
                                    quantity--;
                                }
                            } else if (itemIndex == 1) {
                                if (quantity <= 0) {
                                    // If counters[2] is above 20 this gives a negative value, so
                                    // the counter is reloaded again on the next frame.
                                    quantity = (byte) (20 - counters[2]);
                                } else {
                                    quantity--;
                                }
                            } else if (itemIndex == 2) {
                                // itemIndex 2 never changes quantity. It pushes trigger 17 in
                                // weaponLevel 9 and trigger 5 otherwise, on every frame of this
                                // event.
                                if (weaponLevel != 9)
                                    queueMessage(5);
                                else
                                    queueMessage(17);
                            }
                        }
                        break;

                    case 3:
                        if (shopTab == 0) {
                            if (quantity < 50) {
                                if (itemIndex == 4) {
                                    // Counts up while counters[6] + quantity stays below 50. With
                                    // counters[6] = 45 and quantity = 4 the sum is 49, so it
                                    // becomes 5; on the next frame the sum is 50 and trigger 5 is
                                    // pushed instead.
                                    if (counters[6] + quantity < 50)
                                        quantity++;
                                    else
                                        queueMessage(5);
                                } else
                                    quantity++;
                            }
                        } else {
                            if (quantity < 50) {
                                if (itemIndex == 0) {
                                    // Counts up only to counters[1], which never exceeds the cap
                                    // of 50 checked above.
                                    if (quantity < counters[1])
                                        quantity++;
                                } else if (itemIndex == 1) {
                                    // Same pattern with a total of 20: counters[2] = 18 lets
                                    // quantity grow to 2, and after that trigger 5 is pushed each
                                    // frame.
                                    if (counters[2] + quantity < 20)
                                        quantity++;
                                    else
                                        queueMessage(5);
                                } else if (itemIndex == 2) {
                                    if (weaponLevel != 9)
                                        queueMessage(5);
                                    else
                                        queueMessage(17);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 9:
                // Fires only on the frame stateTicks equals exactly 80. resumeState becomes the next
                // state, and resumeState 3 also rewinds stateTicks to pausedTick.
                if (this.resuming && this.stateTicks == 80) {
                    this.resuming = false;
                    this.setState(this.resumeState, 2);
                    if (this.resumeState == 3)
                        this.stateTicks = this.pausedTick;
                }
                break;

            case 22:
                this.playTicks++;
                // Player animation is chosen only while the player is alive and roomReady is set.
                // The side-scroll branch below is used when roomType is 1.
                if (player.hp > 0 && roomReady) {
                    if (roomType != 1) {

                        switch (eventId) {
                            // Idle: kinds 2, 3 and 4 have their own idle animations 15, 16 and 17;
                            // every other kind uses 0.
                            case -1:
                                if (player.state == 2)
                                    player.mode = 15;
                                else if (player.state == 3)
                                    player.mode = 16;
                                else if (player.state == 4)
                                    player.mode = 17;
                                else
                                    player.mode = 0;
                                break;
                            case 2:
                                if (player.state <= 1 || player.state == 10 || player.state == 11 || player.state == 19
                                        || player.state == 21 || player.state == 24 || player.state == 25)
                                    player.facing = 1;
                                player.mode = 1;
                                // Kind-7 enemies aged at most 10 turn to face against the player
                                // and move to the side the player faces, at the same distance.
                                // With player.x 100 and enemy x 130, facing 0 gives d = 1 and x
                                // 130, while facing 1 gives x 70.
                                for (int i = 0; i < enemies.length; ++i)
                                    if (enemies[i].state == 7 && enemies[i].tick <= 10) {
                                        enemies[i].facing = player.facing == 0 ? (byte) 1 : (byte) 0;
                                        int d = 0;
                                        if (player.facing == 0)
                                            d = 1;
                                        else
                                            d = -1;
                                        enemies[i].x = player.x + ((abs(player.x - enemies[i].x)) * d);
                                    }
                                // Pose 0 goes with eventId 2, pose 2 with eventId 3, pose 1 with
                                // eventId 0 and pose 3 with eventId 1.
                                player.moveDir = 0;
                                break;
                            case 3:
                                if (player.state <= 1 || player.state == 10 || player.state == 11 || player.state == 19
                                        || player.state == 21 || player.state == 24 || player.state == 25)
                                    player.facing = 0;
                                player.mode = 1;
                                for (int i = 0; i < enemies.length; ++i)
                                    if (enemies[i].state == 7 && enemies[i].tick <= 10) {
                                        enemies[i].facing = player.facing == 0 ? (byte) 1 : (byte) 0;
                                        int d = 0;
                                        if (player.facing == 0)
                                            d = 1;
                                        else
                                            d = -1;
                                        enemies[i].x = player.x + ((abs(player.x - enemies[i].x)) * d);
                                    }
                                player.moveDir = 2;
                                break;
                            case 0:
                                player.mode = 1;
                                player.moveDir = 1;
                                break;
                            case 1:
                                player.mode = 1;
                                player.moveDir = 3;
                                break;
                            case 10:
                                break;
                            case 11:
                                // Three cases. If the special animation is already showing, return
                                // to 0. If idle, try to start it. Otherwise, play a skillFrames
                                // animation while frame is at most 9, and a deathFrames one
                                // after that.
                                if (player.state == actFrames[battleTier[weaponLevel]]) {
                                    player.mode = 0;
                                } else if (player.mode == 0) {
                                    // Round 0 or stepIndex 0 always allows the move. In other
                                    // rounds skillsLearned[3] must be 1, otherwise the switch is left
                                    // with the animation unchanged.
                                    if (currentRound == 0 || skillsLearned[3] == 1 || stepIndex == 0) {
                                        if (gauge >= 400) {

                                            player.mode = actFrames[battleTier[weaponLevel]];

                                            // The cost is taken only when comboStep is nonzero:
                                            // gauge 450 becomes 50, and a 15-frame action
                                            // cooldown starts.
                                            if (player.comboStep != 0) {
                                                gauge -= 400;
                                                startFlash(15);
                                            }
                                        } else {
                                            // With too little energy the animation falls back to
                                            // 0. Kinds 7, 8 and 9 skip queueHint(15).
                                            if (player.state != 7 && player.state != 8 && player.state != 9)
                                                queueHint(15);
                                            player.mode = 0;
                                        }
                                    } else
                                        break;
                                } else if (player.frame <= 9)
                                    switch (player.comboStep) {
                                        case 0:
                                            player.mode = skillFrames[0];
                                            break;
                                        case 1:
                                            // comboStep 1 uses the same flag as the special move,
                                            // skillsLearned[3], while comboStep 2, 3 and 4 use skillsLearned
                                            // 0, 1 and 2. A missing flag outside round 0 and
                                            // stepIndex 0 resets the animation to 0.
                                            if (currentRound == 0 || skillsLearned[3] == 1 || stepIndex == 0) {

                                                player.mode = skillFrames[1];
                                            } else {
                                                player.mode = 0;
                                                break;
                                            }

                                            break;
                                        case 2:
                                            if (currentRound == 0 || skillsLearned[0] == 1 || stepIndex == 0) {

                                                player.mode = skillFrames[2];
                                            } else {
                                                player.mode = 0;
                                                break;
                                            }

                                            break;
                                        case 3:
                                            if (currentRound == 0 || skillsLearned[1] == 1 || stepIndex == 0) {

                                                player.mode = skillFrames[3];
                                            } else {
                                                player.mode = 0;
                                                break;
                                            }

                                            break;
                                        case 4:
                                            if (currentRound == 0 || skillsLearned[2] == 1 || stepIndex == 0) {

                                                player.mode = skillFrames[4];
                                            } else {
                                                player.mode = 0;
                                                break;
                                            }

                                            break;
                                        default:
                                            break;
                                    }
                                else
                                    player.mode = deathFrames[player.comboStep];
                                break;
                            case 13:

                                // Needs a negative focusTicks, a player kind outside the excluded
                                // set, and a full gauge, meaning gauge equal to maxGauge
                                // exactly. Otherwise queueHint(15) fires and the animation returns
                                // to 0.
                                if (focusTicks < 0) {
                                    if (player.state != 10 && player.state != 11 && player.state != 19 && player.state != 21
                                            && player.state != 24 && player.state != 25
                                            && player.state != skillFrames[2] && player.state != 12) {

                                        if (gauge == maxGauge) {

                                            player.mode = chargeFrames[chargeLevel];

                                            // Kind 20 is chained and updated at once, so the new
                                            // animation takes effect on this frame.
                                            if (player.state == 20) {
                                                player.chained = 1;
                                                updateActor(player, -1);
                                            }

                                            // The gauge is emptied. chargeLevel is kept in
                                            // spentCharges before it is cleared, and animActive 5
                                            // to 9 are set to 1.
                                            gauge = 0;

                                            spentCharges = chargeLevel;
                                            chargeLevel = 0;
                                            for (int h = 5; h < 10; h++)
                                                animActive[h] = 1;
                                        } else {
                                            queueHint(15);
                                            player.mode = 0;
                                        }
                                    }
                                }
                                break;
                            case 14:

                                // Nothing happens in round 0 or in the defend rooms of rounds 3
                                // and 7, which are room 11 and room 9.
                                if (currentRound == 3 && room == 11 || this.currentRound == 7 && this.room == 9 || currentRound == 0) {
                                    break;
                                }
                                setState(13, 2);
                                break;
                            case 4:

                                // In combat with a valid activeBox, only the three
                                // alternate-encounter rooms are checked, and a markerBoxes entry
                                // of 10 there moves to state 33 with shopTab 1. In combat
                                // elsewhere the animation is left as it is; out of combat it comes
                                // from attackFrames.
                                if (inCombat && activeBox >= 0) {
                                    if (currentRound == 4 && room == 3 || currentRound == 8 && room == 13 || currentRound == 10 && room == 7) {
                                        if (markerBoxes[activeBox][0] == 10) {
                                            shopTab = 1;
                                            setState(33, 2);
                                        }
                                    }
                                } else
                                    player.mode = attackFrames[player.comboStep];

                                break;

                            case 17:
                                player.mode = skillFrames[2];
                                break;
                            default:
                                player.mode = 0;
                                break;
                        }
                    } else {
                        // side-scrolling movement
                        switch (eventId) {
                            case 0:
                                // Only kinds 0 and 1 move at full speed on eventId 0 and 1.
                                // eventId 2 and 3 move every kind at half speed through the shift,
                                // so speed 7 moves 3.
                                if (player.state <= 1)
                                    player.x += player.speed;
                                player.mode = 1;
                                player.moveDir = 1;
                                break;
                            case 1:
                                if (player.state <= 1)
                                    player.x += player.speed;
                                player.mode = 1;
                                player.moveDir = 3;
                                break;
                            case 2:
                                player.x += player.speed >> 1;
                                player.mode = 1;
                                player.moveDir = 0;
                                break;
                            case 3:
                                player.mode = 1;
                                player.x += player.speed >> 1;
                                player.moveDir = 2;
                                break;
                            case 4:
                                player.mode = attackFrames[player.comboStep];
                                break;
                            default:
                                player.mode = 0;
                                break;
                        }
                    }
                }

                // Bounds are refreshed before the scripted checks and enemy AI read the player's
                // position.
                if (player.active) {
                    computeSpriteBounds(player);
                    // The first 20 frames of frameCounter are a settling time with no scripted events
                    // and no enemy AI.
                    if (roomReady && this.frameCounter >= 20) {
                        // scripted events of the current round and room
                        if (currentRound == 2) {
                            // Round 2, room 0: the first time a type-9 enemy not in action 25
                            // drops to half health or below, it heals to full. killCount then
                            // grows by the room's roomEnemies length plus pendingSpawns, for example
                            // 6 + 2 = 8, and setting enemiesRetreat pushes every enemy into action 25.
                            if (!enemiesRetreat)
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 9 && room == 0 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].aiState != 25) {
                                        enemiesRetreat = true;
                                        killCount += GameData.roomEnemies[room].length + pendingSpawns;
                                        pendingSpawns = 0;
                                        killsLeft = 0;
                                        startDialog(6);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                }

                        } else if (currentRound == 3) {

                            // Round 3 boss room 9: the spawn waits for killsLeft to run out and
                            // fires once. While killsLeft is positive in room 9 nothing here runs.
                            if (killsLeft <= 0 && room == 9) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setMarkerBoxes((byte) 1, (byte) 0, (byte) 0);
                                    spawnItemRow(1, 70);
                                    startDialog(19);
                                }
                            } else if (room == 7) {

                                // Until cutsceneShown is set, type-7 enemies in room 7 cannot drop
                                // below half health: maxHp 100 and hp 30 puts hp back to 50.
                                if (!cutsceneShown)
                                    for (int i = 0; i < enemies.length; ++i)
                                        if ((enemies[i].type == 7) && enemies[i].hp <= enemies[i].maxHp >> 1)
                                            enemies[i].hp = enemies[i].maxHp >> 1;
                            } else if (room == 11)
                                if (defending) {
                                    exitsOpen = false;
                                    if (!cutsceneShown) {
                                        cutsceneShown = true;
                                        startDialog(58);
                                        queueMessage(15);

                                        for (int i = 0; i < enemies.length; ++i)
                                            enemies[i].moveDir = 0;
                                    }

                                    if (gauge < maxGauge) {
                                        gauge += 3;
                                    }

                                    for (int i = 0; i < enemies.length; ++i) {
                                        // A living enemy that reaches boundLeft is removed and
                                        // counted. The 20th one, when escapedCount goes past 19, ends
                                        // the sequence with missionState 3.
                                        if (enemies[i].x <= boundLeft)
                                            if (enemies[i].hp > 0) {
                                                escapedCount++;

                                                if (escapedCount > 19) {
                                                    queueMessage(8);
                                                    missionState = 3;
                                                    missionEndTimer = missionEndDelay;
                                                    defending = false;
                                                }
                                                enemies[i].active = false;
                                                enemies[i].hp = -1;
                                                enemies[i].stunTime = 0;
                                                enemies[i].deathTimer = -1;
                                            }
                                    }
                                    // defendTimer is decremented at the end of each play frame, and
                                    // once it reaches 0 the wave is cleared with missionState 2. The
                                    // defending test means a loss on this frame through escapedCount
                                    // skips this.
                                    if (defendTimer <= 0 && defending) {
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].hp = -1;
                                            enemies[i].stunTime = 0;
                                        }
                                        missionState = 2;
                                        defending = false;
                                        missionEndTimer = missionEndDelay;
                                        startShake(15);
                                        startSlowMotion((byte) 15);
                                    }
                                }
                        } else if (currentRound == 4) {

                            // Only one round-4 room task can start per frame because of the
                            // else-if chain, and each is kept once by its round4TasksShown flag.
                            if (room == 1 && !round4TasksShown[0]) {
                                round4TasksShown[0] = true;
                                startDialog(21);
                            } else if (room == 4 && !round4TasksShown[1]) {
                                round4TasksShown[1] = true;
                                startDialog(23);
                            } else if (room == 9 && !round4TasksShown[2]) {
                                round4TasksShown[2] = true;
                                startDialog(26);
                            } else if (killsLeft <= 0 && room == 3 && !altUsed) {
                                inCombat = true;
                                altUsed = true;

                                setMarkerBoxes((byte) 0, (byte) 1, (byte) 0);

                                startDialog(22);
                            }
                        } else if (currentRound == 5) {
                            // Round 5 boss room 10, with the same cooldown and one-shot rules as
                            // round 3.
                            if (killsLeft <= 0 && room == 10) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setMarkerBoxes((byte) 1, (byte) 0, (byte) 0);
                                    spawnItemRow(1, 70);
                                    startDialog(33);
                                }
                            }
                        } else if (currentRound == 6) {

                            // Round 6 uses the round-2 heal for type-6 enemies in rooms 2 or 6.
                            // Only one of the two tests can match a given room.
                            if (!enemiesRetreat)
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 6 && room == 2 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].aiState != 25) {
                                        enemiesRetreat = true;
                                        killCount += GameData.roomEnemies[room].length + pendingSpawns;
                                        pendingSpawns = 0;
                                        killsLeft = 0;
                                        startDialog(36);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                    if (enemies[i].type == 6 && room == 6 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].aiState != 25) {
                                        enemiesRetreat = true;
                                        killCount += GameData.roomEnemies[room].length + pendingSpawns;
                                        pendingSpawns = 0;
                                        killsLeft = 0;
                                        startDialog(36);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                }

                        } else if (currentRound == 7) {

                            // Round 7 boss room 2; the ring uses 71 here, where rounds 3 and 5
                            // pass 70.
                            if (killsLeft <= 0 && room == 2) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setMarkerBoxes((byte) 1, (byte) 0, (byte) 0);

                                    spawnItemRow(1, 71);
                                    startDialog(44);
                                }
                            } else if (room == 8) {
                                // In room 8, a type-8 enemy whose countdown is at most 20 moves
                                // the player to map 9 facing dir 0, but only while dialogsDone is
                                // set.
                                if (!cutsceneShown)
                                    for (int i = 0; i < enemies.length; ++i)
                                        if ((enemies[i].type == 8) && enemies[i].hpPercent <= 20)
                                            if (dialogsDone) {
                                                cutsceneShown = true;
                                                player.facing = 0;
                                                loadRoom(9);
                                            }
                            } else if (room == 9)
                                if (defending) {
                                    exitsOpen = false;
                                    if (!cutsceneShown) {
                                        cutsceneShown = true;
                                        startDialog(59);
                                        queueMessage(15);
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].moveDir = 0;
                                        }
                                    }

                                    if (gauge < maxGauge) {
                                        gauge += 10;
                                    }

                                    for (int i = 0; i < enemies.length; ++i) {
                                        if (enemies[i].x <= boundLeft)
                                            if (enemies[i].hp > 0) {
                                                escapedCount++;
                                                if (escapedCount > 19) {
                                                    queueMessage(8);
                                                    missionState = 3;
                                                    missionEndTimer = missionEndDelay;
                                                    defending = false;
                                                }
                                                enemies[i].active = false;
                                                enemies[i].hp = -1;
                                                enemies[i].stunTime = 0;
                                                enemies[i].deathTimer = -1;
                                            }
                                    }
                                    if (defendTimer <= 0 && defending) {
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].hp = -1;
                                            enemies[i].stunTime = 0;
                                        }
                                        missionState = 2;
                                        defending = false;
                                        missionEndTimer = missionEndDelay;
                                        startShake(15);
                                        startSlowMotion((byte) 15);
                                    }
                                }
                        } else if (currentRound == 8) {
                            // Round 8: the hint in room 11 and the alternate encounter in room 13
                            // each fire once.
                            if (!roomTaskShown && room == 11) {
                                roomTaskShown = true;
                                startDialog(54);
                            } else if (killsLeft <= 0 && room == 13 && !altUsed) {
                                inCombat = true;
                                altUsed = true;
                                setMarkerBoxes((byte) 0, (byte) 1, (byte) 0);
                                startDialog(55);
                            }
                        } else if (currentRound == 9) {
                            if (killsLeft <= 0 && room == 9 && !bossSpawned) {
                                inCombat = true;
                                bossSpawned = true;
                                setMarkerBoxes((byte) 1, (byte) 0, (byte) 0);
                                spawnItemRow(1, 71);
                                startDialog(65);
                            }
                        } else if (currentRound == 10) {
                            // Round 10: alternate encounter in room 7 and hint in room 13. In room
                            // 14 the type-8 boss at 1 hp or less in phase 1 doubles maxHp, for
                            // example from 300 to 600, refills to it, and moves to phase 2.
                            if (killsLeft <= 0 && room == 7) {
                                if (!altUsed) {
                                    inCombat = true;
                                    altUsed = true;
                                    setMarkerBoxes((byte) 0, (byte) 1, (byte) 0);
                                    startDialog(72);

                                }
                            } else if (!roomTaskShown && room == 13) {
                                roomTaskShown = true;
                                startDialog(73);
                            } else if (room == 14) {
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 8 && enemies[i].hp <= 1 && bossPhase == 1) {
                                        bossPhase = 2;
                                        enemies[i].maxHp = enemies[i].maxHp << 1;
                                        enemies[i].hp = enemies[i].maxHp;
                                        startDialog(76);
                                    }
                                }
                            }
                        }
                        // During a defend sequence enemies skip the scripted AI. Each gets only
                        // its distance to the player and a random roll passed to updateEnemyAi.
                        if (defending) {
                            for (int i = 0; i < enemies.length; ++i) {
                                if (enemies[i].mode != 14 && enemies[i].active) {

                                    computeSpriteBounds(enemies[i]);
                                    int dx = abs(enemies[i].x - player.x);
                                    int dy = abs(enemies[i].y - player.y);
                                    int randomAction = randomInRange(0, 100);
                                    updateEnemyAi(enemies[i], i, dx, dy, randomAction);
                                }

                            }

                        } else {
                            for (int i = 0; i < enemies.length; ++i) {
                                if (enemies[i].mode != 14 && enemies[i].active) {
                                    // The one-frame cutscene flag sets action 11 on every active
                                    // enemy. Enemy 0 also starts a 20-frame cooldown and sets
                                    // invincibleTimer to 20.
                                    if (cutsceneStarted) {
                                        enemies[i].aiState = 11;

                                        if (i == 0) {
                                            startFlash(20);
                                            invincibleTimer = 20;
                                        }
                                    }
                                    computeSpriteBounds(enemies[i]);
                                    if (i == 0) {
                                        Sprite enemy = enemies[i];
                                        // Enemy 0 checks the stage trigger. The type is read at
                                        // nextDialog * 4, so stage 3 reads entry 12, and a met
                                        // condition moves on with startNextDialog.
                                        if (!dialogsDone && nextDialog >= 0) {

                                            int targetStage = -1;
                                            switch (GameData.dialogScenes[nextDialog << 2]) {
                                                case 0:
                                                    if (enemy.grounded)
                                                        targetStage = nextDialog;
                                                    break;

                                                case 6:
                                                    for (int j = 0; j < enemies.length; ++j)
                                                        if (enemies[j].type == 7 && enemies[j].hp <= enemies[j].maxHp >> 1)
                                                            targetStage = nextDialog;
                                                    break;

                                                case 2:
                                                    if (enemy.hpPercent <= 50)
                                                        targetStage = nextDialog;
                                                    break;
                                                case 3:
                                                    if (enemy.hpPercent <= 20)
                                                        targetStage = nextDialog;
                                                    break;
                                                case 7:
                                                    if (killsLeft <= 0)
                                                        targetStage = nextDialog;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            if (targetStage >= 0)
                                                startNextDialog();
                                        }
                                    }
                                    int dx = abs(enemies[i].x - player.x);
                                    int dy = abs(enemies[i].y - player.y);
                                    int randomAction = randomInRange(0, 100);

                                    if (roomType != 1) {
                                        // Kinds 0 and 1 turn toward the player once the player
                                        // leaves their range: bodyLeft 120 with player.x 100
                                        // gives facing 1.
                                        if (enemies[i].state <= 1) {

                                            if (enemies[i].bodyLeft > player.x)
                                                enemies[i].facing = 1;
                                            else if (enemies[i].bodyRight < player.x)
                                                enemies[i].facing = 0;
                                        }

                                        // status 4 holds the enemy on animation 0 and skips
                                        // updateEnemyAi for it.
                                        if (enemies[i].status == 4) {
                                            enemies[i].mode = 0;
                                        } else {
                                            // An expired action timer, or the first 10 frames
                                            // counted by stateTicks, reset the action to 0; the
                                            // cutscene action 11 is kept in the first 10 frames.
                                            if (enemies[i].aiTimer < 0)
                                                enemies[i].aiState = 0;

                                            if (stateTicks < 10 && enemies[i].aiState != 11)
                                                enemies[i].aiState = 0;

                                            if (enemiesRetreat && enemies[i].aiState != 25 && enemies[i].hp > 0) {
                                                enemies[i].aiState = 25;
                                                enemies[i].mode = 1;
                                                enemies[i].moveDir = 2;
                                            }
                                            Sprite enemy = enemies[i];
                                            if (enemy.rank > 3) {

                                                // In phase 4 and up, an unchained enemy with sub 12
                                                // or 20 takes action 19. A type-9 enemy at half
                                                // health instead starts the chained transition,
                                                // which the halfHealthTriggered check below limits to once.
                                                if (enemy.chained == 0 && (enemy.lastAction == 12 || enemy.lastAction == 20)) {
                                                    if (enemy.type == 9) {
                                                        if (enemy.hp <= enemy.maxHp >> 1 && !halfHealthTriggered) {
                                                            enemy.mode = 22;
                                                            enemy.aiState = 26;
                                                            enemy.chained = 1;
                                                            updateActor(enemy, 0);
                                                        } else {
                                                            enemy.aiState = 19;
                                                        }
                                                    } else {
                                                        enemy.aiState = 19;
                                                    }
                                                } else if (enemy.aiTimer < 0) {
                                                    // Roll-based choice once the timer has expired:
                                                    // below 30 picks action 20 when close, 30 to 79
                                                    // picks the type's other attack, 80 and up keeps 0.
                                                    // For example a type-7 enemy with roll 50, dy 3 and
                                                    // dx 90 is not within 80, but dy < 4 with dx >= 80
                                                    // gives action 18.
                                                    enemy.aiState = 0;
                                                    switch (enemy.type) {
                                                        case 6:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {
                                                                    if (dy < 6 && dx < 60)
                                                                        enemy.aiState = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 60)
                                                                        enemy.aiState = 21;

                                                                }

                                                            }
                                                            break;

                                                        case 7:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 17;
                                                                    else if (dy < 4 && dx >= 80)
                                                                        enemy.aiState = 18;
                                                                }

                                                            }
                                                            break;

                                                        case 8:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {

                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 17;

                                                                }
                                                            }
                                                            break;

                                                        case 9:

                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {

                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 20;
                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.aiState = 17;

                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Setting halfHealthTriggered here is what keeps the type-9
                                                // half-health transition from running again on later
                                                // frames.
                                                switch (enemy.type) {
                                                    case 9:
                                                        if (enemy.hp <= enemy.maxHp >> 1 && !halfHealthTriggered) {
                                                            enemy.mode = 22;
                                                            enemy.aiState = 26;
                                                            enemy.chained = 1;
                                                            updateActor(enemy, 0);
                                                            halfHealthTriggered = true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            updateEnemyAi(enemies[i], i, dx, dy, randomAction);
                                        }
                                    } else {
                                        // Side-scroll enemies. Phase 2 and up move left by
                                        // themselves, and any lower phase just faces dir 1.
                                        Sprite enemy = enemies[i];

                                        if (enemy.rank >= 2) {

                                            // A dead enemy is set to animation 14 and skipped, and
                                            // the loops above ignore it from then on.
                                            if (enemy.hp <= 0) {
                                                enemy.mode = 14;
                                                continue;
                                            }

                                            enemy.facing = 0;
                                            if (enemy.chained > 0 && enemy.state != 13)
                                                enemy.aiState = 9;
                                            else if (enemy.aiTimer < 0) {
                                                // A chained enemy, unless of kind 13, takes action
                                                // 9; otherwise an expired timer picks a new random
                                                // action and holds it for 20 frames.
                                                enemy.aiState = (byte) randomInRange(13, 4);
                                                enemy.aiTimer = 20;
                                            } else {

                                                // Unless the roll is below 10 while the player is
                                                // within 30 by 20, the enemy drifts and the rest of
                                                // this iteration is skipped. Off the left edge it
                                                // takes action 14, past areaWidth action 13.
                                                if (!(randomAction < 10 && dx < 30 && dy < 20)) {
                                                    if (enemy.x + cameraX < 0) {
                                                        enemy.aiState = 14;
                                                    }
                                                    if (enemy.x + cameraX > areaWidth) {
                                                        enemy.aiState = 13;
                                                    }

                                                    // Actions 14 and 16 move right by 10 and all others
                                                    // left by 5. A px of -10 with cameraX 0 gives action
                                                    // 14 and then px 0; action 15 also moves up 5 and 13
                                                    // down 5.
                                                    if (enemy.aiState != 14 && enemy.aiState != 16) {
                                                        enemy.x -= 5;
                                                    } else {
                                                        enemy.x += 10;
                                                    }

                                                    if (enemy.aiState == 15)
                                                        enemy.y -= 5;
                                                    else if (enemy.aiState == 13)
                                                        enemy.y += 5;
                                                    continue;
                                                } else {
                                                    enemy.aiState = 6;
                                                }
                                            }

                                        } else {
                                            enemy.facing = 1;
                                        }
                                        computeSpriteBounds(enemy);

                                        checkNearPlayer(enemy, dx, dy, randomAction);

                                        // Actions 0 to 5 all collapse to 5, the idle action, so
                                        // only actions above 5 pick a special animation below.
                                        if (enemy.aiState <= 5)
                                            enemy.aiState = 5;
                                        switch (enemy.aiState) {

                                            case 5:

                                                if (enemy.rank < 2)
                                                    enemy.mode = 0;
                                                else
                                                    enemy.mode = 21;
                                                break;

                                            case 6:
                                                chooseSpriteAnim(enemy);
                                                break;

                                            // Actions 7, 8, 9, 10 and 22 each set one animation,
                                            // then turn into action 2 with a 10-frame timer.
                                            case 7:
                                                enemy.mode = 20;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;
                                                break;

                                            case 8:
                                                enemy.mode = 18;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;
                                                break;

                                            case 9:
                                                enemy.mode = 13;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;
                                                break;

                                            case 10:
                                                enemy.mode = 22;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;
                                                break;

                                            case 11:
                                                // Both speeds are drawn from 0, 3, 5 and 7. velY is
                                                // negative when player.y is greater than the
                                                // enemy's y, and positive otherwise.
                                                byte[] speeds = {0, 3, 5, 7};
                                                enemy.velX = speeds[this.randomInRange(0, 4)];
                                                enemy.velY = (byte) ((player.y > enemy.y ? -1 : 1) * speeds[this.randomInRange(0, 4)]);
                                                enemy.mode = 12;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;

                                                break;

                                            case 12:
                                                enemy.mode = 21;
                                                break;

                                            case 13:
                                                enemy.mode = 21;
                                                break;

                                            case 14:
                                                enemy.mode = 21;
                                                break;

                                            case 15:
                                                enemy.mode = 21;
                                                break;

                                            case 16:
                                                enemy.mode = 21;
                                                break;

                                            case 22:
                                                enemy.mode = 7;
                                                enemy.aiState = 2;
                                                enemy.aiTimer = 10;
                                                break;

                                            case 23:
                                                enemy.mode = 1;
                                                enemy.aiTimer = 3;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                            }
                        }

                    }

                }

                // On the first frame of death at deathTimerMax, animation 12 plays and the countdown
                // starts. After that animation 14 holds and the timer falls, except for kind 12,
                // whose timer does not move here.
                if (player.hp <= 0) {
                    if (player.deathTimer == player.deathTimerMax) {
                        player.mode = 12;
                        player.deathTimer--;
                    } else {
                        if (player.state != 12)
                            player.deathTimer--;
                        player.mode = 14;
                        if (player.deathTimer <= 0) {
                            // When the timer runs out, revival through openSmsScreen(5) needs
                            // smsProgress[0] equal to 1, a nonzero stepIndex and item 5. Otherwise
                            // the game goes to state 26 and the player is deactivated.
                            if (smsProgress[0] == 1 && stepIndex != 0 && smsOffered[5])
                                openSmsScreen(5);
                            else {
                                setState(26, 0);
                                player.active = false;
                            }
                        }
                    }
                }
                updateFrame();

                // room exits touched by the walking player
                if (roomReady && exitsOpen && player.state == 1) {
                    for (int i = 0; i < GameData.roomExits[room].length; ++i) {
                        // An exit row counts when column 5, the arrival row, is at least 0, column 0
                        // is nonzero and column 8 matches the player's pose. The 3-by-3 box around
                        // the player is then tested against the rectangle in columns 1 to 4.
                        if (GameData.roomExits[room][i][5] >= 0 && GameData.roomExits[room][i][0] != 0 && player.moveDir == GameData.roomExits[room][i][8])
                            if (overlaps(player.x - 1, player.y - 1, player.x + 1, player.y + 1,
                                    GameData.roomExits[room][i][1], GameData.roomExits[room][i][2], GameData.roomExits[room][i][3], GameData.roomExits[room][i][4])) {
                                byte mapIndex = (byte) GameData.roomExits[room][i][6];
                                byte posIndex = (byte) GameData.roomExits[room][i][5];
                                // In combat before any result, the destination is only stored in
                                // pendingExitRoom and pendingExitRow. Otherwise the bounds come from the
                                // target map's own event row and are applied before loadRoom and
                                // startRoomEntry.
                                if (inCombat && missionState < 1) {
                                    this.pendingExitRoom = mapIndex;
                                    this.pendingExitRow = posIndex;

                                } else {
                                    placeAtDoor(GameData.roomExits[mapIndex][posIndex]);

                                    loadRoom(mapIndex);

                                    startRoomEntry();
                                }
                                // Only the first matching exit is used on each frame.
                                break;
                            }
                    }
                }

                // These updates run every play frame after movement and exits, in this fixed
                // order.
                resolveHits();
                rebuildQueue();
                updateWorld();
                updateRoomEntry();
                releaseHint(this.currentHint);

                if (cutsceneStarted)
                    cutsceneStarted = false;
                // Count-down used by the defend timeout check above.
                if (defending && defendTimer > 0)
                    defendTimer--;

                if (invincibleTimer >= 0)
                    invincibleTimer--;

                // With four bannerSlideX entries, frameIndex2 steps 0, 1, 2, 3 and wraps on the
                // fourth frame, so each banner lasts four frames.
                if (pendingBanners > 0)
                    if (frameIndex2 < bannerSlideX.length - 1)
                        frameIndex2++;
                    else {
                        frameIndex2 = 0;
                        pendingBanners--;
                    }

                if (weaponLevel < 8) {

                    // Thresholds come from the next stage's upgrades row: with weaponLevel 2 and
                    // statStride 5, columns 3 and 4 of that row are entries 18 and 19.
                    if (counters[0] >= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 3] && counters[1] >= GameData.upgrades[(weaponLevel + 1) * GameData.statStride + 4])
                        if (!upgradeHintShown && missionState == 1 && playerLevel >= thresholds[weaponLevel]) {
                            // A return here leaves updateState entirely, skipping the remaining checks
                            // and the closing applyPendingState and updateSmsAndMusic until frameCounter
                            // reaches 40.
                            if (this.frameCounter < 40)
                                return;
                            queueHint(14);
                            hintPinned = true;
                            upgradeHintShown = true;
                        }
                }
                if (weaponLevel != 9 && smsProgress[2] == 0 && stepIndex > 1 && smsOffered[2])
                    checkWeaponMarkers();

                // Fires only on a frame where counters[2] is exactly 20; flamesDoneShown then keeps it
                // from firing again.
                if (counters[2] == 20 && !flamesDoneShown) {
                    queueMessage(18);
                    flamesDoneShown = true;
                }

                if (counters[2] >= 1 && !firstFlameShown) {
                    queueMessage(19);
                    firstFlameShown = true;
                }

                if (counters[8] >= 1 && !firstSealShown) {
                    queueMessage(20);
                    firstSealShown = true;
                }

                break;

            case 12:
                updateScroll(stageScrollStep);
                break;

            case 13:
                handleMapKey(this.eventId);
                break;

            case 20:
                tickIdle();
                break;

            case 27:
                // After stateTicks passes 60, this phase starts and power levels reset on every
                // frame of this state.
                if (this.stateTicks > 60) {
                    startLoading(2);
                    resetMenuCursor();
                }
                break;
            case 29:
                switch (skillIndex) {
                    case 0:
                        demoSprite.mode = 6;
                        break;
                    case 1:
                        demoSprite.mode = 7;
                        break;
                    case 2:
                        demoSprite.mode = 8;
                        break;
                    case 3:
                        demoSprite.mode = 9;
                        break;
                    case 4:
                        demoSprite.mode = 11;
                        break;
                    case 5:
                        demoSprite.mode = 19;
                        break;
                    case 6:
                        demoSprite.mode = 21;
                        break;
                    case 7:
                        demoSprite.mode = 24;
                        break;
                    case 8:
                        demoSprite.mode = 25;
                        break;
                    case 9:
                        demoSprite.mode = 22;
                        break;
                    case 10:
                        demoSprite.mode = 23;
                        break;
                    default:
                        break;
                }

                // Runs even when skillIndex is out of range, keeping the previous animation.
                updateActor(demoSprite, -1);
                break;
            case 30:
                runLoadScript();
                break;
            default:
                break;

        }
        // Runs after every state, but not on a awaitingConfirm freeze or the early milestone return.
        applyPendingState();
        updateSmsAndMusic();
    }

    /*
     * Holds the shared game state and runs one frame of it. render() dispatches on the state byte to a
     * canvas draw routine, then advances two small queues: a dialog queue while in state 22, and an
     * effect-animation queue in most states. onKey/onKeyRelease track a single current key in
     * eventId. Screen changes go through setState, which either switches at once or, with timing 0,
     * stores the target in nextState and starts a transition that applyPendingState finishes once
     * transitionPhase reaches 2. Enemies run a per-sprite state machine in updateEnemyAi, which reads the body
     * edges that computeSpriteBounds fills in. Music is loaded per track from MIDI resources and
     * started separately.
     */
    /**
     * Draws the screen for the current state, then advances the dialog queue (state 22 only) and
     * the effect queue (all states except 28 and 29).
     */
    public final void render() {
        switch (this.state) {
            case 0:
                this.canvas.drawSplash();
                break;
            case 1:
                this.canvas.drawLoading();
                break;
            case 2:
                this.canvas.drawSoundPrompt();
                break;
            case 3:
                this.canvas.drawIntro();
                break;
            case 4:
                this.canvas.drawMainMenu();
                break;
            case 5:
                this.canvas.drawRestartConfirm();
                break;
            case 6:
                this.canvas.drawVolume();
                break;
            case 7:
                this.canvas.drawHelpPage();
                break;
            case 8:
                this.canvas.drawAbout();
                break;
            case 9:
                this.canvas.drawReturn();
                break;
            case 10:
                this.canvas.drawQuest();
                break;
            case 11:
                this.canvas.drawEvaluation();
                break;
            case 12:
                this.canvas.drawCampaign();
                break;
            case 13:
                this.canvas.drawMap();
                break;
            case 14:
                this.canvas.drawPrologue();
                break;
            case 16:
                this.canvas.drawRankList();
                break;
            case 17:
                this.canvas.drawResult();
                break;
            case 18:
                this.canvas.drawPauseMenu();
                break;
            case 19:
                this.canvas.drawStatus();
                break;
            case 20:
                this.canvas.drawBossDefeat();
                break;
            case 22:
                {
                    this.canvas.drawGame();
                    // advance the current dialog entry or take the next one from the queue
                    if (this.currentHint >= 0) {
                        // hintFrame counts frames of the current entry, and the entry ends once
                        // the count exceeds hintLength. For example, with hintLength 2 the count goes
                        // 1, 2, 3, and on 3 the entry is cleared.
                        if (++this.hintFrame > this.hintLength) {
                            this.hintFrame = 0;
                            this.currentHint = -1;
                        }
                    } else if (this.hintQueue[0] >= 0) {
                        // Dequeue by taking the front id and shifting the rest left one slot. This
                        // keeps the next entry at index 0 and refills the tail with -1.
                        this.currentHint = this.hintQueue[0];
                        this.hintFrame = 0;

                        for (int i = 0; i < this.hintQueue.length - 1; ++i) {
                            this.hintQueue[i] = this.hintQueue[i + 1];
                        }

                        this.hintQueue[this.hintQueue.length - 1] = -1;
                    }

                    // When an entry reaches frame 3, hintPinned is set. Nothing here clears it, so
                    // from then on the count is pinned at 3 every frame. An entry can then only
                    // end here if hintLength is 3 or less, because the next increment yields 4.
                    if (this.currentHint != -1 && this.hintFrame == 3 && !this.hintPinned) {
                        this.hintPinned = true;
                    }

                    if (this.hintPinned) {
                        this.hintFrame = 3;
                    }

                    if (this.currentHint >= 0) {
                        this.canvas.drawNoticeDialog();
                    }
                    break;
                }
            case 23:
                this.canvas.drawRank();
                break;
            case 24:
                this.canvas.drawEquip();
                break;
            case 25:
                this.canvas.drawCongrats();
                break;
            case 26:
                {
                    // Shows four sprite frames (ids 16 to 19) centred horizontally, 40 px apart,
                    // at y = 60, 100, 140 and 180.
                    this.canvas.drawPanel(0, 0, 0);
                    int[] itemIds = {16, 17, 18, 19};

                    for (int i = 0; i < itemIds.length; ++i) {
                        this.canvas.drawSpriteFrame(40, itemIds[i], this.canvas.centerX, 60 + i * 40, 3);
                    }

                    this.canvas.drawButtons("", "cancel");
                    break;
                }
            case 27:
                this.canvas.drawTitle();
                break;
            case 28:
                this.canvas.drawDialogScene();
                break;
            case 29:
                this.canvas.drawSkillInfo();
                break;
            case 30:
                this.canvas.drawLoadScript();
                break;
            case 31:
                this.canvas.drawScore();
                break;
            case 32:
                this.canvas.drawShop();
                break;
            case 33:
                this.canvas.drawItemShop();
                break;
            case 34:
                this.canvas.drawDrinkChoice();
                break;
            case 35:
                this.canvas.drawMessage(this.smsView);
                break;
            default:
                break;
        }

        // Fade and flash run after every state, including ids with no draw case.
        this.canvas.drawRoomBlackout();
        this.canvas.flashScreen();
        // States 28 and 29 skip the effect queue entirely, so queued animations wait until another
        // state is active.
        if (this.state != 28 && this.state != 29) {
            // The effect advances unless a delay is pending and the frame index equals messageHoldFrame.
            if (this.awaitingConfirm <= 0 || this.messageFrame != this.messageHoldFrame) {
                // advance the current animation or take the next one from the queue
                if (this.currentMessage >= 0) {
                    // Same counting scheme as the dialog queue. With messageLength 5, frames 0 to 5
                    // play and the sixth increment clears currentMessage.
                    if (++this.messageFrame > this.messageLength) {
                        this.messageFrame = 0;
                        this.currentMessage = -1;
                    }
                } else if (this.messageQueue[0] >= 0) {
                    this.currentMessage = this.messageQueue[0];
                    this.messageFrame = 0;

                    for (int i = 0; i < this.messageQueue.length - 1; ++i) {
                        this.messageQueue[i] = this.messageQueue[i + 1];
                    }

                    this.messageQueue[this.messageQueue.length - 1] = -1;
                }

                // These ids set a one-tick delay on their first frame. The >= 33 test already
                // includes 100.
                if ((this.currentMessage == 6 || this.currentMessage == 11 || this.currentMessage == 15
                        || this.currentMessage == 13 || this.currentMessage == 16 || this.currentMessage == 18
                        || this.currentMessage == 19 || this.currentMessage >= 33 || this.currentMessage == 20
                        || this.currentMessage == 22 || this.currentMessage == 23 || this.currentMessage == 29
                        || this.currentMessage == 100) && this.messageFrame == 0) {
                    this.awaitingConfirm = 1;
                }
            }

            // drawDialog runs only while an animation is current, after the queue has been
            // stepped.
            if (this.currentMessage >= 0) {
                this.canvas.drawDialog();
            }
        }

    }

    /**
     * Only one key is tracked, so a second press overwrites eventId.
     */
    public final void onKey(int key) {
        this.eventId = key;
        this.keyDown = true;
        this.keyPending = true;
    }

    /**
     * Held-action flags clear on any release. eventId clears only when the released key matches
     * it, so releasing an older key keeps a newer press.
     */
    public final void onKeyRelease(int key) {
        this.comboFlash = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.keyDown = false;
        this.keyPending = false;
        if (this.eventId == key) {
            this.eventId = -1;
        }

    }

    /**
     * Keys 4 and 5 need two presses. The first only sets typingDone, and the second acts and clears
     * it. prologuePage steps 0 to 1 to 2 on successive confirmed presses. At 2, a confirmed press
     * instead sets up and starts a level. Key 6 is checked separately and returns to state 4.
     */
    private void handlePrologueKey(int key) {
        if (key == 5 || key == 4) {
            if (prologuePage < 2) {
                if (!typingDone) {
                    typingDone = true;
                    return;
                }
                if (prologuePage == 0) {
                    prologuePage = 1;
                    typedChars = 0;
                    typingDone = false;
                } else if (prologuePage == 1) {
                    prologuePage = 2;
                    typedChars = 0;
                    typingDone = false;
                }
            } else {
                if (!typingDone) {
                    typingDone = true;
                    return;
                }
                stateTicks = 50;
                currentRound = 0;
                missionState = 1;
                loadTasks();
                resetLevelState();
                // Drops the old array before allocating the new one, so both are never held at
                // once.
                subStageIds = null;
                // GameData.wars holds a (start, count) pair per stepIndex. For example, stepIndex 2
                // reads entries 4 and 5. A start of 10 with count 3 yields codes 10, 11 and 12,
                // cast to byte.
                subStageIds = new byte[GameData.wars[(stepIndex << 1) + 1]];

                for (int k = 0; k < subStageIds.length; ++k) {
                    subStageIds[k] = (byte) (GameData.wars[stepIndex << 1] + k);
                }

                // subStage is clamped to the last valid index, and atLastSubStage records that it sat
                // at the end. For example, with length 3 and subStage 5, subStage becomes 2 and
                // atLastSubStage 1.
                if (subStage >= subStageIds.length - 1) {
                    atLastSubStage = 1;
                    subStage = (byte) (subStageIds.length - 1);
                } else {
                    atLastSubStage = 0;
                }

                mapPhase = 0;
                prepareStage(10);
                dialogsDone = false;
                resetView();
                player.setHealth(maxHealth);
                // stageParams entries 7 and 8 are the spawn position, and entry 9 is the facing.
                // The position is also kept in startX/startY, which restartRoom reuses to
                // place the player.
                startX = GameData.stageParams[7];
                startY = GameData.stageParams[8];
                player.x = GameData.stageParams[7];
                player.y = GameData.stageParams[8];
                player.facing = (byte) GameData.stageParams[9];
                startLoading(6);
                cellFlags = 0;
            }
        }

        if (key == 6) {
            prologuePage = 0;
            typingDone = false;
            typedChars = 0;
            counters[9] = 0;
            gauge = 0;
            chargeLevel = 0;
            weaponLevel = 0;
            setState(4, 2);
        }
    }

    /**
     * Reads the help lines before switching, so the help screen (state 7) has text on its first
     * frame.
     */
    private void loadHelpText() {
        GameData.helpText = readTextLines("/data/other/help.xtx");
        setState(7, 2);
    }

    /**
     * Clears the cell indexed by room and updates round-specific flags. It then places the player
     * at the saved spawn, loads the level for that cell, zeroes combat counters and switches
     * straight to state 22.
     */
    private void restartRoom() {
        int cell = this.room;
        this.visitedLevels[cell] = 0;
        this.bossPhase = 1;
        // escapedCount above 19 sets defending and restarts the count from 0.
        if (this.escapedCount > 19) {
            this.defending = true;
            this.escapedCount = 0;
        }

        // In round 4, cells 1, 4 and 9 each clear one entry of round4TasksShown. In round 8, cell 11
        // clears two flags.
        if (this.currentRound == 4) {
            if (this.room == 1) {
                this.round4TasksShown[0] = false;
            } else if (this.room == 4) {
                this.round4TasksShown[1] = false;
            } else if (this.room == 9) {
                this.round4TasksShown[2] = false;
            }
        }

        if (this.currentRound == 8 && this.room == 11) {
            this.roomTaskShown = false;
            this.halfDamage = false;
        }

        this.spawnAt(this.player.id, this.startX, this.startY, 0);
        this.missionState = 1;
        this.loadRoom(cell);
        this.player.mode = 0;
        this.player.stunTime = 0;
        this.comboHits = 0;
        this.comboFlash = false;
        this.prevComboHits = 0;
        this.bestComboHits = 0;
        this.killCount = 0;
        this.setState(22, 2);
    }

    /**
     * Only key 4 acts. Below 30 it is ignored. From 30 to 294 the counter jumps to 295 and
     * returns, so only a press at 295 or above performs the reset.
     */
    private void handleIntroKey(int key) {
        if (key == 4) {
            if (this.stateTicks < 295) {
                if (this.stateTicks < 30) {
                    return;
                }

                this.stateTicks = 295;
                return;
            }

            this.resetMenuCursor();
            this.loadProgress();
            GameData.fengmianB = null;
            this.demoSprite = null;
            // NPC arrays are resized to the table length before each entry is reloaded with
            // argument 0.
            allocateNpcArrays(GameData.npcFiles.length);

            for (int k = 0; k < GameData.npcFiles.length; ++k) {
                this.loadNpcData(k, 0);
            }

            this.unloadSheet(32);
            this.unloadSheet(9);
            this.startLoading(0);
        }

    }

    private void resetMenuCursor() {
        this.cursorPos = 0;
        this.menuRow = 0;
        // canContinue starts cursorPos and menuRow at 1 instead of 0.
        if (this.canContinue) {
            this.cursorPos = 1;
            this.menuRow = 1;
        }

        this.menuTop = 0;
        this.shownMenuTop = 0;
    }

    /**
     * timing 0 defers the switch through the transitionPhase transition. Any other value switches immediately
     * and resets per-screen selection and flags.
     */
    private void setState(int desiredState, int timing) {
        if (this.transitionPhase > 0) {
            return;
        }

        // Clearing eventId means the key that caused the switch is not read again by the new
        // screen.
        this.eventId = -1;
        if (timing == 0) {
            this.nextState = (byte) desiredState;
            this.flashStep = 0;
            this.transitionPhase = 1;
        } else {
            if (this.state != 9) {
                this.previousState = this.state;
            }

            this.state = (byte) desiredState;
            this.stateTicks = 0;
            this.typedChars = 0;
            this.cardTypedChars = 0;
            this.typingDone = false;
            this.cardTypingDone = false;
            // musicPending is set when the new state is listed in musicStates. It is never cleared
            // here.
            if (containsByte(this.state, this.musicStates)) {
                this.musicPending = true;
            }
        }

    }

    /**
     * Completes a deferred switch to nextState, acting only at phase 2 and moving to phase 3. If the
     * target equals the current state, only the phase and selection change. Leaving the state held
     * in resumeState does not overwrite previousState.
     */
    private void applyPendingState() {
        if (this.transitionPhase == 2) {
            if (this.nextState != this.state) {
                if (this.state != this.resumeState) {
                    this.previousState = this.state;
                }

                this.state = this.nextState;
            }

            this.transitionPhase = 3;
            this.stateTicks = 0;
            if (containsByte(this.state, this.musicStates)) {
                this.musicPending = true;
            }
        }

    }

    /**
     * -1 stops music. Otherwise, if audio is ready, it loads "/data/mid/<id>.mid" (track 7 gives
     * "/data/mid/7.mid"). The player is realized but not started; startMusic starts it.
     */
    private void loadMusic(int trackId) {
        if (trackId == -1) {
            this.stopMusic();
        } else {
            if (!this.musicEnabled) {
                return;
            }

            try {
                InputStream stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/data/mid/").append(trackId).append(".mid").toString());
                // The previous player is closed and released before a new one is created, so only
                // one exists at a time.
                if (this.audioPlayer != null) {
                    this.audioPlayer.close();
                    this.audioPlayer = null;
                    this.canvas.collectGarbage();
                }

                this.audioPlayer = Manager.createPlayer(stream, "audio/midi");
                this.audioPlayer.realize();
                this.volumeControl = (VolumeControl) this.audioPlayer.getControl("VolumeControl");
                // MMAPI volume runs 0 to 100, so volume 5 gives level 50 and 10 gives full
                // volume.
                this.volumeControl.setLevel(this.volume * 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loop count -1 repeats indefinitely. Any exception, including a null player, is silently
     * ignored.
     */
    private void startMusic() {
        try {
            if (this.musicEnabled) {
                this.audioPlayer.setLoopCount(-1);
                this.audioPlayer.start();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    /**
     * aiState selects the behaviour for this call. Most action states set sprite.mode and then
     * hand over to state 2 with aiTimer 10. States 0, 1, 2, 5 and 6 move between each other based
     * on aiTimer and the distance tests.
     */
    private void updateEnemyAi(Sprite sprite, int slot, int distX, int distY, int roll) {
        // this animation frame splits off a second sprite beside the current one
        if (sprite.type == 9 && sprite.state == 22 && sprite.tick == 41) {
            // Spawns enemies[1] 25 px to the right and moves this sprite 25 px left, so the pair
            // ends up 50 px apart. This requires at least two enemy slots.
            this.enemies[1].init(16, sprite.facing, 0, sprite.x + 25, sprite.y, sprite.rank, -1);
            this.enemies[1].initialVisible = sprite.initialVisible;
            this.enemies[1].visible = sprite.visible;
            sprite.x -= 25;
        }

        switch (sprite.aiState) {
            case 0:
                // Picks the next behaviour at random from the row of aiStateChoices for this sprite's
                // type.
                sprite.aiState = this.aiStateChoices[sprite.animId][nextRandomValue() % this.aiStateChoices[sprite.animId].length];
                sprite.aiTimer = 20;
                return;
            case 1:
                sprite.mode = 1;
                if (!this.defending) {
                    // Horizontal chase. moveDir 0 when the sprite lies right of the player's body,
                    // 2 when it lies left. While the bodies overlap, the previous direction is
                    // kept.
                    if (sprite.bodyLeft > this.player.bodyRight) {
                        sprite.moveDir = 0;
                    } else if (sprite.bodyRight < this.player.bodyLeft) {
                        sprite.moveDir = 2;
                    }
                } else {
                    // While defending is set, the sprite heads toward boundLeft instead of the
                    // player.
                    if (sprite.bodyLeft > this.boundLeft) {
                        sprite.moveDir = 0;
                    }
                    if (this.currentRound == 7) {
                        if (sprite.mode != 1) {
                            sprite.aiState = 5;
                            sprite.aiTimer = 5;
                        }
                    } else if (sprite.mode != 1) {
                        sprite.aiState = 5;
                        sprite.aiTimer = 5;
                    }
                }

                this.checkNearPlayer(sprite, distX, distY, roll);
                if (sprite.aiTimer <= 0) {
                    sprite.aiState = 0;
                    return;
                }
                break;
            case 2:
                sprite.mode = 1;
                if (!this.defending) {
                    // Vertical alignment with a 6 px tolerance. For example, sprite y 100 and
                    // player y 96 gives a gap of 4 and switches to state 1. A gap of exactly 6
                    // changes nothing.
                    if (sprite.y - this.player.y > 6) {
                        sprite.moveDir = 1;
                    } else if (this.player.y - sprite.y > 6) {
                        sprite.moveDir = 3;
                    } else if (abs(sprite.y - this.player.y) < 6) {
                        sprite.aiState = 1;
                    }
                } else {
                    sprite.aiState = 1;
                }

                this.checkNearPlayer(sprite, distX, distY, roll);
                if (sprite.mode != 1) {
                    sprite.aiState = 5;
                    sprite.aiTimer = 30;
                }

                if (sprite.aiTimer <= 0) {
                    sprite.aiState = 0;
                    return;
                }
                break;
            case 5:
                sprite.mode = 0;
                if (sprite.aiState == 5 && sprite.aiTimer <= 0) {
                    sprite.aiState = 0;
                    return;
                }
                break;
            case 6:
                // chooseSpriteAnim zeroes aiTimer, so this state always falls through to a 30-tick
                // rest in the same call.
                this.chooseSpriteAnim(sprite);
                if (sprite.aiTimer <= 0) {
                    sprite.aiState = 5;
                    sprite.aiTimer = 30;
                    return;
                }
                break;
            case 7:
                sprite.mode = 20;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 8:
                sprite.mode = 18;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 9:
                sprite.mode = 13;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 10:
                sprite.mode = 22;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 11:
                {
                    byte[] speeds = new byte[]{0, 3, 5, 7};
                    // Speeds are drawn from 0, 3, 5 or 7. The vertical sign points away from the
                    // player: if the player is lower (greater y), velY is negative.
                    sprite.velX = speeds[0 + nextRandomValue() % 4];
                    int sign = this.player.y > sprite.y ? -1 : 1;
                    sprite.velY = (byte) (sign * speeds[0 + nextRandomValue() % 4]);
                    sprite.mode = 12;
                    sprite.aiState = 2;
                    sprite.aiTimer = 10;
                    return;
                }
            case 17:
                if (sprite.type == 6) {
                    sprite.mode = 2 + nextRandomValue() % 2;
                } else if (sprite.type == 7) {
                    sprite.mode = 4;
                } else if (sprite.type == 8) {
                    sprite.mode = 2 + nextRandomValue() % 3;
                } else if (sprite.type == 9) {
                    sprite.mode = 2 + nextRandomValue() % 3;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 18:
                if (sprite.type == 7) {
                    sprite.mode = 2 + nextRandomValue() % 2;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 19:
                sprite.mode = 8;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 20:
                sprite.mode = 10;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 21:
                if (sprite.type == 6) {
                    sprite.mode = 3 + nextRandomValue() % 2;
                } else if (sprite.type == 7) {
                    sprite.mode = 3;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 22:
                sprite.mode = 7;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 23:
                sprite.mode = 1;
                // Unlike the other action states, this one keeps aiState and only refreshes the
                // timer.
                sprite.aiTimer = 3;
                return;
            case 24:
                sprite.mode = 6;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 25:
                // Past boundRight the sprite is deactivated, parked at x 500 and its visibility
                // restored. Kinds 6 and 9 also set exitsOpen and clear enemiesRetreat. aiTimer is set
                // to 10 either way.
                if (sprite.x >= this.boundRight) {
                    sprite.active = false;
                    sprite.visible = sprite.initialVisible;
                    sprite.x = 500;
                    if (sprite.type == 9 || sprite.type == 6) {
                        this.exitsOpen = true;
                        sprite.aiState = 2;
                        sprite.aiTimer = 10;
                        this.enemiesRetreat = false;
                    }
                }

                sprite.aiTimer = 10;
                return;
            case 26:
                sprite.mode = 22;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 27:
                sprite.mode = 9;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                break;
            default:
                break;
        }

    }

    /**
     * Levels 0 and 1 attack only when actionsSinceAttack exceeds the threshold for loadedStage; otherwise
     * action is left unchanged. Higher levels pick among two or three actions starting at 2.
     */
    private void chooseSpriteAnim(Sprite sprite) {
        switch (sprite.rank) {
            case 0:
            case 1:
                if (sprite.actionsSinceAttack > this.weakAttackThresholds[this.loadedStage]) {
                    sprite.mode = 2 + nextRandomValue() % 2;
                }
                break;
            case 2:
            case 3:
                sprite.mode = 2;
                break;
            case 4:
                sprite.mode = 2 + nextRandomValue() % 2;
                break;
            case 5:
            case 6:
            case 7:
                sprite.mode = 2 + nextRandomValue() % 3;
                break;
            default:
                break;
        }

        sprite.aiTimer = 0;
    }

    private void checkNearPlayer(Sprite sprite, int distX, int distY, int roll) {
        // Both distances must be strictly inside the reach for the sprite's kind and cooldown
        // below 40. For kind 2 that means distX < 60 and distY < 6.
        if (roll < 40 && distX < this.attackReach[sprite.type][0] && distY < this.attackReach[sprite.type][1]) {
            sprite.aiState = 6;
        }

    }

    /**
     * Inactive sprites keep whatever boxes they had.
     */
    private void computeSpriteBounds(Sprite sprite) {
        if (sprite.active) {
            // Box tables store four values per frame, in the order left, top, right, bottom. Frame
            // 3 reads indices 12 to 15.
            int offset = sprite.frameIndex << 2;
            // mirrored sprites swap and negate the horizontal box offsets
            if (sprite.facing == 0) {
                sprite.hitLeft = sprite.x + GameData.npcHitBoxes[sprite.animId][offset];
                sprite.hitRight = sprite.x + GameData.npcHitBoxes[sprite.animId][offset + 2];
                sprite.bodyLeft = sprite.x + GameData.npcBodyBoxes[sprite.animId][offset];
                sprite.bodyRight = sprite.x + GameData.npcBodyBoxes[sprite.animId][offset + 2];
            } else {
                // When flipped, the x edges are mirrored about sprite.x. For example, x 100 with
                // offsets -10 and 20 gives 90..120 unflipped and 80..110 flipped.
                sprite.bodyLeft = sprite.x - GameData.npcBodyBoxes[sprite.animId][offset + 2];
                sprite.bodyRight = sprite.x - GameData.npcBodyBoxes[sprite.animId][offset];
                sprite.hitLeft = sprite.x - GameData.npcHitBoxes[sprite.animId][offset + 2];
                sprite.hitRight = sprite.x - GameData.npcHitBoxes[sprite.animId][offset];
            }

            sprite.bodyTop = sprite.y + GameData.npcBodyBoxes[sprite.animId][offset + 1];
            sprite.bodyBottom = sprite.y + GameData.npcBodyBoxes[sprite.animId][offset + 3];
            sprite.hitTop = sprite.y + GameData.npcHitBoxes[sprite.animId][offset + 1];
            sprite.hitBottom = sprite.y + GameData.npcHitBoxes[sprite.animId][offset + 3];
            // Status 4 collapses the vertical extents to zero, so both canHit and hasBody
            // become false below.
            if (sprite.status == 4) {
                sprite.bodyBottom = 0;
                sprite.bodyTop = 0;
                sprite.hitBottom = 0;
                sprite.hitTop = 0;
            }

            // The position is shifted by cameraX and cameraY and tested against the area widened by
            // 32 px on every side.
            sprite.onScreen = containsPoint(sprite.x + this.cameraX, sprite.y + this.cameraY, -32, -32, this.areaWidth + 32, this.areaHeight + 32);
            sprite.canHit = sprite.hitTop != sprite.hitBottom && sprite.hitLeft != sprite.hitRight;
            sprite.hasBody = sprite.bodyLeft != sprite.bodyRight && sprite.bodyTop != sprite.bodyBottom;
        }

    }

    /*
     * Advances one frame of play: it moves the camera, updates the player and every enemy, handles
     * enemy deaths, experience, drops and respawns, and keeps actors inside the play area. updateFrame
     * drives the whole step and calls updateActor and then clampActor for the player and for each
     * enemy slot. updateActor runs one actor's current action and fires the events scheduled for its
     * current tick. Those events can write the shared focus fields, which make later updateActor calls
     * skip every actor but the focused one. All of this shares the bounds fields and the cells slot
     * grid.
     */
    /**
     * The camera is computed from the player's position before the player moves, so it trails
     * movement by one frame.
     */
    private void updateFrame() {
        if (roomType != 1) {
            cameraX = centerX - player.x;
        }
        cameraY = focusY - player.y;
        // Camera offsets are kept at or below 0 and at or above the minimum scroll; for example,
        // centerX 120 and player.x 50 gives 70, which is cut to 0.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < minScrollX) {
            cameraX = minScrollX;
        }
        if (cameraY < minScrollY) {
            cameraY = minScrollY;
        }
        updateActor(player, -1);
        clampActor(player);

        if ((currentRound == 4 && room == 3 || currentRound == 8 && room == 13
                || currentRound == 10 && room == 7) && inCombat) {
            int hit = -1;
            for (int rect = 0; rect < markerBoxes.length; rect++) {
                // Each rect is a 30 by 20 box centred on (rect[1], rect[2]), and it only counts
                // while its boxShown entry is positive.
                if (overlaps(player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom, markerBoxes[rect][1] - 15, markerBoxes[rect][2] - 10, markerBoxes[rect][1] + 15, markerBoxes[rect][2] + 10) && boxShown[rect] > 0) {
                    hit = 1;
                    // Entering a different rect removes the old marker and places a new one 60
                    // above the rect centre; with activeBox 1, item 1 is reset to sprite type
                    // 20 with effectValues[13].
                    if (rect != activeBox) {
                        if (markerSlot >= 0) {
                            cells[2][markerSlot].dead = true;
                        }
                        markerSlot = findFreeSlot(2);
                        initSlot(2, markerSlot, 18, 29, markerBoxes[rect][1], markerBoxes[rect][2] - 60, -1, 0);
                        activeBox = 1;
                        int spriteType = 19 + activeBox;
                        boxItems[activeBox].init(spriteType, 0, boxItems[activeBox].x, boxItems[activeBox].y, -1, 0, 2);
                        boxItems[activeBox].value = GameData.effectValues[10 + activeBox * 3];
                    }
                    break;
                }
            }
            // Player left every marked area: drop the marker and reset the item
            if (hit == -1 && markerSlot != -1) {
                cells[2][markerSlot].dead = true;
                int spriteType = 19 + activeBox;
                boxItems[activeBox].init(spriteType, 0, boxItems[activeBox].x, boxItems[activeBox].y, -1, 0, 2);
                boxItems[activeBox].value = GameData.effectValues[10 + activeBox * 3];
                markerSlot = -1;
                activeBox = -1;
            }
        }
        if (player.hpPercent <= 20) {
            raiseGauge(lowHpGaugeGain);
        }

        // When comboHold runs out and comboTimeLeft reaches 0, the buff ends; setting comboTimeLeft to -1 stops the
        // decrement and keeps this reset from repeating.
        if (comboTimeLeft > 0) {
            comboTimeLeft--;
        }
        if (comboHold > 0) {
            comboHold--;
        } else if (comboTimeLeft == 0) {
            comboTimeLeft = -1;
            prevComboHits = 0;
            comboFlash = false;
            comboHits = 0;
        }
        // Let the displayed health fall toward the real value
        if (player.displayedHp > player.hp) {
            // The bar drops by a tenth of the gap, but by at least 4: a gap of 100 gives 10, and a
            // gap of 20 gives 4. An overshoot below hp is snapped back by the else branch on the
            // next frame.
            int step = ((player.displayedHp - player.hp) / 10);
            if (step < 4) {
                step = 4;
            }
            player.displayedHp -= step;
        } else {
            player.displayedHp = player.hp;
        }
        for (int index = 0; index < enemies.length; index++) {
            // Moving deathStage from 0 to 1 makes the experience, kill and quest bookkeeping run
            // only once per death.
            if (enemies[index].hp <= 0 && enemies[index].deathStage == 0) {
                enemies[index].deathStage = 1;
                int expGain = killExp[enemies[index].family];
                // Level 98 is the ceiling and earns no experience. Challenge mode adds no
                // experience but still runs the level check, and at most one level is gained per
                // kill.
                if (playerLevel != 98) {
                    if (!defending) {
                        experience += expGain;
                    }
                    // Past level 18 a set cap flag blocks levelling until upgrade 1 is owned
                    if (experience >= nextThreshold && (smsProgress[1] != 0 || playerLevel <= 18 || !smsOffered[1])) {
                        queueMessage(13);
                        playerLevel++;
                        recalcStats();
                        player.hp = player.maxHp;
                        if (playerLevel == 98) {
                            experience = nextThreshold;
                        }
                    }
                }
                killCount++;
                // Rank above 3 counts as a boss kill, and ranks 2 and 3 count as elite kills
                // outside challenge mode.
                if (enemies[index].rank > 3) {
                    setState(20, 2);
                    bannerTick = -1;
                }
                if (enemies[index].rank > 1 && enemies[index].rank <= 3 && !defending) {
                    pendingBanners++;
                }
                // killsLeft counts down kills; reaching zero clears the level, except on this
                // progress's boss stage.
                killsLeft--;
                if (killsLeft <= 0 && !defending && room != sealedRooms[currentRound]) {
                    exitsOpen = true;
                }
                // A negative conditionTargets[1] makes any kill match, and a negative missionMap
                // accepts any room.
                if (missionState == 1 && conditions[0][2] == room
                        && (missionMap < 0 || missionMap == room) && conditionProgress[1] >= 0) {
                    int killedType = enemies[index].id;
                    if (conditionTargets[1] < 0) {
                        killedType = conditionTargets[1];
                    }
                    if (killedType == conditionTargets[1]) {
                        conditionProgress[1]++;
                    }
                }
            }
            // A dying, unstunned actor whose action does not loop is sent to action 12, unless its
            // last action looped; in that case it is only marked dying on that action's final
            // frame.
            if (enemies[index].deathStage > 0 && enemies[index].stunTime == 0 && groundStates[enemies[index].mode] == 0) {
                if (groundStates[enemies[index].lastAction] != 1) {
                    enemies[index].dying = 1;
                    enemies[index].mode = 12;
                } else {
                    enemies[index].dying = 0;
                    if (enemies[index].frame + 1 >= enemies[index].frameCount) {
                        enemies[index].dying = 1;
                    }
                }
            }
            boolean remove = false;
            if (enemies[index].dying == 1) {
                // Drops spawn only on the frame when deathTimer equals its maximum, because the
                // timer is decremented right after.
                if (enemies[index].deathTimer == enemies[index].deathTimerMax) {
                    if (enemies[index].lastAction == 12 || enemies[index].lastAction == 20 || enemies[index].lastAction == 7) {
                        enemies[index].mode = 14;
                    } else {
                        enemies[index].mode = 12;
                    }
                    if (roomType != 7) {
                        int dropX = enemies[index].x;
                        int dropY = enemies[index].y;
                        // The array holds (dx, dy) pairs for each drop index. Drops are pushed
                        // toward the middle: for bounds 0..400, an enemy at x 300 drops its second
                        // item at 280.
                        int[] offsets = {0, 0, 20, 0, 0, 20, 20, 20};
                        for (int drop = 0; drop < GameData.dropCounts[enemies[index].rank]; drop++) {
                            if (dropX > boundLeft + (boundRight - boundLeft >> 1)) {
                                dropX = enemies[index].x - offsets[drop << 1];
                            } else {
                                dropX = enemies[index].x + offsets[drop << 1];
                            }
                            if (dropY > boundTop + (boundBottom - boundTop >> 1)) {
                                dropY = enemies[index].y - offsets[(drop << 1) + 1];
                            } else {
                                dropY = enemies[index].y + offsets[(drop << 1) + 1];
                            }
                            spawnByChance(enemies[index].rank, dropX, dropY,
                                    enemies[index].facing, killExp[enemies[index].family] * 3);
                        }
                    }
                    enemies[index].deathTimer--;
                }

                // Actions 12 and 20 keep playing, while any other action is forced to 14 and
                // shortens the timer. On the drop frame, deathTimer can fall by two.
                if (enemies[index].mode == 12 || enemies[index].mode == 20) {
                } else {
                    enemies[index].mode = 14;
                    enemies[index].deathTimer--;
                }
                if (enemies[index].deathTimer < 0) {
                    remove = true;
                }
            }

            if (remove) {
                // Removing slot 0 with no target advances the task, except on the listed stages.
                if (index == 0 && !dialogsDone
                        && nextDialog >= 0 && nextDialog != 6
                        && nextDialog != 18 && nextDialog != 19
                        && nextDialog != 21 && nextDialog != 22
                        && nextDialog != 23 && nextDialog != 26
                        && nextDialog != 33 && nextDialog != 36
                        && nextDialog != 41 && nextDialog != 44
                        && nextDialog != 54 && nextDialog != 55
                        && nextDialog != 58 && nextDialog != 59
                        && nextDialog != 63 && nextDialog != 65
                        && nextDialog != 71 && nextDialog != 72
                        && nextDialog != 73 && nextDialog != 76) {
                    startNextDialog();
                }
                enemies[index].active = false;
                if (enemies[index].rank > 3) {
                    bossCount--;
                }
                if (defending) {
                    if (currentRound == 7) {
                        respawnEnemy(enemies[index], 127, 130);
                    } else {
                        respawnEnemy(enemies[index], 200, 60);
                    }
                } else if (enemies[index].rank < 2 && pendingSpawns > 0) {
                    pendingSpawns--;
                    int length = GameData.roomExits[room].length;
                    int mathRandom = nextRandomValue() % length;
                    short[] area = GameData.roomExits[room][mathRandom];
                    // Respawn on the side of the area given by area[8]
                    switch (area[8]) {
                    case 0:
                        enemies[index].x = area[1];
                        enemies[index].y = area[2] + (area[4] - area[2] >> 1);
                        enemies[index].moveDir = 2;
                        enemies[index].facing = 0;
                        break;
                    case 1:
                        enemies[index].x = area[1] + (area[3] - area[1] >> 1);
                        enemies[index].y = area[2];
                        enemies[index].moveDir = 3;
                        break;
                    case 2:
                        enemies[index].x = area[3];
                        enemies[index].y = area[2] + (area[4] - area[2] >> 1);
                        enemies[index].moveDir = 0;
                        enemies[index].facing = 1;
                        break;
                    case 3:
                        enemies[index].x = area[1] + (area[3] - area[1] >> 1);
                        enemies[index].y = area[4];
                        enemies[index].moveDir = 1;
                        break;
                    }
                    // The slot is reinitialised with its own type and variant, then its kind
                    // parameters are applied again.
                    enemies[index].init(enemies[index].id, 0, enemies[index].variant, enemies[index].x,
                            enemies[index].y, enemies[index].level - 1, index);
                    enemies[index].setHealth(enemyMaxHp[enemies[index].family]);
                }
                // Clears the reference so it does not point at a removed or respawned slot.
                if (index == activeEnemy) {
                    activeEnemy = -1;
                }
                if (roomType == 7) {
                    duelsWon++;
                    respawnUnits();
                }
            }
            // Removed slots still reach updateActor, which returns at once for inactive actors.
            updateActor(enemies[index], index);
            clampActor(enemies[index]);
            if (enemies[index].displayedHp > enemies[index].hp) {
                int step = (enemies[index].displayedHp - enemies[index].hp) / 10;
                if (step < 4) {
                    step = 4;
                }
                enemies[index].displayedHp -= step;
            } else {
                enemies[index].displayedHp = enemies[index].hp;
            }
        }
    }

    /**
     * An index of -1 means the player; enemies pass their slot index, which is also what
     * focusActor is compared with.
     */
    private void updateActor(Sprite actor, int i) {
        if (!actor.active) {
            return;
        }
        // While an actor holds the focus, only that actor is updated
        if (focusTicks >= 0 && focusActor != i) {
            return;
        }
        if (actor.stunTime > 0) {
            actor.updateStunned(actor.mode);
        } else {
            actor.updateAction(actor.mode);
        }
        if (i >= 0) {
            // For rank 0 and 1 actors, quest condition 10 is checked against the action only on
            // its first tick.
            if (missionState == 1 && actor.rank <= 1 && actor.tick == 0) {
                countCondition(10, actor.mode);
            }
        }
        // Fire every event scheduled for the current tick
        while (actor.nextEventTick >= 0 && actor.tick == actor.nextEventTick) {
            // An event's effect is read from the layer-2 slot it fills. Type 0 grabs the focus for
            // event[4] ticks, 1 sets shakeTimer, 2 sets every enemy's aiState to 11, and 3 moves
            // the actor.
            byte slot = findFreeSlot(2);
            int[] event = actor.currentEvent();
            if (state != 29) {
                setSlotFromArray(2, slot, event);
            }
            switch (cells[2][slot].effectType) {
            case 0:
                focusActor = (byte) i;
                focusTicks = (byte) event[4];
                break;
            case 1:
                shakeTimer = (byte) event[4];
                break;
            case 2:
                for (int other = 0; other < enemies.length; other++) {
                    enemies[other].aiState = 11;
                }
                break;
            case 3:
                if (event[4] == 1) {
                    // -cameraX is the left edge of the view, so the actor lands at a random x
                    // inside the visible width; otherwise it goes event[4] behind the player, on
                    // the player's facing side.
                    actor.x = -cameraX + nextRandomValue() % areaWidth;
                    actor.y = boundTop + nextRandomValue() % (boundBottom - boundTop);
                } else {
                    actor.x = player.x - Sprite.facingSign[player.facing] * event[4];
                    actor.y = player.y;
                    actor.facing = player.facing;
                }
                break;
            }
            // A chained event gives up its layer-2 slot and fills a layer-1 slot. The owner is
            // recorded, and the value comes from baseDamage for enemies and is 0 for the player.
            if (cells[2][slot].hitStep >= 0) {
                cells[2][slot].active = false;
                slot = findFreeSlot(1);
                setSlotFromArray(1, slot, actor.currentEvent());
                if (i < 0) {
                    cells[1][slot].value = 0;
                } else {
                    cells[1][slot].value = baseDamage(i, i, 0);
                }
                cells[1][slot].amount = i;
            }
            actor.eventIndex++;
            if (actor.eventIndex >= actor.eventCount) {
                actor.nextEventTick = -1;
            } else {
                // actorEvents stores five ints per event with the tick first, so eventIndex 3
                // reads actorEvents[15].
                actor.nextEventTick = GameData.actorEvents[actor.eventIndex * 5];
            }
        }
    }

    // Keep the actor inside the play area
    private void clampActor(Sprite actor) {
        // The bounds are inclusive; if a minimum exceeds its maximum, the later maximum check
        // wins.
        if (actor.x < boundLeft) {
            actor.x = boundLeft;
        }
        if (actor.y < boundTop) {
            actor.y = boundTop;
        }
        if (actor.x > boundRight) {
            actor.x = boundRight;
        }
        if (actor.y > boundBottom) {
            actor.y = boundBottom;
        }
    }

    private void resolveHits()
    {
        // In phase 1 only live first-layer cells and overlay positions update: no combat and no
        // position log.
        if (roomType == 1)
        {
            for (int i = 0; i < poolSizes[0]; i++)
                if (slotUsed[0][i] > 0)
                    checkObjectHit(i);
            checkPlayerCollisions();
            return;
        }

        int contact = 0,
                comboTarget = -1,
                chainLength = 0;
        // The labelled block lets the state-25 check on enemies[0] abandon all hit handling and
        // the contact bookkeeping for this update, while the cell update and position log below
        // still run.
        scan:
        {
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i].active && enemies[i].visible)
                {
                    // player hits enemy
                    if (player.canHit && enemies[i].hasBody && intersectsRect(player.attackRect(), enemies[i].bodyRect()))
                    {
                        if (enemies[0].aiState == 25)
                            break scan;

                        // The hit enemy with the highest rank becomes the combo target; on equal
                        // rank the later index wins because of >=.
                        if (comboTarget < 0 || enemies[i].rank >= enemies[comboTarget].rank)
                            comboTarget = i;

                        contact = 1;
                        comboFlash = true;

                        // Integer division runs left to right, so truncation happens before the
                        // multiply; e.g. base 100, divisor 3, multiplier 2 gives 33 then 66, and
                        // with gstage 0 (cost 6) 11.
                        if (hardMode)
                            enemies[i].damage = baseDamage(-1, i, -1) / GameData.damageDivisors[player.state] * GameData.damageMultipliers[player.state] / hardModeScales[stepIndex];
                        else
                            enemies[i].damage = baseDamage(-1, i, -1) / GameData.damageDivisors[player.state] * GameData.damageMultipliers[player.state];

                        // Player types 0 and 1, or a target whose health is already 0 or less
                        // before this hit, always deal exactly 1.
                        if (player.state > 1 && enemies[i].hp > 0)
                        {
                            // On a roll below critPercent the damage is recomputed from the
                            // critical table (dx 0 selects critDamage instead of hitDamage),
                            // and a slot-2 effect spawns 10 left of and 35 above the enemy.
                            if (nextRandomValue() % 100 < critPercent)
                            {
                                if (hardMode)
                                    enemies[i].damage = baseDamage(-1, i, 0) / GameData.damageDivisors[player.state] * GameData.damageMultipliers[player.state] / hardModeScales[stepIndex];
                                else
                                    enemies[i].damage = baseDamage(-1, i, 0) / GameData.damageDivisors[player.state] * GameData.damageMultipliers[player.state];

                                byte slot = findFreeSlot(2);
                                initSlot(2, slot, 17, 5 + nextRandomValue() % 2,
                                        enemies[i].x - 10,
                                        enemies[i].y - 35, 1, 0);
                            }
                        }
                        else
                            enemies[i].damage = 1;

                        if (player.state == 7)
                        {
                            // chainLength grows with each enemy hit this update, and every chain
                            // entry is i, so from the second hit enemy on the loop ends by setting
                            // state 11 on that enemy.
                            chainLength++;
                            int[] chain = new int[chainLength];
                            for (int n = 0; n < chain.length; n++)
                            {
                                chain[n] = i;
                                if (n == 0)
                                {
                                    if (player.frameIndex == 57)
                                    {
                                        // With animation 57 the first chained enemy is turned to
                                        // face the player and placed 40 pixels in front of it.
                                        enemies[chain[0]].facing = player.facing == 0 ? (byte) 1 : (byte) 0;
                                        int dir = player.facing == 0 ? 1 : -1;
                                        enemies[chain[0]].x = player.x + dir * 40;
                                        enemies[chain[0]].y = player.y;
                                        enemies[chain[0]].aiState = 22;
                                    }
                                }
                                else
                                    enemies[chain[n]].aiState = 11;
                            }
                            if (player.frameIndex == 63)
                                enemies[i].aiState = 11;
                            enemies[i].hp -= enemies[i].damage;
                        }
                        else if (player.state == 22)
                        {
                            enemies[i].hp -= enemies[i].damage;
                            enemies[i].aiState = 24;
                        }
                        else if (player.state == 6)
                        {
                            enemies[i].hp -= enemies[i].damage;
                            enemies[i].aiState = 27;
                        }
                        else
                        {
                            enemies[i].hp -= enemies[i].damage;
                            // Type 18 enemies always take state 7; others index enemyHitReactions
                            // by the larger of attacker attack level and target defense level.
                            if (enemies[i].state != 18)
                                enemies[i].aiState = enemyHitReactions[hitLevel(player, enemies[i])];
                            else
                                enemies[i].aiState = 7;
                        }

                        enemies[i].hits++;
                        addComboHit();

                        // extra hit for weapons whose kill threshold is reached
                        for (int w = 0; w < extraHitActions.length; w++)
                            if (player.state == extraHitActions[w] && player.tick >= extraHitTicks[w])
                            {
                                enemies[i].aiState = 11;
                                enemies[i].hp -= enemies[i].damage;
                                enemies[i].hits++;
                                addComboHit();
                            }

                        // Family 2 enemies struck by player types 2 to 5 regain three quarters of
                        // one damage value unless in state 7; e.g. damage 20 with no extra hit
                        // nets a loss of 5.
                        if (enemies[i].family == 2 && (player.state == 2 || player.state == 3 || player.state == 4 || player.state == 5) && enemies[i].aiState != 7)
                        {
                            enemies[i].hp += enemies[i].damage * 3 / 4;
                            enemies[i].aiState = 10;
                        }
                    }

                    // enemy hits player
                    if (enemies[i].canHit && player.hasBody && intersectsRect(enemies[i].attackRect(), player.bodyRect()))
                    {
                        // Set unconditionally here, so contact != 0 below always comes with
                        // comboTarget >= 0 and activeEnemy gets a real index.
                        comboTarget = i;
                        if (invincibleTimer < 0)
                        {
                            // attackCounter goes 1, 2, then 3, where it resets to 0 and the
                            // level-based playerHitReactions entry replaces state 13.
                            player.mode = 13;
                            attackCounter++;
                            if (attackCounter > 2)
                            {
                                attackCounter = 0;
                                player.mode = playerHitReactions[hitLevel(enemies[i], player)];
                            }
                            updateActor(player, -1);

                            // Makes the player face the attacker: flip 0 gives 1 and flip 1 gives
                            // 0.
                            player.facing = (byte) ((enemies[i].facing + 1) % 2);

                            // damageDivisors holds 26 entries per family; halfDamage halves the
                            // result instead of multiplying by bossPhase.
                            if (!halfDamage)
                                player.damage = baseDamage(i, i, 0) / GameData.damageDivisors[enemies[i].family * 26 + enemies[i].state] * bossPhase;
                            else
                                player.damage = baseDamage(i, i, 0) / GameData.damageDivisors[enemies[i].family * 26 + enemies[i].state] / 2;

                            // damageTaken accumulates exactly what is subtracted from player
                            // health.
                            if (hardMode)
                            {
                                player.hp -= player.damage * hardModeScales[stepIndex];
                                damageTaken += player.damage * hardModeScales[stepIndex];
                            }
                            else
                            {
                                player.hp -= player.damage;
                                damageTaken += player.damage;
                            }

                            contact = 1;
                        }

                        // Runs outside the invincibleTimer check, so type 10 attackers always force
                        // state 20 with hits reset to 1.
                        if (enemies[i].state == 10)
                        {
                            player.mode = 20;
                            player.hits = 1;
                            updateActor(player, -1);
                        }

                        // E.g. maxHp 100 triggers at hp 25 or less, once the attacker's
                        // frame reaches 9.
                        if (enemies[i].frame >= 9 && enemies[i].hp <= enemies[i].maxHp / 4 && (enemies[i].state == 2 || enemies[i].state == 3 || enemies[i].state == 4))
                            enemies[i].aiState = 20;

                        // knockdownTicks is indexed by family minus 11, so type 10 enemies reaching
                        // this check need a family of at least 11.
                        if (enemies[i].state == 10 && enemies[i].tick >= knockdownTicks[enemies[i].family - 11])
                            player.mode = 12;
                        // Applied for every enemy touching the player, even while
                        // invincibleTimer is running.
                        raiseGauge(hurtGaugeGain);
                    }
                }

            if (contact != 0)
            {
                if (player.state > 1)
                    startShake(2);

                // bestComboHits keeps the peak comboHits reached at any contact.
                if (comboHits > bestComboHits)
                    bestComboHits = comboHits;

                comboTimeLeft = 60;
                comboHold = 3;
                activeEnemy = comboTarget;
                raiseGauge(hitGaugeGain);
                if (missionState == 1)
                    countCondition(5, player.state);
            }
        }

        // record the state of the first cell layer
        doorCells[room] = null;
        // The row count comes from the live-count slot of layer 0, with four shorts per recorded
        // cell.
        doorCells[room] = new short[slotUsed[0][poolSizes[0]]][4];
        int n = 0;
        for (int i = 0; i < poolSizes[0]; i++)
            if (slotUsed[0][i] > 0)
            {
                // A negative checkObjectHit result marks the current row -1 without advancing n, so
                // the next recorded cell overwrites that mark.
                if (checkObjectHit(i) >= 0)
                {
                    doorCells[room][n][0] = (short) cells[0][i].kind;
                    doorCells[room][n][1] = (short) cells[0][i].x;
                    doorCells[room][n][2] = (short) cells[0][i].y;
                    doorCells[room][n++][3] = cells[0][i].typeCode;
                }
                else
                    doorCells[room][n][0] = -1;
            }

        checkPlayerCollisions();
    }

    /**
     * attacker below 0 means the player is attacking: dx 0 reads critDamage, any other dx hitDamage;
     * otherwise damageTable is used, always keyed by family of enemies[index].
     */
    private int baseDamage(int attacker, int index, int dx)
    {
        if (attacker < 0)
        {
            if (dx == 0)
                return critDamage[enemies[index].family];
            return hitDamage[enemies[index].family];
        }
        return damageTable[enemies[index].family];
    }

    /**
     * The result indexes enemyHitReactions and playerHitReactions, so those arrays must cover
     * every level the tables can return.
     */
    private byte hitLevel(Sprite attacker, Sprite target)
    {
        byte hit = GameData.attackLevel(attacker.level, attacker.state),
                guard = GameData.defenseLevel(target.level, target.state, target.family);

        return hit >= guard ? hit : guard;
    }

    // keeps the draw queue sorted by y
    private void enqueue(Effect item)
    {
        renderQueueSize = renderQueue.size();

        if (renderQueueSize == 0)
        {
            renderQueue.addElement(item);
            return;
        }

        // Fast path: an element below the current last one is appended without scanning.
        if (((Effect) renderQueue.elementAt(renderQueueSize - 1)).y < item.y)
        {
            renderQueue.addElement(item);
            return;
        }

        // The scan always finds a slot, since the fast path failed; ties go before existing equal
        // y, e.g. ys 10, 20, 30 with item.y 20 insert at index 1.
        for (int i = 0; i < renderQueueSize; i++)
            if (((Effect) renderQueue.elementAt(i)).y >= item.y)
            {
                renderQueue.insertElementAt(item, i);
                break;
            }
    }

    private void addCells(int group)
    {
        // A live count of 0 or less skips the layer even if individual slotUsed entries are set.
        if (slotUsed[group][poolSizes[group]] <= 0)
            return;

        for (int i = 0; i < poolSizes[group]; i++)
            if (slotUsed[group][i] != 0)
                enqueue(cells[group][i]);
    }

    /**
     * Rebuilds the draw order from scratch; player, enemies and cells all pass through enqueue, so
     * Sprite and Cell must be Effect types.
     */
    private void rebuildQueue()
    {
        renderQueue.removeAllElements();

        enqueue(player);

        if (enemies != null)
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i].active && enemies[i].visible)
                    enqueue(enemies[i]);

        addCells(0);
        addCells(1);

        // Items join only during combat and only where boxShown is positive.
        if (inCombat)
            for (int i = 0; i < boxItems.length; i++)
                if (boxShown[i] > 0)
                    enqueue(boxItems[i]);

        addCells(3);

        // category2Cells entries bypass the y sort and always come after everything enqueued above.
        int i = 0;
        while (i < category2Cells.size())
            renderQueue.addElement(category2Cells.elementAt(i++));
    }

    /*
     * Runs one game tick and loads saved progress. updateWorld advances the looping and chained
     * animation counters and the scripted countdown driven by missionState and missionEndTimer. When a round ends
     * it grades the results, stores bests and saves. It then updates four slot pools in cells, whose
     * live slots are marked by positive entries in slotUsed, rebuilds the per-category vectors and
     * applies pickups the player's point touches. updateBounds turns GameData box tables into the hit
     * and body rectangles used for contact and pickups. loadDefaults allocates the progress arrays
     * that loadProgress then fills from record 1, so it must run first.
     */
    // 更新动画帧、计时器、关卡结算以及各组精灵
  private void updateWorld() {
    int i;
    // Looping slots: with a limit of 14 a frame runs 1,2…14 and then wraps back to 1.
    for (i = 0; i < 5; ++i) {
      if (this.animFrames[i] < this.animFrameLimits[i]) {
        ++this.animFrames[i];
      } else {
        this.animFrames[i] = 1;
      }
    }
  
    // Chained slots: each later slot advances only when its flag is 1 and the previous slot has
    // reached frame 18, so every link trails by at least three frames from 15. When slot 9 hits
    // its limit of 22, all five slots return to 15, their flags clear and spentCharges resets.
    if (this.animActive[5] == 1) {
      if (this.animFrames[5] < this.animFrameLimits[5]) {
        ++this.animFrames[5];
      }
      if (this.animActive[6] == 1 && this.animFrames[5] >= 18) {
        if (this.animFrames[6] < this.animFrameLimits[6]) {
          ++this.animFrames[6];
        }
        if (this.animActive[7] == 1 && this.animFrames[6] >= 18) {
          if (this.animFrames[7] < this.animFrameLimits[7]) {
            ++this.animFrames[7];
          }
          if (this.animActive[8] == 1 && this.animFrames[7] >= 18) {
            if (this.animFrames[8] < this.animFrameLimits[8]) {
              ++this.animFrames[8];
            }
            if (this.animActive[9] == 1 && this.animFrames[8] >= 18) {
              if (this.animFrames[9] < this.animFrameLimits[9]) {
                ++this.animFrames[9];
              }
              if (this.animFrames[9] == this.animFrameLimits[9]) {
                this.animFrames[5] = 15;
                this.animFrames[6] = 15;
                this.animFrames[7] = 15;
                this.animFrames[8] = 15;
                this.animFrames[9] = 15;
                this.animActive[5] = 0;
                this.animActive[6] = 0;
                this.animActive[7] = 0;
                this.animActive[8] = 0;
                this.animActive[9] = 0;
                this.spentCharges = 0;
              }
            }
          }
        }
      }
    }
  
    // Energy is held at maxGauge in round 0, while blinking, at step 0 or once every step is
    // maxed, so it cannot drain in those cases.
    if (this.currentRound == 0 || this.blinking || stepIndex == 0 || allRanksMaxed) {
      gauge = maxGauge;
    }
  
    // -1 means no forced direction.
    if (chargeOverride != -1) {
      this.chargeLevel = chargeOverride;
    }
    // Conditions are checked only in mode 1; checkTaskComplete may switch the mode to 2 or 3, and
    // either one starts the missionEndTimer countdown from missionEndDelay.
    if (this.missionState == 1) {
      checkTaskComplete();
      if (this.missionState == 2) {
        this.missionEndTimer = this.missionEndDelay;
      }
      if (this.missionState == 3) {
        this.missionEndTimer = this.missionEndDelay;
        this.exitsOpen = false;
        queueMessage(8);
      }
    }
  
    // Mode 2 fires trigger 7 when 40 ticks remain; at 0, mode 3 ends in state 26 with the player
    // deactivated, while mode 2 finishes the round.
    if (this.missionEndTimer >= 0) {
      --this.missionEndTimer;
      if (this.missionEndTimer == 40 && this.missionState == 2) {
        queueMessage(7);
        this.exitsOpen = false;
      }
      if (this.missionEndTimer == 0) {
        if (this.missionState == 3) {
          this.missionState = 0;
          setState(26, 0);
          this.player.active = false;
        } else
          if (this.missionState == 2) {
            // Finishing round 0 restores full hp, clears the item count and energy, sets round and
            // mode to -1, loads new text and starts phase 5 without grading.
            if (this.currentRound == 0) {
              this.player.hp = this.player.displayedHp = this.player.maxHp;
              this.counters[9] = 0;
              this.gauge = 0;
              this.chargeLevel = 0;
              this.currentRound = -1;
              this.missionState = -1;
              GameData.fightText = readTextLines("/data/task/fight1.xtx");
              queueMessage(33);
              this.weaponLevel = 0;
              this.canContinue = true;
              resetStageMenuAndSave();
              startLoading(5);
            } else {
              this.halfDamage = false;
              this.canContinue = true;
              resetStageMenuAndSave();
              // Divides by the player's current hp, so this path needs hp to be non-zero.
              this.damageRatio = this.damageTaken * 100 / this.player.hp;
              // Round 1 restores weaponLevel and the item count saved in savedWeaponLevel and
              // savedMaxCharges.
              if (this.currentRound == 1) {
                this.weaponLevel = this.savedWeaponLevel;
                this.counters[9] = this.savedMaxCharges;
                this.gauge = 0;
                this.chargeLevel = 0;
              }
  
              // Whole seconds since startTime; 95,400 ms gives 95.
              this.elapsedCounter = (int) (System.currentTimeMillis() - this.startTime) / 1000;
              this.lastResults[0] = this.elapsedCounter;
              this.lastResults[1] = this.bestComboHits;
              // Example: killCount 200 against killTotals[0] of 145 gives 137, which is then
              // clamped to 100.
              this.lastResults[2] = this.killCount * 100 / this.killTotals[loadedStage];
              this.lastResults[3] = this.damageRatio * 100 / this.player.maxHp;
              if (this.lastResults[2] > 100) {
                this.lastResults[2] = 100;
              }
  
              // Time is better when smaller, and a stored 0 is replaced whatever the new time;
              // results 1 and 2 keep the maximum, and result 3 is not kept.
              if (this.bestScores[0] == 0 || this.bestScores[0] > this.lastResults[0]) {
                this.bestScores[0] = this.lastResults[0];
              }
  
              for (i = 1; i < 3; ++i) {
                if (this.bestScores[i] < this.lastResults[i]) {
                  this.bestScores[i] = this.lastResults[i];
                }
              }

              // 每项成绩按阈值分级并累加权重
              int idx, tmpLevel, quality = 0;
              // Each result gets a level from 0 to 3 from the thresholds at gradeThresholds[i*4],
              // using only the first three. Non-negative thresholds mean higher is better; negated
              // thresholds mean lower is better. Levels weigh 1, 2, 5 and 10, so levels 3,1,0,2
              // give 10+2+1+5 = 18, and quality always lies between 4 and 40.
              byte[] weights = {1, 2, 5, 10};
              int grade = 0;
              for (i = 0; i < this.lastResults.length; ++i) {
                idx = i << 2;
                tmpLevel = 0;
                if (GameData.gradeThresholds[idx] >= 0) {
                  while ((tmpLevel < 3) && (this.lastResults[i] > (GameData.gradeThresholds[idx + tmpLevel]))) {
                    ++tmpLevel;
                  }
                } else {
                  while ((tmpLevel < 3) && (this.lastResults[i] < -(GameData.gradeThresholds[idx + tmpLevel]))) {
                    ++tmpLevel;
                  }
                }
                quality += weights[tmpLevel];
              }

              // In normal mode the rank is how many of the first three rankThresholds the quality
              // reaches (0–3); hard mode always gives 4.
              if (!this.hardMode) {
                while ((grade < 3) && (quality >= (GameData.rankThresholds[grade]))) {
                  ++grade;
                }
                this.lastRank = (byte) grade;
              } else {
                this.lastRank = 4;
              }

              // Only an improved rank is stored. The scan stops at the first entry that is not 4,
              // so allRanksMaxed is set only when every step holds 4.
              if (this.lastRank > this.bestRanks[this.stepIndex]) {
                this.bestRanks[this.stepIndex] = this.lastRank;
                i = 0;
                while (i < this.bestRanks.length && this.bestRanks[i] == 4) {
                  if (i == this.bestRanks.length - 1) {
                    this.allRanksMaxed = true;
                  }
                  ++i;
                }

              }

              // Round 10 does not advance; other rounds increment stepUnlocks for the round just
              // finished and then move currentRound forward.
              if (this.currentRound != 10) {
                this.stepUnlocks[this.currentRound]++;
                this.currentRound++;
              }

              // Progress is saved before switching to the result state.
              writeSaveData();
              setState(31, 2);
            }
          }
      }
    }
  
    // focusTicks counts down to -1 and stops there.
    if (focusTicks >= 0) {
      --this.focusTicks;
    }
  
  
    updateCells(towers);
  
    updateCells(bullets);
  
    // Pool 0 rebuilds attackingUnits (kind 2) and effects (kind 6) each tick; a kind-6 object
    // whose timer equals 30 spawns a kind-17 object in pool 1 at its own position.
    if (cells[0] != null) {
      this.attackingUnits.removeAllElements();
      this.effects.removeAllElements();
      for (i = 0; i < this.poolSizes[0]; ++i) {
        if (this.slotUsed[0][i] > 0) {
          this.cells[0][i].update();
          updateBounds(this.cells[0][i]);
          Cell cell = this.cells[0][i];
          if (cell.kind == 6 && cell.timer == 30) {
            byte b = findFreeSlot(1);
            initSlot(1, b, 17, 20, cell.x, cell.y, 1, 1);
            cells[1][b].value = baseDamage(0, 0, 0);
            cells[1][b].amount = 0;
          }
          // Dead objects free their slot by clearing their flag.
          if (!cell.active) {
            this.slotUsed[0][i] = 0;
            this.slotUsed[0][this.poolSizes[0]]--;
          } else {
            switch (cell.kind) {
              case 2:
                  this.attackingUnits.addElement(this.cells[0][i]);
                  break;
              case 6:
                  this.effects.addElement(this.cells[0][i]);
                  break;
            }
          }
        }
      }
    }
  
    // Pool 1 objects with a non-empty hitbox are tested against every enemy by index and against
    // the player with index -1.
    if (cells[1] != null) {
      for (i = 0; i < this.poolSizes[1]; ++i) {
        if (this.slotUsed[1][i] > 0) {
          this.cells[1][i].update();
          updateBounds(this.cells[1][i]);
          Cell hitCell = this.cells[1][i];
          if (hitCell.canHit) {
            for (int j = 0; j < this.enemies.length; ++j)//是否碰到敌人
            {
              checkContact(hitCell, this.enemies[j], j);
            }
            checkContact(hitCell, player, -1);
          }
          if (!this.cells[1][i].active) {
            this.slotUsed[1][i] = 0;
            this.slotUsed[1][this.poolSizes[1]]--;
          }
        }
      }
    }
  
    // Pool 3 holds pickups; their rectangles are refreshed here for the collection pass later in
    // this tick.
    if (cells[3] != null) {
      for (i = 0; i < this.poolSizes[3]; ++i) {
        if (this.slotUsed[3][i] > 0) {
          this.cells[3][i].update();
          updateBounds(this.cells[3][i]);
          if (!this.cells[3][i].active) {
            this.slotUsed[3][i] = 0;
            this.slotUsed[3][this.poolSizes[3]]--;
          }
        }
      }
    }
  
    // Pool 2 has no bounds update and is sorted by category 1, 2 and 3 into category1Cells, category2Cells
    // and category3Cells.
    if (cells[2] != null) {
      this.category3Cells.removeAllElements();
      this.category2Cells.removeAllElements();
      this.category1Cells.removeAllElements();
  
      for (i = 0; i < this.poolSizes[2]; ++i) {
        if (this.slotUsed[2][i] > 0) {
          this.cells[2][i].update();
          if (!this.cells[2][i].active) {
            this.slotUsed[2][i] = 0;
            this.slotUsed[2][this.poolSizes[2]]--;
          } else {
            switch (cells[2][i].category) {
              case 1:
                  category1Cells.addElement(cells[2][i]);
                  break;
              case 2:
                  category2Cells.addElement(cells[2][i]);
                  break;
              case 3:
                  category3Cells.addElement(cells[2][i]);
                  break;
            }
          }
        }
      }
    }
  
    // shakeTimer, slowMoTimer and pickupTimer count down to -1 and stop there.
    if (shakeTimer >= 0) {
      --this.shakeTimer;
    }
    countDownFlash();
  
    if (slowMoTimer >= 0) {
      --this.slowMoTimer;
    }
  
    if (pickupTimer >= 0) {
      --this.pickupTimer;
    }
  
    // A pickup is collected when the player's x,y point lies inside its hit rectangle, edges
    // included, and only while hp is not negative.
    for (i = 0; i < this.poolSizes[3]; ++i) {         //道具
      if (this.slotUsed[3][i] > 0) {
        Cell pickup = this.cells[3][i];

        if (pickup.active && player.hp >= 0) {
          if ((containsPoint(player.x, player.y, pickup.hitLeft, pickup.hitTop, pickup.hitRight, pickup.hitBottom))) {
            // Effects are stored offset by 30. pickupGain is -1 for effects that carry no
            // amount and holds the gained value otherwise.
            switch(GameData.a2Props[pickup.value]-30){
              case 0:
                // A maxHp of 500 adds 100 points here, or 200 in the next case.
                healPlayer((player.maxHp / 10) << 1);
                pickupGain=-1;
                break;
              case 1:
                healPlayer((player.maxHp / 10) << 2);
                pickupGain=-1;
                break;
              case 2:
                player.hp = player.displayedHp = player.maxHp;
                pickupGain=-1;
                break;
              case 3:
                gauge = maxGauge;
                pickupGain=-1;
                break;
              case 4:
                // Random gain from moneyRange for the current round, tripled in hard mode, and
                // added to counters[0].
                int damageBase  =moneyRange[currentRound<<1]+(nextRandomValue()%(moneyRange[(currentRound<<1)+1]));
                pickupGain= hardMode?3*damageBase:damageBase;
                counters[0]+=pickupGain;
                break;
              case 5:
                int damageBase2  =moneyRange[currentRound<<1]+(nextRandomValue()%(moneyRange[(currentRound<<1)+1]));
                pickupGain= hardMode?3*damageBase2:damageBase2;
                counters[0]+=pickupGain;
                break;
              case 6:
                pickupGain= hardMode?3:1;
                counters[1]+=pickupGain;
                break;
              case 7:
                ++counters[2];
                pickupGain=-1;
                break;
              case 8:
                ++counters[3];
                // Cases 8 to 13 raise a stat counter and recalculate stats.
                pickupGain=-1;
                recalcStats();
                break;
              case 9:
                ++counters[4];
                pickupGain=-1;
                recalcStats();
                break;
              case 10:
                ++counters[5];
                pickupGain=-1;
                recalcStats();
                break;
              case 11:
                ++counters[6];
                // Counter 6 never exceeds 50.
                if(counters[6]>=50){
                  counters[6]=50;
                }
                pickupGain=-1;
                recalcStats();
                break;
              case 12:
                ++counters[7];
                pickupGain=-1;
                recalcStats();
                break;
              case 13:
                ++counters[8];
                pickupGain=-1;
                recalcStats();
                break;
              // The first five items select steps 4 to 8, and each item replaces demoSprite with
              // a newly initialised Sprite.
              case 14:
                ++counters[9];
                pickupGain=-1;
                if(counters[9]==1){
                  showSkill(4);
                }
                if(counters[9]==2){
                  showSkill(5);
                }
                if(counters[9]==3){
                  showSkill(6);
                }
                if(counters[9]==4){
                  showSkill(7);
                }
                if(counters[9]==5){
                  showSkill(8);
                }
                demoSprite=new Sprite ();
                demoSprite.init(0,0,0,100,150,0,-1);
                break;
            }


            // While conditions are checked, the pickup is reported to countCondition once per unit
            // of its amount.
            if (this.missionState == 1) {
              int repeat = 0;
              while (repeat < pickup.amount) {
                countCondition(3, pickup.value);
                ++repeat;
              }
            }

            this.pickupKind = (byte) pickup.value;
            this.pickupAmount = pickup.amount;
            // An idle timer restarts at 28; a timer with 0–3 ticks left is mirrored, so 2 becomes
            // 26; otherwise it resets to 24.
            if (this.pickupTimer < 0) {
              this.pickupKind = (byte) pickup.value;
              this.pickupAmount = pickup.amount;
              this.pickupTimer = 28;
            } else if (this.pickupTimer < 4 && this.pickupTimer >= 0) {
              this.pickupTimer= (byte)(28 - this.pickupTimer);
            } else {
              this.pickupTimer=24;
            }
            // The slot flag is cleared only on a later tick by the pool 3 loop, once it sees alive
            // is false.
            this.cells[3][i].active = false;
            this.cells[3][i].kind = -1;


          }
        }
      }
    }
    // exitMarkers may be null, but boxItems must be set.
    if (this.exitMarkers != null) {
      for (i = 0; i < this.exitMarkers.length; ++i) {
        this.exitMarkers[i].update();
      }
    }
    if (this.noticeTimer >= 0) {
      --this.noticeTimer;
    }

    for (i = 0; i < this.boxItems.length; ++i) {
      this.boxItems[i].update();
    }

  }

    /**
   * Each frame has four table entries (left, top, right, bottom offsets). A facing other than 0
   * mirrors the box horizontally, so with x=100, left -10 and right 20 the box spans 90..120
   * unmirrored and 80..110 mirrored. canHit is false when either side has zero size.
   */
  private static void updateBounds(Cell cell) {
    int offset = cell.frameIndex << 2;
    if (cell.facing == 0) {
      cell.hitLeft = cell.x + GameData.npcHitBoxes[cell.animId][offset];
      cell.hitRight = cell.x + GameData.npcHitBoxes[cell.animId][offset + 2];
      cell.bodyLeft = cell.x + GameData.npcBodyBoxes[cell.animId][offset];
      cell.bodyRight = cell.x + GameData.npcBodyBoxes[cell.animId][offset + 2];
    } else {
      cell.bodyLeft = cell.x - GameData.npcBodyBoxes[cell.animId][offset + 2];
      cell.bodyRight = cell.x - GameData.npcBodyBoxes[cell.animId][offset];
      cell.hitLeft = cell.x - GameData.npcHitBoxes[cell.animId][offset + 2];
      cell.hitRight = cell.x - GameData.npcHitBoxes[cell.animId][offset];
    }
    cell.bodyTop = cell.y + GameData.npcBodyBoxes[cell.animId][offset + 1];
    cell.bodyBottom = cell.y + GameData.npcBodyBoxes[cell.animId][offset + 3];
    cell.hitTop = cell.y + GameData.npcHitBoxes[cell.animId][offset + 1];
    cell.hitBottom = cell.y + GameData.npcHitBoxes[cell.animId][offset + 3];
    cell.canHit = cell.hitTop != cell.hitBottom && cell.hitLeft != cell.hitRight;
  }

    private static void updateCells(Cell[] sprites) {
    if (sprites == null) {
      return;
    }
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].update();
    }
  }

    private void unloadSheet(int sheet) {
    this.canvas.unloadSprite(sheet);

  }

    /**
   * Edges count as inside.
   */
  private static boolean containsPoint(int px, int py, int x1, int y1,
                                       int x2, int y2) {
    return (px >= x1) && (px <= x2) && (py >= y1) && (py <= y2);
  }

    /**
   * Strict comparisons, so rectangles that only touch do not overlap.
   */
  public static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    return (left1 < right2) && (right1 > left2) && (top1 < bottom2) && (bottom1 > top2);
  }

    /**
   * Both arrays are in left, top, right, bottom order; touching edges do not intersect.
   */
  private static boolean intersectsRect(int[] a, int[] b) {
    return (a[0] < b[2]) && (a[2] > b[0]) && (a[1] < b[3]) && (a[3] > b[1]);
  }

    /**
   * A null array contains nothing.
   */
  private static boolean containsByte(byte value, byte[] values) {
    if (values == null) {
      return false;
    }
    for (int i = 0; i < values.length; i++) {
      if (value == values[i]) {
        return true;
      }
    }
    return false;
  }

    /**
   * Fresh progress: every stepUnlocks entry is -1 except index 0, which is 0, and maxGauge
   * starts at 1000.
   */
  private void loadDefaults() {
    this.weaponLevel = (byte) GameData.playerBase[4];
    this.blockedRow = (byte) GameData.playerBase[5];
    this.blockedCol = (byte) GameData.playerBase[6];
    this.playerLevel = (byte) GameData.playerBase[19];
    this.experience = 0;
    this.stepUnlocks = new int[10];
    fill(this.stepUnlocks, -1);
    this.stepUnlocks[0] = 0;
    this.bestScores = new int[10];
    this.bestRanks = new int[10];
    this.stepFlags = new byte[10];
    fill(this.counters, 0);
    this.recolorPending = 0;
    this.canContinue = false;
    this.maxGauge = 1000;
    this.skillsLearned = new byte[4];
    this.flamesDoneShown = false;
    this.firstFlameShown = false;
    this.firstSealShown = false;
    this.introHintShown = false;
    this.hardModeUnlocked = false;
    this.allRanksMaxed = false;
  }

    /**
   * Fields are read in a fixed order that must match the order the record was written in. If the
   * read fails partway, fields already read keep their loaded values and the rest keep their
   * defaults.
   */
  private void loadProgress() {
    try {
      // The store is created if it is absent. getRecordSize throws when record 1 does not exist
      // yet, which leaves all defaults in place; the outer catch swallows that and any other
      // error, and finally still closes the store.
      this.recordStore = RecordStore.openRecordStore("mengjiang5", true);
      this.recordStore.getRecordSize(1);

      byte[] data = this.recordStore.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      try {
        this.weaponLevel = dis.readByte();
        this.blockedRow = dis.readByte();
        this.blockedCol = dis.readByte();
        this.playerLevel = dis.readByte();
        this.experience = dis.readInt();
        readInts(dis, this.stepUnlocks);
        readInts(dis, this.bestScores);
        readInts(dis, this.bestRanks);
        readBytes(dis, this.stepFlags);
        readInts(dis, this.counters);
        this.recolorPending = dis.readByte();
        this.canContinue = dis.readBoolean();
        this.maxGauge = dis.readInt();
        readBytes(dis, this.skillsLearned);
        this.flamesDoneShown = dis.readBoolean();
        this.firstFlameShown = dis.readBoolean();
        this.firstSealShown = dis.readBoolean();
        this.introHintShown = dis.readBoolean();
        this.hardModeUnlocked = dis.readBoolean();
        this.allRanksMaxed = dis.readBoolean();
      } catch (IOException e) {
        e.printStackTrace();
      }
      dis.close();
      bais.close();
    } catch (Exception e) {
    } finally {
      try {
        this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

    /*
     * Keeps the player's progress in a device record store, loads binary resource files into the
     * static tables of GameData, and derives combat numbers from those tables. The save path runs
     * initSaveStore then writeSaveData, and both reopen the same named store, so record 1 always holds
     * one snapshot of the fields. Resource loaders share the dataStream field; each reads a 4-byte
     * big-endian length that counts the header itself, then pulls the remaining bytes into memory and
     * parses shorts from them. loadStage fills npcTable and the map tables that recalcStats later
     * reads to price each enemy fight, and allocateNpcArrays must run before loadNpcData fills a slot.
     */
    /**
     * On first run the store is empty, so a 1-byte placeholder record is added to create record id
     * 1, which writeSaveData then overwrites with setRecord. Otherwise the saved progress is read
     * back. writeSaveData opens the store again while it is already open here; in MIDP an open
     * store is closed only after as many closeRecordStore calls as opens, so the close in each
     * finally block balances its own open.
     */
    private void initSaveStore() {
        try {
            recordStore = RecordStore.openRecordStore("mengjiang5", true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                recordStore.addRecord(data, 0, data.length);
                loadDefaults();
                writeSaveData();
            } else {
                loadProgress();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Init_Record have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Encodes the progress fields in a fixed order into record 1, so the reader of this record
     * must consume them in exactly this order and with these widths. Record 1 must already exist,
     * which initSaveStore ensures on first run.
     */
    private void writeSaveData() {
        try {
            recordStore = RecordStore.openRecordStore("mengjiang5", true);
            DataOutputStream dos = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            try {
                dos.writeByte(weaponLevel);
                dos.writeByte(blockedRow);
                dos.writeByte(blockedCol);
                dos.writeByte(playerLevel);
                dos.writeInt(experience);
                writeInts(dos, stepUnlocks);
                writeInts(dos, bestScores);
                writeInts(dos, bestRanks);
                writeBytes(dos, stepFlags);
                writeInts(dos, counters);
                dos.writeByte(recolorPending);
                dos.writeBoolean(canContinue);
                dos.writeInt(maxGauge);
                writeBytes(dos, skillsLearned);
                dos.writeBoolean(flamesDoneShown);
                dos.writeBoolean(firstFlameShown);
                dos.writeBoolean(firstSealShown);
                dos.writeBoolean(introHintShown);
                dos.writeBoolean(hardModeUnlocked);
                dos.writeBoolean(allRanksMaxed);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            byte[] buffer = baos.toByteArray();
            // Replaces the whole record, so the stored size always matches the newest encoding.
            recordStore.setRecord(1, buffer, 0, buffer.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(e.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    private static int nextRandomValue() {
        return abs(random.nextInt());
    }

    /**
     * Gives a value from min to min+range-1 when nextRandomValue is not negative; for example min
     * 5 and range 3 give 5, 6 or 7. A range of zero throws ArithmeticException from the modulo.
     */
    public static int randomInRange(int min, int range) {
        return min + nextRandomValue() % range;
    }

    /**
     * Reads a whole resource in 10 KB chunks, decodes it as UTF-8 and splits it into lines. A
     * missing resource or a read error leaves the text empty, which yields a single empty string.
     */
    private String[] readTextLines(String filename) {
        String text = "";
        byte[] buffer = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        buffer = new byte[10240];
        try {
            InputStream in;
            int bytesRead;
            if ((in = getClass().getResourceAsStream(filename)) != null) {
                while ((bytesRead = in.read(buffer)) > 0) {
                    dos.write(buffer, 0, bytesRead);
                }
                byte[] allBytes = baos.toByteArray();
                text = new String(allBytes, "UTF-8");
                in.close();
            }
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(e.toString()).toString());
        }
        // Lines are expected to end in "\r\n": the character before each newline is dropped.
        Vector lines = new Vector();
        int pos = 0;
        int nextPos;
        // The search starts at index 1 and each later one starts just past the previous newline.
        // Because pos is set to the newline itself, every line after the first begins with '\n',
        // which the loop below strips. For "ab\r\ncd" the first cut is "ab", and the tail "\ncd"
        // becomes "cd".
        for (nextPos = text.indexOf("\n", 1); nextPos != -1; nextPos = text.indexOf("\n", pos + 1)) {
            lines.addElement(text.substring(pos, nextPos - 1));
            pos = nextPos;
        }
        lines.addElement(text.substring(pos, text.length()));
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
            if (result[i].length() != 0 && result[i].charAt(0) == '\n') {
                result[i] = result[i].substring(1);
            }
        }
        return result;
    }

    /**
     * Stores 4 in listSize and then changes the state through setState(19, 2).
     */
    private void showStatusList() {
        listSize = 4;
        setState(19, 2);
    }

    /**
     * Makes the six parallel NPC tables with count empty slots. Calling it again discards every
     * NPC already loaded, and loadNpcData needs an index below count.
     */
    private static void allocateNpcArrays(int count) {
        GameData.npcHitBoxes = new short[count][];
        GameData.npcBodyBoxes = new short[count][];
        GameData.npcFrameParts = new short[count][];
        GameData.npcFrameStarts = new short[count][];
        GameData.npcActions = new short[count][];
        GameData.npcActionFrames = new short[count][];
    }

    /**
     * Fills one slot of the six parallel NPC tables from a .data resource. Type 0 names the file
     * from npcFiles and keeps index. Types 1 and 2 always load into slot 0, so they overwrite
     * each other and any type-0 NPC stored there. If the file cannot be opened or read, the method
     * returns with the slot unchanged.
     */
    public final void loadNpcData(int index, int type) {
        byte[] buffer = new byte[4];
        int fileLength = 0;
        DataInputStream fileDis;
        try {
            if (type == 0) {
                dataStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcFiles[index]).append(".data").toString());
            } else if (type == 1) {
                dataStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.heroFiles[index]).append(".data").toString());
                index = 0;
            } else if (type == 2) {
                dataStream = getClass().getResourceAsStream("/data/npc/fengmian_move.data");
                index = 0;
            }
            new DataInputStream(dataStream).readFully(buffer);
            fileLength = canvas.readInt(buffer);
            // The stored length includes the 4 header bytes already consumed, so only the rest is
            // read as the body.
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Section counts in NPC files are stored negated. For example, a stored -3 means 3
            // modules and therefore 12 shorts, since each module takes 4 shorts.
            int count = -fileDis.readShort();
            GameData.npcHitBoxes[index] = new short[count << 2];
            for (int i = 0; i < GameData.npcHitBoxes[index].length; i++) {
                GameData.npcHitBoxes[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcBodyBoxes[index] = new short[count << 2];
            for (int i = 0; i < GameData.npcBodyBoxes[index].length; i++) {
                GameData.npcBodyBoxes[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            // Frame parts take 5 shorts each, actions 2, and the sequence and action-frame
            // sections 1 each. A parse error stops at that section and leaves the later tables for
            // this slot as they were.
            GameData.npcFrameParts[index] = new short[count * 5];
            for (int i = 0; i < GameData.npcFrameParts[index].length; i++) {
                GameData.npcFrameParts[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcFrameStarts[index] = new short[count];
            for (int i = 0; i < GameData.npcFrameStarts[index].length; i++) {
                GameData.npcFrameStarts[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcActions[index] = new short[count << 1];
            for (int i = 0; i < GameData.npcActions[index].length; i++) {
                GameData.npcActions[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcActionFrames[index] = new short[count];
            for (int i = 0; i < GameData.npcActionFrames[index].length; i++) {
                GameData.npcActionFrames[index][i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Reads the numbered resource "/data/other/m<mapIndex>.data" into rows of four shorts. It
     * returns null if the file can't be opened, and a partly filled array if parsing stops early.
     */
    public final short[][] loadFrames(int mapIndex) {
        byte[] buffer = new byte[4];
        int fileLength = 0;
        DataInputStream fileDis;
        try {
            dataStream = getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(mapIndex).append(".data").toString());
            new DataInputStream(dataStream).readFully(buffer);
            fileLength = canvas.readInt(buffer);
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        short[][] result = null;
        try {
            // The row count is stored negated, like the NPC section counts.
            result = new short[-fileDis.readShort()][4];
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = fileDis.readShort();
                }
            }
        } catch (IOException e) {}
        canvas.collectGarbage();
        return result;
    }

    /**
     * The file's two sections each start with a positive int count followed by that many shorts.
     * miniMapA is cleared first, so a failed open leaves it null while miniMapB keeps its earlier
     * contents.
     */
    private void loadMiniMap() {
        byte[] buffer = new byte[4];
        GameData.miniMapA = null;
        DataInputStream fileDis;
        try {
            dataStream = getClass().getResourceAsStream("/data/other/xiaoditu.data");
            new DataInputStream(dataStream).readFully(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.miniMapA = new short[count];
            for (int i = 0; i < GameData.miniMapA.length; i++) {
                GameData.miniMapA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.miniMapB = new short[count];
            for (int i = 0; i < GameData.miniMapB.length; i++) {
                GameData.miniMapB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout as loadMiniMap. bailianjiA is nulled before the read, so a
     * failed open leaves it null.
     */
    private void loadPanelData() {
        byte[] buffer = new byte[4];
        GameData.bailianjiA = null;
        DataInputStream fileDis;
        try {
            dataStream = getClass().getResourceAsStream("/data/other/bailianji.data");
            new DataInputStream(dataStream).readFully(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.bailianjiA = new short[count];
            for (int i = 0; i < GameData.bailianjiA.length; i++) {
                GameData.bailianjiA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.bailianjiB = new short[count];
            for (int i = 0; i < GameData.bailianjiB.length; i++) {
                GameData.bailianjiB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout. finalWeaponsA is nulled before the read and stays null if
     * the file cannot be opened.
     */
    private void loadFinalWeapons() {
        byte[] buffer = new byte[4];
        GameData.finalWeaponsA = null;
        DataInputStream fileDis;
        try {
            dataStream = getClass().getResourceAsStream("/data/other/zuizhongwuqi.data");
            new DataInputStream(dataStream).readFully(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.finalWeaponsA = new short[count];
            for (int i = 0; i < GameData.finalWeaponsA.length; i++) {
                GameData.finalWeaponsA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.finalWeaponsB = new short[count];
            for (int i = 0; i < GameData.finalWeaponsB.length; i++) {
                GameData.finalWeaponsB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout for the fengmian tables, and fengmianA stays null if the
     * open fails.
     */
    private void loadCoverImages() {
        byte[] buffer = new byte[4];
        GameData.fengmianA = null;
        DataInputStream fileDis;
        try {
            dataStream = getClass().getResourceAsStream("/data/other/fengmian.data");
            new DataInputStream(dataStream).readFully(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.fengmianA = new short[count];
            for (int i = 0; i < GameData.fengmianA.length; i++) {
                GameData.fengmianA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.fengmianB = new short[count];
            for (int i = 0; i < GameData.fengmianB.length; i++) {
                GameData.fengmianB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Called once per tick, it moves menuSlide one unit toward menuSlideTarget. The slide ends on the
     * first call after they match, so a slide from 0 to 3 takes four calls.
     */
    private void stepMenuSlide() {
        if (menuSliding) {
            if (menuSlide > menuSlideTarget) {
                menuSlide--;
            } else if (menuSlide < menuSlideTarget) {
                menuSlide++;
            } else {
                menuSliding = false;
            }
        }
    }

    /**
     * Every slide starts from 0. A value of 0 leaves sliding off, so stepMenuSlide does nothing
     * until the next start.
     */
    private void startMenuSlide(int unused, int value) {
        menuSlide = 0;
        menuSlideTarget = (byte) value;
        menuSliding = 0 != value;
    }

    /**
     * Rebuilds the player's stats as base plus level row plus weapon bonus plus upgrades, then
     * fills the per-enemy damage tables. It requires levelStats, upgrades and npcTable to be
     * loaded, and the enemy arrays to be sized already.
     */
    private void recalcStats() {
        attack = GameData.playerBase[1];
        defense = GameData.playerBase[2];
        maxHealth = GameData.playerBase[0];
        critPercent = GameData.playerBase[3];
        // levelStats rows are levelStride wide: column 0 adds attack, 1 defense, 2 health and 3
        // is the experience threshold. Only the weapon's upgrades row adds attack (column 1)
        // and health (column 2).
        attack += GameData.levelStats[playerLevel * GameData.levelStride]
                  + GameData.upgrades[weaponLevel * GameData.statStride + 1]
                  + counters[4] * statBonus[1]
                  + counters[8] * statBonus[1];
        defense += GameData.levelStats[playerLevel * GameData.levelStride + 1]
                  + counters[5] * statBonus[2]
                  + counters[8] * statBonus[2];
        maxHealth += GameData.levelStats[playerLevel * GameData.levelStride + 2]
                  + GameData.upgrades[weaponLevel * GameData.statStride + 2]
                  + counters[3] * statBonus[0]
                  + counters[8] * statBonus[0];
        critPercent += counters[6] * statBonus[3];
        // The energy maximum is the fresh 1000 plus the bought items' share, and the three values
        // below are scaled from it.
        maxGauge = 1000 + counters[7] * statBonus[4];
        hitGaugeGain = (maxGauge << 2) / 100;
        hurtGaugeGain = maxGauge / 10;
        lowHpGaugeGain = maxGauge * 6 / 1000;
        nextThreshold = GameData.levelStats[playerLevel * GameData.levelStride + 3];
        if (playerLevel == 0) {
            levelStartExp = 0;
        } else {
            // For example, thresholds of 100 at level 0 and 250 at level 1 give, at level 1,
            // previous 100, next 250 and a span of 150.
            levelStartExp = GameData.levelStats[(playerLevel - 1) * GameData.levelStride + 3];
        }
        levelExpSpan = nextThreshold - levelStartExp;
        // npcTable holds four ints per enemy: health, an attack value, a defense divisor and
        // experience. Enemy i (1-based) starts at (i-1)*4.
        for (int i = 1; i < killExp.length; i++) {
            killExp[i] = GameData.npcTable[(i - 1 << 2) + 3];
        }
        for (int i = 1; i < damageTable.length; i++) {
            int j = i - 1 << 2;
            if (defense != 0) {
                // Damage taken is the enemy value squared divided by the player's defense, so 20
                // against defense 10 gives 40. A defense of 0 skips the division and uses the
                // square.
                damageTable[i] = GameData.npcTable[j + 1] * GameData.npcTable[j + 1] / defense;
            } else {
                damageTable[i] = GameData.npcTable[j + 1] * GameData.npcTable[j + 1];
            }
            enemyMaxHp[i] = GameData.npcTable[j];
            // The square of attack is computed in long and then cast back. For example, attack 30
            // against a divisor of 15 deals 60, and with critPercent 50 the critical hit deals
            // 60*150/100 = 90.
            long stat = attack;
            hitDamage[i] = (int) (stat * stat / GameData.npcTable[j + 2]);
            critDamage[i] = hitDamage[i] * (100 + critPercent) / 100;
        }
    }

    /**
     * Loads one stage: first the enemy table, then the stage map file whose sections come in a
     * fixed order, then the map data and door cells for that stage. If the map file cannot be
     * opened, the method returns with roomParams and roomExits null. The theme lookup has 13
     * entries, so stage must be 0 to 12.
     */
    private void loadStage(int stage) {
        loadedStage = (byte) stage;
        byte[] header = new byte[4];
        // Final-stage mode always uses man10. Stage 11 reuses man0, and stage 12 matches no case,
        // so it keeps the npcTable already loaded.
        if (!hardMode) {
            switch (stage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    GameData.npcTable = loadInts(new StringBuffer().append("/data/npc/man").append(stage).append(".data").toString());
                    break;
                case 11:
                    GameData.npcTable = loadInts("/data/npc/man0.data");
                    break;
            }
        } else {
            GameData.npcTable = loadInts("/data/npc/man10.data");
        }
        GameData.roomParams = null;
        GameData.cellRows = null;
        GameData.roomExits = null;
        stageTheme = new byte[]{0, 0, 0, 1, 2, 3, 17, 1, 17, 2, 3, 0, 3}[stage];
        // The resource index is the theme offset by 28; for example, theme 3 gives 31.
        mapCode = (byte) (stageTheme + 28);
        DataInputStream mapDis;
        try {
            String stageName = new StringBuffer().append(stage).append("").toString();
            System.out.println(new StringBuffer().append("ss = ").append(stageName).toString());
            // The stage number is followed by a literal 0, so stage 3 reads "/data/map/m30.data".
            dataStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/map/m").append(stageName).append("0.data").toString());
            new DataInputStream(dataStream).readFully(header);
            DataInputStream headerDis = new DataInputStream(new ByteArrayInputStream(header));
            int fileLength = headerDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            new DataInputStream(dataStream).readFully(fileData);
            dataStream.close();
            dataStream = null;
            mapDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception ex) {
            ex.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            // Map sections carry positive short counts, unlike the negated counts in NPC files.
            // The cell count is multiplied by cellStride to get the number of shorts.
            GameData.roomParams = new short[mapDis.readShort() * cellStride];
            int i;
            int j;
            for (i = 0; i < GameData.roomParams.length; ++i) {
                GameData.roomParams[i] = mapDis.readShort();
            }
            GameData.cellRows = new short[mapDis.readShort()][cellRowWidth];
            for (i = 0; i < GameData.cellRows.length; ++i) {
                for (j = 0; j < GameData.cellRows[i].length; ++j) {
                    GameData.cellRows[i][j] = mapDis.readShort();
                }
            }
            GameData.mapPieces = new short[mapDis.readShort()];
            for (i = 0; i < GameData.mapPieces.length; ++i) {
                GameData.mapPieces[i] = mapDis.readShort();
            }
            GameData.pieceRanges = new byte[mapDis.readShort()];
            for (i = 0; i < GameData.pieceRanges.length; ++i) {
                GameData.pieceRanges[i] = mapDis.readByte();
            }
            GameData.pieceSizes = new short[mapDis.readShort()];
            for (i = 0; i < GameData.pieceSizes.length; ++i) {
                GameData.pieceSizes[i] = mapDis.readShort();
            }
            GameData.roomExits = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.roomExits.length; ++i) {
                GameData.roomExits[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.roomExits[i].length; ++j) {
                    GameData.roomExits[i][j] = new short[11];
                    for (int k = 0; k < GameData.roomExits[i][j].length; ++k) {
                        GameData.roomExits[i][j][k] = mapDis.readShort();
                    }
                    // Field 0 of every sprite frame is set to 1 after reading, whatever the file
                    // held there.
                    GameData.roomExits[i][j][0] = 1;
                }
            }
            GameData.roomLayouts = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.roomLayouts.length; ++i) {
                GameData.roomLayouts[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.roomLayouts[i].length; ++j) {
                    GameData.roomLayouts[i][j] = new short[10];
                    for (int k = 0; k < GameData.roomLayouts[i][j].length; ++k) {
                        GameData.roomLayouts[i][j][k] = mapDis.readShort();
                    }
                }
            }
            GameData.roomEnemies = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.roomEnemies.length; ++i) {
                GameData.roomEnemies[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.roomEnemies[i].length; ++j) {
                    GameData.roomEnemies[i][j] = new short[10];
                    for (int k = 0; k < GameData.roomEnemies[i][j].length; ++k) {
                        GameData.roomEnemies[i][j][k] = mapDis.readShort();
                    }
                }
            }
            GameData.stageParams = null;
            GameData.stageParams = new short[mapDis.readShort()];
            for (i = 0; i < GameData.stageParams.length; ++i) {
                GameData.stageParams[i] = mapDis.readShort();
            }
            // These run only after every section parsed; a parse error skips them and the scan
            // below.
            loadMapData(loadedStage - 1);
            buildDoorCells();
            i = 0;

            // Remember the first cell (10 values each) whose type field is 8.
            while (i < GameData.roomParams.length) {
                // The index i counts shorts, so i/10 is the cell number; a match at i = 30 stores
                // 3. If no cell matches, startRoom keeps its previous value.
                if (GameData.roomParams[i + 7] == 8) {
                    startRoom = (byte) (i / 10);
                    break;
                }
                i += 10;
            }
        } catch (IOException ex) {
        }
    }

    /*
     * Holds the game's running state and drives the stage menu, stage start-up and the mission
     * scripts. It also loads packed resource tables and builds per-mission conditions from them. A
     * stage begins with handleStageMenuKey, which leads to startStage, then prepareStage, and finally
     * loadRoom. Missions work from loadTasks, which reads the condition rows, and initConditions,
     * which derives the main, timer and map constraints from them. During play, countCondition and
     * checkTaskComplete update and test progress. Tasks run through startNextDialog and startDialog, which
     * queue hints and messages into the -1-terminated slots of hintQueue and messageQueue. These
     * methods share many fields rather than passing values, so conditions must be loaded before any
     * condition check runs.
     */
    // Puts the player just inside the door described by the given area, facing into the room.
    private void placeAtDoor(short[] door) {
        switch (door[8]) {
            case 0:
                player.x = door[1];
                // Subtraction binds tighter than shift, so this is top plus half the height: with
                // door[2]=100 and door[4]=140, y = 100 + (40 >> 1) = 120.
                player.y = door[2] + (door[4] - door[2] >> 1);
                player.moveDir = 2;
                player.facing = 0;
                return;
            case 1:
                player.x = door[1] + (door[3] - door[1] >> 1);
                player.y = door[2];
                // Cases 1 and 3 set no facing, so the player keeps whatever facing they had; any
                // other side value leaves the player untouched.
                player.moveDir = 3;
                return;
            case 2:
                player.x = door[3];
                player.y = door[2] + (door[4] - door[2] >> 1);
                player.moveDir = 0;
                player.facing = 1;
                return;
            case 3:
                player.x = door[1] + (door[3] - door[1] >> 1);
                player.y = door[4];
                player.moveDir = 1;
                break;
            default:
                break;
        }
    }

    // Resource files start with a 4-byte total size, followed by a length-prefixed block.
    private byte[] loadBytes(String path) {
        byte[] header = new byte[4];
        byte[] result;
        try {
            dataStream = getClass().getResourceAsStream(path);
            new DataInputStream(dataStream).readFully(header);
            // The header counts its own 4 bytes, so the body is the total minus 4; the body itself
            // starts with an int that gives the element count.
            byte[] body = new byte[canvas.readInt(header) - 4];
            new DataInputStream(dataStream).readFully(body);
            dataStream.close();
            dataStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readByte();
            }
        } catch (IOException ex) {
            // On an IOException the caller receives null, and collectGarbage is skipped.
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, except the body holds a row count followed by rows, each led by
     * a signed byte length, so one row holds at most 127 entries.
     */
    private byte[][] loadByteTable(String path) {
        byte[] header = new byte[4];
        byte[][] result;
        try {
            dataStream = getClass().getResourceAsStream(path);
            new DataInputStream(dataStream).readFully(header);
            byte[] body = new byte[canvas.readInt(header) - 4];
            new DataInputStream(dataStream).readFully(body);
            dataStream.close();
            dataStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readByte();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, with a count followed by that many big-endian ints.
     */
    private int[] loadInts(String path) {
        byte[] header = new byte[4];
        int[] result;
        try {
            dataStream = getClass().getResourceAsStream(path);
            new DataInputStream(dataStream).readFully(header);
            byte[] body = new byte[canvas.readInt(header) - 4];
            new DataInputStream(dataStream).readFully(body);
            dataStream.close();
            dataStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new int[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readInt();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, with a count followed by that many big-endian shorts; the task
     * and condition tables come through here.
     */
    private short[] loadShorts(String path) {
        byte[] header = new byte[4];
        short[] result;
        try {
            dataStream = getClass().getResourceAsStream(path);
            new DataInputStream(dataStream).readFully(header);
            byte[] body = new byte[canvas.readInt(header) - 4];
            new DataInputStream(dataStream).readFully(body);
            dataStream.close();
            dataStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readShort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Rows of shorts, each led by a signed byte length, in the same container as loadByteTable.
     */
    private short[][] loadShortTable(String path) {
        byte[] header = new byte[4];
        short[][] result;
        try {
            dataStream = getClass().getResourceAsStream(path);
            new DataInputStream(dataStream).readFully(header);
            byte[] body = new byte[canvas.readInt(header) - 4];
            new DataInputStream(dataStream).readFully(body);
            dataStream.close();
            dataStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readShort();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    // Starts the task at the cursor and marks the list finished once the next entry belongs elsewhere.
    private void startNextDialog() {
        startDialog(nextDialog);
        // Task entries are four shorts wide, so entry n starts at n << 2. Slot +1 holds the
        // mission plus one and slot +2 the map; with nextDialog 3 these are dialogScenes[13]
        // and dialogScenes[14].
        nextDialog++;
        if (nextDialog << 2 < GameData.dialogScenes.length) {
            if (GameData.dialogScenes[(nextDialog << 2) + 1] - 1 != currentRound || GameData.dialogScenes[(nextDialog << 2) + 2] != room) {
                dialogsDone = true;
                return;
            }
        } else {
            dialogsDone = true;
        }
    }

    /**
     * Sets up a task from its four-short entry and its dialogLines row, then switches into the task
     * state through setState(28, 2).
     */
    private void startDialog(int index) {
        dialogId = index;
        dialogType = (byte) GameData.dialogScenes[dialogId << 2];
        dialogLine = 0;
        dialogChoice = 0;
        dialogLineCount = (byte) GameData.dialogLines[dialogId].length;
        dialogExitState = state;
        for (int i = 0; i < hintDialogs.length; i++) {
            // Each slot of hintDialogs names the task that triggers hint i; slot 2 is never queued
            // from here.
            if (i != 2 && dialogId == hintDialogs[i]) {
                queueHint(i);
            }
        }
        // These intro messages are queued once only, on task 5 in weapon level 0, because
        // introHintShown stays set afterwards.
        if (dialogId == 5 && weaponLevel == 0 && !introHintShown) {
            queueMessage(22);
            queueMessage(23);
            introHintShown = true;
        }
        if (dialogId == 76) {
            queueMessage(29);
        }
        // Tasks 54 and 73 always use music 34. Other type-4 tasks use 22, and every remaining task
        // keeps the music that was playing.
        if (dialogId != 54 && dialogId != 73) {
            if (dialogType == 4) {
                dialogExitState = 22;
            }
        } else {
            dialogExitState = 34;
        }
        typedChars = 0;
        cardTypedChars = 0;
        panelOpen = true;
        setState(28, 2);
    }

    /**
     * True only on the final step of a type-4 task; every other task type returns false.
     */
    private boolean isChoiceLine() {
        if (dialogType == 4 && dialogLine == dialogLineCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Fills the array in place, so the caller's array length decides how many values are read.
     */
    private static void readBytes(DataInputStream stream, byte[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readByte();
        }
    }

    private static void readInts(DataInputStream stream, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
    }

    private static void writeBytes(DataOutputStream stream, byte[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            stream.writeByte(values[i]);
        }
    }

    /**
     * Unlike writeBytes, this catches and prints an IOException instead of passing it to the
     * caller, so a failed write goes unnoticed by the save code.
     */
    private static void writeInts(DataOutputStream stream, int[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                stream.writeInt(values[i]);
            }
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    // Puts the hint into the first free slot unless it repeats the previous entry.
    private void queueHint(int hint) {
        int i = 0;
        while (i < hintQueue.length) {
            if (hintQueue[i] >= 0) {
                i++;
                continue;
            }
            // An empty queue always takes the hint. After that a hint is stored only if it differs
            // from the last queued one, so with {3,-1,-1} a 3 is dropped while a 4 lands in slot
            // 1.
            if (i == 0) {
                hintQueue[i] = (byte) hint;
                return;
            }
            if (i > 0 && hintQueue[i - 1] != hint) {
                hintQueue[i] = (byte) hint;
                return;
            }
            // A repeat of the last entry stops the scan, and a full queue ends the loop, so the
            // hint is lost in both cases.
            break;
        }
    }

    // Puts the message into the first free slot unless it repeats the previous entry.
    private void queueMessage(int message) {
        int i = 0;
        while (i < messageQueue.length) {
            // Values are stored as bytes and any negative slot counts as free, so a message id
            // above 127 would wrap and read as empty.
            if (messageQueue[i] >= 0) {
                i++;
                continue;
            }
            if (i == 0) {
                messageQueue[i] = (byte) message;
                return;
            }
            if (i > 0 && messageQueue[i - 1] != message) {
                messageQueue[i] = (byte) message;
                return;
            }
            break;
        }
    }

    /**
     * Every slot goes back to the free marker -1, and the hint being shown is cleared too.
     */
    private void clearHints() {
        for (int i = 0; i < hintQueue.length; i++) {
            hintQueue[i] = -1;
        }
        currentHint = -1;
    }

    private void clearMessages() {
        for (int i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = -1;
        }
        currentMessage = -1;
    }

    // Slides the stage list towards the selected page, then updates each page's state.
    private void updateScroll(int step) {
        if (stageSliding) {
            if (stageScrollX != this.cursorIndex * -150) {
                stageScrollX += step * 30;
                return;
            }
            stageSliding = false;
            for (int i = 0; i < pageOffsets.length; i++) {
                if (i < this.cursorIndex) {
                    pageOffsets[i] = 0;
                }
                if (i == this.cursorIndex) {
                    pageOffsets[i] = 2;
                }
                if (i > this.cursorIndex) {
                    pageOffsets[i] = 4;
                }
            }
        }
    }

    private void handleStageMenuKey(int key) {
        // While the confirm dialog is open, 0 and 1 toggle the choice and 4 or 5 apply it. Key 6
        // closes the dialog without applying anything, and any other key leaves it open.
        if (choosingDifficulty) {
            switch (key) {
                case 0:
                case 1:
                    difficultyChoice = difficultyChoice == 0 ? 1 : 0;
                    return;
                case 4:
                case 5:
                    // Choice 0 means no and any other value means yes; the result is kept in
                    // hardMode before applyChoice runs.
                    if (difficultyChoice == 0) {
                        hardMode = false;
                        applyChoice();
                        break;
                    }
                    hardMode = true;
                    applyChoice();
                    break;
                case 6:
                    break;
                default:
                    return;
            }
            choosingDifficulty = false;
            return;
        }
        if (campaignPage == 0) {
            // Input is ignored until updateScroll has finished the current slide, so cursorIndex
            // cannot move again mid-scroll.
            if (stageSliding) {
                return;
            }
            switch (key) {
                case 0:
                case 1:
                    return;
                case 2:
                    // cursorIndex stops at 0 and at 9, while stepIndex wraps around
                    // GameData.warText.length; both move on every accepted press.
                    if (cursorIndex == 0) {
                        return;
                    }
                    leftHeld = true;
                    if (--stepIndex < 0) {
                        stepIndex = (byte) (GameData.warText.length - 1);
                        // listTop keeps stepIndex inside the window of visibleRows rows. After
                        // wrapping to the last stage, the window shows the final visibleRows
                        // stages.
                        listTop = (byte) (GameData.warText.length - visibleRows);
                    } else if (listTop > stepIndex) {
                        listTop = stepIndex;
                    }
                    stageScrollStep = 1;
                    stageSliding = true;
                    cursorIndex--;
                    return;
                case 3:
                    if (cursorIndex == 9) {
                        return;
                    }
                    rightHeld = true;
                    if (++stepIndex >= GameData.warText.length) {
                        stepIndex = 0;
                        listTop = 0;
                    } else if (listTop < stepIndex - visibleRows + 1) {
                        listTop = (byte) (stepIndex - visibleRows + 1);
                    }
                    stageScrollStep = -1;
                    stageSliding = true;
                    cursorIndex++;
                    return;
                case 4:
                case 5:
                    // Without a save there is nothing to confirm, so the choice is applied at once
                    // as no.
                    if (!hardModeUnlocked) {
                        hardMode = false;
                        applyChoice();
                        return;
                    }
                    choosingDifficulty = true;
                    return;
                case 6:
                    {
                        GameData.screenBuffer = null;
                        setState(4, 2);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 4:
            case 5:
                // The first confirm press only sets typingDone; a second press leaves the menu and
                // starts the stage at that stage's entrance.
                if (!typingDone) {
                    typingDone = true;
                    return;
                }
                blinking = false;
                startStage();
                startLoading(stepScenes[stepIndex]);
                cellFlags = 0;
                return;
            case 6:
                campaignPage = 0;
                break;
            default:
                break;
        }
    }

    private void startStage() {
        // Clamps subStage to the last subStageIds index and records whether it was clamped. With
        // a subStageIds of length 5, subStage 6 becomes 4 and atLastSubStage becomes 1.
        if (subStage >= subStageIds.length - 1) {
            atLastSubStage = 1;
            subStage = (byte) (subStageIds.length - 1);
        } else {
            atLastSubStage = 0;
        }
        mapPhase = 0;
        prepareStage(stepIndex);
        prevComboHits = 0;
        dialogsDone = false;
        // Stage 0 remembers the weapon level and moves any level below 9 to 8. It then raises the
        // rank in counters[9] to at least 4, keeping the old value in savedMaxCharges, and refills
        // health.
        if (stepIndex == 0) {
            savedWeaponLevel = weaponLevel;
            if (weaponLevel < 9) {
                weaponLevel = 8;
            }
            savedMaxCharges = counters[9];
            counters[9] = savedMaxCharges < 4 ? 4 : savedMaxCharges;
            gauge = maxGauge;
            chargeLevel = (byte) counters[9];
        }
        // Inventory slot 2 set to 1 forces weapon level 9, overriding the stage-0 adjustment above.
        if (smsProgress[2] == 1) {
            weaponLevel = 9;
        }
        resetView();
        player.setHealth(maxHealth);
        // The linked actor is placed at the player's position before that position is overwritten
        // with the start coordinates below.
        spawnAt(player.id, player.x, player.y, 0);
        player.frame = 0;
        // Slots 7 and 8 of stageParams give the start position and slot 9 the facing; the position
        // is also kept in startX and startY.
        startX = GameData.stageParams[7];
        startY = GameData.stageParams[8];
        player.x = GameData.stageParams[7];
        player.y = GameData.stageParams[8];
        player.facing = (byte) GameData.stageParams[9];
        chargeOverride = -1;
    }

    private void prepareStage(int stage) {
        loadStage(stage + 1);
        // The stage's enemy table is loaded now: the stats and enemy hit points follow it.
        recalcStats();
        if (stage != 10) {
            // Map events take 16 entries each, so the state array has one byte per event. Stage 10
            // always gets three states.
            visitedLevels = new byte[GameData.mapData.length / 16];
        } else {
            visitedLevels = new byte[3];
        }
        resetView();
        bossSpawned = false;
        altUsed = false;
        roomTaskShown = false;
        round4TasksShown[0] = false;
        round4TasksShown[1] = false;
        round4TasksShown[2] = false;
        cutsceneShown = false;
        loadRoom(startRoom);
    }

    /**
     * Leaves the task through setState(22, 2), queues message 10 only when the result is 1, and
     * clears the task dialog.
     */
    private void closeTask() {
        setState(22, 2);
        if (missionState == 1) {
            queueMessage(10);
        }
        blinkingExit = -1;
    }

    // Loads the conditions of the current mission from the task tables.
    private void loadTasks() {
        dialogsDone = false;
        // Both progress arrays are dropped and rebuilt at 19 entries, one per condition type, with
        // every type starting as unused (-1).
        nextDialog = -1;
        short[] taskTable = loadShorts("/data/task/task.data");
        short[] conditionTable = loadShorts("/data/task/condition.data");
        conditionProgress = null;
        conditionTargets = null;
        conditionProgress = new int[19];
        conditionTargets = new int[19];
        fill(conditionProgress, -1);
        conditions = null;
        // Each mission has a four-short entry in the task table: slot +1 gives the first condition
        // row and slot +2 the row count. Example: first 5 with count 2 copies
        // conditionTable[15..20] into two rows.
        conditions = new short[taskTable[(currentRound << 2) + 2]][3];
        short first = taskTable[(currentRound << 2) + 1];
        for (int i = 0; i < conditions.length; i++) {
            for (int j = 0; j < conditions[i].length; j++) {
                conditions[i][j] = conditionTable[(first + i) * 3 + j];
            }
        }
        initConditions();
        canvas.collectGarbage();
    }

    /**
     * Derives map, marker, escort, pair and timer settings from the condition rows, so conditions
     * must already hold at least one row.
     */
    private void initConditions() {
        mainType = -1;
        mainValue2 = -1;
        timerRow = -1;
        missionMap = -1;
        choiceCount = 0;
        choiceIndex = -1;
        markedRoom = -1;
        markedKind = -1;
        markedRank = -1;
        int pairCount = 0;
        for (int i = 0; i < conditions.length; i++) {
            // A type that appears in more than one row keeps the column-1 target of the last row.
            conditionProgress[conditions[i][0]] = 0;
            conditionTargets[conditions[i][0]] = conditions[i][1];
            // Type 4 with 0 in column 2 binds the whole mission to the map in column 1;
            // countCondition then ignores events on other maps.
            if (conditions[i][0] == 4 && conditions[i][2] == 0) {
                missionMap = (byte) conditions[i][1];
            }
            if (conditions[i][0] == 11) {
                pairCount++;
            }
            if (conditions[i][0] == 12) {
                choiceIndex = 0;
            }
            if (conditions[i][0] == 14) {
                GameData.roomExits[conditions[i][1]][conditions[i][2]][0] = 0;
            }
            if (conditions[i][0] == 9) {
                markedRoom = (byte) conditions[i][1];
                // For type 9, column 1 is the map and column 2 indexes markRanks and markKinds.
                markedRank = GameData.markRanks[conditions[i][2]];
                markedKind = GameData.markKinds[conditions[i][2]];
            }
            if (conditions[i][0] == 17) {
                conditionTargets[conditions[i][0]] = conditions[i][2];
            }
        }
        // The array is sized only after counting, at two shorts per type-11 row, and then filled
        // in row order.
        conditionPairs = new short[pairCount << 1];
        int pair = 0;
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i][0] == 11) {
                conditionPairs[pair << 1] = conditions[i][1];
                conditionPairs[(pair << 1) + 1] = conditions[i][2];
                pair++;
            }
        }
        // Only the first condition row can become the main condition, and only if its type is one
        // of the listed types.
        short firstType = conditions[0][0];
        // condition types that count towards a main goal
        byte[] mainTypes = {1, 2, 3, 5, 6, 8, 10, 15};
        int i = 0;
        byte found;
        while (true) {
            if (i >= mainTypes.length) {
                found = -1;
                break;
            }
            if (firstType == mainTypes[i]) {
                found = (byte) i;
                break;
            }
            i++;
        }
        if (found >= 0) {
            mainType = conditions[0][0];
            mainValue2 = conditions[0][2];
        }
        if (conditions[0][0] == 13) {
            timerRow = 0;
        }
        // A timer in row 1 overrides one in row 0. A 1 in column 1 makes the timer count down, and
        // column 2 becomes its starting value in conditionProgress[13].
        if (conditions.length >= 2 && conditions[1][0] == 13) {
            timerRow = 1;
        }
        if (timerRow >= 0) {
            if (conditions[timerRow][1] == 1) {
                choiceCount = -1;
            }
            conditionProgress[13] = conditions[timerRow][2];
        }
    }

    /**
     * Returns true and adds one to the progress count only when the type is in use, the target
     * matches, and the mission has no map binding or the current map is the bound one. Example:
     * with a type-3 target of 7, countCondition(3, 7) counts while countCondition(3, 8) does not.
     */
    private boolean countCondition(int type, int target) {
        if (missionMap >= 0 && missionMap != room) {
            return false;
        }
        if (conditionProgress[type] >= 0 && target == conditionTargets[type]) {
            conditionProgress[type]++;
            return true;
        }
        return false;
    }

    private void checkTaskComplete() {
        // Only types 0 and 1 are tested here, and only the result for the first row decides
        // completion.
        byte[] done = new byte[conditions.length];
        killAllHint = 0;
        for (int i = 0; i < conditions.length; i++) {
            switch (conditions[i][0]) {
                case 0:
                    {
                        // killAllHint reports whether the player is on the mission's map, and it
                        // is reset to 0 once the clear is met.
                        if (missionMap == room) {
                            killAllHint = 1;
                        } else {
                            killAllHint = 0;
                        }
                        // cleared once no hostile enemy is left standing
                        boolean cleared = true;
                        if (this.enemies != null) {
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j].displayedHp > 0 && enemies[j].hostile) {
                                    cleared = false;
                                    break;
                                }
                            }
                        }
                        // Spawns still pending keep the condition open even when every enemy on
                        // screen is down.
                        if (cleared && pendingSpawns <= 0) {
                            done[i] = 1;
                            killAllHint = 0;
                        }
                        break;
                    }
                case 1:
                    // Type 1 completes on the map named in column 2, once the count reaches
                    // requiredCounts[currentRound].
                    if (conditions[i][2] == room && currentRound != -1 && conditionProgress[conditions[i][0]] >= requiredCounts[currentRound]) {
                        done[i] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        // Missions 3 and 7 never finish here. Any other finished mission records result 2, fires
        // event 15, and sets every enemy's hp to -1.
        if (done[0] > 0 && currentRound != 3 && currentRound != 7) {
            missionState = 2;
            missionEndTimer = missionEndDelay;
            pendingSpawns = 0;
            defending = false;
            startShake(15);
            slowMoTimer = 15;
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].hp = -1;
            }
            // Missions 2, 4, 6 and 8 each raise counters[9] to 1, 2, 3 and 4 only if it is lower.
            // Each also creates a fresh ally and plays the matching cutscene, 4 to 7.
            if (currentRound == 2 && counters[9] < 1) {
                counters[9] = 1;
                demoSprite = new Sprite();
                demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                showSkill(4);
            }
            if (currentRound == 4 && counters[9] < 2) {
                counters[9] = 2;
                demoSprite = new Sprite();
                demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                showSkill(5);
            }
            if (currentRound == 6 && counters[9] < 3) {
                counters[9] = 3;
                demoSprite = new Sprite();
                demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                showSkill(6);
            }
            if (currentRound == 8 && counters[9] < 4) {
                counters[9] = 4;
                demoSprite = new Sprite();
                demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                showSkill(7);
            }
            // Mission 10 tests savedMaxCharges rather than counters[9] and sets both to 5.
            if (currentRound == 10 && savedMaxCharges < 5) {
                counters[9] = 5;
                savedMaxCharges = 5;
                demoSprite = new Sprite();
                demoSprite.init(0, 0, 0, 100, 150, 0, -1);
                showSkill(8);
            }
            System.out.println("ok");
        }
    }

    /**
     * Heals only when the player's state is not 2 and its hp is positive, clamping to the
     * maximum: 95 + 10 with a maximum of 100 gives 100.
     */
    private void raiseGauge(int amount) {
        if (player.state != 2 && player.hp > 0) {
            gauge += amount;
            if (gauge > maxGauge) {
                gauge = maxGauge;
            }
        }
    }

    /**
     * Replaces any notice already showing and restarts its timer at 40.
     */
    private void showNotice(int notice) {
        noticeKind = (byte) notice;
        noticeTimer = 40;
    }

    /*
     * Runs a tick clock that raises the difficulty level held in chargeLevel every hundred ticks, and
     * rolls weighted tables to pick enemy types that go into pooled slots. Each slot pool is a group
     * of Cell objects in cells with matching entries in slotUsed, and the extra last flag entry counts
     * used slots; resetSlotPool must build a group before findFreeSlot, initSlot or markSlotUsed index
     * it. Drops flow checkObjectHit → spawnByChance → spawnItem → findFreeSlot/initSlot →
     * markSlotUsed. Contact and collision checks take hp from player, while key, idle, map-load, reset
     * and respawn helpers change shared level state.
     */
    /**
     * Each multiple of 100 raises chargeLevel to floor(comboHits / 100), capped by counters[9] and at 5,
     * but never below 1 from 200 on; chargeLevel is never lowered. For example, with counters[9] =
     * 3, reaching 500 gives showNotice(4) and chargeLevel 3. showNotice gets comboHits / 100 − 1
     * only for 100 through 500.
     */
    private void addComboHit() {
        prevComboHits = comboHits;
        // A step of 2 lands on the multiples of 100 only while comboHits is even; resetLevelState starts
        // it at 0.
        if (weaponLevel != 9) {
            comboHits++;
        } else {
            comboHits += 2;
        }
        // comboHits is a short, so past 32767 it wraps negative; from then on only the gauge reset
        // below runs on multiples of 100.
        if (comboHits % 100 == 0) {
            if (comboHits == 100) {
                showNotice(0);
                // At 100 the level rises to 1 only when counters[9] is at least 1, while every
                // later branch forces at least 1.
                if (counters[9] >= 1 && chargeLevel < 1) {
                    chargeLevel = 1;
                }
            } else if (comboHits == 200) {
                showNotice(1);
                if (chargeLevel < 1) {
                    chargeLevel = 1;
                }
                if (counters[9] >= 2 && chargeLevel < 2) {
                    chargeLevel = 2;
                }
            } else if (comboHits == 300) {
                showNotice(2);
                if (chargeLevel < 1) {
                    chargeLevel = 1;
                }
                if (counters[9] >= 2 && chargeLevel < 2) {
                    chargeLevel = 2;
                }
                if (counters[9] >= 3 && chargeLevel < 3) {
                    chargeLevel = 3;
                }
            } else if (comboHits == 400) {
                showNotice(3);
                if (chargeLevel < 1) {
                    chargeLevel = 1;
                }
                if (counters[9] >= 2 && chargeLevel < 2) {
                    chargeLevel = 2;
                }
                if (counters[9] >= 3 && chargeLevel < 3) {
                    chargeLevel = 3;
                }
                if (counters[9] >= 4 && chargeLevel < 4) {
                    chargeLevel = 4;
                }
            } else if (comboHits == 500) {
                showNotice(4);
                if (chargeLevel < 1) {
                    chargeLevel = 1;
                }
                if (counters[9] >= 2 && chargeLevel < 2) {
                    chargeLevel = 2;
                }
                if (counters[9] >= 3 && chargeLevel < 3) {
                    chargeLevel = 3;
                }
                if (counters[9] >= 4 && chargeLevel < 4) {
                    chargeLevel = 4;
                }
                if (counters[9] >= 5 && chargeLevel < 5) {
                    chargeLevel = 5;
                }
            } else if (comboHits > 500) {
                if (chargeLevel < 1) {
                    chargeLevel = 1;
                }
                if (counters[9] >= 2 && chargeLevel < 2) {
                    chargeLevel = 2;
                }
                if (counters[9] >= 3 && chargeLevel < 3) {
                    chargeLevel = 3;
                }
                if (counters[9] >= 4 && chargeLevel < 4) {
                    chargeLevel = 4;
                }
                if (counters[9] >= 5 && chargeLevel < 5) {
                    chargeLevel = 5;
                }
            }
            // gauge goes back to maxGauge at every multiple of 100, including 600, 700 and
            // so on.
            gauge = maxGauge;
        }
    }

    // Picks a type for the category by a random roll and spawns it.
    private void spawnByChance(int category, int x, int y, int dir, int power) {
        // While defending is set no roll is made and nothing spawns.
        if (defending) {
            return;
        }
        int type = -1;
        // roll falls in 0..99 for a non-negative random value, and every band below is tested
        // against that range.
        int roll = nextRandomValue() % 100;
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
            spawnItem(type, x, y, dir, power);
        }
    }

    /**
     * Takes a group 3 slot, starts it with kind 18, the sprite that GameData.a2Ids lists for
     * the type, and speed -1, then tags it with the type and the caller's amount. When every
     * slot is taken, findFreeSlot returns 0, so slot 0 is overwritten and the used count stays
     * unchanged.
     */
    private void spawnItem(int type, int x, int y, int dir, int amount) {
        byte slot = findFreeSlot(3);
        initSlot(3, slot, 18, GameData.a2Ids[type], x, y, -1, dir);
        cells[3][slot].value = type;
        cells[3][slot].amount = amount;
    }

    /**
     * Rebuilds the pool with poolSizes[group] new Cell objects marked active, plus a zeroed flag array
     * whose extra last entry starts the used count at 0. findFreeSlot reads only the slotUsed, not
     * Cell.active.
     */
    private void resetSlotPool(int group) {
        cells[group] = null;
        cells[group] = new Cell[poolSizes[group]];
        for (int slot = 0; slot < poolSizes[group]; slot++) {
            cells[group][slot] = null;
            cells[group][slot] = new Cell();
            cells[group][slot].active = true;
        }
        slotUsed[group] = new byte[poolSizes[group] + 1];
    }

    /**
     * Returns the first slot whose flag is 0, or 0 when none is free, so a full pool can't be told
     * apart from a free slot 0.
     */
    private byte findFreeSlot(int group) {
        for (int slot = 0; slot < poolSizes[group]; slot++) {
            if (slotUsed[group][slot] == 0) {
                return (byte) slot;
            }
        }
        return 0;
    }

    /**
     * Nothing happens when hitCell.amount equals targetIndex or when targetIndex is not negative.
     * Otherwise, if target has a body that overlaps the cell, player (not the target argument)
     * loses hp equal to hitCell.value and is put into action 20.
     */
    private void checkContact(Cell hitCell, Sprite target, int targetIndex) {
        if (hitCell.amount == targetIndex) {
            return;
        }
        if (targetIndex < 0 && target.hasBody && intersectsRect(target.bodyRect(), hitCell.bodyRect())) {
            player.hp -= hitCell.value;
            player.mode = 20;
            updateActor(player, -1);
        }
    }

    /**
     * data needs at least six entries, in initSlot's order: animId, kind, x, y, speed, dir.
     */
    private void setSlotFromArray(int group, int slot, int[] data) {
        cells[group][slot].init(data[0], data[1], data[2], data[3], data[4], data[5]);
        markSlotUsed(group, slot);
    }

    private void initSlot(int group, int slot, int animId, int kind, int x, int y, int speed, int dir) {
        cells[group][slot].init(animId, kind, x, y, speed, dir);
        markSlotUsed(group, slot);
    }

    // The extra last entry of a group's slotUsed counts its used slots.
    private void markSlotUsed(int group, int slot) {
        // The zero check keeps a re-initialized slot from being counted twice. With poolSizes[3] = 4
        // and slots 0 and 2 marked, slotUsed[3][4] is 2. Nothing here clears a flag, so the count
        // only grows until resetSlotPool.
        if (slotUsed[group][slot] == 0) {
            slotUsed[group][slot] = 1;
            slotUsed[group][poolSizes[group]]++;
        }
    }

    /**
     * size is read once, so only the units present at the start are checked. A hit needs
     * player.state other than 13, the player's point inside the unit's box, and a passing range
     * roll.
     */
    private void checkPlayerCollisions() {
        int size = attackingUnits.size();
        for (int i = 0; i < size; i++) {
            Cell unit = (Cell) attackingUnits.elementAt(i);
            if (player.state != 13
                    && containsPoint(player.x, player.y, unit.hitLeft, unit.hitTop,
                            unit.hitRight, unit.hitBottom)
                    && intersectsRect(unit.bodyRect(), player.bodyRect())) {
                // Puts the player one pixel outside the box edge picked by player.moveDir: 0 right, 1
                // below, 2 left, 3 above. Any other moveDir leaves the position as it is but still
                // applies the hit.
                switch (player.moveDir) {
                    case 0:
                        player.x = unit.hitRight + 1;
                        break;
                    case 1:
                        player.y = unit.hitBottom + 1;
                        break;
                    case 2:
                        player.x = unit.hitLeft - 1;
                        break;
                    case 3:
                        player.y = unit.hitTop - 1;
                        break;
                }
                // Faces right when the player now stands right of the unit's x; each hit costs
                // exactly 1 hp with a 13-tick hit timer.
                player.facing = player.x > unit.x ? (byte) 1 : (byte) 0;
                player.mode = 13;
                player.hp--;
                updateActor(player, -1);
            }
        }
    }

    /**
     * Works only when the player can act, the group 0 slot's stage is non-negative and the reach
     * roll passes; otherwise it returns stage without touching the slot. Stage 5 returns -1 before
     * the conditionProgress tally and re-init.
     */
    private int checkObjectHit(int slot) {
        Cell cell = cells[0][slot];
        if (player.canHit && cell.stage >= 0 && intersectsRect(player.attackRect(), cell.bodyRect())) {
            if (cell.stage <= 1) {
                // Six x,y offset pairs; the loop runs kind + 1 times, so kind above 5 reads past
                // the table.
                int[] offsets = { 0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 40, 20 };
                int ex = cell.x;
                int ey = cell.y;
                for (int k = 0; k < cell.kind + 1; k++) {
                    // Like the vertical test, this compares with the room's midpoint. The test
                    // reads ex from the previous pass. Example: bounds 0..400, x 300, kind 2 gives
                    // drops at x 300, 280 and 260 in category 10.
                    if (ex > boundLeft + (boundRight - boundLeft >> 1)) {
                        ex = cell.x - offsets[k << 1];
                    } else {
                        ex = cell.x + offsets[k << 1];
                    }
                    if (ey > boundTop + (boundBottom - boundTop >> 1)) {
                        ey = cell.y - offsets[(k << 1) + 1];
                    } else {
                        ey = cell.y + offsets[(k << 1) + 1];
                    }
                    spawnByChance(cell.kind + 8, ex, ey, cell.facing, killExp[1]);
                }
            }
            // Stage 3 spawns type kind − 30 at the slot with power 0, and only when kind is above
            // 1.
            if (cell.stage == 3) {
                if (cell.kind > 1) {
                    spawnItem(cell.kind - 30, cell.x, cell.y, cell.facing, 0);
                }
            }
            if (cell.stage == 5) {
                return -1;
            }
            if (missionState == 1) {
                int type = cell.typeCode;
                // The tally runs only when missionMap is negative or equals room, and conditionProgress[6] is
                // non-negative; typeCode 1 counts as 0.
                if ((missionMap < 0 || missionMap == room) && conditionProgress[6] >= 0) {
                    if (type == 1) {
                        type = 0;
                    }
                    // When the target and the typeCode are both 4 or 22, a match adds one and the
                    // other code takes one away. For example, target 4 with typeCode 22 lowers
                    // conditionProgress[6].
                    if ((conditionTargets[6] == 4 || conditionTargets[6] == 22)
                            && (type == 4 || type == 22)) {
                        if (type == conditionTargets[6]) {
                            conditionProgress[6]++;
                        } else {
                            conditionProgress[6]--;
                        }
                    } else if (type == conditionTargets[6]) {
                        conditionProgress[6]++;
                    }
                }
            }
            // Re-initializes the slot with frame cellFrames[stage × 4] and speed 1, or -1 for
            // stage 4.
            initSlot(0, slot, 18, GameData.cellFrames[cell.stage << 2], cell.x, cell.y,
                    cell.stage != 4 && cell.stage != 5 ? 1 : -1, cell.facing);
        }
        return cell.stage;
    }

    /**
     * Adds amount to player.hp and clamps at maxHp, setting displayedHp only when it clamps. A
     * negative amount is not clamped from below.
     */
    private void healPlayer(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.displayedHp = player.maxHp;
        }
    }

    /**
     * The first call after shakeTimer becomes negative wins and stores the value cast to byte; later
     * calls return false.
     */
    private boolean startShake(int value) {
        if (shakeTimer >= 0) {
            return false;
        }
        shakeTimer = (byte) value;
        return true;
    }

    private void startFlash(int value) {
        flashTimer = (byte) value;
    }

    /**
     * Counts down to -1 and stops there; for example, a start of 2 goes 1, 0, -1 and then stays.
     */
    private void countDownFlash() {
        if (flashTimer >= 0) {
            flashTimer--;
        }
    }

    /**
     * The argument is ignored, and the timer is always set to 15.
     */
    private void startSlowMotion(byte unused) {
        slowMoTimer = 15;
    }

    /**
     * Runs only while defendTimer is positive. It spawns 20 pixels left of boundRight at baseY plus
     * a roll in 0..spreadY−1, so spreadY must not be 0. The frame comes from a second, separate
     * pick of 3, 7 or 9, so enemyMaxHp needs at least 10 entries and the frame size can differ
     * from the setup size.
     */
    private void respawnEnemy(Sprite enemy, int baseY, int spreadY) {
        if (defendTimer > 0) {
            int[] familyIds = { 3, 7, 9 };
            int familyId = familyIds[0 + nextRandomValue() % 3];
            int spawnX = boundRight - 20;
            int offsetY = 0 + nextRandomValue() % spreadY;
            enemy.init(familyId, 1, 0, spawnX, baseY + offsetY, 1, 1);
            enemy.setHealth(enemyMaxHp[familyIds[0 + nextRandomValue() % 3]]);
        }
    }

    /**
     * The outer array is sized roomParams.length / cellStride but is filled per roomLayouts row,
     * so roomLayouts must not have more rows than that and cellStride must not be 0.
     */
    private void buildDoorCells() {
        doorCells = new short[GameData.roomParams.length / cellStride][][];
        for (int row = 0; row < GameData.roomLayouts.length; row++) {
            // The first pass counts entries with column 3 equal to 2, so each row array is sized
            // exactly. The second pass copies columns 0, 1, 2 and 4 into four-short records.
            int count = 0;
            for (int col = 0; col < GameData.roomLayouts[row].length; col++) {
                if (GameData.roomLayouts[row][col][3] == 2) {
                    count++;
                }
            }
            doorCells[row] = new short[count][4];
            int idx = 0;
            for (int col2 = 0; col2 < GameData.roomLayouts[row].length; col2++) {
                if (GameData.roomLayouts[row][col2][3] == 2) {
                    doorCells[row][idx][0] = GameData.roomLayouts[row][col2][0];
                    doorCells[row][idx][1] = GameData.roomLayouts[row][col2][1];
                    doorCells[row][idx][2] = GameData.roomLayouts[row][col2][2];
                    doorCells[row][idx++][3] = GameData.roomLayouts[row][col2][4];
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
        GameData.mapData = loadInts(new StringBuffer().append("/data/other/map_s").append(mapId).append(".data").toString());
        // The last trigger with type 4 and third field 0 sets missionMap; without one, missionMap
        // keeps its old value, which checkObjectHit's conditionProgress tally compares with room.
        if (loadedStage != 0 && conditions != null) {
            for (int i2 = 0; i2 < conditions.length; i2++) {
                if (conditions[i2][0] == 4 && conditions[i2][2] == 0) {
                    missionMap = (byte) conditions[i2][1];
                }
            }
        }
    }

    /**
     * Zeroing comboHits and prevComboHits restarts addComboHit's hundred-tick steps from the start; chargeLevel and
     * gauge are left as they are.
     */
    private void resetLevelState() {
        elapsedCounter = 0;
        startTime = System.currentTimeMillis();
        comboHits = 0;
        comboFlash = false;
        prevComboHits = 0;
        bestComboHits = 0;
        killCount = 0;
        pendingBanners = 0;
        duelsWon = 0;
        damageTaken = 0;
        damageRatio = 0;
        lastRank = 0;
    }

    private void handleMapKey(int key) {
        switch (key) {
            case 4:
                // Pause toggles only when stepIndex is 9; otherwise the key is ignored.
                if (stepIndex != 9) {
                    return;
                }
                if (!legendOpen) {
                    legendOpen = true;
                } else {
                    legendOpen = false;
                }
                break;
            // Keys 5, 14 and 6 all call setState(22, 2) and clear legendOpen and legendOffset, and also clear
            // hintPinned when currentHint is 1; key 6 clears legendOpen and legendOffset before the call. Other keys
            // do nothing.
            case 5:
            case 14:
                setState(22, 2);
                legendOpen = false;
                legendOffset = 0;
                if (hintPinned && currentHint == 1) {
                    hintPinned = false;
                    return;
                }
                break;
            case 6:
                legendOpen = false;
                legendOffset = 0;
                setState(22, 2);
                if (hintPinned && currentHint == 1) {
                    hintPinned = false;
                    return;
                }
                break;
        }
    }

    /**
     * bannerTick counts up to 21 and is not reset here, so every call after that calls setState(22,
     * 2) again.
     */
    private void tickIdle() {
        if (bannerTick <= 20) {
            bannerTick++;
        } else {
            setState(22, 2);
        }
    }

    /**
     * recalcStats runs before setup, and the frame comes from maxHealth afterwards.
     */
    private void spawnAt(int id, int x, int y, int dir) {
        recalcStats();
        player.init(id, player.facing, 0, x, y, 0, -1);
        player.setHealth(maxHealth);
    }

    private void respawnUnits() {
        // Picks the frame entry cyclically, for example duelsWon 7 with 3 frames gives entry 1;
        // resetLevelState zeroes duelsWon, so the first respawn after it uses entry 0.
        duelIndex = duelsWon % GameData.duels.length;
        enemies[0] = null;
        enemies[0] = new Sprite();
        enemies[0].init(GameData.duels[duelIndex], 1, 0, 200, 180,
                GameData.duelRanks[duelIndex], 0);
        enemies[0].setHealth(enemyMaxHp[enemies[0].family]);
        enemies[0].id = 5;
        enemies[0].hpPercent = 100;
        enemies[0].state = 0;
        enemies[0].mode = 0;
        updateActor(enemies[0], 0);
        player.x = 29;
        player.y = 178;
        player.facing = 0;
        player.state = 0;
        player.mode = 0;
        updateActor(player, -1);
        // updateFrame and rebuildQueue run only after both actors have been placed and updated.
        updateFrame();
        rebuildQueue();
    }

    /*
     * The steps that start a new game, run the loading screen, open the skill, result and SMS
     * screens and keep the music going. Each one is entered from the key handlers and per-state
     * routines above.
     */
    /**
     * Opens the prologue (state 14) at its first page; its key handler starts the tutorial round.
     * Continue and the tutorial's end put the steps' texts in fightText, so the prologue's come back.
     */
    private void resetGame() {
        GameData.fightText = readTextLines("/data/task/fight.xtx");
        prologuePage = 0;
        setState(14, 2);
    }

    /**
     * Opens the loading screen (state 30) for load script scene, with a random tip. runLoadScript
     * then runs the script one entry per frame and enters the screen that follows it.
     */
    private void startLoading(int scene) {
        loadScene = scene;
        loadStep = 0;
        tipIndex = (byte) randomInRange(0, GameData.tieshiText.length);
        setState(30, 2);
    }

    /**
     * One entry of the current load script a frame: 0..47 loads that sheet, -1..-47 drops it, 101
     * loads the room sheet mapCode, -101 drops the room sheets, -100 collects garbage, and any
     * other code only moves the bar. After the last entry the screen in loadNextStates follows.
     */
    private void runLoadScript() {
        byte[] script = loadScripts[loadScene];
        loadStep++;
        if (loadStep - 1 < script.length) {
            int code = script[loadStep - 1];
            if (code >= 0 && code < 48) {
                canvas.loadSprite(code);
            } else if (code < 0 && code > -48) {
                canvas.unloadSprite(-code);
            } else if (code == 101) {
                canvas.loadSprite(mapCode);
            } else if (code == -101) {
                for (int sheet = 28; sheet <= 31; sheet++) {
                    canvas.unloadSprite(sheet);
                }
                canvas.unloadSprite(45);
            } else if (code == -100) {
                canvas.collectGarbage();
            }
        } else {
            loadStep = 0;
            setState(loadNextStates[loadScene], 2);
        }
    }

    /**
     * Shows the skill screen (state 29) for skill; its key handler returns to play or to the
     * weapon screen.
     */
    private void showSkill(int skill) {
        skillIndex = (byte) skill;
        setState(29, 2);
    }

    // The last sub-stage of a step is done: the stage list moves on one step.
    private void advanceStep() {
        stepIndex++;
        if (cursorIndex != 9) {
            cursorIndex++;
            stageSliding = true;
            stageScrollStep = -1;
        }
        subStage = 0;
    }

    // More sub-stages are left: the next one starts like a stage.
    private void startLevel() {
        subStage++;
        startStage();
    }

    // Stops and drops the music player; with sound off there is none.
    private void stopMusic() {
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (Exception e) {
            }
            audioPlayer.close();
            audioPlayer = null;
        }
        currentTrack = -1;
    }

    /**
     * The result screen (state 17) adds one medal piece every animPeriod frames until all five
     * stand, shaking the view for a few frames as each lands.
     */
    private void updateResult() {
        if (shakeTimer >= 0) {
            shakeTimer--;
        }
        if (medalPieces < 5 && ++animTick >= animPeriod) {
            animTick = 0;
            medalPieces++;
            shakeTimer = 6;
        }
    }

    /**
     * Applies the outcome of the last SMS, then, after a screen change to a state listed in
     * musicStates, plays that state's track from mlist.data unless it is already playing.
     */
    private void updateSmsAndMusic() {
        applySmsResult();
        if (!musicPending) {
            return;
        }
        musicPending = false;
        if (!musicEnabled || musicTracks == null) {
            return;
        }
        int i = musicStates.length - 1;
        while (i >= 0 && musicStates[i] != state) {
            i--;
        }
        if (i < 0 || i >= musicTracks.length) {
            return;
        }
        if (musicTracks[i] == currentTrack && audioPlayer != null) {
            return;
        }
        currentTrack = musicTracks[i];
        loadMusic(currentTrack);
        startMusic();
    }

    /**
     * Builds what play reads every frame and nothing else builds: the SMS counters and the three
     * marker boxes with their items. Row 1 is the shop box (kind 10).
     */
    private void initUnits() {
        if (smsProgress == null) {
            smsProgress = new byte[12];
        }
        if (markerBoxes == null) {
            markerBoxes = new short[][]{{0, 60, 200, 0}, {10, 120, 200, 1}, {0, 180, 200, 2}};
        }
        for (int i = 0; i < boxItems.length; i++) {
            boxItems[i] = new Cell();
            boxItems[i].init(19 + i, 0, markerBoxes[i][1], markerBoxes[i][2], -1, 0, 2);
        }
    }

    // Marks which of the three marker boxes show in this encounter.
    private void setMarkerBoxes(byte first, byte second, byte third) {
        boxShown[0] = first;
        boxShown[1] = second;
        boxShown[2] = third;
    }

    // Drops count pickups of category in a row from the room's centre.
    private void spawnItemRow(int count, int category) {
        int x = (boundLeft + boundRight) / 2;
        int y = (boundTop + boundBottom) / 2;
        for (int k = 0; k < count; k++) {
            spawnByChance(category, x + k * 30, y, 0, 0);
        }
    }

    /**
     * Releases the pinned notice once it has been answered: notice 1 is released by
     * handleMapKey, notice 14 by the key that opens the weapon screen, any other by a key.
     */
    private void releaseHint(int noticeId) {
        if (noticeId < 0 || !hintPinned || noticeId == 1) {
            return;
        }
        if (noticeId == 14) {
            if (eventId == 12) {
                hintPinned = false;
            }
            return;
        }
        if (eventId >= 0) {
            hintPinned = false;
        }
    }

    // Fire at an ultimate-weapon marker of this room offers option 2.
    private void checkWeaponMarkers() {
        byte[] rooms = markerRooms[stepIndex];
        for (int i = 0; i < rooms.length; i++) {
            if (rooms[i] != room) {
                continue;
            }
            int mx = markerPositions[stepIndex][i << 1];
            int my = markerPositions[stepIndex][(i << 1) + 1];
            if (abs(player.x - mx) < 20 && abs(player.y - my) < 20 && eventId == 4) {
                openSmsScreen(2);
                return;
            }
        }
    }

    /**
     * Sets up the chosen step of the stage list (round = step + 1) and opens its description; the
     * next confirm starts it. A locked step is refused and offers the full unlock (option 0) while
     * that is offered and not bought; once it is bought a locked step starts like an open one.
     */
    private void applyChoice() {
        if (stepUnlocks[stepIndex] < 0 && smsProgress[0] != 1) {
            if (smsOffered[0]) {
                openSmsScreen(0);
            }
            return;
        }
        currentRound = stepIndex + 1;
        missionState = 1;
        loadTasks();
        resetLevelState();
        subStageIds = new byte[GameData.wars[(stepIndex << 1) + 1]];
        for (int k = 0; k < subStageIds.length; k++) {
            subStageIds[k] = (byte) (GameData.wars[stepIndex << 1] + k);
        }
        campaignPage = 1;
        typingDone = false;
        typedChars = 0;
    }

    // Side-scrolling rooms never set the camera's x, so each stage start puts it back.
    private void resetView() {
        cameraX = 0;
        cameraY = 0;
    }

    // Puts the stage list at rest on the current step.
    private void resetStageMenu(int unused) {
        campaignPage = 0;
        choosingDifficulty = false;
        typingDone = false;
        typedChars = 0;
        stageSliding = false;
        stageScrollX = -150 * cursorIndex;
        for (int i = 0; i < pageOffsets.length; i++) {
            pageOffsets[i] = i < cursorIndex ? 0 : (i == cursorIndex ? 2 : 4);
        }
    }

    // The task tables come with loadData (dialogScenes, dialogLines); nothing is left to read here.
    private void initTasks() {
    }

    // Writes the progress; called when the loop ends and when the phone hides the game.
    public void saveState() {
        writeSaveData();
    }

    /**
     * Opens the SMS screen (state 35) on the info pages of option 0..5 or on the option lists 8
     * and 9, keeping the screen to return to. The lists set smsReturnView after this call.
     */
    private void openSmsScreen(int option) {
        if (state != 35) {
            smsReturnState = state;
            smsReturnView = -1;
        }
        smsView = option;
        smsPage = 0;
        smsStatus = 0;
        if (option <= 5) {
            smsOption = option;
            noSmsSent = smsProgress[6 + option] <= 0;
        }
        if (option == 8) {
            smsListSize = 0;
            for (int i = 1; i <= 4; i++) {
                if (smsOffered[i]) {
                    smsListSize++;
                }
            }
        }
        offerCursor = 0;
        if (state != 35) {
            setState(35, 2);
        }
    }

    /**
     * Sends one message for option and shows the sending status. The sender is made at the first
     * send; a phone without WMA counts as a failed send.
     */
    private void sendSms(int option) {
        smsOption = option;
        smsView = 7;
        smsStatus = 1;
        try {
            if (smsSender == null) {
                smsSender = new WMASender(this);
                smsSender.setConnection("sms://");
            }
            if (!smsSender.addSendMsg("0900000000", "MJ" + option, null)) {
                smsStatus = 2;
            }
        } catch (Throwable t) {
            smsStatus = 2;
        }
    }

    /**
     * Leaves the SMS screen: an option page opened from a list goes back to the list, a declined
     * revival goes on to game over, anything else returns to the screen the offer came from.
     */
    private void leaveSmsScreen(int kind) {
        if (kind <= 5 && (smsReturnView == 8 || smsReturnView == 9)) {
            smsView = smsReturnView;
            smsReturnView = -1;
            offerCursor = 0;
            smsPage = 0;
            return;
        }
        smsPage = 0;
        smsStatus = 0;
        smsPrompted = false;
        if (kind == 5 && player != null && player.hp <= 0) {
            player.active = false;
            setState(26, 2);
            return;
        }
        setState(smsReturnState, 2);
    }

    // Runs on the sender's thread: the outcome waits for the next frame.
    public void NotifyWMAResult(String phone, String content, String port, boolean result) {
        smsResult = result ? (byte) 1 : (byte) 2;
    }

    /**
     * A refused message shows "send failed". An accepted one counts toward its option, and only
     * the option's full count of messages grants it; until then the progress page shows.
     */
    private void applySmsResult() {
        if (smsResult == 0) {
            return;
        }
        boolean sent = smsResult == 1;
        smsResult = 0;
        if (!sent) {
            smsStatus = 2;
            return;
        }
        int n = smsOption;
        smsProgress[6 + n]++;
        if (smsProgress[6 + n] < smsNeeded[n]) {
            smsView = 6;
            smsStatus = 0;
            return;
        }
        if (n <= 2) {
            smsProgress[n] = 1;
        } else {
            smsProgress[6 + n] = 0;
            if (n == 3) {
                counters[0] += 20000;
            } else if (n == 4) {
                counters[0] += 50000;
            } else {
                player.hp = player.maxHp;
                player.deathTimer = player.deathTimerMax;
                player.active = true;
                player.mode = 0;
            }
        }
        smsStatus = 3;
        writeSaveData();
    }
}
