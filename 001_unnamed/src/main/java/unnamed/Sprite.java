/*
 * A fighter: the player, the enemies and the showcase figure of the intro and skill screens. The
 * engine decides what it wants through mode, aiState, moveDir and the velocities; the sprite plays
 * its actions from the NPC slot tables (see Effect), walks, is pushed back, counts its AI timer and
 * schedules the events of the action it plays.
 *
 * Actions used by the engine: 0 idle and 1 walk loop; 2 to 5 are the attacks of the combo; 12 and
 * 20 knock down, 13, 18 and 22 are hits taken, 14 is dead; the others are specials and recoveries.
 */
package unnamed;

public class Sprite extends Effect {
    /**
     * Sign of "forward" for each facing: right for 0, left for 1.
     */
    public static final int[] facingSign = {1, -1};

    /**
     * Ticks a dead fighter stays on the ground before it is removed or the game is over.
     */
    private static final int DEATH_TICKS = 30;
    /**
     * Walk step in pixels per tick of the player (family 0) and of everyone else.
     */
    private static final int PLAYER_SPEED = 6;
    private static final int ENEMY_SPEED = 4;
    /**
     * NPC slot of the shared effects; action events spawn their cells from it.
     */
    private static final int EFFECT_SLOT = 17;

    /**
     * First init argument as given: name and portrait index, mission kill type.
     */
    public byte id;
    /**
     * Family 0 is the player, 1 to 16 the enemy families: row of the per-family tables.
     */
    public int family;
    /**
     * Fighting class 0..9 (6..9 are bosses): row of the engine's reach table and boss AI.
     */
    public int type;
    public int variant;
    /**
     * 0-1 normal, 2-3 elite, above 3 boss.
     */
    public int rank;
    /**
     * rank + 1; sets the length of the enemy's health bar.
     */
    public int level;
    /**
     * Walk direction: 0 left, 1 up, 2 right, 3 down.
     */
    public int moveDir;
    public int speed;
    /**
     * Knock-back per tick while action 12 plays: velX backwards from the facing, velY down.
     */
    public byte velX, velY;
    public int hp, maxHp;
    /**
     * Trailing health bar value; the engine eases it toward hp.
     */
    public int displayedHp;
    /**
     * Hit points in percent of maxHp.
     */
    public int hpPercent;
    public boolean visible, initialVisible, onScreen, hasBody, hostile;
    /**
     * True while lying on the ground: knocked down (12, 20) or dead (14).
     */
    public boolean grounded;
    /**
     * mode is the action the engine asks for, state the action playing and lastAction the one
     * played before it.
     */
    public int mode, state, lastAction;
    public int aiState, aiTimer;
    /**
     * Ticks since the current action started, and its entry being shown out of frameCount.
     */
    public int tick, frame, frameCount;
    public int stunTime, deathStage, dying, deathTimer, deathTimerMax;
    /**
     * Step of the attack combo 0..4: each attack started raises it, finishers, specials and hits
     * taken clear it.
     */
    public int comboStep;
    /**
     * Set by the engine to make the next updateAction switch at once; cleared by the switch.
     */
    public int chained;
    public int status;
    /**
     * Actions started since the last attack; weak enemies attack once it passes a threshold.
     */
    public int actionsSinceAttack;
    public int damage, hits;
    /**
     * Events of the current action are actorEvents rows eventIndex up to eventCount - 1; the next
     * one fires at tick nextEventTick, -1 when none is left.
     */
    public int nextEventTick, eventIndex, eventCount;

    public Sprite() {
        nextEventTick = -1;
    }

    /**
     * Places the fighter and starts it idle. id is both its family and its NPC slot, so the player
     * and the showcase figure (id 0) animate from slot 0. variant is also the fighting class.
     * Hit points are left to setHealth; moveDir is kept, so a respawn keeps the side it walks in
     * from. slot (the index in enemies, -1 otherwise) is not needed here.
     */
    public void init(int id, int facing, int variant, int x, int y, int rank, int slot) {
        this.id = (byte) id;
        family = id;
        animId = id;
        this.variant = variant;
        type = variant >= 0 && variant <= 9 ? variant : 0;
        this.rank = rank;
        level = rank + 1;
        this.facing = (byte) facing;
        this.x = x;
        this.y = y;
        speed = id == 0 ? PLAYER_SPEED : ENEMY_SPEED;
        velX = 0;
        velY = 0;
        active = true;
        visible = true;
        initialVisible = true;
        hostile = true;
        onScreen = false;
        hasBody = false;
        canHit = false;
        grounded = false;
        aiState = 0;
        aiTimer = 0;
        stunTime = 0;
        deathStage = 0;
        dying = 0;
        deathTimerMax = DEATH_TICKS;
        deathTimer = DEATH_TICKS;
        chained = 0;
        status = 0;
        actionsSinceAttack = 0;
        comboStep = 0;
        damage = 0;
        hits = 0;
        hpPercent = 100;
        mode = 0;
        state = 0;
        lastAction = 0;
        startAction(0);
    }

    /**
     * Full health of v hit points.
     */
    public void setHealth(int v) {
        maxHp = v;
        hp = v;
        hpPercent = 100;
    }

    /**
     * Starts action a at once, whatever is playing.
     */
    public void forceAction(int a) {
        mode = a;
        chained = 0;
        startAction(a);
    }

