package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;

/** The start: splash, sound prompt, loading over the sheets, intro (5 skips it), main menu. */
public class StartTest {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        GameEngine engine = GameRun.start("memory");
        GameRun.waitState(engine, 2, 30000);
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitState(engine, 1, 5000);
        GameRun.waitState(engine, 3, 30000);
        GameRun.skipIntro(engine);
        int entry = engine.cursorPos;
        GameRun.key(GameRun.DOWN);
        Thread.sleep(600);
        assertEquals(entry + 1, engine.cursorPos);
        assertEquals(4, engine.state);
    }
}
