/*
 * Holds the shared game state and runs one frame of it. update() dispatches on the state byte to a
 * canvas draw routine, then advances two small queues: a dialog queue while in state 22, and an
 * effect-animation queue in most states. pressKey/releaseKey track a single current key in
 * eventId. Screen changes go through setState, which either switches at once or, with timing 0,
 * stores the target in nextDir and starts a transition that restorePreviousState finishes once
 * posX reaches 2. Enemies run a per-sprite state machine in updateSprite, which reads the body
 * edges that computeSpriteBounds fills in. Music is loaded per track from MIDI resources and
 * started separately.
 */
package unnamed;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import game.GameCanvas;

public final class GameEngine {
    public byte mode = 0;
    private GameCanvas canvas;
    /**
     * setState and restorePreviousState reset this to 0. resetGame also uses it as a counter
     * compared against 30 and 295.
     */
    public int selectedIndex = -1;
    public int prevIndex = -1;
    public int hoverIndex = -1;
    public int lastIndex = -1;
    private static Random random = null;
    public boolean comboActive = false;
    public int areaWidth;
    public int elapsedTicks;
    public int centerX;
    public int cameraY;
    public int bonus = 0;
    private boolean paused2 = false;
    private int[] levelCosts = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
    private int eventId = 0;
    private boolean active = false;
    private boolean active2 = true;
    public boolean dirty = false;
    public boolean canAttack = false;
    public boolean leftPressed = false;
    public boolean finished = false;
    private boolean soundOn = false;
    private boolean musicOn = false;
    private boolean bossSpawned = false;
    private boolean altUsed = false;
    private boolean cutsceneShown = false;
    private boolean exitRequested = false;
    private boolean[] unlocked = {false, false, false};
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private boolean bossActive = false;
    private boolean bossAlive = false;
    private boolean hasItem = false;
    private boolean animating = false;
    private boolean bonusActive = false;
    public int gold = 0;
    /**
     * Screen id that update() dispatches on. Ids 15 and 21, and any id above 35, draw nothing but
     * still run the fade, flash and effect steps.
     */
    public byte state = 0;
    /**
     * State that was active before the latest switch. setState leaves it unchanged when leaving
     * state 9, so it keeps the screen shown before 9.
     */
    private byte lastDir = -1;
    /**
     * Target state of a deferred switch started by setState with timing 0.
     */
    private byte nextDir = -1;
    public byte facing = -1;
    private boolean bonusOn = false;
    private boolean blinking = false;
    private boolean cutsceneStarted = false;
    /**
     * Per sprite kind (0..9), a pair {horizontal reach, vertical reach} that checkNearPlayer
     * compares distances against.
     */
    private byte[][] hitBoxTable = {{40, 6}, {40, 6}, {60, 6}, {100, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}, {80, 6}};
    public int cameraX = 0;
    public int bossHp = 0;
    public byte difficulty2 = 0;
    public int ammo2 = 0;
    private int boundLeft = 0;
    private int boundRight = 0;
    /**
     * Transition phase. It is 0 when idle, setState(..., 0) sets it to 1, and restorePreviousState
     * acts only at 2 and then sets 3. While it is above 0, setState ignores every call.
     */
    public int posX;
    public int posY;
    private byte bossPhase;
    public byte direction;
    private boolean hasPowerUp;
    private boolean hasCheckpoint;
    private boolean autoPlay;
    public byte cursorPos;
    private byte mpRate;
    public byte costume;
    public byte pendingState;
    private byte[] saveBuffer;
    public Sprite player;
    public Sprite bonusSprite;
    public Sprite[] enemies;
    private boolean loaded;
    public boolean autoTrigger;
    public boolean animating2;
    public byte currentAnim;
    public byte animFrame2;
    public byte animLength;
    /**
     * FIFO of effect-animation ids, consumed from index 0. A negative entry at the front means the
     * queue is empty.
     */
    private byte[] animQueue;
    public byte chapter;
    public byte dialogSpeed;
    private boolean blocked;
    public byte endingId;
    /**
     * Used by update() as a FIFO of chapter ids with the same shifting scheme as animQueue, where
     * -1 marks a free slot.
     */
    private byte[] equipSlots;
    public int energy2;
    public short atk;
    public short def;
    private short bestScore2;
    private short bonusCounter;
    private short agility;
    private byte delayTicks;
    private byte edgeFlag;
    private int activeSkill;
    public byte[] cellTypes;
    public int attackTimer;
    private int eventCount;
    public boolean canRide;
    public boolean attacking;
    private boolean isHardMode;
    private byte[] accessoryCodes;
    public int currentWeapon;
    private byte cellFlags;
    private boolean hasTarget;
    public byte battleStage;
    public byte stepIndex;
    private byte jumpPhase;
    private byte[] ammoCodes;
    private byte ammoCount;
    private short chestGold;
    private short chestXp;
    private byte mapPhase;
    public byte actionCode;
    private int currentRound;
    private Player audioPlayer;
    private boolean audioReady;
    public int audioPosition;
    private VolumeControl volumeControl;
    private boolean audioMuted;
    private byte[] audioBuffer;
    public byte colorMode;

