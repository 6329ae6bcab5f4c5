package game;

import static game.GameRun.FIRE;
import static game.GameRun.SOFT_RIGHT;
import static game.GameRun.field;
import static game.GameRun.hold;
import static game.GameRun.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameEngine;
import unnamed.Sprite;

/**
 * Missions and the end of a round in one run: the tutorial's mission, round 1 won, then the end
 * screens. The methods run by name and each starts where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    private static GameEngine engine;

    @BeforeClass
    public static void toMenu() throws Exception {
        engine = GameRun.toMenu("memory");
    }

    /**
     * Plays until state: walks right, faces and strikes an enemy that comes near. Every strike kills (the player's damage is raised by reflection: fighting
     * each enemy down takes minutes); the rest is the game's own play.
     */
    private static void playUntil(final int state, long ms) throws Exception {
        play(() -> engine.state == state, ms);
    }

    private interface Until {
        boolean done() throws Exception;
    }

    private static void play(Until until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!until.done()) {
            assertTrue("not reached in play, state is " + engine.state, System.currentTimeMillis() < end);
            // Task and skill screens step on confirm; a notice that holds the frames waits for it.
            if (engine.state == 28 || engine.state == 29 || GameRun.num(engine, "awaitingConfirm") > 0) {
                key(FIRE);
                continue;
            }
            if (engine.state != 22) {
                Thread.sleep(50);
                continue;
            }
            int[] damage = (int[]) field(engine, "critDamage");
            java.util.Arrays.fill(damage, 10000);
            System.arraycopy(damage, 0, (int[]) field(engine, "hitDamage"), 0, damage.length);
            Sprite player = (Sprite) field(engine, "player");
            Sprite near = null;
            Sprite[] enemies = (Sprite[]) field(engine, "enemies");
            for (int i = 0; enemies != null && i < enemies.length; i++) {
                if (enemies[i].active && enemies[i].hp > 0 && Math.abs(enemies[i].x - player.x) < 70) {
                    near = enemies[i];
                }
            }
            if (near == null) {
                hold(GameRun.RIGHT, 300);
            } else if (Math.abs(near.y - player.y) > 16) {
                hold(near.y < player.y ? GameRun.UP : GameRun.DOWN, 120);
            } else {
                hold(near.x < player.x ? GameRun.LEFT : GameRun.RIGHT, 60);
                key(FIRE);
            }
        }
    }

    /** The saved record's progress: stepUnlocks (step open at >= 0) after four bytes and an int. */
    private static int[] savedCounts() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRun.record()));
        in.skipBytes(8);
        int[] counts = new int[10];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = in.readInt();
        }
        return counts;
    }

    private static void setState(int state, int timing) throws Exception {
        Method m = GameEngine.class.getDeclaredMethod("setState", new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(engine, new Object[] {Integer.valueOf(state), Integer.valueOf(timing)});
    }

    /**
     * The tutorial's mission (a kill in its boss room, room 2) counts only there and completes the
     * round: the stage list opens and the save now exists.
     */
    @Test
    public void aTutorialMissionCountsAndCompletes() throws Exception {
        GameRun.newGame(engine);
        int[] count = (int[]) field(engine, "conditionProgress");
        play(() -> GameRun.num(engine, "room") == 2, 40000);
        assertEquals("kills in rooms 0 and 1 do not count", 0, count[1]);
        play(() -> GameRun.num(engine, "missionState") != 1, 20000);
        assertTrue("kills in room 2 count", count[1] > 0);
        assertEquals(2, GameRun.num(engine, "missionState"));
        playUntil(12, 30000);
        assertTrue(((Boolean) field(engine, "canContinue")).booleanValue());
    }

    /**
     * Step 0 is round 1: its task dialog ends in the skill screen and play; the won round shows the
     * score, then the stage list slides to step 1, now open and saved.
     */
    @Test
    public void bWonRoundOpensTheNextStepAndSavesIt() throws Exception {
        key(FIRE);
        key(FIRE);
        key(FIRE);
        GameRun.waitState(engine, 22, 10000);
        playUntil(28, 20000);
        while (engine.state == 28) {
            key(FIRE);
        }
        assertEquals(29, engine.state);
        assertEquals(0, GameRun.num(engine, "skillIndex"));
        key(FIRE);
        GameRun.waitState(engine, 22, 2000);
        playUntil(31, 90000);
        assertEquals(0, ((int[]) field(engine, "stepUnlocks"))[1]);
        assertEquals(0, savedCounts()[1]);
        assertEquals("the rank list's entry for step 0", engine.lastRank, engine.bestRanks[0]);
        key(FIRE);
        playUntil(12, 20000);
        assertEquals(1, GameRun.num(engine, "stepIndex"));
        Thread.sleep(500);
        assertEquals(-150, GameRun.num(engine, "stageScrollX"));
    }

    /**
     * The evaluation (23) after the last sub-stage of the last step, in hero rank: no code opens
     * it, so it is opened by reflection. Then the result screen adds a medal piece at a time, the
     * last case waits for cancel, and after the last step the congratulations follow.
     */
    @Test
    public void cResultScreenReachesItsLastCase() throws Exception {
        GameRun.set(engine, "stepIndex", Byte.valueOf((byte) 9));
        GameRun.set(engine, "cursorIndex", Byte.valueOf((byte) 9));
        GameRun.set(engine, "lastRank", Byte.valueOf((byte) 4));
        GameRun.set(engine, "atLastSubStage", Byte.valueOf((byte) 1));
        key(SOFT_RIGHT);
        GameRun.waitState(engine, 4, 2000);
        setState(23, 0);
        GameRun.waitState(engine, 23, 2000);
        key(SOFT_RIGHT);
        GameRun.waitState(engine, 17, 2000);
        assertEquals(10, GameRun.num(engine, "stepIndex"));
        int seen = 0;
        while (GameRun.num(engine, "medalPieces") < 5) {
            int hits = GameRun.num(engine, "medalPieces");
            assertTrue(hits == seen || hits == seen + 1);
            seen = hits;
            Thread.sleep(100);
        }
        Thread.sleep(600);
        // The last case draws every medal, the rank's title and cancel: a frame of it must draw.
        GameRun.paint(engine);
        key(SOFT_RIGHT);
        GameRun.waitState(engine, 25, 2000);
        assertEquals(9, GameRun.num(engine, "stepIndex"));
    }

    /**
     * The score screen after the last step sets hard mode (winning steps 1..9 by play takes far
     * too long, so it is opened by reflection at step 9, where c left the step). The
     * congratulations' second confirm saves, its notices lead to the main menu, and the stage
     * list then asks for the difficulty first.
     */
    @Test
    public void dLastStepSetsHardMode() throws Exception {
        setState(31, 2);
        GameRun.waitState(engine, 31, 2000);
        key(FIRE);
        GameRun.waitState(engine, 25, 2000);
        assertTrue(((Boolean) field(engine, "hardModeUnlocked")).booleanValue());
        key(FIRE);
        key(FIRE);
        byte[] saved = GameRun.record();
        assertEquals("isHardMode, last but one in the record", 1, saved[saved.length - 2]);
        playUntil(4, 30000);
        assertEquals(1, engine.cursorPos);
        key(FIRE);
        GameRun.waitState(engine, 12, 2000);
        while (GameRun.num(engine, "cursorIndex") > 1) {
            key(GameRun.LEFT);
            Thread.sleep(400);
        }
        key(FIRE);
        assertTrue(((Boolean) field(engine, "choosingDifficulty")).booleanValue());
        key(GameRun.DOWN);
        key(FIRE);
        assertTrue(((Boolean) field(engine, "hardMode")).booleanValue());
        assertEquals(1, GameRun.num(engine, "campaignPage"));
    }
}
