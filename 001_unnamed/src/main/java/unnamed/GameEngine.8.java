package unnamed;

import game.GameCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
    public byte mode = 0;
    private GameCanvas canvas;
    public int selectedIndex = -1,
            prevIndex = -1,
            hoverIndex = -1,
            lastIndex = -1;
    public boolean comboActive = false;
    public int areaWidth,
            hover,
            elapsedTicks,
            bonus = 0;
    /**
     * Indexed by gstage: under strongAttack, outgoing damage is divided by this entry and incoming
     * damage multiplied by it.
     */
    private int levelCosts[] = new int[]
    {
        6, 6, 8, 8, 8, 10, 10, 10, 10, 14
    };
    public boolean dirty = false,
            canAttack = false,
            finished = false;
    public short gtimer2 = 0;
    private boolean bossSpawned = false,
            altUsed = false;

    public short routeDamage[][] = new short[][]
    {
        {
            260
        },
        {
            260
        },
        {
            260
        },
        {
            260, 300
        },
        {
            260, 300
        }
    };

    private boolean halfDamage = false;
    public int gold = 0;
    private short damageRange[] = new short[]
    {
        1, 5, 1, 5, 5, 10, 10, 20, 20, 30, 30, 50, 50, 80, 80, 120, 120, 150, 120, 150, 120, 150
    };
    private byte chosenHero = -1;
    public int bossHP1 = 0, bossHP2 = 0, currentAreaIndex = 0;
    private byte phase = 0;
    /**
     * Counts enemy hits on the player so that every third hit uses stateAnims instead of state 13.
     */
    private int altTimer;
    public int offset, areaHeight;
    private InputStream iStream;
    public int comboIndex;
    private byte damageFactor;
    private RecordStore rs;
    private byte[] dirs;
    public Hero player;
    public Hero[] enemies;
    private byte[] animTimers;
    private byte[] cellCounts;
    private Enemy[][] cells;
    /**
     * Per-layer cell flags; the slot at index cellCounts[layer] holds the layer's live count,
     * which addCells and the position log read.
     */
    private byte[][] mapflags;
    private Vector paths2;
    private boolean isAnim,
            stopAnim;
    private int hitEnergy,
            hurtEnergy;
    public short charLevel;
    private short maxCharStage;
    /**
     * Set to 60 and 3 whenever a hit lands in either direction.
     */
    private byte comboCounter,
            comboDamage;
    private boolean strongAttack;
    private byte[] hitAnims, stateAnims;
    private int[] comboThresholds, comboWeapons, bonusLevels;
    /**
     * Draw queue kept in ascending y by enqueue, with paths2 entries appended after the sorted
     * part.
     */
    public Vector overlay;
    private int queueSize;
    private int[] levelDurations;
    public int bonusPercent;
    private int[] offsets2, offsets;
    public byte gstage, mode2;
    /**
     * One row per area, rewritten each update, holding kind, x, y and frame for each recorded
     * first-layer cell.
     */
    private short[][][] positionLog;
    private int damageTaken;
    private Enemy[] items;
    public byte[] mapIdx;
    public boolean inCombat;

    private void update1st()
    {
        // In phase 1 only live first-layer cells and overlay positions update: no combat and no
        // position log.
        if (phase == 1)
        {
            for (int i = 0; i < cellCounts[0]; i++)
                if (mapflags[0][i] > 0)
                    updateCell(i);
            updateOverlayPositions();
            return;
        }

        int state = 0,
                ranged = -1,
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
                    if (player.canHit && enemies[i].inRange && intersects(player.attackRect(), enemies[i].bodyRect()))
                    {
                        if (enemies[0].state == 25)
                            break scan;

                        // The hit enemy with the highest rank becomes the combo target; on equal
                        // rank the later index wins because of >=.
                        if (ranged < 0 || enemies[i].rank >= enemies[ranged].rank)
                            ranged = i;

                        state = 1;
                        comboActive = true;

                        // Integer division runs left to right, so truncation happens before the
                        // multiply; e.g. base 100, divisor 3, multiplier 2 gives 33 then 66, and
                        // with gstage 0 (cost 6) 11.
                        if (strongAttack)
                            enemies[i].damage = computeValAndPerform(-1, i, -1) / Tables.damageDivisors[player.type] * Tables.damageMultipliers[player.type] / levelCosts[gstage];
                        else
                            enemies[i].damage = computeValAndPerform(-1, i, -1) / Tables.damageDivisors[player.type] * Tables.damageMultipliers[player.type];

                        // Player types 0 and 1, or a target whose health is already 0 or less
                        // before this hit, always deal exactly 1.
                        if (player.type > 1 && enemies[i].health > 0)
                        {
                            // On a roll below bonusPercent the damage is recomputed; without
                            // strongAttack dx 0 selects offsets instead of offsets2, and a slot-2
                            // effect spawns 10 left of and 35 above the enemy.
                            if (nextRandom() % 100 < bonusPercent)
                            {
                                if (strongAttack)
                                    enemies[i].damage = computeValAndPerform(-1, i, -1) / Tables.damageDivisors[player.type] * Tables.damageMultipliers[player.type] / levelCosts[gstage];
                                else
                                    enemies[i].damage = computeValAndPerform(-1, i, 0) / Tables.damageDivisors[player.type] * Tables.damageMultipliers[player.type];

                                byte slot = findFreeSlot(2);
                                initSlot(2, slot, 17, 5 + nextRandom() % 2,
                                        enemies[i].x - 10,
                                        enemies[i].y - 35, 1, 0);
                            }
                        }
                        else
                            enemies[i].damage = 1;

                        if (player.type == 7)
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
                                    if (player.anim == 57)
                                    {
                                        // With animation 57 the first chained enemy is turned to
                                        // face the player and placed 40 pixels in front of it.
                                        enemies[chain[0]].flip = player.flip == 0 ? (byte) 1 : (byte) 0;
                                        int dir = player.flip == 0 ? 1 : -1;
                                        enemies[chain[0]].x = player.x + dir * 40;
                                        enemies[chain[0]].y = player.y;
                                        enemies[chain[0]].state = 22;
                                    }
                                }
                                else
                                    enemies[chain[n]].state = 11;
                            }
                            if (player.anim == 63)
                                enemies[i].state = 11;
                            enemies[i].health -= enemies[i].damage;
                        }
                        else if (player.type == 22)
                        {
                            enemies[i].health -= enemies[i].damage;
                            enemies[i].state = 24;
                        }
                        else if (player.type == 6)
                        {
                            enemies[i].health -= enemies[i].damage;
                            enemies[i].state = 27;
                        }
                        else
                        {
                            enemies[i].health -= enemies[i].damage;
                            // Type 18 enemies always take state 7; others index hitAnims by the
                            // larger of attacker attack level and target defense level.
                            if (enemies[i].type != 18)
                                enemies[i].state = hitAnims[computeRangeValue(player, enemies[i])];
                            else
                                enemies[i].state = 7;
                        }

                        enemies[i].hits++;
                        advanceTick();

                        // extra hit for weapons whose kill threshold is reached
                        for (int w = 0; w < comboWeapons.length; w++)
                            if (player.type == comboWeapons[w] && player.kills >= comboThresholds[w])
                            {
                                enemies[i].state = 11;
                                enemies[i].health -= enemies[i].damage;
                                enemies[i].hits++;
                                advanceTick();
                            }

                        // Family 2 enemies struck by player types 2 to 5 regain three quarters of
                        // one damage value unless in state 7; e.g. damage 20 with no extra hit
                        // nets a loss of 5.
                        if (enemies[i].family == 2 && (player.type == 2 || player.type == 3 || player.type == 4 || player.type == 5) && enemies[i].state != 7)
                        {
                            enemies[i].health += enemies[i].damage * 3 / 4;
                            enemies[i].state = 10;
                        }
                    }

                    // enemy hits player
                    if (enemies[i].canHit && player.inRange && intersects(enemies[i].attackRect(), player.bodyRect()))
                    {
                        // Set unconditionally here, so state != 0 below always comes with ranged
                        // >= 0 and comboIndex gets a real index.
                        ranged = i;
                        if (chosenHero < 0)
                        {
                            // altTimer goes 1, 2, then 3, where it resets to 0 and the level-based
                            // stateAnims entry replaces state 13.
                            player.nextState = 13;
                            altTimer++;
                            if (altTimer > 2)
                            {
                                altTimer = 0;
                                player.nextState = stateAnims[computeRangeValue(enemies[i], player)];
                            }
                            setState(player, -1);

                            // Makes the player face the attacker: flip 0 gives 1 and flip 1 gives
                            // 0.
                            player.flip = (byte) ((enemies[i].flip + 1) % 2);

                            // damageDivisors holds 26 entries per family; halfDamage halves the
                            // result instead of multiplying by damageFactor.
                            if (!halfDamage)
                                player.damage = computeValAndPerform(i, i, 0) / Tables.damageDivisors[enemies[i].family * 26 + enemies[i].type] * damageFactor;
                            else
                                player.damage = computeValAndPerform(i, i, 0) / Tables.damageDivisors[enemies[i].family * 26 + enemies[i].type] / 2;

                            // damageTaken accumulates exactly what is subtracted from player
                            // health.
                            if (strongAttack)
                            {
                                player.health -= player.damage * levelCosts[gstage];
                                damageTaken += player.damage * levelCosts[gstage];
                            }
                            else
                            {
                                player.health -= player.damage;
                                damageTaken += player.damage;
                            }

                            state = 1;
                        }

                        // Runs outside the chosenHero check, so type 10 attackers always force
                        // state 20 with hits reset to 1.
                        if (enemies[i].type == 10)
                        {
                            player.nextState = 20;
                            player.hits = 1;
                            setState(player, -1);
                        }

                        // E.g. maxHealth 100 triggers at health 25 or less, once the attacker's
                        // timer reaches 9.
                        if (enemies[i].timer >= 9 && enemies[i].health <= enemies[i].maxHealth / 4 && (enemies[i].type == 2 || enemies[i].type == 3 || enemies[i].type == 4))
                            enemies[i].state = 20;

                        // bonusLevels is indexed by family minus 11, so type 10 enemies reaching
                        // this check need a family of at least 11.
                        if (enemies[i].type == 10 && enemies[i].kills >= bonusLevels[enemies[i].family - 11])
                            player.nextState = 12;
                        // Applied for every enemy touching the player, even when chosenHero is
                        // set.
                        restoreEnergy(hurtEnergy);
                    }
                }

            if (state != 0)
            {
                if (player.type > 1)
                    tryClaimTrigger(2);

                // maxCharStage keeps the peak charLevel reached at any contact.
                if (charLevel > maxCharStage)
                    maxCharStage = charLevel;

                comboCounter = 60;
                comboDamage = 3;
                comboIndex = ranged;
                restoreEnergy(hitEnergy);
                if (mode2 == 1)
                    matchNextCharAction(5, player.type);
            }
        }

        // record the state of the first cell layer
        positionLog[currentAreaIndex] = null;
        // The row count comes from the live-count slot of layer 0, with four shorts per recorded
        // cell.
        positionLog[currentAreaIndex] = new short[mapflags[0][cellCounts[0]]][4];
        int n = 0;
        for (int i = 0; i < cellCounts[0]; i++)
            if (mapflags[0][i] > 0)
            {
                // A negative updateCell result marks the current row -1 without advancing n, so
                // the next recorded cell overwrites that mark.
                if (updateCell(i) >= 0)
                {
                    positionLog[currentAreaIndex][n][0] = (short) cells[0][i].kind;
                    positionLog[currentAreaIndex][n][1] = (short) cells[0][i].x;
                    positionLog[currentAreaIndex][n][2] = (short) cells[0][i].y;
                    positionLog[currentAreaIndex][n++][3] = cells[0][i].frame;
                }
                else
                    positionLog[currentAreaIndex][n][0] = -1;
            }

        updateOverlayPositions();
    }

    /**
     * c below 0 means the player is attacking: dx 0 reads offsets, any other dx offsets2;
     * otherwise levelDurations is used, always keyed by family of enemies[e].
     */
    private int computeValAndPerform(int c, int e, int dx)
    {
        if (c < 0)
        {
            if (dx == 0)
                return offsets[enemies[e].family];
            return offsets2[enemies[e].family];
        }
        return levelDurations[enemies[e].family];
    }

    /**
     * The result indexes hitAnims and stateAnims, so those arrays must cover every level the
     * tables can return.
     */
    private byte computeRangeValue(Hero h, Hero h2)
    {
        byte b1 = Tables.attackLevel(h.level, h.type),
                b2 = Tables.defenseLevel(h2.level, h2.type, h2.family);

        return (byte) (b1 >= b2 ? b1 : b2);
    }

    // keeps the draw queue sorted by y
    private void enqueue(Effect b)
    {
        queueSize = overlay.size();

        if (queueSize == 0)
        {
            overlay.addElement(b);
            return;
        }

        // Fast path: an element below the current last one is appended without scanning.
        if (((Effect) overlay.elementAt(queueSize - 1)).y < b.y)
        {
            overlay.addElement(b);
            return;
        }

        // The scan always finds a slot, since the fast path failed; ties go before existing equal
        // y, e.g. ys 10, 20, 30 with b.y 20 insert at index 1.
        for (int i = 0; i < queueSize; i++)
            if (((Effect) overlay.elementAt(i)).y >= b.y)
            {
                overlay.insertElementAt(b, i);
                break;
            }
    }

    private void addCells(int eff)
    {
        // A live count of 0 or less skips the layer even if individual flags are set.
        if (mapflags[eff][cellCounts[eff]] <= 0)
            return;

        for (int i = 0; i < cellCounts[eff]; i++)
            if (mapflags[eff][i] != 0)
                enqueue(cells[eff][i]);
    }

    /**
     * Rebuilds the draw order from scratch; player, enemies and cells all pass through enqueue, so
     * Hero and Enemy must be Effect types.
     */
    private void rebuildQueue()
    {
        overlay.removeAllElements();

        enqueue(player);

        if (enemies != null)
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i].active && enemies[i].visible)
                    enqueue(enemies[i]);

        addCells(0);
        addCells(1);

        // Items join only during combat and only where mapIdx is positive.
        if (inCombat)
            for (int i = 0; i < items.length; i++)
                if (mapIdx[i] > 0)
                    enqueue(items[i]);

        addCells(3);

        // paths2 entries bypass the y sort and always come after everything enqueued above.
        int i = 0;
        while (i < paths2.size())
            overlay.addElement(paths2.elementAt(i++));
    }
}