    /**
     * Draws the screen for the current state, then advances the dialog queue (state 22 only) and
     * the effect queue (all states except 28 and 29).
     */
    public final void update() {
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
                this.canvas.drawSelectScreen();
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
                this.canvas.drawItemInfo();
                break;
            case 16:
                this.canvas.drawRankList();
                break;
            case 17:
                this.canvas.drawResult();
                break;
            case 18:
                this.canvas.drawSaveMenu();
                break;
            case 19:
                this.canvas.drawStatus();
                break;
            case 20:
                this.canvas.drawBattle();
                break;
            case 22:
                {
                    this.canvas.drawGame();
                    // advance the current dialog entry or take the next one from the queue
                    if (this.chapter >= 0) {
                        // dialogSpeed counts frames of the current entry, and the entry ends once
                        // the count exceeds endingId. For example, with endingId 2 the count goes
                        // 1, 2, 3, and on 3 the entry is cleared.
                        if (++this.dialogSpeed > this.endingId) {
                            this.dialogSpeed = 0;
                            this.chapter = -1;
                        }
                    } else if (this.equipSlots[0] >= 0) {
                        // Dequeue by taking the front id and shifting the rest left one slot. This
                        // keeps the next entry at index 0 and refills the tail with -1.
                        this.chapter = this.equipSlots[0];
                        this.dialogSpeed = 0;

                        for (int i = 0; i < this.equipSlots.length - 1; ++i) {
                            this.equipSlots[i] = this.equipSlots[i + 1];
                        }

                        this.equipSlots[this.equipSlots.length - 1] = -1;
                    }

                    // When an entry reaches frame 3, blocked is set. Nothing here clears it, so
                    // from then on the count is pinned at 3 every frame. An entry can then only
                    // end here if endingId is 3 or less, because the next increment yields 4.
                    if (this.chapter != -1 && this.dialogSpeed == 3 && !this.blocked) {
                        this.blocked = true;
                    }

                    if (this.blocked) {
                        this.dialogSpeed = 3;
                    }

                    if (this.chapter >= 0) {
                        this.canvas.drawTurnMark();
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
                    GameCanvas gc = this.canvas;
                    gc.drawPage(0, 0, 0);
                    int[] itemIds = {16, 17, 18, 19};

                    for (int i = 0; i < itemIds.length; ++i) {
                        gc.drawSpriteFrame(40, itemIds[i], gc.centerX, 60 + i * 40, 3);
                    }

                    gc.drawButtons("", "cancel");
                    break;
                }
            case 27:
                this.canvas.drawTitle();
                break;
            case 28:
                this.canvas.drawGameFrame();
                break;
            case 29:
                this.canvas.drawSkillInfo();
                break;
            case 30:
                this.canvas.drawLoadingScreen();
                break;
            case 31:
                this.canvas.drawScore();
                break;
            case 32:
                this.canvas.drawWeapon();
                break;
            case 33:
                this.canvas.drawShop();
                break;
            case 34:
                this.canvas.drawDrinkChoice();
                break;
            case 35:
                this.canvas.drawMessage(this.activeSkill);
                break;
            default:
                break;
        }

        // Fade and flash run after every state, including ids with no draw case.
        this.canvas.fadeIn();
        this.canvas.flashScreen();
        // States 28 and 29 skip the effect queue entirely, so queued animations wait until another
        // state is active.
        if (this.state != 28 && this.state != 29) {
            // The effect advances unless a delay is pending and the frame index equals edgeFlag.
            if (this.delayTicks <= 0 || this.animFrame2 != this.edgeFlag) {
                // advance the current animation or take the next one from the queue
                if (this.currentAnim >= 0) {
                    // Same counting scheme as the dialog queue. With animLength 5, frames 0 to 5
                    // play and the sixth increment clears currentAnim.
                    if (++this.animFrame2 > this.animLength) {
                        this.animFrame2 = 0;
                        this.currentAnim = -1;
                    }
                } else if (this.animQueue[0] >= 0) {
                    this.currentAnim = this.animQueue[0];
                    this.animFrame2 = 0;

                    for (int i = 0; i < this.animQueue.length - 1; ++i) {
                        this.animQueue[i] = this.animQueue[i + 1];
                    }

                    this.animQueue[this.animQueue.length - 1] = -1;
                }

                // These ids set a one-tick delay on their first frame. The >= 33 test already
                // includes 100.
                if ((this.currentAnim == 6 || this.currentAnim == 11 || this.currentAnim == 15
                        || this.currentAnim == 13 || this.currentAnim == 16 || this.currentAnim == 18
                        || this.currentAnim == 19 || this.currentAnim >= 33 || this.currentAnim == 20
                        || this.currentAnim == 22 || this.currentAnim == 23 || this.currentAnim == 29
                        || this.currentAnim == 100) && this.animFrame2 == 0) {
                    this.delayTicks = 1;
                }
            }

            // drawEffects runs only while an animation is current, after the queue has been
            // stepped.
            if (this.currentAnim >= 0) {
                this.canvas.drawEffects();
            }
        }

    }

