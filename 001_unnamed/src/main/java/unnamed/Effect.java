/*
 * Base of everything drawn from the NPC animation tables: the player and the enemies (Sprite) and
 * the cells, that is objects, effects, projectiles and pickups (Cell). It holds the world position,
 * the facing, the NPC slot and the frame being shown, and the two boxes the engine computes for
 * that frame, and it builds the draw descriptor that GameCanvas.drawUnitFrames walks.
 *
 * The six tables loadNpcData fills hold one row per NPC slot (the row index is animId):
 *   npcHitBoxes[f*4 .. f*4+3]     attack box of frame f: left, top, right, bottom offsets
 *   npcBodyBoxes[f*4 .. f*4+3]    body box of frame f, same order (the engine reads both boxes)
 *   npcFrameParts[p*5 .. p*5+4]   part p: sheet, frame, dx, dy, colour slot
 *   npcFrameStarts[f]             first part of frame f. Frame f draws the parts from there up to
 *                                 npcFrameStarts[f+1] - 1; the last frame runs to the last part
 *   npcActions[a*2], [a*2+1]      first entry of action a in npcActionFrames and its entry count
 *   npcActionFrames[k]            frame id shown for one tick; an action plays its entries in
 *                                 order, so a frame held for 3 ticks is listed 3 times
 * A slot, action or frame the tables do not reach has no entries and draws nothing, so a slot
 * whose file is missing leaves the object invisible instead of failing.
 */
package unnamed;

public abstract class Effect {
    /**
     * World position. y is also the draw order key: the engine's draw queue is sorted by it.
     */
    public int x, y;
    /**
     * 0 faces right and draws as stored, 1 is mirrored.
     */
    public byte facing;
    /**
     * NPC slot whose tables animate this object.
     */
    public int animId;
    /**
     * Frame id being shown; frameIndex * 4 is its row in the two box tables.
     */
    public int frameIndex;
    /**
     * Attack box and body box in world coordinates, written by the engine after each update.
     */
    public int hitLeft, hitTop, hitRight, hitBottom;
    public int bodyLeft, bodyTop, bodyRight, bodyBottom;
    /**
     * True while the attack box has a non-zero size.
     */
    public boolean canHit;
    public boolean active;

    /**
     * Returns {animId, first, end, screen x, screen y, facing row} for the current frame, where
     * first and end are offsets into npcFrameParts[animId] (5 shorts per part) and end is
     * exclusive. The camera values are added to the world position, so the engine's cameraX and
     * cameraY give the screen position. A frame with no parts gives first == end, which draws
     * nothing. Never null.
     */
    public int[] drawData(int camX, int camY) {
        int[] data = new int[6];
        data[0] = animId;
        short[] parts = slotRow(GameData.npcFrameParts, animId);
        short[] firstParts = slotRow(GameData.npcFrameStarts, animId);
        if (parts != null && firstParts != null && frameIndex >= 0 && frameIndex < firstParts.length) {
            int count = parts.length / 5;
            int first = firstParts[frameIndex];
            int end = frameIndex + 1 < firstParts.length ? firstParts[frameIndex + 1] : count;
            // Out-of-range entries are pulled inside the row, so the canvas never reads past it.
            if (first < 0) {
                first = 0;
            }
            if (first > count) {
                first = count;
            }
            if (end > count) {
                end = count;
            }
            if (end < first) {
                end = first;
            }
            data[1] = first * 5;
            data[2] = end * 5;
        }
        data[3] = x + camX;
        data[4] = y + camY;
        data[5] = facing != 0 ? 1 : 0;
        return data;
    }

    /**
     * Body box as {left, top, right, bottom}; callers test the box is non-empty first.
     */
    public int[] bodyRect() {
        return new int[]{bodyLeft, bodyTop, bodyRight, bodyBottom};
    }

    /**
     * The slot's row of an NPC table, or null when the table or the row is missing.
     */
    static short[] slotRow(short[][] table, int slot) {
        if (table == null || slot < 0 || slot >= table.length) {
            return null;
        }
        return table[slot];
    }

    /**
     * Number of entries (ticks) of an action; 0 when the slot does not have it. An entry range
     * that runs past npcActionFrames is cut at its end.
     */
    static int stepCount(int slot, int action) {
        short[] actions = slotRow(GameData.npcActions, slot);
        short[] frames = slotRow(GameData.npcActionFrames, slot);
        if (actions == null || frames == null || action < 0 || (action << 1) + 1 >= actions.length) {
            return 0;
        }
        int first = actions[action << 1];
        int count = actions[(action << 1) + 1];
        if (first < 0 || first >= frames.length || count <= 0) {
            return 0;
        }
        return first + count > frames.length ? frames.length - first : count;
    }

    /**
     * Frame id at one entry of an action, or frame 0 when the entry does not exist.
     */
    static int stepFrame(int slot, int action, int step) {
        if (step < 0 || step >= stepCount(slot, action)) {
            return 0;
        }
        return GameData.npcActionFrames[slot][GameData.npcActions[slot][action << 1] + step];
    }
}
