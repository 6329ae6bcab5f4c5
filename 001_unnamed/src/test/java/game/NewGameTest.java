package game;

import static game.GameRun.FIRE;
import static game.GameRun.LEFT;
import static game.GameRun.RIGHT;
import static game.GameRun.field;
import static game.GameRun.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import unnamed.GameData;
import unnamed.GameEngine;
import unnamed.Sprite;

/**
 * Continue, the stage list and new game in one run: the methods run by name and each starts where
 * the one before ended (menu, stage list, play).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static GameEngine engine;
    private static byte[] freshRecord;

    @BeforeClass
    public static void toMenu() throws Exception {
        engine = GameRun.toMenu("memory");
        freshRecord = GameRun.record();
    }

    private static int[] counts() throws Exception {
        return (int[]) field(engine, "stepUnlocks");
    }

    /**
     * A save as the game writes it after the tutorial and the first step are won (steps 0 and 1
     * open); playing there takes minutes, so the progress is set here and the game's saveState
     * (called when the phone hides it) writes it. Called by name: the engine's WMANotify is not
     * on every test compile path.
     */
    private static void saveProgress() throws Exception {
        GameRun.set(engine, "canContinue", Boolean.TRUE);
        counts()[1] = 0;
        GameEngine.class.getMethod("saveState").invoke(engine);
    }

    /**
     * Without a save continue only shows notice 0, which says so; with one it loads the record
     * into the list.
     */
    @Test
    public void aContinueLoadsTheSave() throws Exception {
        key(GameRun.DOWN);
        key(FIRE);
        assertEquals(4, engine.state);
        assertEquals(0, GameRun.num(engine, "currentMessage"));
        assertEquals("Ch\u01b0a c\u00f3 tr\u1eadn \u0111\u00e3 l\u01b0u \u0111\u1ec3 ch\u01a1i ti\u1ebfp.", GameData.tipsText[0]);
        saveProgress();
        counts()[1] = -1; // only the record store can give it back
        key(FIRE);
        GameRun.waitState(engine, 12, 2000);
        assertEquals(0, counts()[1]);
        assertEquals(-1, counts()[2]);
        assertEquals(0, GameRun.num(engine, "stepIndex"));
        assertEquals(0, GameRun.num(engine, "stageScrollX"));
    }

    /** Confirm on a locked step: option 0's info pages, stepped to the last one, whose confirm sends. */
    private static void openFullUnlock() throws Exception {
        key(FIRE);
        GameRun.waitState(engine, 35, 2000);
        assertEquals(0, GameRun.num(engine, "smsView"));
        GameRun.paint(engine);
        while (engine.smsPage < engine.smsLastPage) {
            key(RIGHT);
        }
    }

    /**
     * A locked step offers the full unlock (option 0): the stand-in refuses the message, "send
     * failed" shows, and back returns to the stage list with the step still locked.
     */
    @Test
    public void bLockedStepOffersTheFullUnlock() throws Exception {
        GameRun.slide(engine, RIGHT);
        GameRun.slide(engine, RIGHT);
        assertEquals(2, GameRun.num(engine, "stepIndex"));
        openFullUnlock();
        key(GameRun.SOFT_LEFT);
        GameRun.waitFor(engine, "smsStatus", 2);
        assertEquals(0, engine.smsProgress[0]);
        key(GameRun.SOFT_RIGHT);
        key(GameRun.SOFT_RIGHT);
        GameRun.waitState(engine, 12, 2000);
        assertEquals(0, GameRun.num(engine, "campaignPage"));
        assertEquals(-1, GameRun.num(engine, "currentRound"));
        assertEquals(-1, counts()[2]);
    }

    /**
     * With the full unlock bought (an accepting connection registered here; the stand-in never
     * grants it) the locked step is chosen like an open one: its description opens.
     */
    @Test
    public void bUnlockBoughtOpensTheLockedStep() throws Exception {
        ConnectorAdapter accepting = GameRun.acceptingSms();
        ImplFactory.registerGCF("sms", accepting);
        try {
            openFullUnlock();
            for (int sent = 1; sent < engine.smsNeeded[0]; sent++) {
                key(GameRun.SOFT_LEFT);
                GameRun.waitFor(engine, "smsView", 6);
            }
            key(GameRun.SOFT_LEFT);
            GameRun.waitFor(engine, "smsStatus", 3);
            assertEquals(1, engine.smsProgress[0]);
            key(GameRun.SOFT_RIGHT);
            GameRun.waitState(engine, 12, 2000);
            key(FIRE);
            assertEquals(1, GameRun.num(engine, "campaignPage"));
            assertEquals(3, GameRun.num(engine, "currentRound"));
            key(GameRun.SOFT_RIGHT);
            assertEquals(0, GameRun.num(engine, "campaignPage"));
        } finally {
            ImplFactory.unregistedGCF("sms", accepting);
            engine.smsProgress[0] = 0;                  // the steps after this one run unbought
        }
        GameRun.slide(engine, LEFT);
        assertEquals(12, engine.state);
    }

    /** Step 1: its description, then the loading screen, then play in room 0 of stage file 2. */
    @Test
    public void cChosenStepStartsItsMap() throws Exception {
        assertEquals(1, GameRun.num(engine, "stepIndex"));
        key(FIRE);
        assertEquals(1, GameRun.num(engine, "campaignPage"));
        assertEquals(2, GameRun.num(engine, "currentRound"));
        key(FIRE);
        key(FIRE);
        GameRun.waitState(engine, 30, 2000);
        GameRun.waitState(engine, 22, 10000);
        assertEquals(2, GameRun.num(engine, "loadedStage"));
        assertEquals(0, GameRun.num(engine, "room"));
        Sprite enemy = ((Sprite[]) field(engine, "enemies"))[0];
        assertTrue(enemy.active && enemy.hp > 0);
    }

    /**
     * From play through the pause menu to the main menu, where the save puts the cursor on
     * continue. New game asks first and wipes the save; the prologue's back returns to the menu,
     * and new game (now without a save) pages through the prologue into the tutorial.
     */
    @Test
    public void dNewGameWipesTheSaveAndReachesPlay() throws Exception {
        key(GameRun.SOFT_LEFT);
        GameRun.waitState(engine, 18, 2000);
        key(GameRun.UP);
        key(FIRE);
        GameRun.waitState(engine, 4, 10000);
        assertEquals(1, engine.cursorPos);
        key(GameRun.UP);
        Thread.sleep(500);
        key(FIRE);
        GameRun.waitState(engine, 5, 2000);
        assertFalse(java.util.Arrays.equals(freshRecord, GameRun.record()));
        key(FIRE);
        GameRun.waitState(engine, 14, 2000);
        assertArrayEquals(freshRecord, GameRun.record());
        assertFalse("the prologue, not the steps' texts that continue loaded", GameData.fightText[0].equals(GameData.fight1Text[0]));
        key(FIRE);
        key(FIRE);
        assertEquals(1, GameRun.num(engine, "prologuePage"));
        key(GameRun.SOFT_RIGHT);
        GameRun.waitState(engine, 4, 2000);
        GameRun.newGame(engine);
        assertEquals(0, GameRun.num(engine, "currentRound"));
        assertEquals(11, GameRun.num(engine, "loadedStage"));
        assertEquals(0, GameRun.num(engine, "room"));
        assertTrue(((Sprite[]) field(engine, "enemies"))[0].active);
    }
}
