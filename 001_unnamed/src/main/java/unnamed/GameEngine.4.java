/*
 * Turns one pending input event into game-state changes. update picks a handler by the screen code
 * held in state and the event code held in eventId. Each handler edits the shared fields, moves
 * between screens through setState, queues messages through pushTrigger or runs handleEvent.
 * Dispatch is gated by active, active2 and posX, and while delayTicks is positive only one skip
 * event is honoured. Several screens keep a cursor and a scroll offset as a pair of fields that
 * must move together, and update2 runs at the end of every call.
 */
package unnamed;
import game.GameCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.media.control.VolumeControl;

public final class GameEngine {
	public byte mode = 0;
	private GameCanvas canvas;
	
	public int selectedIndex = -1;
	public int prevIndex   = -1;
	public int hoverIndex  = -1;
	public int lastIndex   = -1;
	
	private static Random random = null;
	
	public boolean   paused        = false;
	public short     score         = 0;
	public int elapsedTicks;
	public int cameraY;
	public int bonus       = 0;
	
	private boolean  paused2       = false;
	
	private int[]    levelCosts    = { 6, 6, 8, 8, 8, 10, 10, 10, 10, 14 };
	/**
	 * One-shot markers for the bonus steps reached in state 28: cellCount 4 sets index 3,
	 * cellCount 5 index 0, cellCount 11 index 1 and cellCount 28 index 2. Once an entry is 1, that
	 * step is not offered again by the handlers here.
	 */
	private byte[]   flagBytes     = { 0, 0, 0, 0 };
	public byte[][]  encounterTable  = { {0},{0},{7},{9},{8},{12},{8},{14},{0,13},{0,14} };
	public short[][] positionTable = { {0},{0},{227,346},{500,342},{71,289},{75,333},{232,347},{164,323},{77,297,442,336},{320,287,441,342} };
	/**
	 * Minimum chapterIndex for each battleStage upgrade in state 32; the guard battleStage < 8
	 * keeps the lookup in range, so the handlers here never read the ninth entry.
	 */
	public short[]   thresholds    = { 1, 6, 10, 15, 18, 20, 24, 28, 32 };
	
	private int      eventId       = 0;
	private boolean  active        = false;
	private boolean  active2       = true;
	public boolean   dirty         = false;
	
	public boolean   canAttack     = false;

	public boolean   exitRequested = false;
	
	public boolean  finished = false;
	
	private boolean  musicOn2      = false;
	private boolean  optionFlag    = false;
	private boolean  altUsed       = false;
	private boolean  eventFlag     = false;
	private boolean  bossSpawned   = false;
	private boolean  phaseFlag     = false;
	
	/**
	 * Totals changed by states 32, 33 and 34. Indexes 0 and 1 are spent on purchases and upgrades,
	 * index 2 is capped at 20 and index 6 at 50. Index 9 is stashed in pendingBonus by state 34
	 * and put back by the reset sequence in states 18 and 26.
	 */
	public int[]     counters      = { 0,0,0,0,0,0,0,0,0,0 };
	public byte      difficulty    = 0;
	private boolean  bossActive    = false;
	private boolean  bossAlive     = false;
	private boolean  hasItem       = false;
	private boolean  animating     = false;
	public byte[]    animFrames    = { 1,1,1,1,1,15,15,15,15,15 };
	private boolean  bonusActive   = false;
	private int      pendingBonus  = 0;
	public int       gold          = 0;
	
	/**
	 * Screen code that selects the branch of update; most changes go through setState, but state 2
	 * writes 1 here directly.
	 */
	public byte      state         = 0;
	/**
	 * Screen that states 6, 7 and 29 return to when they are closed with event 6.
	 */
	private byte     lastDir = -1;
	private boolean  bonusOn       = false;
	private boolean  blinking      = false;
	private boolean  cutsceneStarted = false;

	public int       bossHp        = 0;
	public int       extraCount    = 0;
	public byte      difficulty2   = 0;
	public int       ammo2         = 0;
	public int       posX;
	private InputStream dataStream;
	public int       loadedBytes;
	private byte     bossPhase;
	public byte      direction;
	private byte     hintLevel;
	private boolean  hasPowerUp;
	public boolean   dialogOpen;
	private boolean  autoPlay;
	private byte[]   emoteFrames;
	public byte      cursorPos;
	private byte     mpRate;
	public byte      costume;
	public byte      armorType;
	private byte[]   saveBuffer;
	public byte      fileType;
	public int pendingMenu;
	public int       cursorIndex;
	private int      continueAction;
	public boolean   hasPlayer;
	public Sprite    player;
	public Sprite    bonusSprite;
	
	
	private boolean loaded;
	public byte      dialogIndex2;
	public byte      armor;
	public byte      dmgBonus;
	public boolean   attackHeld;
	public byte      lastTaskId;
	public boolean   animating2;
	public byte      currentAnim;
	public byte      animFrame2;
	public byte      animLength;
	private byte     musicId;
	private boolean  blocked;
	private boolean  battleOver;
	private byte     delayTicks;
	private byte     edgeFlag;
	public byte      attackType;
	/**
	 * Entry 0 equal to 1, together with a non-zero stepIndex, enables the handleEvent paths. Entry
	 * 1 gates the currentAnim 13 and state 19 checks. State 35 reads one entry per fightTimer or
	 * item id.
	 */
	public byte[]    dataBuffer;
	private int      activeSkill;
	private int      fallbackState;
	public int fightTimer;
	private boolean  battleEnded;
	/**
	 * Index 6 lets the state 18 cursor reach entry 0, indexes 1 to 4 build the choice list for
	 * skill 8, and indexes 3, 4 and 7 choose what runs when a purchase or upgrade falls short.
	 */
	public boolean[] itemOwned;
	public boolean   isFree;
	public int bonus2;
	private int      itemAction;
	public int animPos;
	public int animTarget;
	public int attackTimer;
	private int      eventCount;
	public int battleCount;
	public boolean   canRide;
	public boolean   attacking;
	private boolean  isHardMode;
	public byte      frameIndex;
	public boolean   looping;


