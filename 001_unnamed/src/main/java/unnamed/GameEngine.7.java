/*
 * Advances one frame of play: it moves the camera, updates the player and every enemy, handles
 * enemy deaths, experience, drops and respawns, and keeps actors inside the play area. updateFrame
 * drives the whole step and calls updateActor and then clampActor for the player and for each
 * enemy slot. updateActor runs one actor's current action and fires the events scheduled for its
 * current tick. Those events can write the shared focus fields, which make later updateActor calls
 * skip every actor but the focused one. All of this shares the bounds fields and the cells slot
 * grid.
 */
package unnamed;

import game.GameCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameEngine {

	public byte status = 0;
	private GameCanvas canvas;
	public int selection = -1;
	public int selectionRow = -1;
	public int selectionColumn = -1;
	public int selectionPage = -1;
	public int bonus = 0;
	private static Random random = null;
	public short score = 0;
	public boolean comboActive = false;
	public int areaWidth;
	public int viewCenterX;
	public int viewHeight;
	public int gold = 0;
	private boolean paused = false;
	private int[] levelCosts = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
	private boolean running = true;
	public boolean dataSaved = false;
	public boolean failed = false;
	private int cooldown2 = 0;
	private boolean waiting = false;
	private boolean loading = false;
	private boolean dialogOpen = false;
	private boolean[] unlocked = {false, false, false};
	private boolean menuOpen = false;
	private boolean shopOpen = false;
	private boolean tutorialShown = false;
	private boolean gameOverShown = false;
	public int timer = 0;
	public byte sceneId = 0;
	public int cameraX = 0;
	public int cameraY = 0;
	private int minScrollX = 0;
	private int minScrollY = 0;
	private int viewCenterY = 0;
	public int state = 0;
	/**
	 * A value of 1 freezes horizontal camera follow, and a value of 7 suppresses enemy drops and
	 * counts removals in comboTimer.
	 */
	private byte mode2 = 0;
	private int boundLeft = 0;
	private int boundRight = 0;
	private int boundTop = 0;
	private int boundBottom = 0;
	public int touchX;
	public int touchY;
	private InputStream dataStream;
	public int loadedBytes;
	public int activeEnemy;
	private RecordStore recordStore;
	private byte[] saveBuffer;
	public Actor player;
	public Actor[] enemies;
	private byte[] attackFrames;
	private byte[] enemyStates;
	private byte[] counts;
	/**
	 * Slot grid indexed by layer, then slot; layers 1 and 2 are filled through findFreeSlot and
	 * setSlotFromArray.
	 */
	private Sprite[][] cells;
	public boolean levelCleared;
	public boolean challengeMode;
	private int animFrame;
	public short def;
	public short atk;
	private byte dodge;
	private byte attack2;
	private short killCount;
	public short eliteKills;
	public byte eventFlag;
	private byte focusActor;
	/**
	 * Any value of zero or more means focusActor alone is updated by updateActor.
	 */
	public byte focusTime;
	private byte bossCount;
	public byte[] upgrades;
	public boolean[] capFlags;
	private int respawnsLeft;
	private boolean refreshNeeded;
	private byte[] actionLoops;
	private byte[] bossStages;
	private int[] kindParams;
	private int[] kindExp;
	private int currentStage;
	private boolean hasTarget;
	public byte playerLevel;
	public int exp;
	private int expNeeded;
	public byte questState;
	private int currentProgress;
	public int[] questProgress;
	private int[] questTargets;
	private byte questStage;
	public short[][] quests;
	public byte bossMarker;
	private int comboTimer;
	private Sprite[] bitmapItems;
	public byte[] bitmapData;
	public short[][] bitmapRects;
	private byte bitmapStride;
	/**
	 * Index of the marker sprite in cells[2], or -1 when no marker is shown.
	 */
	private byte bitmapFlags;
	public boolean inCombat;

	/**
	 * The camera is computed from the player's position before the player moves, so it trails
	 * movement by one frame.
	 */
	private void updateFrame() {
		if (mode2 != 1) {
			cameraX = viewCenterX - player.x;
		}
		cameraY = viewCenterY - player.y;
		// Camera offsets are kept at or below 0 and at or above the minimum scroll; for example,
		// viewCenterX 120 and player.x 50 gives 70, which is cut to 0.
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

		if ((currentProgress == 4 && state == 3 || currentProgress == 8 && state == 13
				|| currentProgress == 10 && state == 7) && inCombat) {
			int hit = -1;
			for (int rect = 0; rect < bitmapRects.length; rect++) {
				// Each rect is a 30 by 20 box centred on (rect[1], rect[2]), and it only counts
				// while its bitmapData entry is positive.
				if (overlaps(player.boxLeft, player.boxTop, player.boxRight, player.boxBottom, bitmapRects[rect][1] - 15, bitmapRects[rect][2] - 10, bitmapRects[rect][1] + 15, bitmapRects[rect][2] + 10) && bitmapData[rect] > 0) {
					hit = 1;
					// Entering a different rect removes the old marker and places a new one 60
					// above the rect centre; with bitmapStride 1, item 1 is reset to sprite type
					// 20 with effectValues[13].
					if (rect != bitmapStride) {
						if (bitmapFlags >= 0) {
							cells[2][bitmapFlags].removed = true;
						}
						bitmapFlags = findFreeSlot(2);
						initSlot(2, bitmapFlags, 18, 29, bitmapRects[rect][1], bitmapRects[rect][2] - 60, -1, 0);
						bitmapStride = 1;
						int spriteType = 19 + bitmapStride;
						bitmapItems[bitmapStride].init(spriteType, 0, bitmapItems[bitmapStride].x, bitmapItems[bitmapStride].y, -1, 0, 2);
						bitmapItems[bitmapStride].value = GameData.effectValues[10 + bitmapStride * 3];
					}
					break;
				}
			}
			// Player left every marked area: drop the marker and reset the item
			if (hit == -1 && bitmapFlags != -1) {
				cells[2][bitmapFlags].removed = true;
				int spriteType = 19 + bitmapStride;
				bitmapItems[bitmapStride].init(spriteType, 0, bitmapItems[bitmapStride].x, bitmapItems[bitmapStride].y, -1, 0, 2);
				bitmapItems[bitmapStride].value = GameData.effectValues[10 + bitmapStride * 3];
				bitmapFlags = -1;
				bitmapStride = -1;
			}
		}
		if (player.energy <= 20) {
			restoreEnergy(animFrame);
		}

		// When attack2 runs out and dodge reaches 0, the buff ends; setting dodge to -1 stops the
		// decrement and keeps this reset from repeating.
		if (dodge > 0) {
			dodge--;
		}
		if (attack2 > 0) {
			attack2--;
		} else if (dodge == 0) {
			dodge = -1;
			atk = 0;
			comboActive = false;
			def = 0;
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
				int expGain = kindExp[enemies[index].kind];
				// Level 98 is the ceiling and earns no experience. Challenge mode adds no
				// experience but still runs the level check, and at most one level is gained per
				// kill.
				if (playerLevel != 98) {
					if (!challengeMode) {
						exp += expGain;
					}
					// Past level 18 a set cap flag blocks levelling until upgrade 1 is owned
					if (exp >= expNeeded && (upgrades[1] != 0 || playerLevel <= 18 || !capFlags[1])) {
						pushTrigger(13);
						playerLevel++;
						recalcStats();
						player.hp = player.maxHp;
						if (playerLevel == 98) {
							exp = expNeeded;
						}
					}
				}
				killCount++;
				// Rank above 3 counts as a boss kill, and ranks 2 and 3 count as elite kills
				// outside challenge mode.
				if (enemies[index].rank > 3) {
					setState(20, 2);
					bossMarker = -1;
				}
				if (enemies[index].rank > 1 && enemies[index].rank <= 3 && !challengeMode) {
					eliteKills++;
				}
				// cooldown2 counts down kills; reaching zero clears the level, except on this
				// progress's boss stage.
				cooldown2--;
				if (cooldown2 <= 0 && !challengeMode && state != bossStages[currentProgress]) {
					levelCleared = true;
				}
				// A negative questTargets[1] makes any kill match, and a negative questStage
				// accepts any state.
				if (questState == 1 && quests[0][2] == state
						&& (questStage < 0 || questStage == state) && questProgress[1] >= 0) {
					int killedType = enemies[index].typeId;
					if (questTargets[1] < 0) {
						killedType = questTargets[1];
					}
					if (killedType == questTargets[1]) {
						questProgress[1]++;
					}
				}
			}
			// A dying, unstunned actor whose action does not loop is sent to action 12, unless its
			// last action looped; in that case it is only marked dying on that action's final
			// frame.
			if (enemies[index].deathStage > 0 && enemies[index].stunTime == 0 && actionLoops[enemies[index].action] == 0) {
				if (actionLoops[enemies[index].lastAction] != 1) {
					enemies[index].dying = 1;
					enemies[index].action = 12;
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
						enemies[index].action = 14;
					} else {
						enemies[index].action = 12;
					}
					if (mode2 != 7) {
						int dropX = enemies[index].x;
						int dropY = enemies[index].y;
						// The array holds (dx, dy) pairs for each drop index. Drops are pushed
						// toward the middle: for bounds 0..400, an enemy at x 300 drops its second
						// item at 280.
						int[] offsets = {0, 0, 20, 0, 0, 20, 20, 20};
						for (int drop = 0; drop < GameData.dropCounts[enemies[index].rank]; drop++) {
							if (dropX > boundRight - boundLeft >> 1) {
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
									enemies[index].facing, kindExp[enemies[index].kind] * 3);
						}
					}
					enemies[index].deathTimer--;
				}

				// Actions 12 and 20 keep playing, while any other action is forced to 14 and
				// shortens the timer. On the drop frame, deathTimer can fall by two.
				if (enemies[index].action == 12 || enemies[index].action == 20) {
				} else {
					enemies[index].action = 14;
					enemies[index].deathTimer--;
				}
				if (enemies[index].deathTimer < 0) {
					remove = true;
				}
			}

			if (remove) {
				// Removing slot 0 with no target advances the task, except on the listed stages.
				if (index == 0 && !hasTarget
						&& currentStage >= 0 && currentStage != 6
						&& currentStage != 18 && currentStage != 19
						&& currentStage != 21 && currentStage != 22
						&& currentStage != 23 && currentStage != 26
						&& currentStage != 33 && currentStage != 36
						&& currentStage != 41 && currentStage != 44
						&& currentStage != 54 && currentStage != 55
						&& currentStage != 58 && currentStage != 59
						&& currentStage != 63 && currentStage != 65
						&& currentStage != 71 && currentStage != 72
						&& currentStage != 73 && currentStage != 76) {
					nextTask();
				}
				enemies[index].active = false;
				if (enemies[index].rank > 3) {
					bossCount--;
				}
				if (challengeMode) {
					if (currentProgress == 7) {
						spawnParticles(enemies[index], 127, 130);
					} else {
						spawnParticles(enemies[index], 200, 60);
					}
				} else if (enemies[index].rank < 2 && respawnsLeft > 0) {
					respawnsLeft--;
					int length = GameData.spawnAreas[state].length;
					int mathRandom = nextRandom() % length;
					short[] area = GameData.spawnAreas[state][mathRandom];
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
					enemies[index].init(enemies[index].typeId, 0, enemies[index].variant, enemies[index].x,
							enemies[index].y, enemies[index].tier - 1, index);
					enemies[index].applyKindData(kindParams[enemies[index].kind]);
				}
				// Clears the reference so it does not point at a removed or respawned slot.
				if (index == activeEnemy) {
					activeEnemy = -1;
				}
				if (mode2 == 7) {
					comboTimer++;
					resetCombo();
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
    private void updateActor(Actor enemy, int i) {
    	if (!enemy.active) {
    		return;
    	}
    	// While an actor holds the focus, only that actor is updated
    	if (focusTime >= 0 && focusActor != i) {
    		return;
    	}
		if (enemy.stunTime > 0) {
			enemy.updateStunned(enemy.action);
		} else {
			enemy.updateAction(enemy.action);
		}
		if (i >= 0) {
			// For rank 0 and 1 actors, quest condition 10 is checked against the action only on
			// its first tick.
			if (questState == 1 && enemy.rank <= 1 && enemy.tick == 0) {
				matchCondition(10, enemy.action);
			}
		}
		// Fire every event scheduled for the current tick
		while (enemy.nextEventTick >= 0 && enemy.tick == enemy.nextEventTick) {
			// An event's effect is read from the layer-2 slot it fills. Type 0 grabs the focus for
			// event[4] ticks, 1 sets eventFlag, 2 sets every enemy's aiState to 11, and 3 moves
			// the actor.
			byte slot = findFreeSlot(2);
			int[] event = enemy.currentEvent();
			if (sceneId != 29) {
				setSlotFromArray(2, slot, event);
			}
			switch (cells[2][slot].effectType) {
			case 0:
				focusActor = (byte) i;
				focusTime = (byte) event[4];
				break;
			case 1:
				eventFlag = (byte) event[4];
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
					enemy.x = -cameraX + nextRandom() % areaWidth;
					enemy.y = boundTop + nextRandom() % (boundBottom - boundTop);
				} else {
					enemy.x = player.x - Actor.facingSign[player.facing] * event[4];
					enemy.y = player.y;
					enemy.facing = player.facing;
				}
				break;
			}
			// A chained event gives up its layer-2 slot and fills a layer-1 slot. The owner is
			// recorded, and the value comes from lookupRange for enemies and is 0 for the player.
			if (cells[2][slot].chainId >= 0) {
				cells[2][slot].active = false;
				slot = findFreeSlot(1);
				setSlotFromArray(1, slot, enemy.currentEvent());
				if (i < 0) {
					cells[1][slot].value = 0;
				} else {
					cells[1][slot].value = lookupRange(i, i, 0);
				}
				cells[1][slot].owner = i;
			}
			enemy.eventIndex++;
			if (enemy.eventIndex >= enemy.eventCount) {
				enemy.nextEventTick = -1;
			} else {
				// actorEvents stores five ints per event with the tick first, so eventIndex 3
				// reads actorEvents[15].
				enemy.nextEventTick = GameData.actorEvents[enemy.eventIndex * 5];
			}
		}
    }

    // Keep the actor inside the play area
    private void clampActor(Actor actor) {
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
}
