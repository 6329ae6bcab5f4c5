package game;

import static game.GameRun.LEFT;
import static game.GameRun.RIGHT;
import static game.GameRun.field;
import static game.GameRun.hold;
import static game.GameRun.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;
import unnamed.Sprite;

/**
 * Play (22) in one run: moving, the room edge, fighting, an exit, critical hits, the map, drops,
 * special moves, death.
 * The methods run by name and each starts where the one before ended: the tutorial's rooms 0 and
 * 1, then the tutorial won and step 2 of the stage list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static GameEngine engine;

    @BeforeClass
    public static void toPlay() throws Exception {
        engine = GameRun.toMenu("memory");
        GameRun.newGame(engine);
    }

    private static Sprite player() throws Exception {
        return (Sprite) field(engine, "player");
    }

    /** The living enemy nearest to the player, or null. */
    private static Sprite enemy() throws Exception {
        Sprite near = null;
        Sprite[] enemies = (Sprite[]) field(engine, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active && enemies[i].hp > 0
                    && (near == null || Math.abs(enemies[i].x - player().x) < Math.abs(near.x - player().x))) {
                near = enemies[i];
            }
        }
        return near;
    }

    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Steps task dialogs and held notices with 5 until play takes keys again. */
    private static void resume() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (engine.state != 22 || !((Boolean) field(engine, "roomReady")).booleanValue() || GameRun.num(engine, "awaitingConfirm") > 0) {
            assertTrue("play does not resume, state " + engine.state, System.currentTimeMillis() < end);
            if (engine.state == 28 || GameRun.num(engine, "awaitingConfirm") > 0) {
                key(53);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Walks until the enemy stands 20..50 px in front. Turning takes a step, so the player first
     * backs off to 26 px, or passes the enemy when a wall is behind.
     */
    private static Sprite faceEnemy() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            resume();
            Sprite e = enemy(), p = player();
            assertNotNull(e);
            int dx = Math.abs(e.x - p.x), toward = e.x > p.x ? RIGHT : LEFT, away = e.x > p.x ? LEFT : RIGHT;
            boolean facing = (e.x > p.x) == (p.facing == 0);
            if (Math.abs(e.y - p.y) > 12) {
                hold(e.y < p.y ? GameRun.UP : GameRun.DOWN, 60);
            } else if (dx > 50 || !facing && dx >= 26) {
                hold(toward, 60);
            } else if (!facing || dx < 20) {
                boolean wall = away == LEFT ? p.x <= GameRun.num(engine, "boundLeft") : p.x >= GameRun.num(engine, "boundRight");
                hold(wall ? toward : away, wall ? 500 : 60);
            } else {
                return e;
            }
            assertTrue("no enemy in reach e=" + e.x + "," + e.y + " st" + e.state + " p=" + p.x + "," + p.y + " f" + p.facing + " st" + p.state + " b=" + GameRun.num(engine, "boundLeft") + ".." + GameRun.num(engine, "boundRight") + " t=" + GameRun.num(engine, "boundTop") + ".." + GameRun.num(engine, "boundBottom"), System.currentTimeMillis() < end);
        }
    }

    /** One attack: 5 is held until the player's attack starts; with turn the back key is pressed then. */
    private static void attack(boolean turn) throws Exception {
        keys().keyPressed(53);
        long end = System.currentTimeMillis() + 1000;
        while (player().state < 2 || player().state > 5) {
            assertTrue("no attack", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        keys().keyReleased(53);
        if (turn) {
            hold(player().facing == 0 ? LEFT : RIGHT, 150);
        }
        Thread.sleep(200);
    }

    /** Dialogs and held notices take 5; in play, strike the nearest enemy or walk right. */
    private static void playStep() throws Exception {
        if (engine.state == 28 || engine.state == 29 || GameRun.num(engine, "awaitingConfirm") > 0) {
            key(53);
        } else if (engine.state != 22) {
            Thread.sleep(50);
        } else if (enemy() == null) {
            hold(RIGHT, 300);
        } else {
            faceEnemy();
            hold(53, 300);
        }
    }

    @Test
    public void aMovesAndTheCameraFollows() throws Exception {
        resume();
        Sprite p = player();
        int x = p.x, y = p.y;
        hold(RIGHT, 800);
        assertTrue(p.x > x + 40);
        assertEquals(0, p.facing);
        assertEquals("the camera centres the player", Math.min(0, engine.centerX - p.x), GameRun.num(engine, "cameraX"));
        hold(GameRun.UP, 200);
        assertTrue(p.y < y);
    }

    /** No exit on the first room's left side: walking into it stops at the bound. */
    @Test
    public void bWalkingIntoTheRoomEdgeStopsThere() throws Exception {
        hold(LEFT, 1800);
        assertEquals(GameRun.num(engine, "boundLeft"), player().x);
        assertEquals(0, GameRun.num(engine, "room"));
        assertEquals(0, GameRun.num(engine, "cameraX"));
    }

    /**
     * The enemy strikes the player who stands before it; 5 strikes back. A direction pressed while the attack plays
     * does not turn the player round: the blow still lands in front.
     */
    @Test
    public void cFightLowersHitPointsOnBothSides() throws Exception {
        Sprite p = player();
        long end = System.currentTimeMillis() + 90000;
        while (p.hp == p.maxHp) {
            Sprite e = faceEnemy();
            assertTrue("the enemy does not strike: e.y " + e.y + " ai " + e.aiState + ", p.y " + p.y, System.currentTimeMillis() < end);
            // It strikes only from less than 6 px above or below, and a gap of 6 it does not close.
            if (Math.abs(e.y - p.y) >= 6) {
                hold(e.y < p.y ? GameRun.UP : GameRun.DOWN, 30);
            }
            Thread.sleep(100);
        }
        Sprite e = faceEnemy();
        int hp = e.hp;
        attack(false);
        assertTrue(e.hp < hp);
        e = faceEnemy();
        hp = e.hp;
        attack(true);
        assertTrue("the blow of an attack turned round", e.hp < hp);
        // a frame of the fight (health bars, damage and combo banners) must draw
        GameRun.paint(engine);
    }

    /**
     * The cleared room's right exit leads to the room its row names, at that room's door. While
     * its arrival row is -1 (set by reflection) it leads nowhere and play goes on.
     */
    @Test
    public void dExitLeadsToTheRoomItNames() throws Exception {
        short[] exit = unnamed.GameData.roomExits[0][0];
        short arrival = exit[5];
        exit[5] = -1;
        long end = System.currentTimeMillis() + 60000;
        try {
            while (enemy() != null || player().x < GameRun.num(engine, "boundRight")) {
                assertTrue("room 0 not cleared", System.currentTimeMillis() < end);
                playStep();
            }
            hold(RIGHT, 300);
            assertNotNull("the game ended", GameRun.midlet());
            assertEquals(0, GameRun.num(engine, "room"));
        } finally {
            exit[5] = arrival;
        }
        while (GameRun.num(engine, "room") == 0) {
            assertTrue("room 0 not left", System.currentTimeMillis() < end);
            playStep();
        }
        assertEquals(unnamed.GameData.roomExits[0][0][6], GameRun.num(engine, "room"));
        assertTrue(player().x < 60);
    }

    /**
     * With every blow critical (luck raised by reflection), a critical blow deals the critical
     * value, divided by the step's cost in hard mode (set by reflection: the stage list offers it
     * only after the last step is won).
     */
    @Test
    public void eCriticalHitsCountInHardModeToo() throws Exception {
        int luck = GameRun.num(engine, "critPercent");
        GameRun.set(engine, "critPercent", Integer.valueOf(100));
        try {
            GameRun.set(engine, "hardMode", Boolean.TRUE);
            Sprite e = faceEnemy();
            int crit = ((int[]) field(engine, "critDamage"))[e.family];
            int cost = ((int[]) field(engine, "hardModeScales"))[GameRun.num(engine, "stepIndex")];
            int hp = e.hp;
            attack(false);
            assertEquals(crit / cost, hp - e.hp);
            GameRun.set(engine, "hardMode", Boolean.FALSE);
            e = faceEnemy();
            hp = e.hp;
            attack(false);
            assertEquals(crit, hp - e.hp);
        } finally {
            GameRun.set(engine, "hardMode", Boolean.FALSE);
            GameRun.set(engine, "critPercent", Integer.valueOf(luck));
        }
    }

    /**
     * 0 opens the map and 0 closes it, but not in the tutorial. The tutorial is won by play; step
     * 2 of the stage list is opened by reflection (winning step 1 takes minutes).
     */
    @Test
    public void fMapOpensAndCloses() throws Exception {
        resume();
        key(48);
        Thread.sleep(300);
        assertEquals("no map in the tutorial", 22, engine.state);
        long end = System.currentTimeMillis() + 90000;
        while (engine.state != 12) {
            assertTrue("the tutorial is not won, state " + engine.state, System.currentTimeMillis() < end);
            playStep();
        }
        ((int[]) field(engine, "stepUnlocks"))[1] = 0;
        Thread.sleep(500);
        key(RIGHT);
        Thread.sleep(1000);
        key(53);
        key(53);
        key(53);
        GameRun.waitState(engine, 22, 20000);
        assertEquals(2, GameRun.num(engine, "currentRound"));
        resume();
        key(48);
        GameRun.waitState(engine, 13, 2000);
        // a frame of the map must draw
        GameRun.paint(engine);
        key(48);
        GameRun.waitState(engine, 22, 2000);
    }

    /** Walking over a drop picks it up: silver counts one more. The drop is spawned by reflection (drops are random). */
    @Test
    public void gDropsArePickedUp() throws Exception {
        resume();
        int silver = engine.counters[1];
        Method spawn = GameEngine.class.getDeclaredMethod("spawnItem", new Class[] {int.class, int.class, int.class, int.class, int.class});
        spawn.setAccessible(true);
        spawn.invoke(engine, new Object[] {Integer.valueOf(6), Integer.valueOf(player().x + 33), Integer.valueOf(player().y + 5), Integer.valueOf(0), Integer.valueOf(0)});
        hold(RIGHT, 400);
        assertEquals(silver + 1, engine.counters[1]);
    }

    /**
     * After an attack, 3 starts the special move for 400 of the gauge, 9 the super move for a
     * full gauge, which it empties; short of that both are refused with notice 15. Away from the
     * enemy, so no blow refills the gauge. The special is unlocked in round 1 and the gauge filled
     * in fights: both are set by reflection.
     */
    @Test
    public void hSpecialMovesSpendTheGauge() throws Exception {
        resume();
        ((byte[]) field(engine, "skillsLearned"))[3] = 1;
        hold(LEFT, 300);
        attack(false);
        GameRun.set(engine, "gauge", Integer.valueOf(500));
        key(51);
        assertEquals(100, GameRun.num(engine, "gauge"));
        key(51);
        assertEquals(100, GameRun.num(engine, "gauge"));
        assertTrue(GameRun.num(engine, "currentHint") == 15 || ((byte[]) field(engine, "hintQueue"))[0] == 15);
        key(57);
        assertEquals(100, GameRun.num(engine, "gauge"));
        GameRun.set(engine, "gauge", Integer.valueOf(GameRun.num(engine, "maxGauge")));
        keys().keyPressed(57);
        long end = System.currentTimeMillis() + 1000;
        while (player().state != ((byte[]) field(engine, "chargeFrames"))[GameRun.num(engine, "chargeLevel")]) {
            assertTrue("no super move", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        keys().keyReleased(57);
        assertEquals(0, GameRun.num(engine, "gauge"));
    }

    /**
     * Hit points at 0 (lowered by reflection): the game-over screen, and no revival offer in step
     * 2 without a purchase. Its key leaves through the loading screen to the main menu.
     */
    @Test
    public void iDeathReachesGameOverWithoutRevival() throws Exception {
        assertEquals(1, GameRun.num(engine, "stepIndex"));
        assertEquals(0, engine.smsProgress[0]);
        player().hp = 0;
        GameRun.waitState(engine, 26, 5000);
        Thread.sleep(500);
        assertEquals(26, engine.state);
        key(GameRun.SOFT_RIGHT);
        GameRun.waitState(engine, 4, 10000);
    }
}