	public byte      listCursor;
	
	private byte     listSize;
	private byte[]   buffer2;
	private byte     cursorX;
	private byte     brightness;
	private byte[]   flashColors;
	private byte[]   fadeColors;
	
	private byte     flipMode;
	private byte     rotation;
	private byte     cellType;
	private byte     cellState;
		public int cellCount;
	public byte      doorState;
	
	private byte     lightLevel;
	private byte     stepLimit;
	private byte     defaultAction;
	private byte     stepMode;
	private int currentStage;
	private boolean  hasTarget;
	public byte battleStage;
	public byte      chapterIndex;
	public int[]     attackCounts;
	private byte[]   comboStates;
	public byte      stepIndex;
	public byte      entryDir;
	private byte     ammoCount;
	private byte     maxSteps;
	public byte      actionCode;
	private short    npcX;
	private short    npcY;
	private int      currentRound;
	public int[]      ammo;
	private int[]     ammoTypes;
	private byte     choiceIndex;
	public short[][] triggers;
	private byte     mapLayer;
	public byte      hits;
	private byte     animTick;
	public byte      exitIndex;
	private byte[]   cursorSequence;
	private byte     cursorTarget;
	private boolean  audioReady;
	/**
	 * Volume step from 0 to 9. The mixer level is ten times this, so step 3 gives level 30, and in
	 * state 6 step 0 turns audioReady off.
	 */
	public int       audioPosition;
	private VolumeControl   volumeControl;
	
	public byte       audioGain;
	public int altMode;
	
