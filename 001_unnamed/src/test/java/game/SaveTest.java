package game;

import static game.GameRun.DOWN;
import static game.GameRun.FIRE;
import static game.GameRun.field;
import static game.GameRun.key;
import static game.GameRun.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;

/**
 * Progress in the file record store "mengjiang5". MicroEmulator keeps file stores under
 * user.home/.microemulator/, which is pointed at a temporary directory before the first start
 * (this class runs in its own JVM). A new MIDlet run is a second start in the same JVM. The methods
 * run by name: the resume test goes on in the second run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static File home;
    private static GameEngine engine;

    @BeforeClass
    public static void firstRun() throws Exception {
        home = Files.createTempDirectory("savetest").toFile();
        System.setProperty("user.home", home.getPath());
        engine = GameRun.toMenu("file");
    }

    @AfterClass
    public static void dropStore() {
        delete(home);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    @Test
    public void continueRestoresWhatWasWritten() throws Exception {
        // A fresh store starts from the defaults, and continue has nothing to load: a notice, the
        // menu stays.
        assertTrue(new File(home, ".microemulator").isDirectory());
        int[] fresh = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        assertArrayEquals(fresh, (int[]) field(engine, "stepUnlocks"));
        assertEquals(1000, field(engine, "maxGauge"));
        key(DOWN);
        key(FIRE);
        assertEquals(4, engine.state);
        // Progress as won rounds would leave it (reaching it by play takes many rounds): weapon,
        // level, experience, money, silver, drinks, a step opened, a best rank, tutorial done.
        set(engine, "weaponLevel", Byte.valueOf((byte) 2));
        set(engine, "playerLevel", Byte.valueOf((byte) 5));
        set(engine, "experience", Integer.valueOf(1234));
        int[] counters = (int[]) field(engine, "counters");
        counters[0] = 5000;
        counters[1] = 77;
        counters[2] = 3;
        ((int[]) field(engine, "stepUnlocks"))[1] = 0;
        ((int[]) field(engine, "bestRanks"))[0] = 3;
        set(engine, "canContinue", Boolean.TRUE);
        for (int i = 0; i < 6; i++) {
            key(DOWN);
            Thread.sleep(300);
        }
        key(FIRE);
        // The emulator ends the MIDlet after destroyApp, in the game's thread: the second run
        // starts once the emulator has gone back to its launcher, or that end would take it.
        long end = System.currentTimeMillis() + 5000;
        while ((GameRun.midlet() != null || MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull("exit ended the MIDlet", GameRun.midlet());
        Thread.sleep(300);

        engine = GameRun.toMenu("file");
        // The start reads the store too: continue must read it again, not keep what the run holds.
        ((int[]) field(engine, "counters"))[0] = 0;
        assertEquals("continue is selected", 1, engine.cursorPos);
        key(FIRE);
        GameRun.waitState(engine, 12, 3000);
        assertEquals((byte) 2, field(engine, "weaponLevel"));
        assertEquals((byte) 5, field(engine, "playerLevel"));
        assertEquals(1234, field(engine, "experience"));
        counters = (int[]) field(engine, "counters");
        assertEquals(5000, counters[0]);
        assertEquals(77, counters[1]);
        assertEquals(3, counters[2]);
        fresh[1] = 0;
        assertArrayEquals(fresh, (int[]) field(engine, "stepUnlocks"));
        assertEquals(3, ((int[]) field(engine, "bestRanks"))[0]);
    }

    /** Another screen taking the display (as a call would) hides the game in play; 5 resumes it. */
    @Test
    public void resumeAfterHide() throws Exception {
        for (int i = 0; i < 5 && engine.state == 12; i++) {
            key(FIRE);
            Thread.sleep(500);
        }
        GameRun.waitState(engine, 22, 30000);
        // The stage's banner holds the frame until 5 once it has unrolled.
        for (int i = 0; i < 20 && ((Byte) field(engine, "awaitingConfirm")).byteValue() > 0; i++) {
            key(FIRE);
            Thread.sleep(200);
        }
        // Experience is earned in play; set here to find it in the record.
        set(engine, "experience", Integer.valueOf(4321));
        Display display = Display.getDisplay(GameRun.midlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        GameRun.waitState(engine, 9, 2000);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRun.record()));
        in.skipBytes(4);
        assertEquals("hiding wrote the progress", 4321, in.readInt());
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals(9, engine.state);
        key(FIRE);
        GameRun.waitState(engine, 22, 8000);
    }
}
