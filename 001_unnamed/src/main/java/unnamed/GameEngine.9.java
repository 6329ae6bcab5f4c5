/*
 * Runs one game tick and loads saved progress. updateState3 advances the looping and chained
 * animation counters and the scripted countdown driven by actionCode and npcX. When a round ends
 * it grades the results, stores bests and saves. It then updates four slot pools in cells, whose
 * live slots are marked by positive entries in flags, rebuilds the per-category vectors and
 * applies pickups the player's point touches. updateBounds turns GameData box tables into the hit
 * and body rectangles used for contact and pickups. loadDefaults allocates the progress arrays
 * that loadProgress then fills from record 1, so it must run first.
 */
package unnamed;

import game.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameEngine {

  public byte state = 0;

  private GameCanvas canvas;

  public int areaWidth = -1;

  public int centerX = -1;

  public int cameraY = -1;

  public int bonus = -1;

  public int originX;

  public int originY;

  public int limitX;

  public int limitY = 0;

  private boolean initialized = false;

  private int[] levelCosts = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};

  private byte[] flagBytes = {0, 0, 0, 0};

  private boolean started = false;

  private boolean firstRun = true;

  public boolean dirty = false;

  private boolean soundOn = false;

  private boolean musicOn = false;

  private boolean altUsed = false;

  private boolean cutsceneShown = false;

  /**
   * Ten gameplay counters filled by pickups: index 6 is capped at 50, and index 9 counts collected
   * items and picks the next step.
   */
  public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  public byte difficulty = 0;

  private boolean bossActive = false;

  private boolean bossAlive = false;

  private boolean hasItem = false;

  private boolean animating = false;

  /**
   * Current frame per slot: slots 0–4 loop from 1, and slots 5–9 rest at 15 and play a chained
   * sequence.
   */
  public byte[] animFrames = {1, 1, 1, 1, 1, 15, 15, 15, 15, 15};

  /**
   * Entries 5–9 act as enable flags for the chained animation; a value of 1 lets that slot
   * advance.
   */
  public byte[] unitCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Upper frame limit per slot for animFrames.
   */
  private byte[] animFrames2 = {14, 14, 14, 14, 14, 22, 22, 22, 22, 22};

  private boolean inBattle = false;

  private int pendingBonus = 0;

  public int comboCount2 = 0;

  public int gold = 0;

  /**
   * Pairs of (base, spread) indexed by currentRound*2. In round 2 a damage pickup gives 10 +
   * nextRandomValue() % 20.
   */
  private short[] damageRange = {1, 5, 1, 5, 5, 10, 10, 20, 20, 30, 30, 50, 50, 80, 80, 120, 120, 150, 120, 150, 120, 150};

  private boolean blinking = false;

  /**
   * Indexed by difficulty2 and used as the denominator of the lastResults[2] percentage.
   */
  private int[] hpTable = {145, 86, 117, 234, 268, 342, 341, 319, 545, 519, 644};

  public int cameraX = 0;

  public int posX = 0;

  public byte difficulty2 = 0;

  public int posY = 0;

  public int selectedIndex;

  private InputStream inputStream;

  public byte direction;

  private byte hintLevel;

  public byte menuIndex;

  public Hero player;

  public Hero bonusSprite;

  public Hero[] enemies;

  public Enemy[] towers;

  public Enemy[] bullets;

  private byte[] counts;

  /**
   * Four object pools; a slot counts only while its entry in flags is positive, and counts holds
   * each pool's slot count.
   */
  private Enemy[][] cells;

  private byte[][] flags;

  public Vector messages;

  private Vector pending;

  public Vector meleeUnits;

  private Vector attackingUnits;

  private Vector effects;

  public boolean autoTrigger;

  private boolean levelInProgress;

  public int energy2;

  public int checkpointBase;

  private short bestScore2;

  private short bonusCounter;

  public byte gender;

  public byte blinkTimer;

  public byte cameraMode;

  public Enemy[] decorations;

  private boolean isHardMode;

  private boolean hardMode;

  private boolean allMaxed;

  private byte savedStage;

  public byte battleStage;

  private byte defaultStance;

  public byte blockedCol;

  public byte chapterIndex;

  public int totalScore;

  public int[] attackCounts;

  private byte[] comboStates;

  public byte stepIndex;

  public byte actionCode;

  /**
   * Countdown started from npcY; it runs while non-negative, and reaching 0 resolves the current
   * actionCode.
   */
  private short npcX;

  private short npcY;

  private int currentRound;

  public byte cooldown;

  public byte pickupTimer;

  public byte pickupKind;

  public int pendingDamage;

  public int lastEventValue;

  /**
   * Index 0 keeps the lowest time, with 0 meaning none recorded; indexes 1 and 2 keep the highest
   * values.
   */
  private int[] bestScores;

  public int[] bestSteps;

  /**
   * Results of the last round: elapsed seconds, bestScore2, a percentage of hpTable and a
   * percentage of maxHp.
   */
  public int[] lastResults;

  private long startTime;

  private int elapsedCounter;

  private int bonusSpawns;

  private int lastSaveTime;

  public byte bestStep;

  private RecordStore recordStore;

  private boolean autoPlay;

  private Enemy[] bitmapItems;
  
  
  // 更新动画帧、计时器、关卡结算以及各组精灵
  private void updateState3() {
    int i;
    // Looping slots: with a limit of 14 a frame runs 1,2…14 and then wraps back to 1.
    for (i = 0; i < 5; ++i) {
      if (this.animFrames[i] < this.animFrames2[i]) {
        ++this.animFrames[i];
      } else {
        this.animFrames[i] = 1;
      }
    }
  
    // Chained slots: each later slot advances only when its flag is 1 and the previous slot has
    // reached frame 18, so every link trails by at least three frames from 15. When slot 9 hits
    // its limit of 22, all five slots return to 15, their flags clear and comboCount2 resets.
    if (this.unitCounts[5] == 1) {
      if (this.animFrames[5] < this.animFrames2[5]) {
        ++this.animFrames[5];
      }
      if (this.unitCounts[6] == 1 && this.animFrames[5] >= 18) {
        if (this.animFrames[6] < this.animFrames2[6]) {
          ++this.animFrames[6];
        }
        if (this.unitCounts[7] == 1 && this.animFrames[6] >= 18) {
          if (this.animFrames[7] < this.animFrames2[7]) {
            ++this.animFrames[7];
          }
          if (this.unitCounts[8] == 1 && this.animFrames[7] >= 18) {
            if (this.animFrames[8] < this.animFrames2[8]) {
              ++this.animFrames[8];
            }
            if (this.unitCounts[9] == 1 && this.animFrames[8] >= 18) {
              if (this.animFrames[9] < this.animFrames2[9]) {
                ++this.animFrames[9];
              }
              if (this.animFrames[9] == this.animFrames2[9]) {
                this.animFrames[5] = 15;
                this.animFrames[6] = 15;
                this.animFrames[7] = 15;
                this.animFrames[8] = 15;
                this.animFrames[9] = 15;
                this.unitCounts[5] = 0;
                this.unitCounts[6] = 0;
                this.unitCounts[7] = 0;
                this.unitCounts[8] = 0;
                this.unitCounts[9] = 0;
                this.comboCount2 = 0;
              }
            }
          }
        }
      }
    }
  
    // Energy is held at checkpointBase in round 0, while blinking, at step 0 or once every step is
    // maxed, so it cannot drain in those cases.
    if (this.currentRound == 0 || this.blinking || stepIndex == 0 || allMaxed) {
      energy2 = checkpointBase;
    }
  
    // -1 means no forced direction.
    if (hintLevel != -1) {
      this.direction = hintLevel;
    }
    // Conditions are checked only in mode 1; checkConditions may switch the mode to 2 or 3, and
    // either one starts the npcX countdown from npcY.
    if (this.actionCode == 1) {
      checkConditions();
      if (this.actionCode == 2) {
        this.npcX = this.npcY;
      }
      if (this.actionCode == 3) {
        this.npcX = this.npcY;
        this.autoTrigger = false;
        pushTrigger(8);
      }
    }
  
    // Mode 2 fires trigger 7 when 40 ticks remain; at 0, mode 3 ends in state 26 with the player
    // deactivated, while mode 2 finishes the round.
    if (this.npcX >= 0) {
      --this.npcX;
      if (this.npcX == 40 && this.actionCode == 2) {
        pushTrigger(7);
        this.autoTrigger = false;
      }
      if (this.npcX == 0) {
        if (this.actionCode == 3) {
          this.actionCode = 0;
          setState(26, 0);
          this.player.active = false;
        } else
          if (this.actionCode == 2) {
            // Finishing round 0 restores full hp, clears the item count and energy, sets round and
            // mode to -1, loads new text and starts phase 5 without grading.
            if (this.currentRound == 0) {
              this.player.hp = this.player.hpShown = this.player.maxHp;
              this.counters[9] = 0;
              this.energy2 = 0;
              this.direction = 0;
              this.currentRound = -1;
              this.actionCode = -1;
              GameData.textLines = readTextLines("/data/task/fight1.xtx");
              pushTrigger(33);
              this.battleStage = 0;
              this.autoPlay = true;
              resetLevel();
              startPhase(5);
            } else {
              this.inBattle = false;
              this.autoPlay = true;
              resetLevel();
              // Divides by the player's current hp, so this path needs hp to be non-zero.
              this.lastSaveTime = this.bonusSpawns * 100 / this.player.hp;
              // Round 1 restores battleStage and the item count saved in savedStage and
              // pendingBonus.
              if (this.currentRound == 1) {
                this.battleStage = this.savedStage;
                this.counters[9] = this.pendingBonus;
                this.energy2 = 0;
                this.direction = 0;
              }
  
              // Whole seconds since startTime; 95,400 ms gives 95.
              this.elapsedCounter = (int) (System.currentTimeMillis() - this.startTime) / 1000;
              this.lastResults[0] = this.elapsedCounter;
              this.lastResults[1] = this.bestScore2;
              // Example: bonusCounter 200 against hpTable[0] of 145 gives 137, which is then
              // clamped to 100.
              this.lastResults[2] = this.bonusCounter * 100 / this.hpTable[difficulty2];
              this.lastResults[3] = this.lastSaveTime * 100 / this.player.maxHp;
              if (this.lastResults[2] > 100) {
                this.lastResults[2] = 100;
              }
  
              // Time is better when smaller, and a stored 0 is replaced whatever the new time;
              // results 1 and 2 keep the maximum, and result 3 is not kept.
              boolean loot = 0 == (this.bestScores[0]);
              if (loot || this.bestScores[0] > this.lastResults[0]) {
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
              byte[] boarders = {1, 2, 5, 10};
              int i2 = 0;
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
                quality += boarders[tmpLevel];
              }

              // In normal mode the rank is how many of the first three rankThresholds the quality
              // reaches (0–3); hard mode always gives 4.
              if (!this.hardMode) {
                while ((i2 < 3) && (quality >= (GameData.rankThresholds[i2]))) {
                  ++i2;
                }
                this.bestStep = (byte) i2;
              } else {
                this.bestStep = 4;
              }

              // Only an improved rank is stored. The scan stops at the first entry that is not 4,
              // so allMaxed is set only when every step holds 4.
              if (this.bestStep > this.bestSteps[this.stepIndex]) {
                this.bestSteps[this.stepIndex] = this.bestStep;
                i = 0;
                while (i < this.bestSteps.length && this.bestSteps[i] == 4) {
                  if (i == this.bestSteps.length - 1) {
                    this.allMaxed = true;
                  }
                  ++i;
                }

              }

              // Round 10 does not advance; other rounds increment attackCounts for the round just
              // finished and then move currentRound forward.
              if (this.currentRound != 10) {
                int[] array = this.attackCounts;
                i = this.currentRound;
                this.currentRound = i + 1;
                array[i] += 1;
              }

              // Progress is saved before switching to the result state.
              writeSaveData();
              setState(31, 2);
            }
          }
      }
    }
  
    // cameraMode counts down to -1 and stops there.
    if (cameraMode >= 0) {
      --this.cameraMode;
    }
  
  
    updateSprites(towers);
  
    updateSprites(bullets);
  
    // Pool 0 rebuilds attackingUnits (kind 2) and effects (kind 6) each tick; a kind-6 object
    // whose timer equals 30 spawns a kind-17 object in pool 1 at its own position.
    if (cells[0] != null) {
      this.attackingUnits.removeAllElements();
      this.effects.removeAllElements();
      for (i = 0; i < this.counts[0]; ++i) {
        if (this.flags[0][i] > 0) {
          this.cells[0][i].update();
          updateBounds(this.cells[0][i]);
          Enemy enemy = this.cells[0][i];
          if (enemy.kind == 6 && enemy.timer == 30) {
            byte b = findFreeSlot(1);
            initSlot(1, b, 17, 20, enemy.x, enemy.y, 1, 1);
            cells[1][b].value = lookupRange(0, 0, 0);
            cells[1][b].amount = 0;
          }
          // Dead objects free their slot by clearing their flag.
          if (!enemy.alive) {
            this.flags[0][i] = 0;
            this.flags[0][this.counts[0]]--;
          } else {
            switch (enemy.kind) {
              case 2 -> this.attackingUnits.addElement(this.cells[0][i]);
              case 6 -> this.effects.addElement(this.cells[0][i]);
            }
          }
        }
      }
    }
  
    // Pool 1 objects with a non-empty hitbox are tested against every enemy by index and against
    // the player with index -1.
    if (cells[1] != null) {
      for (i = 0; i < this.counts[1]; ++i) {
        if (this.flags[1][i] > 0) {
          this.cells[1][i].update();
          updateBounds(this.cells[1][i]);
          Enemy enemy = this.cells[1][i];
          if (enemy.hasHitbox) {
            int num = this.enemies.length;
  
            for (int j = 0; j < num; ++j)//是否碰到敌人
            {
              checkContact(enemy, this.enemies[j], j);
            }
            checkContact(enemy, player, -1);
          }
          if (!this.cells[1][i].alive) {
            this.flags[1][i] = 0;
            this.flags[1][this.counts[1]]--;
          }
        }
      }
    }
  
    // Pool 3 holds pickups; their rectangles are refreshed here for the collection pass later in
    // this tick.
    if (cells[3] != null) {
      for (i = 0; i < this.counts[3]; ++i) {
        if (this.flags[3][i] > 0) {
          this.cells[3][i].update();
          updateBounds(this.cells[3][i]);
          if (!this.cells[3][i].alive) {
            this.flags[3][i] = 0;
            this.flags[3][this.counts[3]]--;
          }
        }
      }
    }
  
    // Pool 2 has no bounds update and is sorted by category 1, 2 and 3 into meleeUnits, pending
    // and messages.
    if (cells[2] != null) {
      this.messages.removeAllElements();
      this.pending.removeAllElements();
      this.meleeUnits.removeAllElements();
  
      for (i = 0; i < this.counts[2]; ++i) {
        if (this.flags[2][i] > 0) {
          this.cells[2][i].update();
          if (!this.cells[2][i].alive) {
            this.flags[2][i] = 0;
            this.flags[2][this.counts[2]]--;
          } else {
            switch (cells[2][i].category) {
              case 1 -> meleeUnits.addElement(cells[2][i]);
              case 2 -> pending.addElement(cells[2][i]);
              case 3 -> messages.addElement(cells[2][i]);
            }
          }
        }
      }
    }
  
    // gender, blinkTimer and pickupTimer count down to -1 and stop there.
    if (gender >= 0) {
      --this.gender;
    }
    decrementCooldown();
  
    if (blinkTimer >= 0) {
      --this.blinkTimer;
    }
  
    if (pickupTimer >= 0) {
      --this.pickupTimer;
    }
  
    // A pickup is collected when the player's x,y point lies inside its hit rectangle, edges
    // included, and only while hp is not negative.
    for (i = 0; i < this.counts[3]; ++i) {         //道具
      if (this.flags[3][i] > 0) {
        Enemy enemy = this.cells[3][i];

        if (enemy.alive && player.hp >= 0) {
          if ((containsPoint(player.x, player.y, enemy.hitLeft, enemy.hitTop, enemy.hitRight, enemy.hitBottom))) {
            int kind=enemy.value;
            // Effects are stored offset by 30. lastEventValue is -1 for effects that carry no
            // amount and holds the gained value otherwise.
            switch(GameData.itemEffects[kind]-30){
              case 0:
                // A maxHp of 500 adds 100 points here, or 200 in the next case.
                addScore((player.maxHp / 10) << 1);
                lastEventValue=-1;
                break;
              case 1:
                addScore((player.maxHp / 10) << 2);
                lastEventValue=-1;
                break;
              case 2:
                player.hp = player.hpShown = player.maxHp;
                lastEventValue=-1;
                break;
              case 3:
                energy2 = checkpointBase;
                lastEventValue=-1;
                break;
              case 4:
                // Random gain from damageRange for the current round, tripled in hard mode, and
                // added to counters[0].
                short rang=damageRange[currentRound<<1];
                int damageBase  =rang+(nextRandomValue()%(damageRange[(currentRound<<1)+1]));
                lastEventValue= hardMode?3*damageBase:damageBase;
                counters[0]+=lastEventValue;
                break;
              case 5:
                short rang2=damageRange[currentRound<<1];
                int damageBase2  =rang2+(nextRandomValue()%(damageRange[(currentRound<<1)+1]));
                lastEventValue= hardMode?3*damageBase2:damageBase2;
                counters[0]+=lastEventValue;
                break;
              case 6:
                lastEventValue= hardMode?3:1;
                counters[1]+=lastEventValue;
                break;
              case 7:
                ++counters[2];
                lastEventValue=-1;
                break;
              case 8:
                ++counters[3];
                // Cases 8 to 13 raise a stat counter and recalculate stats.
                lastEventValue=-1;
                recalcStats();
                break;
              case 9:
                ++counters[4];
                lastEventValue=-1;
                recalcStats();
                break;
              case 10:
                ++counters[5];
                lastEventValue=-1;
                recalcStats();
                break;
              case 11:
                ++counters[6];
                // Counter 6 never exceeds 50.
                if(counters[6]>=50){
                  counters[6]=50;
                }
                lastEventValue=-1;
                recalcStats();
                break;
              case 12:
                ++counters[7];
                lastEventValue=-1;
                recalcStats();
                break;
              case 13:
                ++counters[8];
                lastEventValue=-1;
                recalcStats();
                break;
              // The first five items select steps 4 to 8, and each item replaces bonusSprite with
              // a newly initialised Hero.
              case 14:
                ++counters[9];
                lastEventValue=-1;
                if(counters[9]==1){
                  setNextStep(4);
                }
                if(counters[9]==2){
                  setNextStep(5);
                }
                if(counters[9]==3){
                  setNextStep(6);
                }
                if(counters[9]==4){
                  setNextStep(7);
                }
                if(counters[9]==5){
                  setNextStep(8);
                }
                bonusSprite=new Hero ();
                bonusSprite.init(0,0,0,100,150,0,-1);
                break;
            }


            // While conditions are checked, the pickup is reported to matchCondition once per unit
            // of its amount.
            if (this.actionCode == 1) {
              int repeat = 0;
              while (repeat < enemy.amount) {
                matchCondition(3, enemy.value);
                ++repeat;
              }
            }

            this.pickupKind = (byte) enemy.value;
            this.pendingDamage = enemy.amount;
            // An idle timer restarts at 28; a timer with 0–3 ticks left is mirrored, so 2 becomes
            // 26; otherwise it resets to 24.
            if (this.pickupTimer < 0) {
              this.pickupKind = (byte) enemy.value;
              this.pendingDamage = enemy.amount;
              this.pickupTimer = 28;
            } else if (this.pickupTimer < 4 && this.pickupTimer >= 0) {
              this.pickupTimer= (byte)(28 - this.pickupTimer);
            } else {
              this.pickupTimer=24;
            }
            // The slot flag is cleared only on a later tick by the pool 3 loop, once it sees alive
            // is false.
            this.cells[3][i].alive = false;
            this.cells[3][i].kind = -1;


          }
        }
      }
    }
    // decorations may be null, but bitmapItems must be set.
    if (this.decorations != null) {
      for (i = 0; i < this.decorations.length; ++i) {
        this.decorations[i].update();
      }
    }
    if (this.cooldown >= 0) {
      --this.cooldown;
    }

    for (i = 0; i < this.bitmapItems.length; ++i) {
      this.bitmapItems[i].update();
    }

  }
  /**
   * Each frame has four table entries (left, top, right, bottom offsets). A facing other than 0
   * mirrors the box horizontally, so with x=100, left -10 and right 20 the box spans 90..120
   * unmirrored and 80..110 mirrored. hasHitbox is false when either side has zero size.
   */
  private static void updateBounds(Enemy enemy) {
    int dirOffset = enemy.frame << 2;
    if (enemy.facing == 0) {
      enemy.hitLeft = enemy.x + GameData.hitBoxes[enemy.animId][dirOffset];
      enemy.hitRight = enemy.x + GameData.hitBoxes[enemy.animId][dirOffset + 2];
      enemy.bodyLeft = enemy.x + GameData.bodyBoxes[enemy.animId][dirOffset];
      enemy.bodyRight = enemy.x + GameData.bodyBoxes[enemy.animId][dirOffset + 2];
    } else {
      enemy.bodyLeft = enemy.x - GameData.bodyBoxes[enemy.animId][dirOffset + 2];
      enemy.bodyRight = enemy.x - GameData.bodyBoxes[enemy.animId][dirOffset];
      enemy.hitLeft = enemy.x - GameData.hitBoxes[enemy.animId][dirOffset + 2];
      enemy.hitRight = enemy.x - GameData.hitBoxes[enemy.animId][dirOffset];
    }
    enemy.bodyTop = enemy.y + GameData.bodyBoxes[enemy.animId][dirOffset + 1];
    enemy.bodyBottom = enemy.y + GameData.bodyBoxes[enemy.animId][dirOffset + 3];
    enemy.hitTop = enemy.y + GameData.hitBoxes[enemy.animId][dirOffset + 1];
    enemy.hitBottom = enemy.y + GameData.hitBoxes[enemy.animId][dirOffset + 3];
    enemy.hasHitbox = enemy.hitTop != enemy.hitBottom && enemy.hitLeft != enemy.hitRight;
  }

  private static void updateSprites(Enemy[] sprites) {
    if (sprites == null) {
      return;
    }
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].update();
    }
  }

  private void forwardToHandler(int frame) {
    this.canvas.handleEvent(frame);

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
   * Fresh progress: every attackCounts entry is -1 except index 0, which is 0, and checkpointBase
   * starts at 1000.
   */
  private void loadDefaults() {
    this.battleStage = (byte) GameData.defaults[4];
    this.defaultStance = (byte) GameData.defaults[5];
    this.blockedCol = (byte) GameData.defaults[6];
    this.chapterIndex = (byte) GameData.defaults[19];
    this.totalScore = 0;
    this.attackCounts = new int[10];
    fillArray(this.attackCounts, -1);
    this.attackCounts[0] = 0;
    this.bestScores = new int[10];
    this.bestSteps = new int[10];
    this.comboStates = new byte[10];
    fillArray(this.counters, 0);
    this.difficulty = 0;
    this.autoPlay = false;
    this.checkpointBase = 1000;
    this.flagBytes = new byte[4];
    this.bossActive = false;
    this.bossAlive = false;
    this.hasItem = false;
    this.animating = false;
    this.isHardMode = false;
    this.allMaxed = false;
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
        this.battleStage = dis.readByte();
        this.defaultStance = dis.readByte();
        this.blockedCol = dis.readByte();
        this.chapterIndex = dis.readByte();
        this.totalScore = dis.readInt();
        readInts(dis, this.attackCounts);
        readInts(dis, this.bestScores);
        readInts(dis, this.bestSteps);
        readBytes(dis, this.comboStates);
        readInts(dis, this.counters);
        this.difficulty = dis.readByte();
        this.autoPlay = dis.readBoolean();
        this.checkpointBase = dis.readInt();
        readBytes(dis, this.flagBytes);
        this.bossActive = dis.readBoolean();
        this.bossAlive = dis.readBoolean();
        this.hasItem = dis.readBoolean();
        this.animating = dis.readBoolean();
        this.isHardMode = dis.readBoolean();
        this.allMaxed = dis.readBoolean();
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

}