	public int[][] colorTable;
	public int colorCount;

	
	// Dispatches the pending key event to the handler of the current screen state.
	public final void update() {
		// Handlers run only when both flags are set and posX is zero or below. active2 is cleared
		// first, so the same pending event is not dispatched again on the next call unless
		// something sets the flag anew.
		if(active && active2 && posX <= 0) {
			active2 = false;
			if(delayTicks > 0) {
				// While a delay is counting, only event 4 arriving with animFrame2 equal to
				// edgeFlag is honoured. It zeroes the delay, jumps animFrame2 to animLength, then
				// acts on the animation that ended.
				if(eventId == 4 && animFrame2 == edgeFlag) {
					delayTicks = 0;
					animFrame2 = animLength;
					if(currentAnim == 13) {
						// Same test as list code 11 in state 19: owning item 1, chapterIndex at
						// least 19 and dataBuffer[1] still 0 mark the battle ended and run event
						// 1.
						if(dataBuffer[0] == 1 && stepIndex != 0 && itemOwned[1] && chapterIndex >= 19 && dataBuffer[1] == 0) {
							battleEnded = true;
							handleEvent(1);
						}
						mode = 0;
					}
					if(currentAnim == 11) {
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
								audioReady = true;
								state = 1;
								hoverIndex     = 0;
								selectedIndex  = 0;
								audioPosition = 4;
								initSaveStore();
								loadNpcData(0, 2);
								canvas.collectGarbage();
								break;
							}
							case 6: {
								state = 1;
								hoverIndex     = 0;
								selectedIndex  = 0;
								audioPosition = 0;
								audioReady    = false;
								audioPosition = 0;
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
						handleResetKey(eventId);
						break;
					}
				
					case 4: {
						// This screen ignores all events while loaded is set.
						if(!loaded) {
							switch(eventId) {
								// cursorPos is the absolute entry in emoteFrames and mpRate its
								// row within a window of four. costume holds the scroll offset
								// cursorPos minus mpRate, and startFade runs only when that offset
								// changes. Example: at cursorPos 0 and mpRate 0, both clamp to 0,
								// the offset stays 0 and no fade starts.
								case 0: {
									exitRequested = true;
									cursorPos--;
									if(cursorPos < 0) {
										cursorPos = 0;
									}
									mpRate--;
									if(mpRate < 0) {
										mpRate = 0;
										if(costume != cursorPos - mpRate) {
											costume = (byte)(cursorPos - mpRate);
											startFade(0, -5);
										}
									}
									break;
								}
								// Example: with cursorPos 3 and mpRate 3, event 1 gives cursorPos
								// 4 and mpRate 4, which clamps back to 3. The offset becomes 1,
								// differs from 0, and startFade(0, 5) runs.
								case 1: {
									finished = true;
									cursorPos++;
									if(cursorPos >= emoteFrames.length) {
										cursorPos = (byte)(emoteFrames.length - 1);
									}
									mpRate++;
									if(mpRate > 3) {
										mpRate = 3;
										if(costume != cursorPos - mpRate) {
											costume = (byte)(cursorPos - mpRate);
											startFade(0, 5);
										}
									}
									break;
								}
								// Each emoteFrames entry is a target screen code; a few codes are
								// handled specially before the default setState.
								case 4: case 5: {
									switch(emoteFrames[cursorPos]) {
										case -1: {
											// Entry -1 only raises quitRequested on the canvas
											// instead of changing screen.
											canvas.quitRequested = true;
											break;
										}
										case 5: {
											if(!autoPlay) {
												resetGame();
											} else {
												setState(emoteFrames[cursorPos], 2);
											}
											break;
										}
										case 7: {
											loadHelpText();
											break;
										}
										// Without autoPlay, entry 22 only queues message 0. With
										// autoPlay it rebuilds a run: it reloads progress, clears
										// triggers and events, and replays events 0 and 1 through
										// handleKey. It then enters screen 12 and loads the fight1
										// task text before resetLevel.
										case 22: {
											if(!autoPlay) {
												pushTrigger(0);
											} else {
												animating2 = false;
												loadProgress();
												clearTriggers();
												clearEvents();
												entryDir = 0;
												autoPlay = true;
												handleKey(0);
												handleKey(1);
												setState(12, 2);
												currentRound = -1;
												actionCode = -1;
												GameData.taskText = readTextLines("/data/task/fight1.xtx");
												resetLevel();
											}
											break;
										}
										default: {
											setState(emoteFrames[cursorPos], 2);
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
								// Any of events 0 to 3 toggles loadedBytes between 0 and 1, so two
								// presses return to the starting choice.
								loadedBytes = (loadedBytes + 1) % 2;
								break;
							}
							case 4: case 5: {
								// Choice 0 loads the defaults and writes them to the save before
								// resetGame, then zeroes the step and menu counters. Choice 1
								// returns to screen 4 without changes.
								if(loadedBytes == 0) {
									loadDefaults();
									writeSaveData();
									resetGame();
									
									stepIndex = 0;
									maxSteps = 0;
									cursorIndex = 0;
									
									pendingMenu = 0;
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
							// Across several screens, event 0 raises exitRequested, event 1
							// finished, event 2 dirty and event 3 canAttack, in addition to the
							// screen's own action.
							dirty = true;
							// Unlike other screens, this one applies the level at once through
							// volumeControl, so that control must exist before this screen is
							// reachable.
							audioPosition--;
							if(audioPosition < 0) {
								audioPosition = 0;
							}
							if(!audioReady && audioPosition > 0) {
								cursorTarget = -1;
							}
							// Stepping down to 0 switches sound off and stops the music; any
							// higher step only changes the level.
							audioReady = audioPosition != 0;
							if(!audioReady) {
								stopMusic();
							} else {
								volumeControl.setLevel((audioPosition * 10));
							}
						}
						if(eventId == 3) {
							canAttack = true;
							audioPosition++;
							if(audioPosition > 9) {
								audioPosition = 9;
							}
							// Raising the volume while sound is off switches it on and starts the
							// track at cursorSequence[6] before the level is set.
							if(!audioReady) {
								audioReady = true;
								cursorTarget = (cursorSequence[6]);
								playMusic(cursorTarget);
								resumeMusic();
							}
							volumeControl.setLevel((audioPosition * 10));
						}
						if(eventId == 6) {
							// Leaving commits audioReady from the final step before returning to
							// lastDir.
							audioReady = audioPosition != 0;
							if(!audioReady) {
								stopMusic();
							}
							if(state != 4) {
								setState(lastDir, 2);
							} 
						}
						break;
					}
					
					case 7: {
						switch(eventId) {
							case 2: {
								dirty = true;
								// frameIndex wraps over 0 to 6 in both directions: 0 minus one
								// gives 6, and 6 plus one gives 0.
								frameIndex--;
								if(frameIndex < 0) {
									frameIndex = 6;
								}
								break;
							}
							case 3: {
								canAttack = true;
								frameIndex++;
								if(frameIndex >= 7) {
									frameIndex = 0;
								}
								break;
							}
							case 6: {
								// Closing drops the cached table and asks the canvas to collect
								// garbage before returning.
								GameData.cachedTable = null;

								this.canvas.collectGarbage();
								if(state != 4) {
									setState(lastDir, 2);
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
							// The first confirm starts looping and resets selectedIndex; later
							// confirms do nothing while looping stays set.
							if(!looping) {
								looping  = true;
								selectedIndex = 0;
							}
						}
						break;
					}
					
					case 10: {
						switch(eventId) {
							case 4: case 5: {
								// Only task 0 loads a level and recomputes stats; every task then
								// goes through finishTask.
								if(lastTaskId == 0) {
									actionCode = 1;
									loadLevel2(difficulty2);
									recalcStats();
								}
								finishTask();
								break;
							}
							case 6: {
								// Cancelling marks hasTarget and sets currentStage to -1 before
								// the task finishes.
								hasTarget = true;
								System.out.println("d_over3"+hasTarget);
								currentStage = -1;
								finishTask();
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
								showMainMenu();
								break;
							}
							default: {
								break;
							}
						}
						break;
					}

					case 12: {
						handleKey(eventId);
						break;
					}

					case 13: {
						switch(eventId) {
							case 4: {
								// Event 4 toggles paused; other events are ignored here.
								if(!paused) {
									paused = true;
								} else {
									paused = false;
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
						handleSoftKey(eventId);
					}
					break;

					case 15: {
						if(eventId == 0 || eventId == 1) {
							// musicId toggles between 0 and 1. Confirming with 0 opens screen 32,
							// while confirming with 1, or cancelling, queues action 14, sets
							// blocked and goes to screen 22.
							musicId = (byte)((musicId) == 0 ? 1 : 0);
						}
						if(eventId == 5 || eventId == 4) {
							if(musicId == 0) {
								setState(32, 2);
							} else {
								queueAction(14);
								blocked = true;
								setState(22, 2);
							}
						}
						if(eventId == 6) {
							queueAction(14);
							blocked = true;
							setState(22, 2);
						}
						break;
					}
					
					case 16: {
						switch(eventId) {
							case 2: {
								dirty = true;
								// Events 2, 3 and 5 all flip mapLayer between 0 and 1.
								mapLayer = (byte)((mapLayer) == 0 ? 1 : 0);
								break;
							}
							case 3: {
								canAttack = true;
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
							// When stepIndex has run to the length of GameData.stepMap, it is
							// stepped back to the last valid index and screen 25 opens; otherwise
							// phase 5 starts.
							if(stepIndex == GameData.stepMap.length) {
								stepIndex--;
								setState(25, 2);
							} else {
								startPhase(5);
								entryDir = 0;
							}
						}
						break;
					}
					
					case 18: {
						switch(eventId) {
							// fileType cycles over saveBuffer, and without item 6 entry 0 is
							// skipped. With five entries, going down from 1 wraps to 4 and going
							// up from 4 wraps to 1; with item 6 the range is 0 to 4.
							case 0: {
								exitRequested = true;
								if(itemOwned[6]) {
									fileType--;
									if((fileType) < 0) {
										fileType = (byte)(saveBuffer.length - 1);
									}
								} else {
									fileType--;
									if((fileType) < 1) {
										fileType = (byte)(saveBuffer.length - 1);
									}
								}
								break;
							}
							case 1: {
								finished = true;
								if(itemOwned[6]) {
									fileType++;
									if(fileType >= saveBuffer.length) {
										fileType = 0;	
									}
								} else {
									fileType++;
									if(fileType >= saveBuffer.length) {
										fileType = 1;
									}
								}
								break;
							}
							case 4: case 5: {
								// saveBuffer entries are screen codes. Code 4 runs the same reset
								// as screen 26 and code 7 shows help. Code 35 runs event 8 when
								// dataBuffer[0] is set and stepIndex is non-zero, otherwise it
								// queues message 30.
								switch(saveBuffer[fileType]) {
									case 4: {
										// Reset sequence: clears the phase and bonus flags and
										// puts back counters[9] if screen 34 stashed a value, then
										// starts phase 2 with power levels reset.
										bossPhase = 1;
										phaseFlag = false;
										bonusActive = false;
										animating2 = false;
										if(pendingBonus != 0) {
											counters[9] = pendingBonus;
											pendingBonus = 0;
										}
										direction = 0;
										startPhase(2);
										resetPowerLevels();
										break;
									}
									case 7: {
										loadHelpText();
										break;
									}
									case 35: {
										if(dataBuffer[0] != 0 && stepIndex != 0) {
											handleEvent(8);
										} else {
											pushTrigger(30);
										}
										break;
									}
									default: {
										setState(saveBuffer[fileType], 2);
									}
								}
								break;
							}
							case 6: {
								// Cancel goes to the screen stored at saveBuffer[1].
								this.setState(this.saveBuffer[1], 2);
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
								switch(buffer2[listCursor]) {
									case 11: {
										if(itemOwned[1] && chapterIndex >= 19 && dataBuffer[1] == 0) {
											pushTrigger(100);
										}
										setState(11, 2);
										break;
									}
									case 24: {
										// The task id is one less than the list row, and
										// brightness is that id mod 3. Row 4 gives task 3 and slot
										// 0; row 2 gives task 1 and slot 1.
										lastTaskId = (byte)((listCursor - 1));
										brightness = (byte)(lastTaskId % 3);
										setState(24, 2);
										break;
									}
									case 32: {
										setState(32, 2);
										break;
									}
									case 33: {
										altMode = 0;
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
								if(itemOwned[6]) {
									fileType = 0;
								} else {
									fileType = 1;
								}
								fileType = 0;
								break;
							}
							case 6: {
								showMainMenu();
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
								// With ammo left, the combo state of the current step is cleared,
								// the step advances and screen 17 opens with 0 as its second
								// argument instead of the usual 2. With none left, the level
								// restarts and screen 22 opens.
								if(ammoCount > 0) {
									comboStates[stepIndex] = 0;
									advanceStep();
									hits = 0;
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
								// flashColors[brightness] wraps within 0 to rotation minus 1, and
								// fadeColors[brightness] stays between flash minus flipMode plus 1
								// and flash. Example with rotation 10 and flipMode 3: decrementing
								// flash from 0 wraps it to 9 and sets fade to 7.
								flashColors[brightness]--;
								
								if(flashColors[brightness] < 0) {
									flashColors[brightness] = (byte)(rotation - 1);
									fadeColors[brightness] = (byte)(rotation - flipMode);
								} else {
									if(fadeColors[brightness] > flashColors[brightness]) {
										fadeColors[brightness] = flashColors[brightness];
									}
								}
								break;
							}
							case 3: {
								// Example: with flash 5 and fade 3, incrementing gives flash 6; 3
								// is below 6 minus 3 plus 1 = 4, so fade rises to 4. Passing
								// rotation resets both to 0.
								flashColors[brightness]++;
								if(flashColors[brightness] >= rotation) {
									flashColors[brightness] = 0;
									fadeColors[brightness] = 0;
								} else {
									if(fadeColors[brightness] < (flashColors[brightness] - flipMode + 1)) {
										fadeColors[brightness] = (byte)(flashColors[brightness] - flipMode + 1);
									}
								}
								break;
							}
						}
						 
						switch(eventId) {
							// armor is the row within a window of five and dialogIndex2 the
							// negative scroll offset, so dmgBonus, the absolute entry, stays equal
							// to armor minus dialogIndex2. Six presses of event 1 from the top
							// give armor 4, dialogIndex2 -2 and dmgBonus 6; here the entries run 0
							// to 9.
							case 0: {
								exitRequested = true;
								if(armor > 0) {
									armor--;
								} else if(dialogIndex2<0){
									dialogIndex2++;
								}
								if(dmgBonus > 0) {
									dmgBonus--;
									// Moving the cursor sets audioGain to 0 on this screen, while
									// screen 33 sets it to 1.
									audioGain = 0;
								}
								break;
							}
							case 1: {
								finished = true;
								if(armor < 4) {
									armor++;
								} else if(dialogIndex2-4>-9){
									dialogIndex2--;
								}
								if(dmgBonus < 9) {
									dmgBonus++;
									audioGain = 0;
								}
								break;
							}
							
							case 6: {
								dmgBonus = 0;
								dialogIndex2 = 0;
								armor = 0;
								showMainMenu();
								break;
							}
						}
						break;
					}
					
					case 25: {
						// The first confirm or cancel only sets canRide; the second queues
						// messages 6 and 11 and writes the save data.
						if(eventId == 6 || eventId == 4 || eventId == 5) {
							if(!canRide) {
								canRide = true;
							} else {
								pushTrigger(6);
								pushTrigger(11);
								writeSaveData();
							}
						}
						break;
					}

					case 26: {
						if(eventId == 6) {
							if(itemOwned[0]) {
								bossPhase = 1;
								phaseFlag = false;
								bonusActive = false;
								animating2 = false;
								if(pendingBonus != 0) {
									counters[9] = pendingBonus;
									pendingBonus = 0;
								}
								direction = 0;
								advanceCell();
								startPhase(2);
								resetPowerLevels();
							} else {
								advanceCell();
							}
						}
						break;
					}
					
					case 28: {
						switch(eventId) {
							case 0: {
								// stepLimit toggles between 0 and 1, but only while isLastStep
								// reports true.
								if(isLastStep()) {
									stepLimit--;
									if(stepLimit < 0) {
										stepLimit = 1;
									}
								}
								break;
							}
							case 1: {
								if(isLastStep()) {
									stepLimit++;
									if(stepLimit > 1) {
										stepLimit = 0;
									}
								}
								break;
							}
							case 4 : case 5 : case 14 : {
								// The first confirm only tops bonus up to 10. After that, each
								// advance takes two presses: the first sets canRide when no
								// battles remain, or attacking otherwise; the second clears that
								// flag and the timers.
								if(bonus < 10) {
									bonus = 10;
									break;
								}
								if(battleCount <= 0) {
									if(!canRide) {
										canRide = true;
										break;
									}
									canRide = false;
									attackTimer = 0;
									eventCount = 0;
								} else {
									if(!attacking) {
										attacking = true;
										break;
									}
									attacking = false;
									eventCount = 0;
									attackTimer = 0;
								}
								
								// Each completed pair of presses advances doorState. On reaching
								// stepMode, it is held at stepMode minus 1, the combat flags are
								// cleared and the next screen is chosen from cellCount.
								doorState++;
								if((doorState >= stepMode)) {
									doorState--;
									attackTimer = 0;
									eventCount = 0;
									canRide = false;
									attacking = false;
									paused2 = false;
									// cellCount 4, 5, 11 and 28 each open their bonus step once,
									// guarded by flagBytes, with a new bonusSprite. cellCount 17
									// loads level 11 on the first visit only, and any other cell
									// goes to defaultAction.
									if(cellCount == 4 && flagBytes[3] != 1) {
										setNextStep(0);
										bonusSprite = new Sprite();
										bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
										flagBytes[3] = 1;
									} else if(cellCount == 5 && flagBytes[0] != 1) {
										setNextStep(1);
										bonusSprite = new Sprite();
										bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
										flagBytes[0] = 1;
									} else if(cellCount == 11 && flagBytes[1] != 1) {
										setNextStep(2);
										bonusSprite = new Sprite();
										bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
										flagBytes[1] = 1;
									} else if(cellCount == 28 && flagBytes[2] != 1) {
										setNextStep(3);
										bonusSprite = new Sprite();
										bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
										flagBytes[2] = 1;
									} else if(cellCount == 17) {
										if(!bossSpawned) {
											bossSpawned = true;
											player.animIndex = 0;
											loadLevel(11);
											setState(22, 2);
										}
									} else {
										setState(defaultAction, 2);
									}
									
									// With lightLevel 4, cellCount 58 jumps to the cell chosen by
									// cellType and cellState, but only when stepLimit is 0. Other
									// cells record actionCode 2 and choice stepLimit plus 1, and
									// both paths open screen 22.
									if(lightLevel == 4) {
										if(cellCount == 58) {
											if(stepLimit == 0) {
												pressKey(GameData.cellMap[cellType][cellState]);
												loadLevel(cellType);
												initState();
											}
										} else {
											actionCode = 2;
											npcX = npcY;
											choiceIndex = (byte)(stepLimit + 1);
										}
										setState(22, 2);
									}
								}
								break;
							}
							case 6: {
								// Cancel offers the same one-shot steps without advancing
								// doorState. cellCount 5 also queues messages 22 and 23 once at
								// battleStage 0, and cellCount 76 queues message 29 and stays.
								// cellCounts 54 and 73 only set defaultAction to 34.
								if(cellCount == 4 && flagBytes[3] != 1) {
									setNextStep(0);
									bonusSprite = new Sprite();
									bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
									flagBytes[3] = 1;
								} else if(cellCount == 5 && flagBytes[0] != 1) {
									setNextStep(1);
									bonusSprite = new Sprite();
									bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
									flagBytes[0] = 1;
									if(battleStage == 0 && !animating) {
										pushTrigger(22);
										pushTrigger(23);
										animating = true;
									}
								} else if(cellCount == 11 && flagBytes[1] != 1) {
									setNextStep(2);
									bonusSprite = new Sprite();
									bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
									flagBytes[1] = 1;
								} else if(cellCount == 28 && flagBytes[2] != 1) {
									setNextStep(3);
									bonusSprite = new Sprite();
									bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
									flagBytes[2] = 1;
								} else if(cellCount != 54 && cellCount != 73) {
									if(cellCount == 17) {
										if(!bossSpawned) {
											bossSpawned = true;
											player.animIndex = 0;
											loadLevel(11);
										} else {
											break;
										}
									} else if(cellCount == 76) {
										pushTrigger(29);
										break;
									}
									setState(22, 2);
								} else {
									defaultAction = 34;
								}
								break;
							}
						}
						break;
					}
					
					case 29: {
						if(eventId == 6 || eventId == 4) {
							// Exits 0 to 3 lead to screen 22 and any other exit to lastDir; either
							// way the bonus sprite is dropped and exitIndex returns to -1.
							if(exitIndex == 0 || exitIndex == 1 || exitIndex == 2 || exitIndex == 3) {
								setState(22, 2);
							} else {
								setState(lastDir, 2);
							}
							bonusSprite = null;
							exitIndex = -1;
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
								canRide = false;
								attackTimer = 0;
								if(!isHardMode) {
									isHardMode = true;
								}
								setState(25, 2);
							} else {
								startPhase(5);
								if(cursorIndex != 9) {
									stepIndex++;
									cursorIndex++;
									hasPlayer = true;
									continueAction = -1;
									if(attackCounts[stepIndex] == 0) {
										pushTrigger(stepIndex + 34);
									}
								}
							}
							
							// Per-step data is dropped after either path. The chained assignment
							// copies anchorZ into both anchorX and anchorY.
							actionCode = 0;
							ammo = null;
							ammoTypes = null;
							triggers  = null;
							player.anchorX = player.anchorY = player.anchorZ;
							
							entryDir  = 0;
							
						}
						break;
					}
					
					case 32: {
						switch (eventId) {
							case 4: case 5: {
								// Row battleStage plus 1 of GameData.levelTable, with stride
								// levelStride, holds the counters[0] cost in column 3 and the
								// counters[1] cost in column 4. At stage 2 these sit at 3 times
								// levelStride plus 3 and plus 4. A low chapterIndex and a short
								// counters[1] each queue their own message, so both can appear.
								if (battleStage < 8) {
									if (chapterIndex < thresholds[battleStage]) {
										pushTrigger(24);
									}
									if (counters[1] < GameData.levelTable[(battleStage + 1) * GameData.levelStride + 4]) {
										pushTrigger(3);
									}
									if (chapterIndex >= thresholds[battleStage]) {
										if (counters[0] >= GameData.levelTable[(battleStage + 1) * GameData.levelStride + 3]) {
											if (counters[1] >= GameData.levelTable[(battleStage + 1) * GameData.levelStride + 4]) {
												counters[0] -= GameData.levelTable[(battleStage + 1) * GameData.levelStride + 3];
												counters[1] -= GameData.levelTable[(battleStage + 1) * GameData.levelStride + 4];
												// An upgrade pays both costs, raises battleStage,
												// recomputes stats and queues message 4. Reaching
												// stage 3 or 6 also opens bonus step 9 or 10.
												battleStage++;
												recalcStats();
												difficulty  = 1;
												battleOver = false;
												pushTrigger(4);
												if (battleStage == 3) {
													setNextStep(9);
													bonusSprite = new Sprite();
													bonusSprite.setup(0, 0, 0, 100,150, 0, -1);
												}
												if (battleStage == 6) {
													setNextStep(10);
													bonusSprite = new Sprite();
													bonusSprite.setup(0, 0, 0, 100, 150, 0, -1);
												}
											}
										} else if (itemOwned[7]) {
											pushTrigger(2);
											if (dataBuffer[0] == 1 && stepIndex != 0) {
												handleEvent(9);
											}
										} else if (itemOwned[3] && dataBuffer[0] == 1 && stepIndex != 0) {
											battleEnded = true;
											handleEvent(3);
										} else if (itemOwned[4] && dataBuffer[0] == 1 && stepIndex != 0) {
											battleEnded = true;
											handleEvent(4);
										} else {
											pushTrigger(2);
										}
									}
								}
								break;
							}
							case 6 : {
								showMainMenu();
								break;
							}
						}
						
						break;
					}
					
					case 33: {
						// Until a confirm sets attackHeld, events move the cursor; after that,
						// confirm buys and cancel releases the hold. In mode 0 the window allows
						// dmgBonus 0 to 6; in mode 1, armor and dmgBonus both stop at 2.
						if(!attackHeld) {
							switch(eventId) {
								case 0: {
									exitRequested = true;
									if(armor > 0) {
										armor--;
									} else if(dialogIndex2<0){
										dialogIndex2++;
									}
									if(dmgBonus > 0) {
										dmgBonus--;
										audioGain = 1;
									}
									break;
								}
								case 1: {
									finished = true;
									if(altMode == 0) {
										if(armor < 4) {
											armor++;
										} else if(dialogIndex2-4>-6){
											dialogIndex2--;
										}
									} else {
										if(armor < 2) {
											armor++;
										}
									}
									
									if(altMode == 0) {
										if(dmgBonus < 6) {
											dmgBonus++;
											audioGain = 1;
										}
									} else {
										if(dmgBonus < 2) {
											dmgBonus++;
										}
										audioGain = 1;
									}
									break;
								}
								case 4: case 5: {
									attackHeld = true;
									break;
								}
								case 6: {
									dmgBonus = 0;
									dialogIndex2 = 0;
									armor = 0;
									if(altMode == 0) {
										showMainMenu();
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
								// The price is colorTable[altMode][dmgBonus] times audioGain, paid
								// from counters[altMode]. In mode 1, entry 2 first checks
								// counters[2] against 20, so that shortfall is reported before the
								// price.
								if(altMode == 1 && dmgBonus == 2 && counters[2] < 20) {
									pushTrigger(16);
								} else if(counters[altMode] < colorTable[(altMode)][dmgBonus] * audioGain) {
									if(altMode == 0) {
										if(itemOwned[7]) {
											pushTrigger(2);
											if(dataBuffer[0] == 1 && stepIndex != 0) {
												handleEvent(9);
											}
										} else if(itemOwned[3] && dataBuffer[0] == 1 && stepIndex != 0) {
											battleEnded = true;
											handleEvent(3);
										} else if(itemOwned[4] && dataBuffer[0] == 1 && stepIndex != 0) {
											battleEnded = true;
											handleEvent(4);
										} else {
											pushTrigger(10);
										}
									} else {
										pushTrigger(3);
									}
								} else if(audioGain == 0) {
									pushTrigger(25);
								} else {
									// counters[6] is capped at 50, and a purchase that would pass
									// the cap is refused with message 5. After a purchase,
									// audioGain is cut to the room left: 48 owned leaves a gain of
									// at most 2.
									if(dmgBonus == 4) {
										if(counters[6]+audioGain > 50) {
											pushTrigger(5);
											break;
										}
									}
									if(altMode == 0) {
										// Mode 0 turns counters[0] into a stock. Entry 0 adds to
										// counters[1], and entries 1 to 6 add to counters[dmgBonus
										// plus 2], so entry 3 raises counters[5]. Every entry but
										// 0 recomputes stats.
										switch(dmgBonus) {
											case 0: {
												counters[1] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												break;
											}
											case 1: {
												counters[3] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												break;
											}
											case 2: {
												counters[4] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												break;
											}
											case 3: {
												counters[5] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												break;
											}
											case 4: {
												counters[6] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												if(audioGain > 50 - counters[6]) {
													audioGain = (byte)(50 - counters[6]);
												}
												break;
											}
											case 5: {
												counters[7] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												break;
											}
											case 6: {
												counters[8] += audioGain;
												counters[0] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												recalcStats();
												break;
											}
										}
									} else {
										// Mode 1 pays from counters[1]. Entry 0 adds 1200 to
										// counters[0] per unit, and entry 1 adds to counters[2] up
										// to 20. Entry 2 sets battleStage to 9 once counters[2]
										// reaches 20, charges the price once whatever audioGain
										// is, and refreshes the canvas images.
										switch(dmgBonus) {
											case 0: {
												counters[0] += audioGain*1200; 
												counters[1] -= colorTable[(altMode)][dmgBonus] * audioGain;
												pushTrigger(14);
												if(counters[1] > 50) {
													audioGain = 1;
												} else {
													audioGain = 1;
												}
												break;
											}
											case 1: {
												if(counters[2] < 20) {
													counters[2] += audioGain; 
													counters[1] -= colorTable[(altMode)][dmgBonus] * audioGain;
													pushTrigger(14);
												} else {
													pushTrigger(5);
												}
												break;
											}
											case 2: {
												if(battleStage != 9) {
													if(counters[2] >= 20) {
														battleStage = 9;
														counters[1] -= colorTable[(altMode)][dmgBonus];
														pushTrigger(14);
														recalcStats();
														difficulty  = 1;
														pushTrigger(4);
														bossActive = true;
														this.canvas.updateImages();
													} else {
														pushTrigger(16);
													}
												} else {
													pushTrigger(17);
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
								attackHeld = false;
								audioGain = 1;
								break;
							}
						}
						break;
					}
					
					case 34: {
						if(eventId == 0 || eventId == 1) {
							// armorType toggles between 0 and 1. Choice 0 queues message 28, or at
							// round 10 stashes counters[9] in pendingBonus and sets it to 5 until
							// the reset sequence restores it. Choice 1 sets bonusActive.
							armorType = (byte)((armorType) == 0 ? 1 : 0);
						}
						if(eventId == 5 || eventId == 4) {
							if(armorType == 0) {
								System.out.println("xuanze_ze="+armorType);
								if(currentRound != 10) {
									hintLevel = 3;
									pushTrigger(28);
								} else {
									pendingBonus = counters[9];
									counters[9] = 5;
									pushTrigger(26);
								}
								setState(22, 2);
							} else {
								bonusActive = true;
								setState(22, 2);
								pushTrigger(27);
							}
						}
						break;
					}
					
					case 35: {
					switch (activeSkill) {
						// Skills 0 to 5 share one handler that moves animPos between 0 and
						// animTarget. Event 5 acts only once animPos has reached animTarget, and
						// event 6 resets animPos and leaves through spawnEnemyOfType.
						case 0: case 1: case 2: case 3: case 4: case 5: {
							if(!(eventId == 2 || eventId == 20)) {
								if(!(eventId == 3 || eventId == 21)) {
									if(eventId == 5) {
										if(animPos == animTarget) {
											animPos = 0;
											chooseSpriteAnim(activeSkill);
										}
									} else if(eventId == 6) {
										animPos = 0;
										spawnEnemyOfType(activeSkill);
									}
								} else {
									if(animPos != animTarget) {
										animPos++;
									}
								}
							} else {
								if(!(this.animPos == 0)) {
									this.animPos--;
								}
							}
							break;
						}
						case 6: {
							if(eventId == 5) {
								chooseSpriteAnim(fightTimer);
							} else if(eventId == 6) {
								spawnEnemyOfType(fightTimer);
								attackType = 0;
							}
							break;
						}
						case 7: {
							// With attackType 3, cancel leaves to itemAction for fightTimer 0 to
							// 5, also queuing message 13 for entry 1 in mode 1. It then clears
							// battleEnded and bonus2.
							if(attackType == 3) {
								if(eventId == 6) {
									switch(fightTimer) {
										case 0: case 1: case 2: case 3: case 4: case 5: {
											switch(fightTimer) {
												case 0: {
													setState(itemAction, 2);
													break;
												}
												case 9: {
													setState(itemAction, 2);
													break;
												}
												case 3: {
													setState(itemAction, 2);
													break;
												}
												case 2: {
													setState(itemAction, 2);
													break;
												}
												case 4: {
													setState(itemAction, 2);
													break;
												}
												case 5: {
													setState(itemAction, 2);
													break;
												}
												case 1: {
													if(mode == 1) {
														pushTrigger(13);
													}
													setState(itemAction, 2);
													break;
												}
											}
											battleEnded = false;
											bonus2 = 0;
											break;
										}
									}
									attackType = 0;
								}
							} else if(attackType == 2) {
								// With attackType 2, cancel makes fightTimer the active skill and
								// sets isFree when dataBuffer[6 plus fightTimer] is zero or below;
								// fightTimer 2 reads dataBuffer[8].
								if(eventId == 6) {
									if(dataBuffer[6+fightTimer] > 0) {
										isFree = false;
									} else {
										isFree = true;
									}
									activeSkill = fightTimer;
								}
							}
							break;
						}
						case 8: {
							// Collects the ids of owned items 1 to 4 in order, as digits in a
							// string, then parses them back. Owning items 1 and 3 gives the list
							// {1, 3}.
							StringBuffer sb = new StringBuffer();
							
							int[] list2 = {1, 2, 3, 4};
							
							for(int i = 0; i < list2.length; i++) {
								if(itemOwned[(i+1)]) {
									sb.append(list2[i]);
								}
							}
							String[] str = new String[sb.length()];
							int[] list3 = new int[sb.length()];
							
							for(int i = 0; i < sb.length(); i++) {
								str[i] = sb.toString().substring(i, (i+1));
								list3[i] = Integer.parseInt(str[i]);
							}
							
							if(eventId == 0) {
								// colorCount wraps over 0 to bonus2 minus 1.
								if(colorCount == 0) {
									colorCount = (bonus2-1);
								} else {
									colorCount--;
								}
							} else if(eventId == 1) {
								if(colorCount == (bonus2-1)) {
									colorCount = 0;
								} else {
									colorCount++;
								}
							} else if(eventId == 5) {
								// A chosen id whose dataBuffer entry is 0 runs its event and
								// records 8 as fallbackState. Otherwise, ids 1 and 2 queue
								// messages 21 and 17.
								if(dataBuffer[list3[colorCount]] == 0) {
									battleEnded = false;
									handleEvent(list3[colorCount]);
									fallbackState = 8;
									colorCount = 0;
								} else {
									if(list3[colorCount] == 1) {
										pushTrigger(21);
									} else if(list3[colorCount] == 2) {
											pushTrigger(17);
									}
								}
							} else if(eventId == 6) {
								colorCount = 0;
								spawnEnemyOfType(8);
							}
							break;
						}
						case 9: {
							// Same cursor pattern over the fixed ids 3 and 4; choosing one runs
							// its event and records 9 as fallbackState.
							int[] list4 = {3,4};
							if(eventId == 0) {
								if(colorCount == 0) {
									colorCount = list4.length-1;
								} else {
									colorCount--;
								}
							} else if(eventId == 1) {
								if(colorCount == list4.length-1) {
									colorCount = 0;
								} else {
									colorCount++;
								}
							} else if(eventId == 5) {
								handleEvent(list4[colorCount]);
								fallbackState = 9;
								colorCount = 0;

							} else if(eventId == 6) {
								spawnEnemyOfType(9);
								colorCount = 0;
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
		this.update2();
	}
}
