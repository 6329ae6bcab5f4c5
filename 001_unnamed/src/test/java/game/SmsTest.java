package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import unnamed.GameEngine;

/**
 * SMS purchases (state 35) through the running MIDlet. Every offer but two waits for a bought full
 * unlock (smsProgress[0]): the full unlock itself, offered by a locked step of the stage list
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
        GameRun.set(engine, "canContinue", Boolean.TRUE);
        ((int[]) GameRun.field(engine, "stepUnlocks"))[8] = 0;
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
        assertEquals(9, GameRun.num(engine, "loadedStage"));
    }

    /** Walks to the marker of the step's first room and presses fire: the info pages of option 2 open. */
    private static void openMarkerOffer() throws Exception {
        int x = engine.markerPositions[8][0], y = engine.markerPositions[8][1];
        for (int i = 0; i < 20 && engine.player.y < y - 15; i++) {
            GameRun.key(GameRun.DOWN);
        }
        for (int i = 0; i < 20 && Math.abs(engine.player.x - x) > 10; i++) {
            GameRun.key(engine.player.x > x ? GameRun.LEFT : GameRun.RIGHT);
        }
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(engine, 35, 3000);
        assertEquals(2, GameRun.num(engine, "smsView"));
        while (engine.smsPage < engine.smsLastPage) {    // the last page sends
            GameRun.key(GameRun.RIGHT);
        }
    }

    @Test
    public void refusedSendShowsFailedAndGrantsNothing() throws Exception {
        openMarkerOffer();
        GameRun.key(GameRun.LEFT);
        assertEquals(engine.smsLastPage - 1, engine.smsPage);
        GameRun.key(GameRun.RIGHT);
        GameRun.key(GameRun.SOFT_LEFT);                // the stand-in refuses: "send failed"
        GameRun.waitFor(engine, "smsStatus", 2);
        assertEquals(7, GameRun.num(engine, "smsView"));
        assertEquals(0, engine.smsProgress[2]);
        assertEquals(0, engine.smsProgress[8]);
        GameRun.key(GameRun.SOFT_RIGHT);               // back to the option page
        assertEquals(2, GameRun.num(engine, "smsView"));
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
            int needed = engine.smsNeeded[2];
            for (int sent = 1; sent < needed; sent++) {
                GameRun.key(GameRun.SOFT_LEFT);
                GameRun.waitFor(engine, "smsView", 6);             // progress page: sent, still to send
                assertEquals(sent, engine.smsProgress[8]);
                assertEquals(0, engine.smsProgress[2]);
            }
            GameRun.key(GameRun.SOFT_LEFT);
            GameRun.waitFor(engine, "smsStatus", 3);
            assertEquals(1, engine.smsProgress[2]);     // the ultimate weapon is bought
            GameRun.key(GameRun.SOFT_RIGHT);
            GameRun.waitState(engine, 22, 3000);
        } finally {
            ImplFactory.unregistedGCF("sms", accepting);
            engine.smsProgress[2] = 0;                  // the other test needs the marker unbought
            engine.smsProgress[8] = 0;
        }
    }
}
