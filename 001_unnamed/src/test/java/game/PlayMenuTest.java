package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameData;
import unnamed.GameEngine;

/**
 * The menus during play, driven with keys in the running MIDlet: pause menu (18), status list
 * (19) with evaluation (11), equip (24), weapon upgrade (32) and shop (33). Money, silver and
 * level are set by reflection where earning them would take minutes of play.
 */
public class PlayMenuTest {
    private static GameEngine engine;

    @BeforeClass
    public static void startGame() throws Exception {
        engine = GameRun.toMenu("memory");
    }

    @Before
    public void inPlay() throws Exception {
        if (engine.state != 22) {
            GameRun.waitState(engine, 4, 10000);
            GameRun.newGame(engine);
        }
    }

    private static void press(int code, int state) throws Exception {
        GameRun.key(code);
        GameRun.waitState(engine, state, 3000);
    }

    /** True when message id is showing or queued within two seconds. */
    private static boolean shows(int id) throws Exception {
        for (int t = 0; t < 40; t++) {
            byte[] queue = (byte[]) GameRun.field(engine, "messageQueue");
            for (int i = 0; i < queue.length; i++) {
                if (queue[i] == id) {
                    return true;
                }
            }
            if (engine.currentMessage == id) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void pauseMenuGoesBackToPlayHelpAndMainMenu() throws Exception {
        press(GameRun.SOFT_LEFT, 18);
        assertEquals(0, engine.pauseCursor);              // the SMS row is offered (smsOffered[6])
        GameRun.key(GameRun.DOWN);
        press(GameRun.FIRE, 22);                       // row 1: back to play
        boolean[] offered = engine.smsOffered;
        offered[6] = false;                            // without the SMS row the cursor starts below it
        try {
            press(GameRun.SOFT_LEFT, 18);
            assertEquals(1, engine.pauseCursor);
            GameRun.key(GameRun.DOWN);
            GameRun.key(GameRun.DOWN);
            press(GameRun.FIRE, 7);                    // row 3: help, left/right page it
            GameRun.key(GameRun.RIGHT);
            press(GameRun.SOFT_RIGHT, 18);
            press(GameRun.SOFT_RIGHT, 22);
        } finally {
            offered[6] = true;
        }
        press(GameRun.SOFT_LEFT, 18);
        GameRun.key(GameRun.UP);                       // wraps to the last row: main menu
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(engine, 4, 10000);
    }

    @Test
    public void statusListOpensEachScreenAndReturns() throws Exception {
        press(GameRun.SOFT_RIGHT, 19);
        int[] rows = {32, 11, 24, 33};
        for (int row = 0; row < rows.length; row++) {
            while (engine.listCursor != row) {
                GameRun.key(GameRun.DOWN);
            }
            press(GameRun.FIRE, rows[row]);
            if (rows[row] == 11) {                     // evaluation: the money is drawn in its own row
                int money = engine.counters[0];
                int[] before = GameRun.paint(engine);
                engine.counters[0] = money + 88888;
                int[] after = GameRun.paint(engine);
                engine.counters[0] = money;
                boolean inRow = false;
                for (int y = 65; y < 85; y++) {
                    for (int x = 130; x < 240; x++) {
                        inRow |= before[y * 240 + x] != after[y * 240 + x];
                    }
                }
                assertTrue("the money is not drawn at y 65", inRow);
            }
            if (rows[row] == 24) {                     // equip: the item list scrolls, left/right adjust
                byte[] adjust = (byte[]) GameRun.field(engine, "slotCursors");
                int slot = ((Byte) GameRun.field(engine, "equipSlot")).intValue();
                int before = adjust[slot];
                GameRun.key(GameRun.DOWN);
                GameRun.key(GameRun.DOWN);
                assertEquals(2, engine.itemIndex);
                GameRun.key(GameRun.RIGHT);
                assertEquals(before + 1, adjust[slot]);
            }
            press(GameRun.SOFT_RIGHT, 19);
        }
        press(GameRun.SOFT_RIGHT, 22);
        press(55, 32);                                 // 7 in play opens the weapon upgrade
        press(GameRun.SOFT_RIGHT, 19);
        press(GameRun.SOFT_RIGHT, 22);
    }

    @Test
    public void weaponUpgradeNeedsLevelMoneyAndSilver() throws Exception {
        press(55, 32);
        int[] counters = engine.counters;
        counters[0] = 0;
        counters[1] = 0;
        int tier = engine.weaponLevel;
        GameRun.key(GameRun.FIRE);
        assertTrue(shows(24));                         // level too low
        assertEquals(tier, engine.weaponLevel);
        // the level and a little more than the money and silver the next tier costs
        GameRun.set(engine, "playerLevel", Byte.valueOf((byte) engine.thresholds[tier]));
        int row = (tier + 1) * GameData.statStride;
        counters[0] = GameData.upgrades[row + 3] + 50;
        counters[1] = GameData.upgrades[row + 4] + 2;
        int attack = engine.attack;
        GameRun.key(GameRun.FIRE);
        assertEquals(tier + 1, engine.weaponLevel);
        assertEquals(50, counters[0]);
        assertEquals(2, counters[1]);
        assertTrue(engine.attack > attack);
        for (int t = 0; t < 40 && engine.recolorPending != 0; t++) {
            Thread.sleep(50);                          // the weapon sheets are recoloured on the next paint
        }
        assertEquals(0, engine.recolorPending);
        press(GameRun.SOFT_RIGHT, 19);
        press(GameRun.SOFT_RIGHT, 22);
    }

    @Test
    public void shopBuysTheHeldQuantityAndRefusesPastTheCap() throws Exception {
        press(GameRun.SOFT_RIGHT, 19);
        while (engine.listCursor != 3) {
            GameRun.key(GameRun.DOWN);
        }
        press(GameRun.FIRE, 33);
        int[] counters = engine.counters;
        counters[0] = 5000;
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);                     // item 1: the buy page
        assertTrue(engine.buyDetail);
        GameRun.hold(GameRun.RIGHT, 600);              // the quantity grows while the key is held
        int n = engine.quantity;
        assertTrue("quantity " + n, n > 3);
        int owned = counters[3];
        GameRun.key(GameRun.FIRE);
        assertEquals(owned + n, counters[3]);
        assertEquals(5000 - n * engine.prices[0][1], counters[0]);
        GameRun.key(GameRun.SOFT_RIGHT);               // back to the list, then item 4 (capped at 50)
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.DOWN);
        assertEquals(4, engine.itemIndex);
        counters[6] = 50;
        int money = counters[0];
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        assertTrue(shows(5));
        assertEquals(50, counters[6]);
        assertEquals(money, counters[0]);
        GameRun.key(GameRun.SOFT_RIGHT);
        press(GameRun.SOFT_RIGHT, 19);
        press(GameRun.SOFT_RIGHT, 22);
    }
}
