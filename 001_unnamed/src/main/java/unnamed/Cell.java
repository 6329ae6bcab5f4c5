/*
 * A non-fighting object: room objects (crates, chests, traps, spawners, doors, exit markers),
 * sparks and event effects, projectiles, pickups and the marker items. It plays one action of its
 * NPC slot (kind) and either loops it or plays it once and ends; the engine reads the rest of its
 * fields and frees its pool slot once active is false.
 */
package unnamed;

public class Cell extends Effect {
    /**
     * Action of the slot being played; it also tells the engine what the object is.
     */
    public int kind;
    /**
     * Object code from the map data, kept across init.
     */
    public short typeCode;
    /**
     * Set by the engine after init: damage or item type (value), owner or amount (amount).
     */
    public int value, amount;
    /**
     * Draw list of a layer-2 cell: 1 category1Cells, 2 category2Cells, 3 category3Cells.
     */
    public int category;
    /**
     * Counts ticks 0 to 59 and starts again, so a spawner sees 30 once every 60 ticks.
     */
    public int timer;
    /**
     * What a hit does to a room object: 0 and 1 drop items, 3 gives a pickup, 0 to 3 then break,
     * 4 turns into a lasting object, 5 reacts no more, -1 can't be hit.
     */
    public int stage;
    /**
     * Entry of the action whose frame has an attack box, -1 if none: an event effect that can hit
     * is moved to the hit layer.
     */
    public int hitStep;
    /**
     * Engine effect of an event cell (0 focus, 1 event flag, 2 enemies stagger, 3 teleport); no
     * table gives one, so it stays -1, no effect.
     */
    public int effectType;
    /**
     * Asks for removal: the cell is no longer drawn and the next update ends it.
     */
    public boolean dead;

    /**
     * Entry of the action being shown, the number of entries and whether the action repeats.
     */
    private int step;
    private int steps;
    private boolean loops;

    public Cell() {
        stage = -1;
        hitStep = -1;
        effectType = -1;
    }

    /**
     * Starts action kind of slot animId at (x, y), drawn on the first layer-2 list.
     */
    public void init(int animId, int kind, int x, int y, int speed, int facing) {
        init(animId, kind, x, y, speed, facing, 1);
    }

    /**
     * Starts action kind of slot animId at (x, y). A speed below 0 loops the animation until the
     * engine removes the cell; any other speed plays it once and the cell ends. typeCode, value
     * and amount are left to the caller.
     */
    public void init(int animId, int kind, int x, int y, int speed, int facing, int category) {
        // A room object that can be hit is re-initialised with its broken form after a hit: the
        // form that plays once can't be hit again, the lasting one reacts no more. New objects
        // take their stage from the kind: 0..5 crates, 30 and up chests, the rest turn into a
        // lasting form.
        if (stage >= 0) {
            stage = speed < 0 ? 5 : -1;
        } else if (kind >= 0 && kind <= 5) {
            stage = 0;
        } else if (kind >= 30) {
            stage = 3;
        } else {
            stage = 4;
        }
        this.animId = animId;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.facing = (byte) facing;
        this.category = category;
        loops = speed < 0;
        active = true;
        dead = false;
        timer = 0;
        step = 0;
        steps = stepCount(animId, kind);
        frameIndex = stepFrame(animId, kind, 0);
        hitStep = firstHitStep(animId, kind, steps);
        effectType = -1;
    }

    /**
     * One tick: the next entry of the action, or the first again for a looping one. A cell asked
     * to go (dead) or whose single play is over becomes inactive.
     */
    public void update() {
        if (dead) {
            active = false;
            return;
        }
        if (!active) {
            return;
        }
        timer++;
        if (timer >= 60) {
            timer = 0;
        }
        if (step + 1 < steps) {
            step++;
        } else if (loops) {
            step = 0;
        } else {
            active = false;
            return;
        }
        frameIndex = stepFrame(animId, kind, step);
    }

    /**
     * First entry of the action whose frame has an attack box of non-zero size, or -1.
     */
    private static int firstHitStep(int slot, int action, int count) {
        short[] boxes = slotRow(GameData.npcHitBoxes, slot);
        if (boxes == null) {
            return -1;
        }
        for (int s = 0; s < count; s++) {
            int at = stepFrame(slot, action, s) << 2;
            if (at + 3 < boxes.length && boxes[at] != boxes[at + 2] && boxes[at + 1] != boxes[at + 3]) {
                return s;
            }
        }
        return -1;
    }
}
