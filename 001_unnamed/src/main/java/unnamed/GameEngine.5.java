/*
 * Advances the game by one frame in update2: it bumps shared frame counters, eases the bonus value
 * toward 10 or 0, then dispatches on state to one per-state routine. State 1 loads one entry of
 * scoreTable per frame and builds player, enemies and bonusSprite, and later states need those
 * objects. State 22 is the main play frame, run in this order: choose the player's animation from
 * eventId, run the scripted checks of the current round and room, drive every active enemy, handle
 * player death, test room exits, and finally check milestone counters. Many private booleans are
 * one-shot guards, so each scripted event fires once until other code clears them. Unless the
 * frame returns early, every pass ends with restorePreviousState and updatePose.
 */
package unnamed;

import game.GameCanvas;

// Per-frame update step of the game: runs the state machine, moves the player and the enemies, and
// checks room exits, triggers and events. The helpers it calls are declared in the other files of
// this class.
public final class GameEngine {

    public byte menuPage = 0;

    private GameCanvas canvas;

    /**
     * Frame counter bumped on every frame that is not frozen by delayTicks. States 0, 9 and 27
     * compare it with fixed frame counts, and in play enemies are held at action 0 while it is
     * below 10.
     */
    public int selectedIndex = -1;

    /**
     * Frame counter bumped every frame. Every 100th value clears attackCounter, scripted room
     * events wait until it reaches 20, and the battle milestone waits until 40.
     */
    public int prevIndex = -1;

    /**
     * Loading step counter for state 1. It is incremented before use, so hoverIndex - 1 is the
     * scoreTable position loaded this frame, and it is reset to 0 when loading finishes.
     */
    public int hoverIndex = -1;

    /**
     * Counts frames spent in state 22.
     */
    public int lastIndex = -1;

    public int hitCount = 0;
    public short score = 0;

    public boolean comboActive = false;
    public int areaWidth;
    public int elapsedTicks;
    public int centerX;
    public int cameraY;
    /**
     * Ramps between 0 and 10, rising by one per frame while paused2 is set and falling by one per
     * frame otherwise.
     */
    public int bonus = 0;

    /**
     * While true, bonus climbs toward 10, and attackTimer and eventCount are zeroed on each frame
     * of that climb.
     */
    private boolean paused2 = false;
    private int[] levelCosts = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
    private byte[] flagBytes = {0, 0, 0, 0};
    /**
     * Ten rows; a row with one nonzero marker goes with two values in the same row of siteCoords,
     * and a row with two markers goes with four.
     */
    public byte[][] siteMarkers = {{0}, {0}, {7}, {9}, {8}, {12}, {8}, {14}, {0, 13}, {0, 14}};
    public short[][] siteCoords = {{0}, {0}, {227, 346}, {500, 342}, {71, 289}, {75, 333}, {232, 347}, {164, 323},
            {77, 297, 442, 336}, {320, 287, 441, 342}};
    /**
     * Indexed by battleStage while it is below 8, and compared with chapterIndex before the battle
     * milestone can fire. The values rise from 1 to 32.
     */
    public short[] thresholds = {1, 6, 10, 15, 18, 20, 24, 28, 32};

    /**
     * Selects the player behaviour in state 22 and the gauge branch in state 33, and is passed to
     * handleKeyAction in state 13.
     */
    private int eventId = 0;

    private boolean active = false;

    public boolean finished = false;
    public boolean cleared = false;

    /**
     * Zeroed when a boss heals mid-fight. Boss spawns and alternate encounters wait until it is at
     * or below zero, and trigger type 7 checks it too.
     */
    private int cooldown2 = 0;
    /**
     * Position within frameTimes while crit is positive. Each wrap back to 0 uses up one crit.
     */
    public short frameIndex2 = 0;

    /**
     * Set once the type-9 half-health transition has run, so it cannot run again.
     */
    private boolean soundOn = false;
    /**
     * Set when a boss heals itself at half health. From then on every living enemy not already in
     * action 25 is switched into it.
     */
    private boolean musicOn = false;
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
    private boolean hintShown = false;

