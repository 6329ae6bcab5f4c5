package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import unnamed.GameEngine;

/**
 * SMS purchases (state 35) through the running MIDlet. Every offer but two waits for a bought full
 * unlock (dataBuffer[0]): the full unlock itself, offered by a locked step of the stage list
 * (NewGameTest), and the ultimate-weapon marker (option 2), from the third step on, when fire is
 * pressed at it.
 */
public class SmsTest {
    private static GameEngine engine;

    /**
     * Plays step 8 (stage file 9), whose first room holds a marker: a save with that step open
     * (set here, as reaching it takes the whole campaign, and written by the game's saveState),
     * continue, the stage list and the step's description.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        engine = GameRun.toMenu("memory");
        GameRun.set(engine, "autoPlay", Boolean.TRUE);
        ((int[]) GameRun.field(engine, "attackCounts"))[8] = 0;
        GameEngine.class.getMethod("saveState").invoke(engine);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(engine, 12, 2000);
        for (int i = 0; i < 8; i++) {
            GameRun.slide(engine, GameRun.RIGHT);
        }
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(engine, 22, 10000);
        assertEquals(9, GameRun.num(engine, "difficulty2"));
    }

    /** Walks to the marker of the step's first room and presses fire: the info pages of option 2 open. */
    private static void openMarkerOffer() throws Exception {
        int x = engine.positionTable[8][0], y = engine.positionTable[8][1];
        for (int i = 0; i < 20 && engine.player.y < y - 15; i++) {
            GameRun.key(GameRun.DOWN);
        }
        for (int i = 0; i < 20 && Math.abs(engine.player.x - x) > 10; i++) {
            GameRun.key(engine.player.x > x ? GameRun.LEFT : GameRun.RIGHT);
        }
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(engine, 35, 3000);
        assertEquals(2, GameRun.num(engine, "activeSkill"));
        while (engine.animPos < engine.animTarget) {    // the last page sends
            GameRun.key(GameRun.RIGHT);
        }
    }

    @Test
    public void refusedSendShowsFailedAndGrantsNothing() throws Exception {
        openMarkerOffer();
        GameRun.key(GameRun.LEFT);
        assertEquals(engine.animTarget - 1, engine.animPos);
        GameRun.key(GameRun.RIGHT);
        GameRun.key(GameRun.SOFT_LEFT);                // the stand-in refuses: "send failed"
        GameRun.waitFor(engine, "attackType", 2);
        assertEquals(7, GameRun.num(engine, "activeSkill"));
        assertEquals(0, engine.dataBuffer[2]);
        assertEquals(0, engine.dataBuffer[8]);
        GameRun.key(GameRun.SOFT_RIGHT);               // back to the option page
        assertEquals(2, GameRun.num(engine, "activeSkill"));
        assertEquals(35, engine.state);
        GameRun.key(GameRun.SOFT_RIGHT);               // leaving returns to play
        GameRun.waitState(engine, 22, 3000);
        Thread.sleep(500);
        assertEquals(22, engine.state);                // the offer waits for fire again
    }

    @Test
    public void acceptedMessagesGrantOnlyAtTheFullCount() throws Exception {
        ConnectorAdapter accepting = GameRun.acceptingSms();
        ImplFactory.registerGCF("sms", accepting);
        try {
            openMarkerOffer();
            int needed = engine.critBonus[2];
            for (int sent = 1; sent < needed; sent++) {
                GameRun.key(GameRun.SOFT_LEFT);
                GameRun.waitFor(engine, "activeSkill", 6);             // progress page: sent, still to send
                assertEquals(sent, engine.dataBuffer[8]);
                assertEquals(0, engine.dataBuffer[2]);
            }
            GameRun.key(GameRun.SOFT_LEFT);
            GameRun.waitFor(engine, "attackType", 3);
            assertEquals(1, engine.dataBuffer[2]);     // the ultimate weapon is bought
            GameRun.key(GameRun.SOFT_RIGHT);
            GameRun.waitState(engine, 22, 3000);
        } finally {
            ImplFactory.unregistedGCF("sms", accepting);
            engine.dataBuffer[2] = 0;                  // the other test needs the marker unbought
            engine.dataBuffer[8] = 0;
        }
    }
}
