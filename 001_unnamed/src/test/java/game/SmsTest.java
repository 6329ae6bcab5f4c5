package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import unnamed.GameEngine;

/**
 * SMS purchases (state 35) through the running MIDlet. Every other offer waits for a bought full
 * unlock (dataBuffer[0]); the ultimate-weapon marker (option 2) is the one offered without a
 * purchase, from the third step on, when fire is pressed at it.
 */
public class SmsTest {
    private static GameEngine engine;

    @BeforeClass
    public static void startGame() throws Exception {
        engine = GameRun.toMenu("memory");
        GameRun.newGame(engine);
    }

    private static void waitFor(String name, int value) throws Exception {
        for (int t = 0; t < 100 && GameRun.num(engine, name) != value; t++) {
            Thread.sleep(50);
        }
        assertEquals(name, value, GameRun.num(engine, name));
    }

    /**
     * Walks to the marker of step 9's first room and presses fire: the info pages of option 2
     * open. Set by reflection: the step (reaching step 9 takes the whole campaign) and the room's
     * floor, as the placeholder rooms end at y 260, above every marker (y 287..347).
     */
    private static void openMarkerOffer() throws Exception {
        GameRun.set(engine, "stepIndex", Byte.valueOf((byte) 8));
        GameRun.set(engine, "boundBottom", Integer.valueOf(320));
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
        waitFor("attackType", 2);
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
        ConnectorAdapter accepting = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setAddress(String address) {
                            }

                            public void setPayloadText(String text) {
                            }
                        };
                    }

                    public void send(Message message) {
                    }

                    public void close() {
                    }
                };
            }
        };
        ImplFactory.registerGCF("sms", accepting);
        try {
            openMarkerOffer();
            int needed = engine.critBonus[2];
            for (int sent = 1; sent < needed; sent++) {
                GameRun.key(GameRun.SOFT_LEFT);
                waitFor("activeSkill", 6);             // progress page: sent, still to send
                assertEquals(sent, engine.dataBuffer[8]);
                assertEquals(0, engine.dataBuffer[2]);
            }
            GameRun.key(GameRun.SOFT_LEFT);
            waitFor("attackType", 3);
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