    /**
     * One flag each for the three room tasks of round 4, at rooms 1, 4 and 9.
     */
    private boolean[] unlocked = {false, false, false};
    /**
     * Progress counters. This method reads indices 0, 1, 2, 6 and 8 for gauges, milestones and
     * one-time triggers.
     */
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set the frame counters[2] equals exactly 20, after pushTrigger(18) has fired once.
     */
    private boolean bossActive = false;
    /**
     * Set once counters[2] reaches 1, after pushTrigger(19) has fired once.
     */
    private boolean bossAlive = false;
    /**
     * Set once counters[8] reaches 1, after pushTrigger(20) has fired once.
     */
    private boolean hasItem = false;
    private boolean animating = false;
    /**
     * The eventId-13 action sets entries 5 to 9 to 1.
     */
    public byte[] unitCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] unitLimits = {14, 14, 14, 14, 14, 22, 22, 22, 22, 22};

    /**
     * Receives direction when the eventId-13 action fires, just before direction is cleared.
     */
    public int comboCount2 = 0;
    public int gold = 0;
    /**
     * Selects which branch of update2 runs each frame.
     */
    public byte state = 0;
    /**
     * In state 9 this becomes the next state. The value 3 also rewinds selectedIndex to
     * frameDelay.
     */
    public byte facing = -1;
    /**
     * Lasts one frame. It forces every active enemy into action 11 and is cleared near the end of
     * the play frame.
     */
    private boolean cutsceneStarted = false;
    /**
     * Set to 20 together with a 20-frame action cooldown, then counted down by one per play frame
     * until it reaches -1.
     */
    private byte curSkill = -1;
    private int[] hpTable = {145, 86, 117, 234, 268, 342, 341, 319, 545, 519, 644};
    /**
     * Added to an enemy's px in side-scroll mode to test it against the left edge 0 and the right
     * edge areaWidth.
     */
    public int cameraX = 0;
    public int bossHp = 0;
    /**
     * One value per loading step, each passed to canvas.loadSprite. It starts null, so it must be
     * assigned before state 1 runs.
     */
    public int[] scoreTable = null;
    /**
     * Current room index. It selects rows of GameData.stageEvents and stageGrids and the scripted
     * checks of each round.
     */
    public int ammo2 = 0;
    /**
     * The value 1 switches player and enemy handling in state 22 to the side-scrolling branches.
     */
    private byte mode2 = 0;
    /**
     * Any living enemy whose px falls to this value or less during a defend sequence is removed
     * and counted in agility.
     */
    private int boundLeft = 0;

    /**
     * Zeroed whenever prevIndex is a multiple of 100.
     */
    private int attackCounter;
    public int posX;
    public int posY;
    public int loadedBytes;
    public int activeEnemy;
    /**
     * Goes from 1 to 2 when the round-10 type-8 boss falls to 1 hp, so the health doubling happens
     * only once.
     */
    private byte bossPhase;
    /**
     * Looked up as actFrames[enemyIndex[battleStage]] to get the special player animation of
     * eventId 11.
     */
    private byte[] actFrames;
    private byte[] enemyIndex;
    public byte direction;
    /**
     * Indexed by direction to pick the player animation of the eventId-13 action.
     */
    private byte[] compressedBuf;
    /**
     * Player animation, scripted room events and exit tests run only while this is true.
     */
    public boolean dialogOpen;
    public byte costume;
    public byte pendingState;
    private byte[] comboFrames;
    /**
     * Passed to updateScroll every frame of state 12.
     */
    private int continueAction;
    public int[] stageValues;
    /**
     * Built on loading step 6. State 22 reads it every frame.
     */
    public Hero player;
    /**
     * Built when loading ends. States 3 and 29 animate it through updateActor.
     */
    public Hero bonusSprite;
    /**
     * Starts as a single inactive placeholder from loading step 6. Every loop in state 22 skips
     * enemies that are inactive or already on animation 14.
     */
    public Hero[] enemies;
    /**
     * Player animations indexed by player.animIdx.
     */
    private byte[] attackFrames;
    /**
     * Entries 0 to 4 are player animations chosen by animIdx. Entry 2 is also a player kind
     * excluded from the eventId-13 action.
     */
    private byte[] enemyStates;
    /**
     * Player animations indexed by animIdx, used once hitTimer passes 9.
     */
    private byte[] deathFrames;
    /**
     * When false, state 4 copies costume into pendingState every frame.
     */
    private boolean loaded;
    public byte actionCode;
    private byte energy;
    public byte dmgBonus;
    /**
     * Room exits are tested only while this is set. Both defend sequences clear it on every frame
     * they run.
     */
    public boolean autoTrigger;
    /**
     * True during a defend sequence. In that sequence enemies skip scripted AI, and animFrame3
     * counts down to the end of the wave.
     */
    public boolean animating2;
    public int animFrame3;
    public byte chapter;
    private boolean blocked;
    /**
     * One-shot guard so the battle milestone fires pushEvent(14) only once.
     */
    private boolean battleOver;
    /**
     * A gauge. The eventId-11 attack costs 400, and the eventId-13 action needs it to equal
     * checkpointBase and then empties it. Defend sequences refill it by 3 or 10 per frame while it
     * is below checkpointBase.
     */
    public int energy2;
    public int checkpointBase;
    /**
     * Grows by the length of the current room's stageGrids row plus enemyOffset each time a boss
     * heals.
     */
    private short bonusCounter;
    /**
     * Counts enemies that reach boundLeft during a defend sequence. The 20th one ends the sequence
     * with resultCode 3.
     */
    private short agility;
    /**
     * Number of full passes through frameTimes still to play.
     */
    public short crit;
    /**
     * The eventId-13 action runs only while this is negative.
     */
    public byte cameraMode;
    /**
     * While positive, update2 returns at once, which skips even the closing restorePreviousState
     * and updatePose calls.
     */
    private byte delayTicks;
    /**
     * Entry 0 equal to 1 allows revival on death. Entry 2 equal to 0 is one condition for
     * checkTriggers.
     */
    public byte[] dataBuffer;
    /**
     * Entry 5 is required for revival on death and entry 2 for checkTriggers.
     */
    public boolean[] itemOwned;
    private int enemyOffset;
    public int attackTimer;
    private int eventCount;
    public boolean canRide;
    public boolean attacking;
    private boolean hardMode;
    /**
     * Only its length is used here, as the cycle length for frameIndex2.
     */
    public int[] frameTimes;
    public int frameDelay;
    /**
     * State 9 acts only while this is set and clears it when it does.
     */
    public boolean looping;
    /**
     * Target map of an exit touched during combat, kept here instead of loading it at once;
     * cellState keeps the target position.
     */
    private byte cellType;
    private byte cellState;
    /**
     * Row into GameData.triggerTypes, read at currentStage << 2, so there are four entries per
     * stage. A negative value disables the check.
     */
    private int currentStage;
    /**
     * Trigger conditions are checked only while this is false. The round-7 room-8 transition
     * requires it to be true.
     */
    private boolean hasTarget;
    public byte battleStage;
    public byte chapterIndex;
    public byte stepIndex;
    /**
     * Set to 2 when a defend timer runs out and 3 when 20 enemies get through. Exits are deferred
     * while it is below 1 in combat, and the battle milestone needs it to equal 1.
     */
    public byte resultCode;
    private short npcX;
    private short npcY;
    /**
     * Selects which scripted room checks run, together with ammo2 for the room.
     */
    private int currentRound;
    /**
     * Allocated with 19 entries, all set to -1, on loading step 6.
     */
    public int[] ammo;
    public byte cursorRow;
    public byte cursorCol;
    public byte targetRow;
    public byte targetCol;
    /**
     * Chooses bonusSprite's animation in state 29. Values 0 to 10 are mapped; other values leave
     * it unchanged.
     */
    public byte exitIndex;
    public short[][] bitmapRects;
    /**
     * Row of bitmapRects checked by the eventId-4 combat test. A negative value skips the lookup.
     */
    private byte bitmapStride;
    /**
     * Set by boss spawns and alternate encounters. It defers room exits and enables the eventId-4
     * check.
     */
    public boolean inCombat;
    /**
     * Byte counter driven by state 33: eventId 2 counts it down and reloads it at zero, eventId 3
     * counts it up to a cap.
     */
    public byte audioGain;
    /**
     * Selects which gauge rules state 33 uses. The eventId-4 combat check sets it to 1.
     */
    public int altMode;

    /**
     * Runs one frame: counter upkeep first, then the branch of the current state, then the pose
     * and state restore calls. Some branches build the objects that later states use, so the order
     * of states matters.
     */
    private void update2() {

        // Freezes the whole frame. No counters advance and the closing calls do not run.
        if (this.delayTicks > 0)
            return;
        this.prevIndex++;

        // prevIndex starts at -1, so the first frame makes it 0, and 0 % 100 == 0 clears
        // attackCounter at once; after that it is cleared at 100, 200 and so on.
        if (this.prevIndex % 100 == 0)
            this.attackCounter = 0;
        selectedIndex++;
        if (!attacking)
            eventCount++;
        if (!canRide)
            attackTimer++;
        // Starting from 0, bonus reaches 10 after ten paused frames. attackTimer and eventCount
        // are zeroed only on those ten frames and count normally afterwards.
        if (paused2) {
            if (bonus < 10) {
                bonus++;
                attackTimer = 0;
                eventCount = 0;
            }
        } else {
            if (bonus > 0)
                bonus--;
        }
        switch (this.state) {

            case 0:
                // selectedIndex starts at -1, so if nothing else changes it, the switch to state 2
                // happens on the frame it becomes 81, the 82nd frame.
                if (this.selectedIndex > 80)
                    this.state = 2;
                break;

            case 4:
                // A difference of exactly 1 between actionCode and energy, for example 3 and 4, or
                // loaded being false, copies costume into pendingState before FadeIn.
                if (abs(this.actionCode - this.energy) == 1 || !this.loaded)
                    this.pendingState = this.costume;
                FadeIn();
                break;

            // loading, one step per frame
            case 1:
                // With a scoreTable of N entries, steps 1 to N each load one sprite, and step N+1
                // takes the else branch to finish. If N is below 6, the heroes and units below are
                // never built here.
                this.hoverIndex++;
                if (this.hoverIndex - 1 < scoreTable.length) {
                    int dx = scoreTable[this.hoverIndex - 1];

                    canvas.loadSprite(dx);

                    // The fifth loading step, scoreTable[4], also loads text data.
                    if (this.hoverIndex == 5) {
                        loadTextData();
                    }
                    if (this.hoverIndex == 6) {
                        // The sixth step builds the units, the player and a single enemy. The
                        // enemy is left inactive so the enemy loops in state 22 skip it.
                        initUnits();
                        player = new Hero();
                        player.init(0, 0, 0, 100, 100, 0, -1);
                        enemies = new Hero[1];
                        enemies[0] = new Hero();
                        enemies[0].init(0, 0, 0, 100, 100, 0, 0);
                        enemies[0].active = false;
                        ammo = new int[19];
                        fillArray(ammo, -1);
                    }
                } else {
                    // Loading is finished. hoverIndex is cleared for the next load, and
                    // bonusSprite is made for states 3 and 29.
                    this.setState(3, 0);
                    this.hoverIndex = 0;
                    this.bonusSprite = new Hero();
                    this.bonusSprite.init(0, 0, 0, 100, 150, 0, -1);
                }
                break;

            case 3:

                updateActor(this.bonusSprite, -1);
                break;

            case 17:
                updateResult();
                break;
            case 33:
                // eventId 2 and 3 drive audioGain using limits that depend on altMode, dmgBonus
                // and the counters.
                switch (eventId) {

                    case 2:
                        if (altMode == 0) {
                            if (audioGain <= 0) {
                                if (dmgBonus == 4) {
                                    // The reload value shrinks as counters[6] grows: counters[6] =
                                    // 12 reloads to 38.
                                    audioGain = (byte) (50 - counters[6]);
                                } else {
                                    audioGain = 50;
                                }
                            } else
                                audioGain--;
                        } else {
                            if (dmgBonus == 0) {
                                if (audioGain <= 0) {
                                    // The reload follows counters[1] but is capped at 50, so the
                                    // byte cast never wraps.
                                    if (counters[1] > 50) {
                                        audioGain = 50;
                                    } else {
                                        audioGain = (byte) counters[1];
                                    }
                                } else {
                                    audioGain--;
                                }
                            } else if (dmgBonus == 1) {
                                if (audioGain <= 0) {
                                    // If counters[2] is above 20 this gives a negative value, so
                                    // the counter is reloaded again on the next frame.
                                    audioGain = (byte) (20 - counters[2]);
                                } else {
                                    audioGain--;
                                }
                            } else if (dmgBonus == 2) {
                                // dmgBonus 2 never changes audioGain. It pushes trigger 17 in
                                // battleStage 9 and trigger 5 otherwise, on every frame of this
                                // event.
                                if (battleStage != 9)
                                    pushTrigger(5);
                                else
                                    pushTrigger(17);
                            }
                        }
                        break;

                    case 3:
                        if (altMode == 0) {
                            if (audioGain < 50) {
                                if (dmgBonus == 4) {
                                    // Counts up while counters[6] + audioGain stays below 50. With
                                    // counters[6] = 45 and audioGain = 4 the sum is 49, so it
                                    // becomes 5; on the next frame the sum is 50 and trigger 5 is
                                    // pushed instead.
                                    if (counters[6] + audioGain < 50)
                                        audioGain++;
                                    else
                                        pushTrigger(5);
                                } else
                                    audioGain++;
                            }
                        } else {
                            if (audioGain < 50) {
                                if (dmgBonus == 0) {
                                    // Counts up only to counters[1], which never exceeds the cap
                                    // of 50 checked above.
                                    if (audioGain < counters[1])
                                        audioGain++;
                                } else if (dmgBonus == 1) {
                                    // Same pattern with a total of 20: counters[2] = 18 lets
                                    // audioGain grow to 2, and after that trigger 5 is pushed each
                                    // frame.
                                    if (counters[2] + audioGain < 20)
                                        audioGain++;
                                    else
                                        pushTrigger(5);
                                } else if (dmgBonus == 2) {
                                    if (battleStage != 9)
                                        pushTrigger(5);
                                    else
                                        pushTrigger(17);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 9:
                // Fires only on the frame selectedIndex equals exactly 80. facing becomes the next
                // state, and facing 3 also rewinds selectedIndex to frameDelay.
                if (this.looping && this.selectedIndex == 80) {
                    this.looping = false;
                    this.setState(this.facing, 2);
                    if (this.facing == 3)
                        this.selectedIndex = this.frameDelay;
                }
                break;

            case 22:
                this.lastIndex++;
                // Player animation is chosen only while the player is alive and dialogOpen is set.
                // The side-scroll branch below is used when mode2 is 1.
                if (player.hp > 0 && dialogOpen) {
                    if (mode2 != 1) {

                        switch (eventId) {
                            // Idle: kinds 2, 3 and 4 have their own idle animations 15, 16 and 17;
                            // every other kind uses 0.
                            case -1:
                                if (player.kind == 2)
                                    player.anim = 15;
                                else if (player.kind == 3)
                                    player.anim = 16;
                                else if (player.kind == 4)
                                    player.anim = 17;
                                else
                                    player.anim = 0;
                                break;
                            case 2:
                                if (player.kind <= 1 || player.kind <= 10 || player.kind <= 11 || player.kind <= 19
                                        || player.kind <= 21 || player.kind <= 24 || player.kind <= 25)
                                    player.dir = 1;
                                player.anim = 1;
                                // Kind-7 enemies aged at most 10 turn to face against the player
                                // and move to the side the player faces, at the same distance.
                                // With player.px 100 and enemy px 130, dir 0 gives d = 1 and px
                                // 130, while dir 1 gives px 70.
                                for (int i = 0; i < enemies.length; ++i)
                                    if (enemies[i].kind == 7 && enemies[i].age <= 10) {
                                        enemies[i].dir = player.dir == 0 ? (byte) 1 : (byte) 0;
                                        int d = 0;
                                        if (player.dir == 0)
                                            d = 1;
                                        else
                                            d = -1;
                                        enemies[i].px = player.px + ((abs(player.px - enemies[i].px)) * d);
                                    }
                                // Pose 0 goes with eventId 2, pose 2 with eventId 3, pose 1 with
                                // eventId 0 and pose 3 with eventId 1.
                                player.pose = 0;
                                break;
                            case 3:
                                if (player.kind <= 1 || player.kind <= 10 || player.kind <= 11 || player.kind <= 19
                                        || player.kind <= 21 || player.kind <= 24 || player.kind <= 25)
                                    player.dir = 0;
                                player.anim = 1;
                                for (int i = 0; i < enemies.length; ++i)
                                    if (enemies[i].kind == 7 && enemies[i].age <= 10) {
                                        enemies[i].dir = player.dir == 0 ? (byte) 1 : (byte) 0;
                                        int d = 0;
                                        if (player.dir == 0)
                                            d = 1;
                                        else
                                            d = -1;
                                        enemies[i].px = player.px + ((abs(player.px - enemies[i].px)) * d);
                                    }
                                player.pose = 2;
                                break;
                            case 0:
                                player.anim = 1;
                                player.pose = 1;
                                break;
                            case 1:
                                player.anim = 1;
                                player.pose = 3;
                                break;
                            case 10:
                                break;
                            case 11:
                                // Three cases. If the special animation is already showing, return
                                // to 0. If idle, try to start it. Otherwise, play an animIdx
                                // animation while hitTimer is at most 9, and a deathFrames one
                                // after that.
                                if (player.kind == actFrames[enemyIndex[battleStage]]) {
                                    player.anim = 0;
                                } else if (player.anim == 0) {
                                    // Round 0 or stepIndex 0 always allows the move. In other
                                    // rounds flagBytes[3] must be 1, otherwise the switch is left
                                    // with the animation unchanged.
                                    if (currentRound == 0 || flagBytes[3] == 1 || stepIndex == 0) {
                                        if (energy2 >= 400) {

                                            player.anim = actFrames[enemyIndex[battleStage]];

                                            // The cost is taken only when animIdx is nonzero:
                                            // energy2 450 becomes 50, and a 15-frame action
                                            // cooldown starts.
                                            if (player.animIdx != 0) {
                                                energy2 -= 400;
                                                setActionCooldown(15);
                                            }
                                        } else {
                                            // With too little energy the animation falls back to
                                            // 0. Kinds 7, 8 and 9 skip pushEvent(15).
                                            if (player.kind != 7 && player.kind != 8 && player.kind != 9)
                                                pushEvent(15);
                                            player.anim = 0;
                                        }
                                    } else
                                        break;
                                } else if (player.hitTimer <= 9)
                                    switch (player.animIdx) {
                                        case 0:
                                            player.anim = enemyStates[0];
                                            break;
                                        case 1:
                                            // animIdx 1 uses the same flag as the special move,
                                            // flagBytes[3], while animIdx 2, 3 and 4 use flagBytes
                                            // 0, 1 and 2. A missing flag outside round 0 and
                                            // stepIndex 0 resets the animation to 0.
                                            if (currentRound == 0 || flagBytes[3] == 1 || stepIndex == 0) {

                                                player.anim = enemyStates[1];
                                            } else {
                                                player.anim = 0;
                                                break;
                                            }

                                            break;
                                        case 2:
                                            if (currentRound == 0 || flagBytes[0] == 1 || stepIndex == 0) {

                                                player.anim = enemyStates[2];
                                            } else {
                                                player.anim = 0;
                                                break;
                                            }

                                            break;
                                        case 3:
                                            if (currentRound == 0 || flagBytes[1] == 1 || stepIndex == 0) {

                                                player.anim = enemyStates[3];
                                            } else {
                                                player.anim = 0;
                                                break;
                                            }

                                            break;
                                        case 4:
                                            if (currentRound == 0 || flagBytes[2] == 1 || stepIndex == 0) {

                                                player.anim = enemyStates[4];
                                            } else {
                                                player.anim = 0;
                                                break;
                                            }

                                            break;
                                        default:
                                            break;
                                    }
                                else
                                    player.anim = deathFrames[player.animIdx];
                                break;
                            case 13:

                                // Needs a negative cameraMode, a player kind outside the excluded
                                // set, and a full gauge, meaning energy2 equal to checkpointBase
                                // exactly. Otherwise pushEvent(15) fires and the animation returns
                                // to 0.
                                if (cameraMode < 0) {
                                    if (player.kind != 10 && player.kind != 11 && player.kind != 19 && player.kind != 21
                                            && player.kind != 24 && player.kind != 25
                                            && player.kind != enemyStates[2] && player.kind != 12) {

                                        if (energy2 == checkpointBase) {

                                            player.anim = compressedBuf[direction];

                                            // Kind 20 is chained and updated at once, so the new
                                            // animation takes effect on this frame.
                                            if (player.kind == 20) {
                                                player.chained = 1;
                                                updateActor(player, -1);
                                            }

                                            // The gauge is emptied. direction is kept in
                                            // comboCount2 before it is cleared, and unitCounts 5
                                            // to 9 are set to 1.
                                            energy2 = 0;

                                            comboCount2 = direction;
                                            direction = 0;
                                            for (int h = 5; h < 10; h++)
                                                unitCounts[h] = 1;
                                        } else {
                                            pushEvent(15);
                                            player.anim = 0;
                                        }
                                    }
                                }
                                break;
                            case 14:

                                // Nothing happens in round 0 or in the defend rooms of rounds 3
                                // and 7, which are room 11 and room 9.
                                if (currentRound == 3 && ammo2 == 11 || this.currentRound == 7 && this.ammo2 == 9 || currentRound == 0) {
                                    break;
                                }
                                setState(13, 2);
                                break;
                            case 4:

                                // In combat with a valid bitmapStride, only the three
                                // alternate-encounter rooms are checked, and a bitmapRects entry
                                // of 10 there moves to state 33 with altMode 1. In combat
                                // elsewhere the animation is left as it is; out of combat it comes
                                // from attackFrames.
                                if (inCombat && bitmapStride >= 0) {
                                    if (currentRound == 4 && ammo2 == 3 || currentRound == 8 && ammo2 == 13 || currentRound == 10 && ammo2 == 7) {
                                        if (bitmapRects[bitmapStride][0] == 10) {
                                            altMode = 1;
                                            setState(33, 2);
                                        }
                                    }
                                } else
                                    player.anim = attackFrames[player.animIdx];

                                break;

                            case 17:
                                player.anim = enemyStates[2];
                                break;
                            default:
                                player.anim = 0;
                                break;
                        }
                    } else {
                        // side-scrolling movement
                        switch (eventId) {
                            case 0:
                                // Only kinds 0 and 1 move at full speed on eventId 0 and 1.
                                // EventId 2 and 3 move every kind at half speed through the shift,
                                // so speed 7 moves 3.
                                if (player.kind <= 1)
                                    player.px += player.speed;
                                player.anim = 1;
                                player.pose = 1;
                                break;
                            case 1:
                                if (player.kind <= 1)
                                    player.px += player.speed;
                                player.anim = 1;
                                player.pose = 3;
                                break;
                            case 2:
                                player.px += player.speed >> 1;
                                player.anim = 1;
                                player.pose = 0;
                                break;
                            case 3:
                                player.anim = 1;
                                player.px += player.speed >> 1;
                                player.pose = 2;
                                break;
                            case 4:
                                player.anim = attackFrames[player.animIdx];
                                break;
                            default:
                                player.anim = 0;
                                break;
                        }
                    }
                }

                // Bounds are refreshed before the scripted checks and enemy AI read the player's
                // position.
                if (player.active) {
                    computeSpriteBounds(player);
                    // The first 20 frames of prevIndex are a settling time with no scripted events
                    // and no enemy AI.
                    if (dialogOpen && this.prevIndex >= 20) {
                        // scripted events of the current round and room
                        if (currentRound == 2) {
                            // Round 2, room 0: the first time a type-9 enemy not in action 25
                            // drops to half health or below, it heals to full. bonusCounter then
                            // grows by the room's stageGrids length plus enemyOffset, for example
                            // 6 + 2 = 8, and setting musicOn pushes every enemy into action 25.
                            if (!musicOn)
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 9 && ammo2 == 0 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].action != 25) {
                                        musicOn = true;
                                        bonusCounter += GameData.stageGrids[ammo2].length + enemyOffset;
                                        enemyOffset = 0;
                                        cooldown2 = 0;
                                        enterTask(6);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                }

                        } else if (currentRound == 3) {

                            // Round 3 boss room 9: the spawn waits for cooldown2 to run out and
                            // fires once. While cooldown2 is positive in room 9 nothing here runs.
                            if (cooldown2 <= 0 && ammo2 == 9) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setDialog((byte) 1, (byte) 0, (byte) 0);
                                    spawnRing(1, 70);
                                    enterTask(19);
                                }
                            } else if (ammo2 == 7) {

                                // Until cutsceneShown is set, type-7 enemies in room 7 cannot drop
                                // below half health: maxHp 100 and hp 30 puts hp back to 50.
                                if (!cutsceneShown)
                                    for (int i = 0; i < enemies.length; ++i)
                                        if ((enemies[i].type == 7) && enemies[i].hp <= enemies[i].maxHp >> 1)
                                            enemies[i].hp = enemies[i].maxHp >> 1;
                            } else if (ammo2 == 11)
                                if (animating2) {
                                    autoTrigger = false;
                                    if (!cutsceneShown) {
                                        cutsceneShown = true;
                                        enterTask(58);
                                        pushTrigger(15);

                                        for (int i = 0; i < enemies.length; ++i)
                                            enemies[i].pose = 0;
                                    }

                                    if (energy2 < checkpointBase) {
                                        energy2 += 3;
                                    }

                                    for (int i = 0; i < enemies.length; ++i) {
                                        // A living enemy that reaches boundLeft is removed and
                                        // counted. The 20th one, when agility goes past 19, ends
                                        // the sequence with resultCode 3.
                                        if (enemies[i].px <= boundLeft)
                                            if (enemies[i].hp > 0) {
                                                agility++;

                                                if (agility > 19) {
                                                    pushTrigger(8);
                                                    resultCode = 3;
                                                    npcX = npcY;
                                                    animating2 = false;
                                                }
                                                enemies[i].active = false;
                                                enemies[i].hp = -1;
                                                enemies[i].wait = 0;
                                                enemies[i].fadeTimer = -1;
                                            }
                                    }
                                    // animFrame3 is decremented at the end of each play frame, and
                                    // once it reaches 0 the wave is cleared with resultCode 2. The
                                    // animating2 test means a loss on this frame through agility
                                    // skips this.
                                    if (animFrame3 <= 0 && animating2) {
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].hp = -1;
                                            enemies[i].wait = 0;
                                        }
                                        resultCode = 2;
                                        animating2 = false;
                                        npcX = npcY;
                                        tryClaimTrigger(15);
                                        resetBlink((byte) 15);
                                    }
                                }
                        } else if (currentRound == 4) {

                            // Only one round-4 room task can start per frame because of the
                            // else-if chain, and each is kept once by its unlocked flag.
                            if (ammo2 == 1 && !unlocked[0]) {
                                unlocked[0] = true;
                                enterTask(21);
                            } else if (ammo2 == 4 && !unlocked[1]) {
                                unlocked[1] = true;
                                enterTask(23);
                            } else if (ammo2 == 9 && !unlocked[2]) {
                                unlocked[2] = true;
                                enterTask(26);
                            } else if (cooldown2 <= 0 && ammo2 == 3 && !altUsed) {
                                inCombat = true;
                                altUsed = true;

                                setDialog((byte) 0, (byte) 1, (byte) 0);

                                enterTask(22);
                            }
                        } else if (currentRound == 5) {
                            // Round 5 boss room 10, with the same cooldown and one-shot rules as
                            // round 3.
                            if (cooldown2 <= 0 && ammo2 == 10) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setDialog((byte) 1, (byte) 0, (byte) 0);
                                    spawnRing(1, 70);
                                    enterTask(33);
                                }
                            }
                        } else if (currentRound == 6) {

                            // Round 6 uses the round-2 heal for type-6 enemies in rooms 2 or 6.
                            // Only one of the two tests can match a given room.
                            if (!musicOn)
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 6 && ammo2 == 2 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].action != 25) {
                                        musicOn = true;
                                        bonusCounter += GameData.stageGrids[ammo2].length + enemyOffset;
                                        enemyOffset = 0;
                                        cooldown2 = 0;
                                        enterTask(36);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                    if (enemies[i].type == 6 && ammo2 == 6 && enemies[i].hp <= enemies[i].maxHp >> 1 && enemies[i].action != 25) {
                                        musicOn = true;
                                        bonusCounter += GameData.stageGrids[ammo2].length + enemyOffset;
                                        enemyOffset = 0;
                                        cooldown2 = 0;
                                        enterTask(36);
                                        enemies[i].hp = enemies[i].maxHp;
                                        activeEnemy = -1;
                                    }
                                }

                        } else if (currentRound == 7) {

                            // Round 7 boss room 2; the ring uses 71 here, where rounds 3 and 5
                            // pass 70.
                            if (cooldown2 <= 0 && ammo2 == 2) {
                                if (!bossSpawned) {
                                    inCombat = true;
                                    bossSpawned = true;
                                    setDialog((byte) 1, (byte) 0, (byte) 0);

                                    spawnRing(1, 71);
                                    enterTask(44);
                                }
                            } else if (ammo2 == 8) {
                                // In room 8, a type-8 enemy whose countdown is at most 20 moves
                                // the player to map 9 facing dir 0, but only while hasTarget is
                                // set.
                                if (!cutsceneShown)
                                    for (int i = 0; i < enemies.length; ++i)
                                        if ((enemies[i].type == 8) && enemies[i].countdown <= 20)
                                            if (hasTarget) {
                                                cutsceneShown = true;
                                                player.dir = 0;
                                                loadLevel(9);
                                            }
                            } else if (ammo2 == 9)
                                if (animating2) {
                                    autoTrigger = false;
                                    if (!cutsceneShown) {
                                        cutsceneShown = true;
                                        enterTask(59);
                                        pushTrigger(15);
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].pose = 0;
                                        }
                                    }

                                    if (energy2 < checkpointBase) {
                                        energy2 += 10;
                                    }

                                    for (int i = 0; i < enemies.length; ++i) {
                                        if (enemies[i].px <= boundLeft)
                                            if (enemies[i].hp > 0) {
                                                agility++;
                                                if (agility > 19) {
                                                    pushTrigger(8);
                                                    resultCode = 3;
                                                    npcX = npcY;
                                                    animating2 = false;
                                                }
                                                enemies[i].active = false;
                                                enemies[i].hp = -1;
                                                enemies[i].wait = 0;
                                                enemies[i].fadeTimer = -1;
                                            }
                                    }
                                    if (animFrame3 <= 0 && animating2) {
                                        for (int i = 0; i < enemies.length; ++i) {
                                            enemies[i].hp = -1;
                                            enemies[i].wait = 0;
                                        }
                                        resultCode = 2;
                                        animating2 = false;
                                        npcX = npcY;
                                        tryClaimTrigger(15);
                                        resetBlink((byte) 15);
                                    }
                                }
                        } else if (currentRound == 8) {
                            // Round 8: the hint in room 11 and the alternate encounter in room 13
                            // each fire once.
                            if (!hintShown && ammo2 == 11) {
                                hintShown = true;
                                enterTask(54);
                            } else if (cooldown2 <= 0 && ammo2 == 13 && !altUsed) {
                                inCombat = true;
                                altUsed = true;
                                setDialog((byte) 0, (byte) 1, (byte) 0);
                                enterTask(55);
                            }
                        } else if (currentRound == 9) {
                            if (cooldown2 <= 0 && ammo2 == 9 && !bossSpawned) {
                                inCombat = true;
                                bossSpawned = true;
                                setDialog((byte) 1, (byte) 0, (byte) 0);
                                spawnRing(1, 71);
                                enterTask(65);
                            }
                        } else if (currentRound == 10) {
                            // Round 10: alternate encounter in room 7 and hint in room 13. In room
                            // 14 the type-8 boss at 1 hp or less in phase 1 doubles maxHp, for
                            // example from 300 to 600, refills to it, and moves to phase 2.
                            if (cooldown2 <= 0 && ammo2 == 7) {
                                if (!altUsed) {
                                    inCombat = true;
                                    altUsed = true;
                                    setDialog((byte) 0, (byte) 1, (byte) 0);
                                    enterTask(72);

                                }
                            } else if (!hintShown && ammo2 == 13) {
                                hintShown = true;
                                enterTask(73);
                            } else if (ammo2 == 14) {
                                for (int i = 0; i < enemies.length; ++i) {
                                    if (enemies[i].type == 8 && enemies[i].hp <= 1 && bossPhase == 1) {
                                        bossPhase = 2;
                                        enemies[i].maxHp = enemies[i].maxHp << 1;
                                        enemies[i].hp = enemies[i].maxHp;
                                        enterTask(76);
                                    }
                                }
                            }
                        }
                        // During a defend sequence enemies skip the scripted AI. Each gets only
                        // its distance to the player and a random roll passed to updateSprite.
                        if (animating2) {
                            int followX = 0, followY = 0, followHp = 0;
                            for (int i = 0; i < enemies.length; ++i) {
                                if (enemies[i].anim != 14 && enemies[i].active) {

                                    computeSpriteBounds(enemies[i]);
                                    int dx = abs(enemies[i].px - player.px);
                                    int dy = abs(enemies[i].py - player.py);
                                    int randomAction = randomInRange(0, 100);
                                    updateSprite(enemies[i], i, dx, dy, randomAction);
                                }

                            }

                        } else {
                            int followX = 0, followY = 0, followHp = 0;
                            for (int i = 0; i < enemies.length; ++i) {
                                if (enemies[i].anim != 14 && enemies[i].active) {
                                    // The one-frame cutscene flag sets action 11 on every active
                                    // enemy. Enemy 0 also starts a 20-frame cooldown and sets
                                    // curSkill to 20.
                                    if (cutsceneStarted) {
                                        enemies[i].action = 11;

                                        if (i == 0) {
                                            setActionCooldown(20);
                                            curSkill = 20;
                                        }
                                    }
                                    computeSpriteBounds(enemies[i]);
                                    if (i == 0) {
                                        Hero enemy = enemies[i];
                                        // Enemy 0 checks the stage trigger. The type is read at
                                        // currentStage * 4, so stage 3 reads entry 12, and a met
                                        // condition moves on with nextTask.
                                        if (!hasTarget && currentStage >= 0) {

                                            int targetStage = -1;
                                            switch (GameData.triggerTypes[currentStage << 2]) {
                                                case 0:
                                                    if (enemy.grounded)
                                                        targetStage = currentStage;
                                                    break;

                                                case 6:
                                                    for (int j = 0; j < enemies.length; ++j)
                                                        if (enemies[j].type == 7 && enemies[j].hp <= enemies[j].maxHp >> 1)
                                                            targetStage = currentStage;
                                                    break;

                                                case 2:
                                                    if (enemy.countdown <= 50)
                                                        targetStage = currentStage;
                                                    break;
                                                case 3:
                                                    if (enemy.countdown <= 20)
                                                        targetStage = currentStage;
                                                    break;
                                                case 7:
                                                    if (cooldown2 <= 0)
                                                        targetStage = currentStage;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            if (targetStage >= 0)
                                                nextTask();
                                        }
                                    }
                                    int dx = abs(enemies[i].px - player.px);
                                    int dy = abs(enemies[i].py - player.py);
                                    int randomAction = randomInRange(0, 100);

                                    if (mode2 != 1) {
                                        // Kinds 0 and 1 turn toward the player once the player
                                        // leaves their range: rangeMin 120 with player.px 100
                                        // gives dir 1.
                                        if (enemies[i].kind <= 1) {

                                            if (enemies[i].rangeMin > player.px)
                                                enemies[i].dir = 1;
                                            else if (enemies[i].rangeMax < player.px)
                                                enemies[i].dir = 0;
                                        }

                                        // moveMode 4 holds the enemy on animation 0 and skips
                                        // updateSprite for it.
                                        if (enemies[i].moveMode == 4) {
                                            enemies[i].anim = 0;
                                        } else {
                                            // An expired action timer, or the first 10 frames
                                            // counted by selectedIndex, reset the action to 0; the
                                            // cutscene action 11 is kept in the first 10 frames.
                                            if (enemies[i].actTimer < 0)
                                                enemies[i].action = 0;

                                            if (selectedIndex < 10 && enemies[i].action != 11)
                                                enemies[i].action = 0;

                                            if (musicOn && enemies[i].action != 25 && enemies[i].hp > 0) {
                                                enemies[i].action = 25;
                                                enemies[i].anim = 1;
                                                enemies[i].pose = 2;
                                            }
                                            Hero enemy = enemies[i];
                                            if (enemy.phase > 3) {

                                                // In phase 4 and up, an unchained enemy with sub 12
                                                // or 20 takes action 19. A type-9 enemy at half
                                                // health instead starts the chained transition,
                                                // which the soundOn check below limits to once.
                                                if (enemy.chained == 0 && (enemy.sub == 12 || enemy.sub == 20)) {
                                                    if (enemy.type == 9) {
                                                        if (enemy.hp <= enemy.maxHp >> 1 && !soundOn) {
                                                            enemy.anim = 22;
                                                            enemy.action = 26;
                                                            enemy.chained = 1;
                                                            updateActor(enemy, 0);
                                                        } else {
                                                            enemy.action = 19;
                                                        }
                                                    } else {
                                                        enemy.action = 19;
                                                    }
                                                } else if (enemy.actTimer < 0) {
                                                    // Roll-based choice once the timer has expired:
                                                    // below 30 picks action 20 when close, 30 to 79
                                                    // picks the type's other attack, 80 and up keeps 0.
                                                    // For example a type-7 enemy with roll 50, dy 3 and
                                                    // dx 90 is not within 80, but dy < 4 with dx >= 80
                                                    // gives action 18.
                                                    enemy.action = 0;
                                                    switch (enemy.type) {
                                                        case 6:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {
                                                                    if (dy < 6 && dx < 60)
                                                                        enemy.action = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 60)
                                                                        enemy.action = 21;

                                                                }

                                                            }
                                                            break;

                                                        case 7:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 17;
                                                                    else if (dy < 4 && dx >= 80)
                                                                        enemy.action = 18;
                                                                }

                                                            }
                                                            break;

                                                        case 8:
                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {

                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 20;

                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 17;

                                                                }
                                                            }
                                                            break;

                                                        case 9:

                                                            if (randomAction < 80) {

                                                                if (randomAction < 30) {

                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 20;
                                                                } else {
                                                                    if (dy < 6 && dx < 80)
                                                                        enemy.action = 17;

                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Setting soundOn here is what keeps the type-9
                                                // half-health transition from running again on later
                                                // frames.
                                                switch (enemy.type) {
                                                    case 9:
                                                        if (enemy.hp <= enemy.maxHp >> 1 && !soundOn) {
                                                            enemy.anim = 22;
                                                            enemy.action = 26;
                                                            enemy.chained = 1;
                                                            updateActor(enemy, 0);
                                                            soundOn = true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            updateSprite(enemies[i], i, dx, dy, randomAction);
                                        }
                                    } else {
                                        // Side-scroll enemies. Phase 2 and up move left by
                                        // themselves, and any lower phase just faces dir 1.
                                        Hero enemy = enemies[i];

                                        if (enemy.phase >= 2) {

                                            // A dead enemy is set to animation 14 and skipped, and
                                            // the loops above ignore it from then on.
                                            if (enemy.hp <= 0) {
                                                enemy.anim = 14;
                                                continue;
                                            }

                                            enemy.dir = 0;
                                            if (enemy.chained > 0 && enemy.kind != 13)
                                                enemy.action = 9;
                                            else if (enemy.actTimer < 0) {
                                                // A chained enemy, unless of kind 13, takes action
                                                // 9; otherwise an expired timer picks a new random
                                                // action and holds it for 20 frames.
                                                enemy.action = (byte) randomInRange(13, 4);
                                                enemy.actTimer = 20;
                                            } else {

                                                // Unless the roll is below 10 while the player is
                                                // within 30 by 20, the enemy drifts and the rest of
                                                // this iteration is skipped. Off the left edge it
                                                // takes action 14, past areaWidth action 13.
                                                if (!(randomAction < 10 && dx < 30 && dy < 20)) {
                                                    if (enemy.px + cameraX < 0) {
                                                        enemy.action = 14;
                                                    }
                                                    if (enemy.px + cameraX > areaWidth) {
                                                        enemy.action = 13;
                                                    }

                                                    // Actions 14 and 16 move right by 10 and all others
                                                    // left by 5. A px of -10 with cameraX 0 gives action
                                                    // 14 and then px 0; action 15 also moves up 5 and 13
                                                    // down 5.
                                                    if (enemy.action != 14 && enemy.action != 16) {
                                                        enemy.px -= 5;
                                                    } else {
                                                        enemy.px += 10;
                                                    }

                                                    if (enemy.action == 15)
                                                        enemy.py -= 5;
                                                    else if (enemy.action == 13)
                                                        enemy.py += 5;
                                                    continue;
                                                } else {
                                                    enemy.action = 6;
                                                }
                                            }

                                        } else {
                                            enemy.dir = 1;
                                        }
                                        computeSpriteBounds(enemy);

                                        checkNearPlayer(enemy, dx, dy, randomAction);

                                        // Actions 0 to 5 all collapse to 5, the idle action, so
                                        // only actions above 5 pick a special animation below.
                                        if (enemy.action <= 5)
                                            enemy.action = 5;
                                        switch (enemy.action) {

                                            case 5:

                                                if (enemy.phase < 2)
                                                    enemy.anim = 0;
                                                else
                                                    enemy.anim = 21;
                                                break;

                                            case 6:
                                                chooseSpriteAnim(enemy);
                                                break;

                                            // Actions 7, 8, 9, 10 and 22 each set one animation,
                                            // then turn into action 2 with a 10-frame timer.
                                            case 7:
                                                enemy.anim = 20;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;
                                                break;

                                            case 8:
                                                enemy.anim = 18;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;
                                                break;

                                            case 9:
                                                enemy.anim = 13;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;
                                                break;

                                            case 10:
                                                enemy.anim = 22;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;
                                                break;

                                            case 11:
                                                // Both speeds are drawn from 0, 3, 5 and 7. vy is
                                                // negative when player.py is greater than the
                                                // enemy's py, and positive otherwise.
                                                byte[] vx = {0, 3, 5, 7};
                                                enemy.vx = vx[this.randomInRange(0, 4)];
                                                enemy.vy = (byte) ((player.py > enemy.py ? -1 : 1) * vx[this.randomInRange(0, 4)]);
                                                enemy.anim = 12;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;

                                                break;

                                            case 12:
                                                enemy.anim = 21;
                                                break;

                                            case 13:
                                                enemy.anim = 21;
                                                break;

                                            case 14:
                                                enemy.anim = 21;
                                                break;

                                            case 15:
                                                enemy.anim = 21;
                                                break;

                                            case 16:
                                                enemy.anim = 21;
                                                break;

                                            case 22:
                                                enemy.anim = 7;
                                                enemy.action = 2;
                                                enemy.actTimer = 10;
                                                break;

                                            case 23:
                                                enemy.anim = 1;
                                                enemy.actTimer = 3;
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

                // On the first frame of death at fadeMax, animation 12 plays and the countdown
                // starts. After that animation 14 holds and the timer falls, except for kind 12,
                // whose timer does not move here.
                if (player.hp <= 0) {
                    if (player.fadeTimer == player.fadeMax) {
                        player.anim = 12;
                        player.fadeTimer--;
                    } else {
                        if (player.kind != 12)
                            player.fadeTimer--;
                        player.anim = 14;
                        if (player.fadeTimer <= 0) {
                            // When the timer runs out, revival through handleEvent(5) needs
                            // dataBuffer[0] equal to 1, a nonzero stepIndex and item 5. Otherwise
                            // the game goes to state 26 and the player is deactivated.
                            if (dataBuffer[0] == 1 && stepIndex != 0 && itemOwned[5])
                                handleEvent(5);
                            else {
                                setState(26, 0);
                                player.active = false;
                            }
                        }
                    }
                }
                updateFrame();

                // room exits touched by the walking player
                if (dialogOpen && autoTrigger && player.kind == 1) {
                    for (int i = 0; i < GameData.stageEvents[ammo2].length; ++i) {
                        // An exit row counts when column 5 is at least -1, column 0 is nonzero and
                        // column 8 matches the player's pose. The 3-by-3 box around the player is
                        // then tested against the rectangle in columns 1 to 4.
                        if (GameData.stageEvents[ammo2][i][5] >= -1 && GameData.stageEvents[ammo2][i][0] != 0 && player.pose == GameData.stageEvents[ammo2][i][8])
                            if (overlaps(player.px - 1, player.py - 1, player.px + 1, player.py + 1,
                                    GameData.stageEvents[ammo2][i][1], GameData.stageEvents[ammo2][i][2], GameData.stageEvents[ammo2][i][3], GameData.stageEvents[ammo2][i][4])) {
                                byte mapIndex = (byte) GameData.stageEvents[ammo2][i][6];
                                byte posIndex = (byte) GameData.stageEvents[ammo2][i][5];
                                // In combat before any result, the destination is only stored in
                                // cellType and cellState. Otherwise the bounds come from the
                                // target map's own event row and are applied before loadLevel and
                                // initState.
                                if (inCombat && resultCode < 1) {
                                    this.cellType = mapIndex;
                                    this.cellState = posIndex;

                                } else {
                                    applyBounds(GameData.stageEvents[mapIndex][posIndex]);

                                    loadLevel(mapIndex);

                                    initState();
                                }
                                // Only the first matching exit is used on each frame.
                                break;
                            }
                    }
                }

                // These updates run every play frame after movement and exits, in this fixed
                // order.
                updateUnits();
                rebuildQueue();
                updateState3();
                updateState2();
                checkEventCondition(this.chapter);

                if (cutsceneStarted)
                    cutsceneStarted = false;
                // Count-down used by the defend timeout check above.
                if (animating2 && animFrame3 > 0)
                    animFrame3--;

                if (curSkill >= 0)
                    curSkill--;

                // With four frameTimes entries, frameIndex2 steps 0, 1, 2, 3 and wraps on the
                // fourth frame, so each crit lasts four frames.
                if (crit > 0)
                    if (frameIndex2 < frameTimes.length - 1)
                        frameIndex2++;
                    else {
                        frameIndex2 = 0;
                        crit--;
                    }

                if (battleStage < 8) {

                    // Thresholds come from the next stage's levelData row: with battleStage 2 and
                    // levelStride 8, columns 3 and 4 of that row are entries 27 and 28.
                    if (counters[0] >= GameData.levelData[(battleStage + 1) * GameData.levelStride + 3] && counters[1] >= GameData.levelData[(battleStage + 1) * GameData.levelStride + 4])
                        if (!battleOver && resultCode == 1 && chapterIndex >= thresholds[battleStage]) {
                            // A return here leaves update2 entirely, skipping the remaining checks
                            // and the closing restorePreviousState and updatePose until prevIndex
                            // reaches 40.
                            if (this.prevIndex < 40)
                                return;
                            pushEvent(14);
                            blocked = true;
                            battleOver = true;
                        }
                }
                if (battleStage != 9 && dataBuffer[2] == 0 && stepIndex > 1 && itemOwned[2])
                    checkTriggers();

                // Fires only on a frame where counters[2] is exactly 20; bossActive then keeps it
                // from firing again.
                if (counters[2] == 20 && !bossActive) {
                    pushTrigger(18);
                    bossActive = true;
                }

                if (counters[2] >= 1 && !bossAlive) {
                    pushTrigger(19);
                    bossAlive = true;
                }

                if (counters[8] >= 1 && !hasItem) {
                    pushTrigger(20);
                    hasItem = true;
                }

                break;

            case 12:
                updateScroll(continueAction);
                break;

            case 13:
                handleKeyAction(this.eventId);
                break;

            case 20:
                tickIdle();
                break;

            case 27:
                // After selectedIndex passes 60, this phase starts and power levels reset on every
                // frame of this state.
                if (this.selectedIndex > 60) {
                    startPhase(2);
                    resetPowerLevels();
                }
                break;
            case 29:
                switch (exitIndex) {
                    case 0:
                        bonusSprite.anim = 6;
                        break;
                    case 1:
                        bonusSprite.anim = 7;
                        break;
                    case 2:
                        bonusSprite.anim = 8;
                        break;
                    case 3:
                        bonusSprite.anim = 9;
                        break;
                    case 4:
                        bonusSprite.anim = 11;
                        break;
                    case 5:
                        bonusSprite.anim = 19;
                        break;
                    case 6:
                        bonusSprite.anim = 21;
                        break;
                    case 7:
                        bonusSprite.anim = 24;
                        break;
                    case 8:
                        bonusSprite.anim = 25;
                        break;
                    case 9:
                        bonusSprite.anim = 22;
                        break;
                    case 10:
                        bonusSprite.anim = 23;
                        break;
                    default:
                        break;
                }

                // Runs even when exitIndex is out of range, keeping the previous animation.
                updateActor(bonusSprite, -1);
                break;
            case 30:
                runPhaseScript();
                break;
            default:
                break;

        }
        // Runs after every state, but not on a delayTicks freeze or the early milestone return.
        restorePreviousState();
        updatePose();
    }

}