    /**
     * One tick of a fighter that is not stunned; next is the action the engine asks for.
     * A request replaces the current action when chained is set, when the current one has shown
     * its last entry, when idle or walking, or when it ranks higher (hits taken over attacks,
     * knock-down and death over hits); otherwise the current action goes on. An action that has
     * played out loops (idle, walk), holds its last frame (dead), goes back to idle (hits and
     * knock-downs) or starts again (attacks and specials still asked for).
     */
    public void updateAction(int next) {
        boolean ended = frame + 1 >= frameCount;
        if (chained != 0 || next != state && (ended || rankOf(state) == 0 || rankOf(next) > rankOf(state))) {
            chained = 0;
            startAction(next);
        } else if (!ended) {
            frame++;
            tick++;
            frameIndex = stepFrame(animId, state, frame);
        } else if (state == 0 || state == 1) {
            frame = 0;
            tick++;
            frameIndex = stepFrame(animId, state, 0);
        } else if (state == 14) {
            tick++;
        } else if (rankOf(state) >= 2) {
            mode = 0;
            startAction(0);
        } else {
            startAction(state);
        }

        // Walking moves by speed along moveDir; knock-back pushes away from the facing side.
        if (state == 1) {
            switch (moveDir) {
                case 0:
                    x -= speed;
                    break;
                case 1:
                    y -= speed;
                    break;
                case 2:
                    x += speed;
                    break;
                case 3:
                    y += speed;
                    break;
                default:
                    break;
            }
        } else if (state == 12) {
            x -= facingSign[facing != 0 ? 1 : 0] * velX;
            y += velY;
        }
        // The AI only sets the timer; it runs down here and stops at -1.
        if (aiTimer >= 0) {
            aiTimer--;
        }
        refresh();
    }

    /**
     * One tick while stunned: the frame holds and the stun runs down. The request stays in mode
     * and is applied by updateAction once the stun is over.
     */
    public void updateStunned(int next) {
        if (stunTime > 0) {
            stunTime--;
        }
        refresh();
    }

    /**
     * The event at eventIndex as Cell.init arguments: {slot, action, x, y, parameter, facing}.
     * actorEvents rows are {tick, owner slot, owner action, effect action, parameter}; the effect
     * plays from the shared effects slot at the fighter's position and facing. Never null.
     */
    public int[] currentEvent() {
        int[] event = new int[6];
        event[0] = EFFECT_SLOT;
        event[2] = x;
        event[3] = y;
        event[5] = facing;
        int[] events = GameData.actorEvents;
        int at = eventIndex * 5;
        if (events != null && eventIndex >= 0 && at + 4 < events.length) {
            event[1] = events[at + 3];
            event[4] = events[at + 4];
        }
        return event;
    }

    /**
     * Attack box as {left, top, right, bottom}; callers test canHit first.
     */
    public int[] attackRect() {
        return new int[]{hitLeft, hitTop, hitRight, hitBottom};
    }

    /**
     * Draw descriptor of the current frame placed at screen position (sx, sy), wherever the
     * fighter stands in the world.
     */
    public int[] drawDataAt(int sx, int sy) {
        return drawData(sx - x, sy - y);
    }

    /**
     * Starts action a from its first entry and looks up its events. lastAction keeps the action
     * that was playing.
     */
    private void startAction(int a) {
        lastAction = state;
        state = a;
        tick = 0;
        frame = 0;
        frameCount = stepCount(animId, a);
        frameIndex = stepFrame(animId, a, 0);
        // Only the knock-back action uses the velocities the engine set with it.
        if (a != 12) {
            velX = 0;
            velY = 0;
        }
        if (a >= 2 && a <= 5) {
            if (comboStep < 4) {
                comboStep++;
            }
            actionsSinceAttack = 0;
        } else {
            // Idle, walk and the recoveries 15-17 keep the combo; anything else ends it.
            if (a > 1 && (a < 15 || a > 17)) {
                comboStep = 0;
            }
            actionsSinceAttack++;
        }
        findEvents(a);
    }

    /**
     * Points eventIndex..eventCount at the actorEvents rows of action a of this fighter's slot.
     * The rows of one action must be stored together, in tick order.
     */
    private void findEvents(int a) {
        eventIndex = 0;
        eventCount = 0;
        nextEventTick = -1;
        int[] events = GameData.actorEvents;
        if (events == null) {
            return;
        }
        int rows = events.length / 5;
        for (int r = 0; r < rows; r++) {
            if (events[r * 5 + 1] == animId && events[r * 5 + 2] == a) {
                eventIndex = r;
                eventCount = r + 1;
                while (eventCount < rows && events[eventCount * 5 + 1] == animId && events[eventCount * 5 + 2] == a) {
                    eventCount++;
                }
                nextEventTick = events[r * 5];
                return;
            }
        }
    }

    /**
     * Keeps hpPercent and grounded in step with hp and the action.
     */
    private void refresh() {
        hpPercent = maxHp > 0 && hp > 0 ? hp * 100 / maxHp : 0;
        grounded = state == 12 || state == 14 || state == 20;
    }

    /**
     * How hard an action is to interrupt: 0 idle and walk, 1 attacks and specials, 2 hits taken,
     * 3 knock-down and death.
     */
    private static int rankOf(int action) {
        switch (action) {
            case 0:
            case 1:
                return 0;
            case 13:
            case 18:
            case 22:
                return 2;
            case 12:
            case 14:
            case 20:
                return 3;
            default:
                return 1;
        }
    }
}