    /**
     * Only one key is tracked, so a second press overwrites eventId.
     */
    public final void pressKey(int key) {
        this.eventId = key;
        this.active = true;
        this.active2 = true;
    }

    /**
     * Held-action flags clear on any release. eventId clears only when the released key matches
     * it, so releasing an older key keeps a newer press.
     */
    public final void releaseKey(int key) {
        this.comboActive = false;
        this.canAttack = false;
        this.leftPressed = false;
        this.finished = false;
        this.active = false;
        this.active2 = false;
        if (this.eventId == key) {
            this.eventId = -1;
        }

    }

    /**
     * Keys 4 and 5 need two presses. The first only sets canRide, and the second acts and clears
     * it. colorMode steps 0 to 1 to 2 on successive confirmed presses. At 2, a confirmed press
     * instead sets up and starts a level. Key 6 is checked separately and returns to state 4.
     */
    private void handleSoftKey(int key) {
        if (key == 5 || key == 4) {
            if (colorMode < 2) {
                if (!canRide) {
                    canRide = true;
                    return;
                }
                if (colorMode == 0) {
                    colorMode = 1;
                    attackTimer = 0;
                    canRide = false;
                } else if (colorMode == 1) {
                    colorMode = 2;
                    attackTimer = 0;
                    canRide = false;
                }
            } else {
                if (!canRide) {
                    canRide = true;
                    return;
                }
                selectedIndex = 50;
                currentRound = 0;
                actionCode = 1;
                recalcStats();
                checkConditions();
                resetLevelState();
                // Drops the old array before allocating the new one, so both are never held at
                // once.
                ammoCodes = null;
                // ammoRanges holds a (start, count) pair per stepIndex. For example, stepIndex 2
                // reads entries 4 and 5. A start of 10 with count 3 yields codes 10, 11 and 12,
                // cast to byte.
                ammoCodes = new byte[GameData.ammoRanges[(stepIndex << 1) + 1]];

                for (int k = 0; k < ammoCodes.length; ++k) {
                    ammoCodes[k] = (byte) (GameData.ammoRanges[stepIndex << 1] + k);
                }

                // jumpPhase is clamped to the last valid index, and ammoCount records that it sat
                // at the end. For example, with length 3 and jumpPhase 5, jumpPhase becomes 2 and
                // ammoCount 1.
                if (jumpPhase >= ammoCodes.length - 1) {
                    ammoCount = 1;
                    jumpPhase = (byte) (ammoCodes.length - 1);
                } else {
                    ammoCount = 0;
                }

                mapPhase = 0;
                initLevel(10);
                hasTarget = false;
                loadTask();
                player.setWeapon(currentWeapon);
                // levelParams entries 7 and 8 are the spawn position, and entry 9 is the facing.
                // The position is also kept in chestGold/chestXp, which advanceCell reuses to
                // place the player.
                chestGold = GameData.levelParams[7];
                chestXp = GameData.levelParams[8];
                player.worldX = GameData.levelParams[7];
                player.worldY = GameData.levelParams[8];
                player.flip = (byte) GameData.levelParams[9];
                startPhase(6);
                cellFlags = 0;
            }
        }

        if (key == 6) {
            colorMode = 0;
            canRide = false;
            attackTimer = 0;
            counters[9] = 0;
            energy2 = 0;
            direction = 0;
            battleStage = 0;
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
     * Clears the cell indexed by ammo2 and updates round-specific flags. It then places the player
     * at the saved spawn, loads the level for that cell, zeroes combat counters and switches
     * straight to state 22. roomId is read before loadLevel runs.
     */
    private void advanceCell() {
        byte roomId = this.player.roomId;
        int cell = this.ammo2;
        this.cellTypes[cell] = 0;
        this.bossPhase = 1;
        // agility above 19 sets animating2 and restarts the count from 0.
        if (this.agility > 19) {
            this.animating2 = true;
            this.agility = 0;
        }

        // In round 4, cells 1, 4 and 9 each clear one entry of unlocked. In round 8, cell 11
        // clears two flags.
        if (this.currentRound == 4) {
            if (this.ammo2 == 1) {
                this.unlocked[0] = false;
            } else if (this.ammo2 == 4) {
                this.unlocked[1] = false;
            } else if (this.ammo2 == 9) {
                this.unlocked[2] = false;
            }
        }

        if (this.currentRound == 8 && this.ammo2 == 11) {
            this.exitRequested = false;
            this.bonusActive = false;
        }

        this.placeSprite(roomId, this.chestGold, this.chestXp, 0);
        this.actionCode = 1;
        this.loadLevel(cell);
        this.player.action = 0;
        this.player.actionTimer = 0;
        this.def = 0;
        this.comboActive = false;
        this.atk = 0;
        this.bestScore2 = 0;
        this.bonusCounter = 0;
        this.setState(22, 2);
    }

    /**
     * Only key 4 acts. Below 30 it is ignored. From 30 to 294 the counter jumps to 295 and
     * returns, so only a press at 295 or above performs the reset.
     */
    private void resetGame(int key) {
        if (key == 4) {
            if (this.selectedIndex < 295) {
                if (this.selectedIndex < 30) {
                    return;
                }

                this.selectedIndex = 295;
                return;
            }

            this.resetPowerLevels();
            this.loadProgress();
            GameData.loadedData = null;
            this.bonusSprite = null;
            // NPC arrays are resized to the table length before each entry is reloaded with
            // argument 0.
            allocateNpcArrays(GameData.npcTable.length);

            for (int k = 0; k < GameData.npcTable.length; ++k) {
                this.loadNpcData(k, 0);
            }

            this.forwardToHandler(32);
            this.forwardToHandler(9);
            this.startPhase(0);
        }

    }

    private void resetPowerLevels() {
        this.cursorPos = 0;
        this.mpRate = 0;
        // autoPlay starts cursorPos and mpRate at 1 instead of 0.
        if (this.autoPlay) {
            this.cursorPos = 1;
            this.mpRate = 1;
        }

        this.costume = 0;
        this.pendingState = 0;
    }

    /**
     * timing 0 defers the switch through the posX transition. Any other value switches immediately
     * and resets per-screen selection and flags.
     */
    private void setState(int desiredState, int timing) {
        if (this.posX > 0) {
            return;
        }

        // Clearing eventId means the key that caused the switch is not read again by the new
        // screen.
        this.eventId = -1;
        if (timing == 0) {
            this.nextDir = (byte) desiredState;
            this.posY = 0;
            this.posX = 1;
        } else {
            if (this.state != 9) {
                this.lastDir = this.state;
            }

            this.state = (byte) desiredState;
            this.selectedIndex = 0;
            this.attackTimer = 0;
            this.eventCount = 0;
            this.canRide = false;
            this.attacking = false;
            // audioMuted is set when the new state is listed in audioBuffer. It is never cleared
            // here.
            if (containsByte(this.state, this.audioBuffer)) {
                this.audioMuted = true;
            }
        }

    }

    /**
     * Completes a deferred switch to nextDir, acting only at phase 2 and moving to phase 3. If the
     * target equals the current state, only the phase and selection change. Leaving the state held
     * in facing does not overwrite lastDir.
     */
    private void restorePreviousState() {
        if (this.posX == 2) {
            if (this.nextDir != this.state) {
                if (this.state != this.facing) {
                    this.lastDir = this.state;
                }

                this.state = this.nextDir;
            }

            this.posX = 3;
            this.selectedIndex = 0;
            if (containsByte(this.state, this.audioBuffer)) {
                this.audioMuted = true;
            }
        }

    }

    /**
     * -1 stops music. Otherwise, if audio is ready, it loads "/data/mid/<id>.mid" (track 7 gives
     * "/data/mid/7.mid"). The player is realized but not started; resumeMusic starts it.
     */
    private void playMusic(int trackId) {
        if (trackId == -1) {
            this.stopMusic();
        } else {
            if (!this.audioReady) {
                return;
            }

            try {
                Object source = null;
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
                // MMAPI volume runs 0 to 100, so audioPosition 5 gives level 50 and 10 gives full
                // volume.
                this.volumeControl.setLevel(this.audioPosition * 10);
            } catch (Exception e) {
                Exception error = e;
                e.printStackTrace();
            }
        }

    }

    /**
     * Loop count -1 repeats indefinitely. Any exception, including a null player, is silently
     * ignored.
     */
    private void resumeMusic() {
        try {
            if (this.audioReady) {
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
     * aiState selects the behaviour for this call. Most action states set sprite.action and then
     * hand over to state 2 with aiTimer 10. States 0, 1, 2, 5 and 6 move between each other based
     * on aiTimer and the distance tests.
     */
    private void updateSprite(Sprite sprite, int slot, int distX, int distY, int cooldown) {
        // this animation frame splits off a second sprite beside the current one
        if (sprite.kind == 9 && sprite.animId == 22 && sprite.subFrame == 41) {
            // Spawns enemies[1] 25 px to the right and moves this sprite 25 px left, so the pair
            // ends up 50 px apart. This requires at least two enemy slots.
            this.enemies[1].spawn(16, sprite.flip, 0, sprite.worldX + 25, sprite.worldY, sprite.variant, -1);
            this.enemies[1].initialVisible = sprite.initialVisible;
            this.enemies[1].visible = sprite.visible;
            sprite.worldX -= 25;
        }

        switch (sprite.aiState) {
            case 0:
                // Picks the next behaviour at random from the row of towerTypes for this sprite's
                // type.
                sprite.aiState = this.towerTypes[sprite.type][nextRandomValue() % this.towerTypes[sprite.type].length];
                sprite.aiTimer = 20;
                return;
            case 1:
                sprite.action = 1;
                if (!this.animating2) {
                    // Horizontal chase. moveDir 0 when the sprite lies right of the player's body,
                    // 2 when it lies left. While the bodies overlap, the previous direction is
                    // kept.
                    if (sprite.bodyLeft > this.player.bodyRight) {
                        sprite.moveDir = 0;
                    } else if (sprite.bodyRight < this.player.bodyLeft) {
                        sprite.moveDir = 2;
                    }
                } else {
                    // While animating2 is set, the sprite heads toward boundLeft instead of the
                    // player.
                    if (sprite.bodyLeft > this.boundLeft) {
                        sprite.moveDir = 0;
                    }
                    if (this.currentRound == 7) {
                        if (sprite.action != 1) {
                            sprite.aiState = 5;
                            sprite.aiTimer = 5;
                        }
                    } else if (sprite.action != 1) {
                        sprite.aiState = 5;
                        sprite.aiTimer = 5;
                    }
                }

                this.checkNearPlayer(sprite, distX, distY, cooldown);
                if (sprite.aiTimer <= 0) {
                    sprite.aiState = 0;
                    return;
                }
                break;
            case 2:
                sprite.action = 1;
                if (!this.animating2) {
                    // Vertical alignment with a 6 px tolerance. For example, sprite y 100 and
                    // player y 96 gives a gap of 4 and switches to state 1. A gap of exactly 6
                    // changes nothing.
                    if (sprite.worldY - this.player.worldY > 6) {
                        sprite.moveDir = 1;
                    } else if (this.player.worldY - sprite.worldY > 6) {
                        sprite.moveDir = 3;
                    } else if (abs(sprite.worldY - this.player.worldY) < 6) {
                        sprite.aiState = 1;
                    }
                } else {
                    sprite.aiState = 1;
                }

                this.checkNearPlayer(sprite, distX, distY, cooldown);
                if (sprite.action != 1) {
                    sprite.aiState = 5;
                    sprite.aiTimer = 30;
                }

                if (sprite.aiTimer <= 0) {
                    sprite.aiState = 0;
                    return;
                }
                break;
            case 5:
                sprite.action = 0;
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
                sprite.action = 20;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 8:
                sprite.action = 18;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 9:
                sprite.action = 13;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 10:
                sprite.action = 22;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 11:
                {
                    byte[] speeds = new byte[]{0, 3, 5, 7};
                    // Speeds are drawn from 0, 3, 5 or 7. The vertical sign points away from the
                    // player: if the player is lower (greater y), velY is negative.
                    sprite.velX = speeds[0 + nextRandomValue() % 4];
                    int sign = this.player.worldY > sprite.worldY ? -1 : 1;
                    sprite.velY = (byte) (sign * speeds[0 + nextRandomValue() % 4]);
                    sprite.action = 12;
                    sprite.aiState = 2;
                    sprite.aiTimer = 10;
                    return;
                }
            case 17:
                if (sprite.kind == 6) {
                    sprite.action = 2 + nextRandomValue() % 2;
                } else if (sprite.kind == 7) {
                    sprite.action = 4;
                } else if (sprite.kind == 8) {
                    sprite.action = 2 + nextRandomValue() % 3;
                } else if (sprite.kind == 9) {
                    sprite.action = 2 + nextRandomValue() % 3;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 18:
                if (sprite.kind == 7) {
                    sprite.action = 2 + nextRandomValue() % 2;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 19:
                sprite.action = 8;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 20:
                sprite.action = 10;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 21:
                if (sprite.kind == 6) {
                    sprite.action = 3 + nextRandomValue() % 2;
                } else if (sprite.kind == 7) {
                    sprite.action = 3;
                }

                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 22:
                sprite.action = 7;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 23:
                sprite.action = 1;
                // Unlike the other action states, this one keeps aiState and only refreshes the
                // timer.
                sprite.aiTimer = 3;
                return;
            case 24:
                sprite.action = 6;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 25:
                // Past boundRight the sprite is deactivated, parked at x 500 and its visibility
                // restored. Kinds 6 and 9 also set autoTrigger and clear musicOn. aiTimer is set
                // to 10 either way.
                if (sprite.worldX >= this.boundRight) {
                    sprite.active = false;
                    sprite.visible = sprite.initialVisible;
                    sprite.worldX = 500;
                    if (sprite.kind == 9 || sprite.kind == 6) {
                        this.autoTrigger = true;
                        sprite.aiState = 2;
                        sprite.aiTimer = 10;
                        this.musicOn = false;
                    }
                }

                sprite.aiTimer = 10;
                return;
            case 26:
                sprite.action = 22;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                return;
            case 27:
                sprite.action = 9;
                sprite.aiState = 2;
                sprite.aiTimer = 10;
                break;
            default:
                break;
        }

    }

    /**
     * Levels 0 and 1 attack only when strength exceeds the threshold for difficulty2; otherwise
     * action is left unchanged. Higher levels pick among two or three actions starting at 2.
     */
    private void chooseSpriteAnim(Sprite sprite) {
        switch (sprite.aiLevel) {
            case 0:
            case 1:
                if (sprite.strength > this.accessoryCodes[this.difficulty2]) {
                    sprite.action = 2 + nextRandomValue() % 2;
                }
                break;
            case 2:
            case 3:
                sprite.action = 2;
                break;
            case 4:
                sprite.action = 2 + nextRandomValue() % 2;
                break;
            case 5:
            case 6:
            case 7:
                sprite.action = 2 + nextRandomValue() % 3;
                break;
            default:
                break;
        }

        sprite.aiTimer = 0;
    }

    private void checkNearPlayer(Sprite sprite, int distX, int distY, int cooldown) {
        // Both distances must be strictly inside the reach for the sprite's kind and cooldown
        // below 40. For kind 2 that means distX < 60 and distY < 6.
        if (cooldown < 40 && distX < this.hitBoxTable[sprite.kind][0] && distY < this.hitBoxTable[sprite.kind][1]) {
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
            if (sprite.flip == 0) {
                sprite.hitLeft = sprite.worldX + GameData.hitBoxes[sprite.type][offset];
                sprite.hitRight = sprite.worldX + GameData.hitBoxes[sprite.type][offset + 2];
                sprite.bodyLeft = sprite.worldX + GameData.bodyBoxes[sprite.type][offset];
                sprite.bodyRight = sprite.worldX + GameData.bodyBoxes[sprite.type][offset + 2];
            } else {
                // When flipped, the x edges are mirrored about worldX. For example, x 100 with
                // offsets -10 and 20 gives 90..120 unflipped and 80..110 flipped.
                sprite.bodyLeft = sprite.worldX - GameData.bodyBoxes[sprite.type][offset + 2];
                sprite.bodyRight = sprite.worldX - GameData.bodyBoxes[sprite.type][offset];
                sprite.hitLeft = sprite.worldX - GameData.hitBoxes[sprite.type][offset + 2];
                sprite.hitRight = sprite.worldX - GameData.hitBoxes[sprite.type][offset];
            }

            sprite.bodyTop = sprite.worldY + GameData.bodyBoxes[sprite.type][offset + 1];
            sprite.bodyBottom = sprite.worldY + GameData.bodyBoxes[sprite.type][offset + 3];
            sprite.hitTop = sprite.worldY + GameData.hitBoxes[sprite.type][offset + 1];
            sprite.hitBottom = sprite.worldY + GameData.hitBoxes[sprite.type][offset + 3];
            // Status 4 collapses the vertical extents to zero, so both hasHitBox and hasBodyBox
            // become false below.
            if (sprite.status == 4) {
                sprite.bodyBottom = 0;
                sprite.bodyTop = 0;
                sprite.hitBottom = 0;
                sprite.hitTop = 0;
            }

            // The position is shifted by cameraX and bossHp and tested against the area widened by
            // 32 px on every side.
            sprite.onScreen = containsPoint(sprite.worldX + this.cameraX, sprite.worldY + this.bossHp, -32, -32, this.areaWidth + 32, this.elapsedTicks + 32);
            sprite.hasHitBox = sprite.hitTop != sprite.hitBottom && sprite.hitLeft != sprite.hitRight;
            sprite.hasBodyBox = sprite.bodyLeft != sprite.bodyRight && sprite.bodyTop != sprite.bodyBottom;
        }

    }
}
