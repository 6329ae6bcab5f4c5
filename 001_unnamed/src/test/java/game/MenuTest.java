package game;

import static game.GameRun.DOWN;
import static game.GameRun.FIRE;
import static game.GameRun.LEFT;
import static game.GameRun.RIGHT;
import static game.GameRun.SOFT_LEFT;
import static game.GameRun.SOFT_RIGHT;
import static game.GameRun.UP;
import static game.GameRun.field;
import static game.GameRun.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.GameEngine;

/**
 * The main menu's entries (new game 0, continue 1, volume 2, help 3, rank list 4, about 5, exit 6)
 * in one run started with sound on. The exit test ends the MIDlet, so the methods run by name and
 * it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameEngine engine;

    @BeforeClass
    public static void startWithSoundOn() throws Exception {
        engine = GameRun.start("memory");
        GameRun.waitState(engine, 2, 30000);
        key(SOFT_LEFT);
        GameRun.waitState(engine, 3, 30000);
        GameRun.skipIntro(engine);
        assertEquals(4, field(engine, "volume"));
        assertNotNull("the menu's music plays", field(engine, "audioPlayer"));
    }

    /** Moves from the top entry down to entry and lets each slide end. */
    private static void select(int entry) throws Exception {
        for (int i = 0; i < 7; i++) {
            key(UP);
            waitSlide();
        }
        for (int i = 0; i < entry; i++) {
            key(DOWN);
            waitSlide();
        }
        assertEquals(entry, engine.cursorPos);
    }

    private static void waitSlide() throws Exception {
        while (((Boolean) field(engine, "menuSliding")).booleanValue()) {
            Thread.sleep(20);
        }
    }

    private static void open(int entry, int state) throws Exception {
        select(entry);
        key(FIRE);
        GameRun.waitState(engine, state, 2000);
    }

    private static void back() throws Exception {
        key(SOFT_RIGHT);
        GameRun.waitState(engine, 4, 2000);
    }

    @Test
    public void aboutAndBack() throws Exception {
        open(5, 8);
        back();
    }

    @Test
    public void helpTurnsSevenPages() throws Exception {
        open(3, 7);
        assertEquals(73, GameData.helpText.length);
        assertEquals((byte) 0, field(engine, "helpPage"));
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertEquals((byte) 6, field(engine, "helpPage"));
        key(RIGHT);
        assertEquals((byte) 0, field(engine, "helpPage"));
        key(LEFT);
        assertEquals((byte) 6, field(engine, "helpPage"));
        back();
        assertNull("the text is dropped", GameData.helpText);
    }

    /** The window shows four entries: moving past its edge slides it by one (fade to +5 or -5). */
    @Test
    public void menuSlidesPastTheWindow() throws Exception {
        select(3);
        assertEquals((byte) 0, field(engine, "menuTop"));
        key(DOWN);
        waitSlide();
        assertEquals(4, engine.cursorPos);
        assertEquals((byte) 1, field(engine, "menuTop"));
        assertEquals((byte) 5, field(engine, "menuSlide"));
        assertEquals((byte) 1, field(engine, "shownMenuTop"));
        select(0);
        assertEquals((byte) 0, field(engine, "menuTop"));
        assertEquals((byte) -5, field(engine, "menuSlide"));
        assertEquals((byte) 0, field(engine, "shownMenuTop"));
    }

    /**
     * The ends of the menu and of the volume stay put; a volume step without a player ends
     * nothing.
     */
    @Test
    public void mistakesStayPut() throws Exception {
        select(0);
        key(UP);
        assertEquals(0, engine.cursorPos);
        select(6);
        key(DOWN);
        waitSlide();
        assertEquals(6, engine.cursorPos);
        open(2, 6);
        // Where no player could be made (a sound device without the track) volumeControl stays
        // null; this machine always makes one, so it is dropped here to stand for that.
        GameRun.set(engine, "volumeControl", null);
        key(LEFT);
        key(RIGHT);
        assertEquals(6, engine.state);
        assertEquals(4, field(engine, "volume"));
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertEquals(9, field(engine, "volume"));
        for (int i = 0; i < 10; i++) {
            key(LEFT);
        }
        assertEquals(0, field(engine, "volume"));
        back();
    }

    @Test
    public void rankListAndBack() throws Exception {
        open(4, 16);
        key(LEFT);
        assertEquals((byte) 1, field(engine, "mapLayer"));
        key(RIGHT);
        assertEquals((byte) 0, field(engine, "mapLayer"));
        back();
    }

    /**
     * Down to 0 switches the sound off and stops the music; up again starts the volume screen's
     * track.
     */
    @Test
    public void volumeStepsAndMusic() throws Exception {
        open(2, 6);
        int level = ((Integer) field(engine, "volume")).intValue();
        key(RIGHT);
        assertEquals(level + 1, field(engine, "volume"));
        for (int i = 0; i <= level; i++) {
            key(LEFT);
        }
        assertEquals(0, field(engine, "volume"));
        assertFalse(((Boolean) field(engine, "musicEnabled")).booleanValue());
        assertNull(field(engine, "audioPlayer"));
        key(RIGHT);
        assertEquals(1, field(engine, "volume"));
        assertTrue(((Boolean) field(engine, "musicEnabled")).booleanValue());
        // The track starts in a later frame.
        for (int i = 0; i < 100 && field(engine, "audioPlayer") == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(field(engine, "audioPlayer"));
        byte track = ((byte[]) field(engine, "musicTracks"))[6];
        assertEquals(Byte.valueOf(track), field(engine, "currentTrack"));
        back();
        assertTrue(((Boolean) field(engine, "musicEnabled")).booleanValue());
    }

    /** Exit ends the loop, which saves the progress and ends the MIDlet. */
    @Test
    public void zExitSavesAndEnds() throws Exception {
        // Experience is earned in play; set here to find it in the record.
        GameRun.set(engine, "experience", Integer.valueOf(4321));
        GameCanvas canvas = (GameCanvas) field(engine, "canvas");
        select(6);
        key(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (GameRun.midlet() != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(canvas.stopped);
        assertNull("quitApp ended the MIDlet", GameRun.midlet());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRun.record()));
        in.skipBytes(4);
        assertEquals(4321, in.readInt());
    }
}
